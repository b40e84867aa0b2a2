package fi.selbenix.editions

public interface AnalyticsListener {
    /** Called on the main thread. */
    public fun onAnalyticsEvent(event: AnalyticsEvent)
}

package fi.selbenix.editions.internal

import fi.selbenix.common.UiThreadExecutor
import fi.selbenix.editions.AnalyticsEvent
import fi.selbenix.editions.AnalyticsListener

/** Hands the SDK's analytics events to the app's listener on the main thread. */
internal class EventSink(private val listener: AnalyticsListener) {
    fun send(event: AnalyticsEvent) {
        UiThreadExecutor.execute { listener.onAnalyticsEvent(event) }
    }
}

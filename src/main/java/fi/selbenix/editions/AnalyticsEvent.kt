package fi.selbenix.editions

/** An event from the reader; parameters hold the issue and page it concerns. */
public class AnalyticsEvent(
    public val name: AnalyticsEventId,
    public val parameters: Map<String, String>,
)

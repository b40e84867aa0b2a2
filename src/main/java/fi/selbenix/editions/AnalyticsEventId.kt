/*
 * Names the kinds of reader events an AnalyticsEvent can carry.
 */
package fi.selbenix.editions

public enum class AnalyticsEventId {
    EVENT_DID_NAVIGATE_TO_PAGE,
    EVENT_DID_DESTROY_READING_ACTIVITY,
}

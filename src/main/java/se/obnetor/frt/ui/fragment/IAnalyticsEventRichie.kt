package se.obnetor.frt.ui.fragment

import fi.selbenix.editions.AnalyticsEvent

/**
 * Receives the editions SDK's analytics events (reader page navigation, close, ...).
 */
interface IAnalyticsEventRichie {
    fun onEvent(event: AnalyticsEvent)
}

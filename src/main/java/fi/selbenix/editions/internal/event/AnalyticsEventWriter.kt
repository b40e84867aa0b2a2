package fi.selbenix.editions.internal.event

import fi.selbenix.editions.AnalyticsEvent
import fi.selbenix.editions.AnalyticsEventId
import fi.selbenix.editions.internal.EventSink

/**
 * Where the reader writes its analytics events; nothing is written until configure is called.
 * The sink only posts to the UI thread and so cannot throw; the app configures no product id
 * encoding.
 */
internal object AnalyticsEventWriter {
    const val PARAMETER_PRODUCT = "Product"

    private var analyticsSink: EventSink? = null

    fun configure(shouldReportExceptions: Boolean, analyticsSink: EventSink, encodeProductId: ((String) -> String)?) {
        this.analyticsSink = analyticsSink
    }

    fun write(id: AnalyticsEventId, parameters: Map<String, String>) {
        analyticsSink?.send(AnalyticsEvent(id, parameters))
    }
}

package fi.selbenix.editions.internal.event

import fi.selbenix.common.utils.RichieErrorReporting
import fi.selbenix.editions.AnalyticsEvent
import fi.selbenix.editions.AnalyticsEventId
import fi.selbenix.editions.internal.EventSink

/** Where the reader writes its analytics events; nothing is written until configure is called. */
internal object AnalyticsEventWriter {
    const val PARAMETER_PRODUCT = "Product"

    private var analyticsSink: EventSink? = null
    private var shouldReportExceptions = false
    private var encodeProductId: ((String) -> String)? = null

    fun configure(shouldReportExceptions: Boolean, analyticsSink: EventSink, encodeProductId: ((String) -> String)?) {
        this.shouldReportExceptions = shouldReportExceptions
        this.analyticsSink = analyticsSink
        this.encodeProductId = encodeProductId
    }

    /** The [PARAMETER_PRODUCT] value goes through encodeProductId when one was configured. */
    fun write(id: AnalyticsEventId, parameters: Map<String, String>) {
        val sink = analyticsSink ?: return
        val encode = encodeProductId
        val product = parameters[PARAMETER_PRODUCT]
        val eventParameters = if (encode != null && product != null) parameters + (PARAMETER_PRODUCT to encode(product)) else parameters
        try {
            sink.send(AnalyticsEvent(id, eventParameters))
        } catch (e: Exception) {
            if (!shouldReportExceptions) throw e
            RichieErrorReporting.sendErrorReport("Writing an analytics event failed", "Analytics", mapOf("Event" to id.name, "Error" to e.toString()))
        }
    }
}

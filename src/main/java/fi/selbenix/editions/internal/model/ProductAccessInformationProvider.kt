package fi.selbenix.editions.internal.model

import org.json.JSONObject

/** Holds the product access information of the signed-in user; null when there is none. */
internal object ProductAccessInformationProvider {
    var current: JSONObject? = null
        private set

    fun setProductAccessInformation(info: JSONObject?) {
        current = info
    }
}

package se.obnetor.iap.provisioning.backend

import java.util.Date

/**
 * A product the user holds, valid until [validTo].
 */
data class ProductValidity(val name: String, val validTo: Date) {
    /**
     * The same product valid [millis] longer; a validity already past is extended from now.
     */
    fun extend(millis: Long): ProductValidity =
        copy(validTo = Date(maxOf(validTo.time, System.currentTimeMillis()) + millis))
}

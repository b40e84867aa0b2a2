@file:JvmName("TuloProviderKt")

package com.zalvetix.mobile.tulo

import org.json.JSONArray
import org.json.JSONObject

/**
 * Converts nested JSONObject and JSONArray values recursively into maps and lists. Other values,
 * including JSONObject.NULL, pass through unchanged.
 */
internal fun JSONObject.toMap(): Map<String, Any> =
        keys().asSequence().associateWith {
            when (val value = get(it)) {
                is JSONArray -> value.toList()
                is JSONObject -> value.toMap()
                else -> value
            }
        }.toMap()

private fun JSONArray.toList(): List<Any> =
        (0 until length()).map {
            when (val value = get(it)) {
                is JSONArray -> value.toList()
                is JSONObject -> value.toMap()
                else -> value
            }
        }.toList()

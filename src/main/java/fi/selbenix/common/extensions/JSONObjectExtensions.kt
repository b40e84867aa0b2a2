package fi.selbenix.common.extensions

import org.json.JSONObject

/** The string value of key, or null when it is missing, null or empty. */
fun JSONObject.nonEmptyString(key: String): String? {
    if (isNull(key)) return null
    return optString(key).takeIf { it.isNotEmpty() }
}

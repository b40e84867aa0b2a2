package fi.selbenix.common.appconfig

import android.content.SharedPreferences
import fi.selbenix.common.Log

/**
 * Keeps the last good app config JSON in the given preferences and the parsed model in memory.
 */
class AppconfigStore<T : SdkConfig>(private val clazz: Class<T>, private val sharedPreferences: SharedPreferences) {
    private var parsed: T? = null

    val appconfig: T?
        @Synchronized get() {
            parsed?.let { return it }
            parsed = sharedPreferences.getString(KEY_APPCONFIG, null)?.let { parse(it) }
            return parsed
        }

    /** Stores json only when it parses as the model; returns whether it did. */
    @Synchronized
    fun store(json: String): Boolean {
        val config = parse(json) ?: return false
        sharedPreferences.edit().putString(KEY_APPCONFIG, json).apply()
        parsed = config
        return true
    }

    private fun parse(json: String): T? =
        try {
            GsonProvider.getDefaultGson().fromJson(json, clazz)
        } catch (e: Exception) {
            Log.warn(e)
            null
        }

    private companion object {
        const val KEY_APPCONFIG = "appconfig"
    }
}

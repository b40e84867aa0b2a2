/*
 * Keeps each value as a string preference; a key that was never stored reads back as null.
 */
package se.obnetor.iap.provisioning.store

import android.content.SharedPreferences

/**
 * A [KeyValueStore] kept in [prefs].
 */
class SharedPreferenceStore(private val prefs: SharedPreferences) : KeyValueStore {
    override fun get(key: String): String? = prefs.getString(key, null)

    override fun put(key: String, value: String) {
        // apply updates the in-memory preferences at once, so a get right after returns the new
        // value while the disk write finishes in the background.
        prefs.edit().putString(key, value).apply()
    }
}

/*
 * Keeps issue-feed ETags in SharedPreferences: one global value under the base key, and one per
 * feed under the base key plus the feed id. clear() removes both kinds.
 */
package fi.selbenix.editions.internal.model

import android.content.SharedPreferences
import fi.selbenix.common.extensions.editAndCommit

/**
 * Per-feed keys append the feed id to this key.
 */
private const val KEY_ISSUES_ETAG = "fi.selbenix.maggio.library.UserProfile.KEY_ISSUES_ETAG"

class IssuesEtagStore(private val sharedPreferences: SharedPreferences) {

    /**
     * Reads return null when nothing is stored, and assigning null removes the key.
     */
    var etag: String?
        get() = sharedPreferences.getString(KEY_ISSUES_ETAG, null)
        set(value) {
            if (value == null) {
                sharedPreferences.edit().remove(KEY_ISSUES_ETAG).apply()
            } else {
                sharedPreferences.edit().putString(KEY_ISSUES_ETAG, value).apply()
            }
        }

    fun saveEtagForFeedId(id: String, etag: String?) {
        if (etag == null) {
            sharedPreferences.edit().remove(KEY_ISSUES_ETAG + id).apply()
        } else {
            sharedPreferences.edit().putString(KEY_ISSUES_ETAG + id, etag).apply()
        }
    }

    fun etagForFeedId(id: String): String? = sharedPreferences.getString(KEY_ISSUES_ETAG + id, null)

    fun clear() {
        etag = null
        // The prefix match covers every per-feed key, for example the base key plus "feed42", as
        // well as the global key itself.
        val keys = sharedPreferences.all.keys.filter { it.startsWith(KEY_ISSUES_ETAG) }
        sharedPreferences.editAndCommit {
            keys.forEach {
                remove(it)
            }
        }
    }
}

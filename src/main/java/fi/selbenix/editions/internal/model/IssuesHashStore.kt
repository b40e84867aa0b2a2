/*
 * Stores one issues hash per feed in SharedPreferences under the base key plus the feed id. A null
 * hash removes that feed's entry, and clear() removes every key starting with the base key.
 */
package fi.selbenix.editions.internal.model

import android.content.SharedPreferences
import fi.selbenix.common.extensions.editAndCommit

private const val KEY_ISSUES_HASH = "fi.selbenix.maggio.library.UserProfile.KEY_ISSUES_HASH"

class IssuesHashStore(private val sharedPreferences: SharedPreferences) {

    fun saveIssuesHashForFeedId(id: String, issuesHash: String?) {
        if (issuesHash == null) {
            sharedPreferences.edit().remove(KEY_ISSUES_HASH + id).apply()
        } else {
            sharedPreferences.edit().putString(KEY_ISSUES_HASH + id, issuesHash).apply()
        }
    }

    fun issuesHashForFeedId(id: String): String? = sharedPreferences.getString(KEY_ISSUES_HASH + id, null)

    fun clear() {
        // Matching keys are collected first and then removed in a single edit.
        val keys = sharedPreferences.all.keys.filter { it.startsWith(KEY_ISSUES_HASH) }
        sharedPreferences.editAndCommit {
            keys.forEach {
                remove(it)
            }
        }
    }
}

/*
 * Parses JSON into a catalog diff holding current and previous issue hashes plus diff operations.
 */
package fi.selbenix.editions.internal.provider

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName
import fi.selbenix.common.Log

data class CatalogDiff(
    @SerializedName("issues_hash") val issuesHash: String,
    @SerializedName("previous_issues_hash") val previousIssuesHash: String,
    @SerializedName("issues_diff") val diff: Array<DiffOperation>
) {
    /**
     * Equal hashes report no changes, whatever the diff array holds.
     */
    val containsChanges: Boolean
        get() = issuesHash != previousIssuesHash

    companion object {
        private val gson: Gson by lazy { createGson() }
        /**
         * Any exception during parsing is logged and turned into null.
         */
        fun fromData(json: String): CatalogDiff? {
            return try {
                gson.fromJson(json, CatalogDiff::class.java)
            } catch (e: Exception) {
                Log.error("Error parsing CatalogDiff: $e")
                null
            }
        }
    }
}

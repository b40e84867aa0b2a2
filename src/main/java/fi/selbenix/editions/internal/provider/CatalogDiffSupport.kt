package fi.selbenix.editions.internal.provider

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import fi.selbenix.common.urldownload.URLDownload
import io.reactivex.Single

/** The Gson of catalog JSON: keeps nulls and writes '<', '>' and '&' unescaped. */
internal fun createGson(): Gson = GsonBuilder().serializeNulls().disableHtmlEscaping().create()

/**
 * Applies the diff to a catalog `{"issues":[...], "issues_hash":...}` and gives the new catalog
 * text with `issues_hash` set to the diff's hash. Fails when the catalog is not the one the diff
 * was made against (its hash differs from previous_issues_hash) or an operation is unknown. The
 * work is done before returning, so each subscriber gets the same result.
 */
internal fun applyDiffToCatalog(catalog: String, download: URLDownload, catalogDiff: CatalogDiff): Single<String> {
    return try {
        val root = JsonParser.parseString(catalog).asJsonObject
        val currentHash = root.get("issues_hash")?.takeIf { !it.isJsonNull }?.asString
        if (currentHash != catalogDiff.previousIssuesHash) {
            throw IllegalStateException("Diff from ${download.getUrl()} is for catalog ${catalogDiff.previousIssuesHash}, not $currentHash")
        }
        val issues = root.getAsJsonArray("issues") ?: JsonArray()
        val byId = LinkedHashMap<String, JsonObject>()
        issues.forEach { element ->
            val issue = element.asJsonObject
            byId[issue.get("uuid").asString.lowercase()] = issue
        }
        catalogDiff.diff.forEach { operation ->
            val id = operation.uuid.lowercase()
            when (operation.op) {
                "add", "update" -> byId[id] = operation.issue ?: throw IllegalStateException("No issue for ${operation.op} $id")
                "remove" -> byId.remove(id)
                else -> throw IllegalStateException("Unknown diff operation ${operation.op}")
            }
        }
        val newIssues = JsonArray()
        byId.values.forEach { newIssues.add(it) }
        root.add("issues", newIssues)
        root.addProperty("issues_hash", catalogDiff.issuesHash)
        Single.just(createGson().toJson(root))
    } catch (e: Exception) {
        Single.error(e)
    }
}

/*
 * Parses a download-info JSON body into a Result, telling apart a readable reply that lacks
 * required fields from one that cannot be read at all.
 */
package fi.selbenix.editions.internal.entitlements

import fi.selbenix.common.Log
import fi.selbenix.common.extensions.nonEmptyString
import org.json.JSONObject
import java.net.URL

internal object DistDownloadInfoParser {
    sealed class Result {
        data class Ok(val downloadInfo: DownloadInfo) : Result()
        object InvalidEntitlement : Result()
        object ParsingFailed : Result()
    }

    /**
     * Any exception, such as invalid JSON or a malformed URL string, is logged and becomes
     * ParsingFailed.
     */
    fun parse(json: String): Result {
        return try {
            val obj = JSONObject(json)
            val archiveUrlString = obj.nonEmptyString("archive_url")
            val metadataUrlString = obj.nonEmptyString("metadata_url")
            val variantName = obj.nonEmptyString("variant_name")
            // optInt yields 0 for a missing or non-numeric field, so that reply fails the >= 1
            // check.
            val metadataVersion = obj.optInt("metadata_version")
            val packageVersion = obj.optInt("package_version")
            val iv = obj.nonEmptyString("iv")
            val key = obj.nonEmptyString("key")
            val sourceIv = obj.nonEmptyString("source_iv")
            // Valid only with both URLs, a key, at least one of iv or source_iv, and both versions
            // ≥ 1. For example, a key with only source_iv passes, but no key fails.
            if (archiveUrlString != null &&
                metadataUrlString != null &&
                !((iv == null && sourceIv == null) || key == null) &&
                metadataVersion >= 1 &&
                packageVersion >= 1
            ) {
                val archiveUrl = URL(archiveUrlString)
                val metadataUrl = URL(metadataUrlString)
                // Always holds after the check above, and it narrows key to non-null for the
                // constructor.
                check(key != null)
                Result.Ok(
                    DownloadInfo(
                        archiveUrl,
                        metadataUrl,
                        variantName,
                        metadataVersion,
                        packageVersion,
                        iv,
                        key,
                        sourceIv
                    )
                )
            } else {
                Result.InvalidEntitlement
            }
        } catch (e: Exception) {
            Log.error(e)
            Result.ParsingFailed
        }
    }
}

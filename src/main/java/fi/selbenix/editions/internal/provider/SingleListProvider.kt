/*
 * Keeps one feed's catalog JSON file on disk current and reports through a Single whether it
 * changed: true for new content, false when the server reports nothing new. When a hash from an
 * earlier update is stored, it asks the server for a diff against that hash and applies it to the
 * cached file. Otherwise, or when the server answers the diff request with a full catalog, it
 * downloads the whole catalog, sending the stored etag along. Download callbacks hand the response
 * to the background executor, which writes the file and then updates the etag and hash stores. A
 * failed diff clears both stores and reruns the update, which then takes the full path.
 */
package fi.selbenix.editions.internal.provider

import fi.selbenix.common.Helpers
import fi.selbenix.common.Log
import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.rx.error
import fi.selbenix.common.rx.success
import fi.selbenix.common.urldownload.URLDownload
import fi.selbenix.editions.internal.io.configureUrlDownload
import fi.selbenix.editions.internal.model.IssuesEtagStore
import fi.selbenix.editions.internal.model.IssuesHashStore
import io.reactivex.Single
import io.reactivex.subjects.SingleSubject
import java.io.File
import java.util.concurrent.Executor
import org.json.JSONObject

internal class SingleListProvider(private val url: String, private val downloadQueue: IUrlDownloadQueue, val issuesEtagStore: IssuesEtagStore, val issuesHashStore: IssuesHashStore, private val backgroundExecutor: Executor, private val issuesOrgJsonFileFactory: (feedId: String) -> File?) : EditionsProvider {

    /**
     * Key for the etag store, hash store and file factory, computed once from the constructor url.
     */
    val feedId = urlToId(url)

    override fun update(): Single<Boolean> {
        // The subject is returned before any download finishes; the callbacks below resolve it
        // later, and a SingleSubject replays that result to late subscribers.
        SingleSubject.create<Boolean>().also {
            this.update(it)
            return it
        }
    }

    private fun update(single: SingleSubject<Boolean>) {
        // A stored hash means an earlier update saved a catalog file, so a diff can be applied to
        // it.
        issuesHashStore.issuesHashForFeedId(feedId)?.let {
            startDiffCatalogUpdate(it, single)
        } ?: run {
            startFullCatalogUpdate(single)
        }
    }

    private fun startFullCatalogUpdate(single: SingleSubject<Boolean>) {
        // The etag is null on first run or after a reset; a 304 reply is handled as unchanged in
        // processFullDownload.
        val etag = issuesEtagStore.etagForFeedId(feedId)
        val download = configureUrlDownload(url, downloadQueue, etag, null)
        download.setListener(object : URLDownload.Listener() {
            override fun onCompletion(download: URLDownload, success: Boolean, exception: Exception?) {
                if (success) {
                    processFullDownload(download, single)
                } else {
                    single.onError(exception ?: Exception("download of $url failed"))
                }
            }
        })

        downloadQueue.queueDownload(download)
    }

    private fun startDiffCatalogUpdate(hash: String, single: SingleSubject<Boolean>) {
        // For a url ending in feed/ and hash h1 this gives .../feed/diff/h1; removeSuffix stops a
        // doubled slash.
        val urlString = url.removeSuffix("/") + "/diff/" + hash
        val url = URLDownload.getUrlFromString(urlString)
        if (url == null) {
            single.onError(Exception(""))
            return
        }
        val download = downloadQueue.urlDownloadFactory.downloadToMemory(url)

        // diff downloads should be fast so use a read timeout of 1 minute (in milliseconds)
        download.setReadTimeout(1000 * 60)
        download.setListener(object : URLDownload.Listener() {
            override fun onCompletion(download: URLDownload, success: Boolean, exception: Exception?) {
                if (success) {
                    // The server may answer a diff request with a whole catalog, so the JSON shape
                    // decides which handler runs.
                    if (isDiffResponse(download)) {
                        processDiffDownload(download, single)
                    } else {
                        processFullDownload(download, single)
                    }
                } else {
                    single.onError(exception ?: Exception("download of $url failed"))
                }
            }
        })
        downloadQueue.queueDownload(download)
    }

    /**
     * Runs on the background executor so parsing and disk writes stay off the download callback
     * thread.
     */
    private fun processFullDownload(download: URLDownload, single: SingleSubject<Boolean>) = backgroundExecutor.execute {
        if (download.isCanceled) {
            single.onError(Exception("download cancelled"))
            return@execute
        }

        val statusCode = download.getHttpStatusCode()
        val downloadedData = download.getDownloadedBytes()
        // Only a 304 may have an empty body; any other empty reply clears both stores so the next
        // update is a full download without an etag.
        val emptyResponseWithoutNotModified = downloadedData.isEmpty() && statusCode != 304
        if (emptyResponseWithoutNotModified) {
            issuesEtagStore.saveEtagForFeedId(feedId, null)
            issuesHashStore.saveIssuesHashForFeedId(feedId, null)
            single.onError(Exception("download is empty"))
        } else {
            when (statusCode) {
                200 -> {
                    val file = this.issuesOrgJsonFileFactory(feedId)
                    file?.let {
                        // Read from the body before saving; if the catalog has no issues_hash this
                        // is null and the next update is full again.
                        val issuesHash = getIssuesHash(download)
                        val stored = Helpers.saveBytesToDisk(file, downloadedData)
                        // The etag and hash are saved only after a successful write, so a stored
                        // hash always matches a file on disk.
                        if (stored) {
                            single.onSuccess(true)
                            issuesEtagStore.saveEtagForFeedId(feedId, download.etag)
                            issuesHashStore.saveIssuesHashForFeedId(feedId, issuesHash)
                        } else {
                            single.onError(Exception("Unable to save issues json file for feed: $url"))
                            // Clearing the etag as well stops a later 304 from being accepted
                            // while no valid file exists.
                            issuesEtagStore.saveEtagForFeedId(feedId, null)
                            issuesHashStore.saveIssuesHashForFeedId(feedId, null)
                        }
                    } ?: run {
                        single.onError(Exception("Unable to access issues json file for feed: $url"))
                        issuesEtagStore.saveEtagForFeedId(feedId, null)
                        issuesHashStore.saveIssuesHashForFeedId(feedId, null)
                    }
                }
                304 -> {
                    // Not modified: the cached file and both stores stay as they are.
                    single.onSuccess(false)
                }
                else -> {
                    // Other statuses, such as 500, fail without touching the stores, so the next
                    // update tries the same path again.
                    single.onError(Exception("Unexpected status code from feed: $url"))
                }
            }
        }
    }

    private fun processDiffDownload(download: URLDownload, single: SingleSubject<Boolean>) = backgroundExecutor.execute {
        if (download.isCanceled) {
            single.onError(Exception("download cancelled"))
            return@execute
        }

        val statusCode = download.getHttpStatusCode()
        // Every diff problem falls back to a full download instead of failing the caller.
        if (statusCode != 200) {
            retryWithFullDownload(single)
            return@execute
        }
        val data = download.getDownloadedBytes()
        if (data.isEmpty()) {
            retryWithFullDownload(single)
            return@execute
        }
        val diffString = download.getResponseAsUTF8String()
        val catalogDiff = CatalogDiff.fromData(diffString)
        if (catalogDiff == null) {
            retryWithFullDownload(single)
            return@execute
        }

        // The diff reports no changes, so the cached file stays valid and the result is false.
        if (!catalogDiff.containsChanges) {
            single.onSuccess(false)
            return@execute
        }

        val file = this.issuesOrgJsonFileFactory(feedId)
        if (file == null) {
            // should never happen
            retryWithFullDownload(single)
            return@execute
        }
        val catalogString = Helpers.loadStringFromDisk(file)
        if (catalogString == null) {
            retryWithFullDownload(single)
            return@execute
        }
        // The patched catalog replaces the file, and the diff's issues hash becomes the new stored
        // hash.
        applyDiffToCatalog(catalogString, download, catalogDiff).success {
            val stored = Helpers.saveStringToDisk(file, it)
            if (stored) {
                issuesHashStore.saveIssuesHashForFeedId(feedId, catalogDiff.issuesHash)
                issuesEtagStore.saveEtagForFeedId(feedId, download.etag)
                single.onSuccess(true)
                Log.debug("diff applied with success to $feedId")
            } else {
                retryWithFullDownload(single)
            }
        }.error {
            retryWithFullDownload(single)
        }
    }

    /**
     * Clearing the hash first makes update pick startFullCatalogUpdate, so retries cannot loop on
     * diffs; the same subject carries the retry's result to the caller.
     */
    fun retryWithFullDownload(single: SingleSubject<Boolean>) {
        issuesHashStore.saveIssuesHashForFeedId(feedId, null)
        issuesEtagStore.saveEtagForFeedId(feedId, null)
        update(single)
    }

    private fun isDiffResponse(download: URLDownload): Boolean {
        val data = download.getDownloadedBytes()
        if (data.isEmpty()) {
            return false
        }
        return try {
            val json = JSONObject(download.getResponseAsUTF8String())
            // A diff carries issues_hash without an issues list: {"issues_hash":"h"} gives true,
            // while a full catalog containing issues gives false, as does unparsable JSON.
            !json.has("issues") && json.has("issues_hash")
        } catch (e: Exception) {
            Log.error(e)
            false
        }
    }

    /**
     * Returns the catalog's issues_hash, or null for an empty body, a missing key or unparsable
     * JSON.
     */
    private fun getIssuesHash(download: URLDownload): String? {
        val data = download.getDownloadedBytes()
        if (data.isEmpty()) {
            return null
        }
        return try {
            val json = JSONObject(download.getResponseAsUTF8String())
            if (json.has("issues_hash")) {
                json.getString("issues_hash")
            } else {
                null
            }
        } catch (e: Exception) {
            Log.error(e)
            null
        }
    }
}

/*
 * Refreshes several edition feeds in parallel and merges them into one issues file. update()
 * builds a SingleListProvider per URL, zips their results and uses the per-feed etags in
 * IssuesEtagStore to decide whether a new merge is needed. The merge runs on the background
 * executor: it writes into a temp file beside the target and then renames that file into place.
 * The returned Single yields true when the merged file was rewritten and false when nothing
 * changed.
 */
package fi.selbenix.editions.internal.provider

import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.rx.error
import fi.selbenix.common.rx.success
import fi.selbenix.editions.internal.model.IssuesEtagStore
import fi.selbenix.editions.internal.model.IssuesHashStore
import io.reactivex.Single
import io.reactivex.subjects.SingleSubject
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.Executor

/**
 * Provider that loads edition lists from a set of urls and consolidates them into a single issues feed.
 */
internal class MultiListProvider(
    private val urlList: List<String>,
    private val downloadQueue: IUrlDownloadQueue,
    internal val issuesEtagStore: IssuesEtagStore,
    private val issuesHashStore: IssuesHashStore,
    private val backgroundExecutor: Executor,
    private val issuesJsonFileFactory: () -> File?,
    private val issuesOrgJsonFileFactory: (String) -> File?
) : EditionsProvider {

    override fun update(): Single<Boolean> {
        val subject = SingleSubject.create<Boolean>()
        val providers = urlList.map { url ->
            SingleListProvider(
                url,
                downloadQueue,
                issuesEtagStore,
                issuesHashStore,
                backgroundExecutor,
                issuesOrgJsonFileFactory
            )
        }
        // Every provider's update starts here; if any one fails, zip fails and no merge happens.
        val updates = providers.map { it.update() }

        Single
            .zip(updates) { list ->
                val anyNewOrModifiedIdentifiers = list.filterIsInstance<Boolean>().contains(true)

                // Feeds without a stored etag are left out, e.g. etags a and c for three feeds
                // with the middle one missing give a_c.
                val combinedEtag = urlList.map { urlToId(it) }.mapNotNull { issuesEtagStore.etagForFeedId(it) }.joinToString("_")
                if (!anyNewOrModifiedIdentifiers) {
                    // With no changed feed, a merge still runs when no combined etag is stored yet
                    // or when the set of stored feed etags differs from the last merge.
                    if ((issuesEtagStore.etag ?: "").isNotEmpty() && issuesEtagStore.etag == combinedEtag) {
                        subject.onSuccess(false)
                    } else {
                        consolidateEditionsFeed().success {
                            // The combined etag is stored only after a successful merge, so a
                            // failed merge is attempted again on the next update.
                            issuesEtagStore.etag = combinedEtag
                            subject.onSuccess(true)
                        }.error {
                            subject.onError(it)
                        }
                    }
                } else {
                    consolidateEditionsFeed().success {
                        issuesEtagStore.etag = combinedEtag
                        subject.onSuccess(true)
                    }.error {
                        subject.onError(it)
                    }
                }
            }
            .error {
                subject.onError(it)
            }
        return subject
    }

    private fun consolidateEditionsFeed(): Single<Unit> {
        val subject = SingleSubject.create<Unit>()
        backgroundExecutor.execute {
            try {
                val consolidateFile = issuesJsonFileFactory()

                consolidateFile?.let { jsonFile ->
                    val tempFile = File.createTempFile(
                        "temp-issues",
                        null,
                        jsonFile.parentFile
                    )
                    val consolidator = FeedConsolidator(FileOutputStream(tempFile))
                    consolidator.open()
                    val cacheNamesToMerge = urlList.map { urlToId(it) }
                    // A file that cannot be merged closes the consolidator and drops its output.
                    try {
                        cacheNamesToMerge.forEach { cacheName ->
                            val file = issuesOrgJsonFileFactory(cacheName)
                            // Feeds whose file factory returns null are skipped, which leaves
                            // their issues out of the merged file.
                            if (file != null) {
                                consolidator.append(file)
                            }
                        }
                    } catch (e: Exception) {
                        // Closing finishes the JSON and releases the stream before the partial
                        // file is deleted; the rethrown error then reaches the outer catch and
                        // fails the Single.
                        consolidator.close()
                        tempFile.delete()
                        throw e
                    }
                    consolidator.close()
                    // The target is replaced only when the rename succeeds; otherwise the Single
                    // fails and the previous issues file is left in place.
                    if (tempFile.renameTo(jsonFile)) {
                        subject.onSuccess(Unit)
                    } else {
                        subject.onError(Exception("Unable to save merged issues to json file"))
                    }
                } ?: subject.onError(Exception("could not get issues.json file"))
            } catch (ex: Exception) {
                subject.onError(ex)
            }
        }
        return subject
    }
}

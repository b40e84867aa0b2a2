package fi.selbenix.editions.internal.catalog

import android.content.ContentValues
import android.content.Context
import android.content.Intent
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import fi.selbenix.common.Log
import fi.selbenix.common.interfaces.Cancelable
import fi.selbenix.editions.internal.service.IssueDownloader
import java.util.UUID

/**
 * Wrapper for [IssueDownloader] that listens and forwards broadcasts back to the caller.
 */
internal class IssueDownloadCoordinator(context: Context) {

    interface DownloadProgressListener {
        fun editionWillStartDownload(editionId: UUID)
        fun editionDownloadProgress(
            editionId: UUID,
            progress: Float,
            downloadedBytes: Long,
            expectedTotalBytes: Long,
            isBeingPreparedForPresentation: Boolean
        )
        fun editionDidDownload(editionId: UUID)

        /**
         * Called when the download fails
         *
         * @param editionId the id of the edition that has failed
         * @param exception with indication of the reason of the failure
         */
        fun editionDidFailDownload(editionId: UUID, exception: Exception)

        /**
         * Called when the download fails because there are no entitlements for the edition
         *
         * @param editionId the id of the edition that has failed
         */
        fun editionDidFailDownloadWithNoEntitlements(editionId: UUID)
    }

    /**
     * cancel() marks the download canceled before running cancelFunction, so a later downloadIssue
     * call for the same id creates a new download.
     */
    private class Download(
        val uuid: UUID,
        val downloadValues: ContentValues,
        val downloadCallbacks: IssueDownloader.DownloadCallbacks,
        val progressChangeHandler: ProgressChangeHandler,
        private val cancelFunction: () -> Unit
    ) : Cancelable {
        private var isCanceled = false

        override fun cancel() {
            isCanceled = true
            cancelFunction()
        }

        override fun isCanceled(): Boolean {
            return isCanceled
        }
    }

    private val issueDownloader = IssueDownloader
    private var downloadingIssues = mutableMapOf<UUID, Download>()
    private val broadcastManager = LocalBroadcastManager.getInstance(context)
    private val queue = mutableListOf<Download>()

    /**
     * Start or queue a download for an issue
     *
     * A queue of download is going to be started but only one edition can be downloaded at a time,
     * when the current editions finishes download, success or not, the next one in the queue (if
     * any) is going to start downloading
     *
     * @param issueID the uuid of the edition
     * @param downloadValues the values to be used for the download
     * @param listener to be notify when the edition finishes downloading
     */
    fun downloadIssue(
        issueID: UUID,
        downloadValues: ContentValues,
        listener: DownloadProgressListener
    ): Cancelable {
        // An active or queued download for the same id that is not canceled is returned as is. The
        // new listener and downloadValues are then not used.
        val download = (downloadingIssues[issueID] ?: queue.find { it.uuid == issueID })
            ?.takeIf { !it.isCanceled() }
            ?: run {
                // When the handler finishes, cleanup runs, and that starts the next queued
                // download.
                val progressChangeHandler = ProgressChangeHandler(issueID, listener) {
                    cleanDownload(issueID)
                }
                val downloadCallbacks = object : IssueDownloader.DownloadCallbacks {
                    var cleaned = false

                    var onIssueReadyReceived = false

                    override fun onIssueReady(uuid: UUID, openIntent: Intent) {
                        Log.debug { "uuid: $uuid" }
                        onIssueReadyReceived = true
                    }

                    override fun onDownloadProcessFinished(
                        uuid: UUID,
                        cancelled: Boolean,
                        error: Throwable?
                    ) {
                        Log.debug { "uuid: $uuid, cancelled: $cancelled, error: $error" }
                        // A failure is reported only if onIssueReady never arrived and the
                        // download was not cancelled. `cleaned` and the shared notifiedError flag
                        // make sure cleanup and the error report each happen only once.
                        if (!onIssueReadyReceived && !cancelled) {
                            if (!cleaned) {
                                cleanDownload(uuid)
                                cleaned = true
                            }
                            if (!progressChangeHandler.notifiedError) {
                                progressChangeHandler.notifiedError = true
                                listener.editionDidFailDownload(
                                    uuid,
                                    Exception(error
                                        ?: Exception("Download completed with an unknown error"))
                                )
                            }
                        }
                    }

                    override fun onIssueDownloadFailedWithNoEntitlements(uuid: UUID) {
                        Log.debug { "uuid: $uuid" }
                        if (!cleaned) {
                            cleanDownload(uuid)
                            cleaned = true
                        }
                        listener.editionDidFailDownloadWithNoEntitlements(uuid)
                    }
                }
                Download(
                    issueID,
                    downloadValues,
                    downloadCallbacks,
                    progressChangeHandler
                ) {
                    // Stops the downloader first, then drops the entry, which starts the next
                    // queued download.
                    issueDownloader.cancelDownload(issueID, false)
                    cleanDownload(issueID)
                }.also {
                    // A download starts at once only when nothing is active and nothing is
                    // waiting. Otherwise it is appended, so downloads run one at a time in FIFO
                    // order.
                    when {
                        downloadingIssues.isEmpty() && queue.isEmpty() -> startDownload(it)
                        else -> queue.add(it)
                    }
                    // If nothing is active but the queue held entries, this starts the head of the
                    // queue.
                    if (downloadingIssues.isEmpty()) continueDownloads()
                }
            }

        return download
    }

    private fun startDownload(download: Download) {
        // The receiver is registered before the download begins so progress broadcasts from its
        // start reach the handler. cleanDownload undoes this.
        broadcastManager.registerReceiver(
            download.progressChangeHandler,
            ProgressChangeHandler.progressFilter
        )
        downloadingIssues[download.uuid] = download
        issueDownloader.download(
            download.uuid,
            download.downloadValues,
            download.downloadCallbacks
        )
    }

    private fun continueDownloads() {
        // Keeps the limit of a single active download.
        if (downloadingIssues.isNotEmpty()) {
            return
        }

        val download = queue.firstOrNull() ?: return

        queue.remove(download)
        startDownload(download)
    }

    /**
     * Removes a download from the queue or from the downloading ones and unregisters its [ProgressChangeHandler]
     *
     * After this method finishes, the next download in the queue starts immediately
     */
    private fun cleanDownload(issueId: UUID) {
        downloadingIssues[issueId]?.let { download ->
            broadcastManager.unregisterReceiver(download.progressChangeHandler)
            downloadingIssues.remove(issueId)
        }
        queue.find { it.uuid == issueId }?.let { download ->
            broadcastManager.unregisterReceiver(download.progressChangeHandler)
            queue.remove(download)
        }
        // For an id that is neither active nor queued, this call only advances the queue.
        continueDownloads()
    }
}

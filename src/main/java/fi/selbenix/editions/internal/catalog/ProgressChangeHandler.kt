/*
 * Filters the local download broadcasts down to one issue and maps each state extra to one
 * listener call. Started and progress states only report, while ready and failed also call
 * onFinished. A failure reaches the listener at most once because notifiedError is checked first.
 */
package fi.selbenix.editions.internal.catalog

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import java.util.UUID

/**
 * Turns the local broadcasts of [fi.selbenix.editions.internal.service.IssueDownloader] about one
 * issue into listener calls. onFinished runs once the download has ended, whatever the outcome.
 */
internal class ProgressChangeHandler(
    private val issueId: UUID,
    private val listener: IssueDownloadCoordinator.DownloadProgressListener,
    private val onFinished: () -> Unit,
) : BroadcastReceiver() {
    /** Shared with the download callbacks so that a failure is reported once. */
    var notifiedError: Boolean = false

    override fun onReceive(context: Context, intent: Intent) {
        // Compared as text, so a broadcast without an issue id (null) never matches.
        if (intent.getStringExtra(EXTRA_ISSUE_ID) != issueId.toString()) return
        // A missing or unknown state matches no branch and is ignored.
        when (intent.getStringExtra(EXTRA_STATE)) {
            STATE_STARTED -> listener.editionWillStartDownload(issueId)
            // Missing extras read as 0 progress, 0 bytes of 0 and not preparing.
            STATE_PROGRESS -> listener.editionDownloadProgress(
                issueId,
                intent.getFloatExtra(EXTRA_PROGRESS, 0f),
                intent.getLongExtra(EXTRA_DOWNLOADED_BYTES, 0L),
                intent.getLongExtra(EXTRA_TOTAL_BYTES, 0L),
                intent.getBooleanExtra(EXTRA_PREPARING, false),
            )
            STATE_READY -> {
                listener.editionDidDownload(issueId)
                onFinished()
            }
            STATE_FAILED -> {
                if (!notifiedError) {
                    notifiedError = true
                    // The error extra becomes the exception message; without it the message is
                    // null.
                    listener.editionDidFailDownload(issueId, Exception(intent.getStringExtra(EXTRA_ERROR)))
                }
                // Runs even when the failure was already reported, so the end of the download
                // never depends on who reported it.
                onFinished()
            }
        }
    }

    companion object {
        const val ACTION_PROGRESS = "fi.selbenix.editions.ISSUE_DOWNLOAD_PROGRESS"
        const val EXTRA_ISSUE_ID = "issueId"
        const val EXTRA_STATE = "state"
        const val EXTRA_PROGRESS = "progress"
        const val EXTRA_DOWNLOADED_BYTES = "downloadedBytes"
        const val EXTRA_TOTAL_BYTES = "totalBytes"
        const val EXTRA_PREPARING = "preparing"
        const val EXTRA_ERROR = "error"
        const val STATE_STARTED = "started"
        const val STATE_PROGRESS = "progress"
        const val STATE_READY = "ready"
        const val STATE_FAILED = "failed"

        /**
         * A new filter on each read, for registering a receiver on ACTION_PROGRESS.
         */
        val progressFilter: IntentFilter
            get() = IntentFilter(ACTION_PROGRESS)
    }
}

/*
 * Opens and downloads editions. Opening checks both the downloaded-editions list and the issue
 * directory before it starts ReaderActivity. Downloading first asks the shared download info
 * provider for the edition's archive URL and key, observed on the UI thread. It then hands those
 * values to the IssueDownloadCoordinator and adapts the coordinator's callbacks to the public
 * listener. The returned EditionDownload cancels whichever of the two steps is running.
 */
package fi.selbenix.editions.internal

import android.app.Activity
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import fi.selbenix.common.UiThreadExecutor
import fi.selbenix.common.interfaces.Cancelable
import fi.selbenix.editions.DownloadInfoException
import fi.selbenix.editions.DownloadProgressListener
import fi.selbenix.editions.DownloadedEditionsProvider
import fi.selbenix.editions.Edition
import fi.selbenix.editions.EditionPresenter
import fi.selbenix.editions.internal.catalog.IssueDownloadCoordinator
import fi.selbenix.editions.internal.entitlements.DownloadInfo
import fi.selbenix.editions.internal.entitlements.EditionsDownloadInfoProviderHolder
import fi.selbenix.editions.internal.io.OnDiskEditionsProvider
import fi.selbenix.editions.internal.service.IssueDownloader
import fi.selbenix.maggio.reader.ReaderActivity
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers
import java.util.UUID

/**
 * Downloads an edition by fetching its download info and handing it to the one-at-a-time
 * [IssueDownloadCoordinator]; opens downloaded editions in the reader.
 */
internal class EditionPresenterImpl(
    private val context: Context,
    private val onDiskEditionsProvider: OnDiskEditionsProvider,
    private val downloadedEditionsProvider: DownloadedEditionsProvider,
) : EditionPresenter {
    /**
     * A single coordinator serves this presenter, so every downloadEdition call goes through it.
     */
    private val coordinator = IssueDownloadCoordinator(context)

    override fun openEdition(edition: Edition, context: Context, completion: (EditionPresenter.OpenError?) -> Unit) {
        val issueDir = IssueDownloader.issueDir(context, edition.id)
        val isDownloaded = downloadedEditionsProvider.downloadedEditions().any { it.id == edition.id }
        // Both checks are needed: the list says the download finished, and the directory must
        // still exist on disk. A null directory also counts as not downloaded.
        if (!isDownloaded || issueDir == null || !issueDir.isDirectory) {
            completion(EditionPresenter.OpenError.EDITION_NOT_DOWNLOADED)
            return
        }
        val intent = ReaderActivity.intent(context, issueDir, edition.id.toString(), edition.productTag, edition.title)
        // Starting an activity from a context that is not an Activity needs
        // FLAG_ACTIVITY_NEW_TASK, or Android throws.
        if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
        completion(null)
    }

    override fun downloadEdition(edition: Edition, listener: DownloadProgressListener): Cancelable? {
        val downloadInfoProvider = EditionsDownloadInfoProviderHolder.provider
        // With no provider, the failure reaches the listener synchronously on the caller's thread,
        // and null is returned.
        if (downloadInfoProvider == null) {
            listener.editionDidFailDownload(edition, IllegalStateException("Editions has not been initialized"))
            return null
        }
        val download = EditionDownload()
        // Results arrive on the UI thread, so the coordinator and listener are called there. A
        // throwable that is not an Exception is wrapped, so the listener always receives an
        // Exception.
        download.downloadInfoRequest = downloadInfoProvider.downloadInfo(edition.id.toString(), edition.isFree)
            .observeOn(Schedulers.from(UiThreadExecutor))
            .subscribe(
                { downloadInfo ->
                    if (!download.isCanceled()) {
                        // If the download was canceled before the info arrived, the coordinator is
                        // never started.
                        download.issueDownload = coordinator.downloadIssue(edition.id, downloadValues(edition, downloadInfo), progressListener(edition, listener))
                    }
                },
                { error -> listener.editionDidFailDownload(edition, error as? Exception ?: Exception(error)) },
            )
        return download
    }

    /** Cancels whichever step is running: the download info request or the issue download. */
    private class EditionDownload : Cancelable {
        private var canceled = false
        var downloadInfoRequest: Disposable? = null
        /**
         * This is set only after the download info arrives, so a cancel before then only disposes
         * the info request.
         */
        var issueDownload: Cancelable? = null

        override fun cancel() {
            canceled = true
            downloadInfoRequest?.dispose()
            issueDownload?.cancel()
        }

        override fun isCanceled(): Boolean = canceled
    }

    private fun downloadValues(edition: Edition, downloadInfo: DownloadInfo) = ContentValues().apply {
        put(IssueDownloader.VALUE_ARCHIVE_URL, downloadInfo.archiveUrl.toString())
        put(IssueDownloader.VALUE_KEY, downloadInfo.key)
        // When the download info has no iv, sourceIv is sent instead.
        put(IssueDownloader.VALUE_IV, downloadInfo.iv ?: downloadInfo.sourceIv)
        put(IssueDownloader.VALUE_PRODUCT_TAG, edition.productTag)
        put(IssueDownloader.VALUE_TITLE, edition.title)
    }

    /** The coordinator reports by edition id, with the progress arguments in another order. */
    private fun progressListener(edition: Edition, listener: DownloadProgressListener) =
        object : IssueDownloadCoordinator.DownloadProgressListener {
            override fun editionWillStartDownload(editionId: UUID) = listener.editionWillStartDownload(edition)

            override fun editionDownloadProgress(
                editionId: UUID,
                progress: Float,
                downloadedBytes: Long,
                expectedTotalBytes: Long,
                isBeingPreparedForPresentation: Boolean,
            ) = listener.editionDownloadProgress(edition, progress, isBeingPreparedForPresentation, downloadedBytes, expectedTotalBytes)

            override fun editionDidDownload(editionId: UUID) = listener.editionDidDownload(edition)

            override fun editionDidFailDownload(editionId: UUID, exception: Exception) =
                listener.editionDidFailDownload(edition, exception)

            // The coordinator's no-entitlements case becomes an ordinary failure carrying
            // DownloadInfoException.NoEntitlements; the deprecated callback is never called.
            override fun editionDidFailDownloadWithNoEntitlements(editionId: UUID) =
                listener.editionDidFailDownload(edition, DownloadInfoException.NoEntitlements)
        }
}

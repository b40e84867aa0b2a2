/*
 * Serves edition covers to callers on the main thread, and each call returns a CoverRequest
 * handle. An edition without a cover URL gets an IllegalArgumentException. Otherwise CoverProvider
 * is asked for the cover, in offline mode when no internet is available, and its result is
 * observed on the UI scheduler. Results arriving after the handle is canceled are dropped.
 */
package fi.selbenix.editions.internal

import android.content.Context
import android.graphics.Bitmap
import fi.selbenix.ads.interfaces.IAppdataNetworking
import fi.selbenix.common.ExecutorPool
import fi.selbenix.common.IntSize
import fi.selbenix.common.UiThreadExecutor
import fi.selbenix.common.interfaces.Cancelable
import fi.selbenix.common.rx.UiScheduler
import fi.selbenix.editions.Edition
import fi.selbenix.editions.EditionCoverProvider
import io.reactivex.disposables.Disposable
import java.util.UUID

/**
 * Covers through CoverProvider: from the cache when it is big enough or the device is offline,
 * otherwise downloaded from the edition's cover URL.
 */
internal class EditionCoverProviderImpl(
    appdataNetworking: IAppdataNetworking,
    context: Context,
    private val isInternetAvailable: () -> Boolean,
    isIssueDownloaded: (UUID) -> Boolean,
) : EditionCoverProvider {
    private val coverProvider = CoverProvider(
        EditionsCoverCache(context, isIssueDownloaded),
        ExecutorPool.fsExecutor,
        ExecutorPool.cpuExecutor,
        appdataNetworking,
    )

    override fun coverBitmapForEdition(edition: Edition, size: IntSize, completion: (Bitmap?, Throwable?) -> Unit): Cancelable {
        val url = edition.coverUrl
        val request = CoverRequest()
        if (url == null) {
            // The error is posted rather than passed at once, so completion never runs before the
            // caller holds the handle, and a cancel made in between suppresses it.
            UiThreadExecutor.execute {
                if (!request.isCanceled()) completion(null, IllegalArgumentException("Edition ${edition.id} has no cover URL"))
            }
            return request
        }
        // Connectivity is sampled once, when the request starts; a later change does not switch
        // the mode of this request.
        request.disposable = coverProvider.getCover(edition.id, url, size, offline = !isInternetAvailable())
            .observeOn(UiScheduler.scheduler)
            .subscribe(
                { bitmap -> if (!request.isCanceled()) completion(bitmap, null) },
                { error -> if (!request.isCanceled()) completion(null, error) },
            )
        return request
    }

    private class CoverRequest : Cancelable {
        /**
         * Volatile so that a cancel from any thread is seen by the checks in the result callbacks.
         */
        @Volatile private var canceled = false
        var disposable: Disposable? = null

        override fun cancel() {
            canceled = true
            disposable?.dispose()
        }

        override fun isCanceled(): Boolean = canceled
    }
}

/*
 * Supplies edition cover bitmaps, scaled to fit a bounding box, as RxJava Singles. Cache reads,
 * decoding and cache writes run on the file-system scheduler, and scaling runs on the CPU
 * scheduler. When online, a cached cover is reused if it already reaches the box in width or
 * height. Otherwise the cover is downloaded, decoded, cached if wider than the old one, and
 * scaled, and any error in that chain falls back to the cached cover. When offline, only the cache
 * is used.
 */
package fi.selbenix.editions.internal

import android.graphics.Bitmap
import android.graphics.BitmapFactory

import fi.selbenix.common.IntSize
import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.rx.URLDownloadRequest
import fi.selbenix.common.rx.URLSingleFactory
import io.reactivex.Single
import io.reactivex.schedulers.Schedulers

import java.net.URL
import java.util.UUID
import java.util.concurrent.Executor

import kotlin.math.min
import kotlin.math.round

internal class CoverProvider(
    private val cache: EditionsCoverCache,
    fsExecutor: Executor,
    cpuExecutor: Executor,
    downloadQueue: IUrlDownloadQueue,
) {
    private val urlSingleFactory = URLSingleFactory.make(downloadQueue)
    private val fsScheduler = Schedulers.from(fsExecutor)
    private val cpuScheduler = Schedulers.from(cpuExecutor)

    fun getCover(
        editionId: UUID,
        url: URL,
        boundingBoxSize: IntSize,
        offline: Boolean
    ): Single<Bitmap> {
        return if (offline) {
            getCoverFromCache(editionId, boundingBoxSize)
        } else {
            // Starting from a dummy value moves the cache lookup onto fsScheduler instead of the
            // subscriber's thread.
            Single.just(Unit)
                .observeOn(fsScheduler)
                .flatMap {
                    val coverSizeBeforeLoad = cache.coverSizeForEdition(editionId)
                    if (coverSizeBeforeLoad != null && coverSizeIsBigEnough(
                            coverSizeBeforeLoad,
                            boundingBoxSize
                        )
                    ) {
                        val coverBitmap = cache.coverForEdition(editionId)
                            ?: throw Exception("no cover in cache")

                        Single.just(
                            scaleCover(
                                cover = coverBitmap,
                                boundingBoxSize = boundingBoxSize
                            )
                        )
                    } else {
                        // A downloaded cover is cached at its decoded size and scaled like a
                        // cached one.
                        urlSingleFactory.makeMemorySingle(URLDownloadRequest(url))
                            .observeOn(fsScheduler)
                            .map { response ->
                                BitmapFactory.decodeByteArray(response.bytes, 0, response.bytes.size).also { loadedBitmap ->
                                    // Only replace the cached cover when the download is wider
                                    if ((coverSizeBeforeLoad?.width ?: 0) < loadedBitmap.width) {
                                        cache.saveCoverForEdition(editionId, response.bytes)
                                    }
                                }
                            }
                            .observeOn(cpuScheduler)
                            .map { scaleCover(cover = it, boundingBoxSize = boundingBoxSize) }
                    }
                }
                .onErrorResumeNext(getCoverFromCache(editionId, boundingBoxSize))
        }
    }

    /**
     * True when either dimension reaches the box, so a 100x300 cover counts as enough for a
     * 200x300 box and is not downloaded again.
     */
    private fun coverSizeIsBigEnough(coverSize: IntSize, boundingBoxSize: IntSize) =
        (coverSize.width >= boundingBoxSize.width || coverSize.height >= boundingBoxSize.height)

    /**
     * An empty cache throws inside map, which makes the returned Single fail with that exception.
     */
    private fun getCoverFromCache(editionId: UUID, boundingBoxSize: IntSize): Single<Bitmap> {
        return Single.just(Unit)
            .observeOn(fsScheduler)
            .map { cache.coverForEdition(editionId) ?: throw Exception("no cached bitmap") }
            .observeOn(cpuScheduler)
            .map { scaleCover(cover = it, boundingBoxSize = boundingBoxSize) }
    }

    private fun scaleCover(cover: Bitmap, boundingBoxSize: IntSize): Bitmap {
        // Fits the cover inside the box and keeps its aspect ratio: the width is the one implied
        // by the box height, capped at the box width, and the height follows from it. For example,
        // a 400x600 cover in a 200x200 box gives width min(133.3, 200), which rounds to 133, and
        // height 600*133/400 = 199.5, which rounds to 200.
        var width =
            min(
                cover.width.toFloat() * boundingBoxSize.height.toFloat() / cover.height.toFloat(),
                boundingBoxSize.width.toFloat()
            )
        width = round(width)
        var height = cover.height.toFloat() * width / cover.width.toFloat()
        height = round(height)
        // Returning the same bitmap skips allocating a copy when the rounded size already matches
        // the cover.
        if (width == cover.width.toFloat() && height == cover.height.toFloat()) {
            return cover
        }
        return Bitmap.createScaledBitmap(
            cover,
            width.toInt(),
            height.toInt(),
            true
        )
    }
}

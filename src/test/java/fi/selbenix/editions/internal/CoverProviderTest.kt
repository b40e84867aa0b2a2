/*
 * Exercises CoverProvider.getCover with a stub backend, a real cover cache and the app's
 * networking. A red bitmap of a chosen size is saved to the cache. A red result means the cached
 * cover was used, and green means the backend's cover was downloaded. Each result is checked by
 * its size and its centre pixel.
 */
package fi.selbenix.editions.internal

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import backend.EditionsBackend
import com.zalvetix.mobile.epaper.richie.idleUntil
import fi.selbenix.common.ExecutorPool
import fi.selbenix.common.IntSize
import fi.selbenix.editions.AppdataNetworkingPrivateApi
import io.reactivex.Single
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.URL
import java.util.UUID

/** CoverProvider's rules: when the cache answers, when the backend does, and how covers are fitted. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CoverProviderTest {
    /**
     * JUnit builds a new instance per test, so each test gets its own backend, which stop() shuts
     * down.
     */
    private val backend = EditionsBackend.start()
    private val context = RuntimeEnvironment.getApplication()
    private val cache = EditionsCoverCache(context) { false }
    private val provider = CoverProvider(
        cache, ExecutorPool.fsExecutor, ExecutorPool.cpuExecutor, AppdataNetworkingPrivateApi.createAppdataNetworking(context),
    )
    private val id = UUID.randomUUID()

    /** The backend's cover of Harbour Times 15.12.2026: green, 150x200. */
    private val greenCover = URL("${backend.baseUrl()}/covers/55691be9-cd39-4e74-a7a5-85eff41af6be.png")
    /**
     * A random file name the backend has no cover for, so downloading it fails.
     */
    private val missingCover = URL("${backend.baseUrl()}/covers/${UUID.randomUUID()}.png")
    private val box = IntSize(150, 200)

    @After fun stop() = backend.stop()

    @Test fun aCachedCoverBigEnoughForTheBoxIsUsedWithoutDownloading() {
        cacheCover(300, 400)
        assertCover(Color.RED, 150, 200, provider.getCover(id, greenCover, box, offline = false))
    }

    @Test fun aCachedCoverTooSmallIsReplacedByTheDownloadedOneFittedToTheBox() {
        cacheCover(30, 40)
        assertCover(GREEN, 75, 100, provider.getCover(id, greenCover, IntSize(75, 100), offline = false))
        // The cache now records the downloaded cover's 150x200 size, which equals box.
        assertEquals(box, cache.coverSizeForEdition(id))
    }

    @Test fun aFailedDownloadFallsBackToTheCachedCoverFittedToTheBox() {
        cacheCover(30, 40)
        // The 30x40 red cover is scaled up to 150x200.
        assertCover(Color.RED, 150, 200, provider.getCover(id, missingCover, box, offline = false))
    }

    @Test fun offlineTheCachedCoverIsUsedEvenWhenTooSmall() {
        cacheCover(30, 40)
        assertCover(Color.RED, 150, 200, provider.getCover(id, greenCover, box, offline = true))
    }

    @Test fun scalingFitsTheCoverInsideTheBoxKeepingItsAspectRatio() {
        // The scale is the smaller of the width and height ratios. 1000x1500 in 400x300 gives
        // min(0.4, 0.2) = 0.2, so 200x300; in 400x900 it gives min(0.4, 0.6) = 0.4, so 400x600.
        cacheCover(1000, 1500)
        assertCover(Color.RED, 200, 300, provider.getCover(id, greenCover, IntSize(400, 300), offline = true))
        assertCover(Color.RED, 400, 600, provider.getCover(id, greenCover, IntSize(400, 900), offline = true))
        // Saving again replaces the cached cover. 100x150 in 400x300 scales up by min(4, 2) = 2 to
        // 200x300, and in 100x150 it scales by 1.
        cacheCover(100, 150)
        assertCover(Color.RED, 200, 300, provider.getCover(id, greenCover, IntSize(400, 300), offline = true))
        assertCover(Color.RED, 100, 150, provider.getCover(id, greenCover, IntSize(100, 150), offline = true))
    }

    private fun cacheCover(width: Int, height: Int) {
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.RED) }
        // PNG is lossless, so the quality argument does not change the pixels.
        cache.saveCoverForEdition(id, ByteArrayOutputStream().also { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray())
    }

    private fun assertCover(color: Int, width: Int, height: Int, single: Single<Bitmap>) {
        var result: Result<Bitmap>? = null
        single.subscribe({ result = Result.success(it) }, { result = Result.failure(it) })
        idleUntil { result != null }
        val bitmap = result!!.getOrThrow()
        assertEquals(width to height, bitmap.width to bitmap.height)
        // Samples the centre pixel to tell the red cached cover from the green downloaded one.
        assertEquals(color, bitmap.getPixel(width / 2, height / 2))
    }

    private companion object {
        /**
         * Reads the stub cover file relative to the working directory and takes its top-left
         * pixel, so the expected colour is whatever that image decodes to.
         */
        val GREEN: Int by lazy { File("stubs/backend/data/cover-green.png").readBytes().let { BitmapFactory.decodeByteArray(it, 0, it.size) }.getPixel(0, 0) }
    }
}

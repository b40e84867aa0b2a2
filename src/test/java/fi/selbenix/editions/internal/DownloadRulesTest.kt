/*
 * Tests IssueDownloadCoordinator's queueing and OnDiskEditionsProvider's rule for download dates.
 * coordinator() configures Maggio and IssueDownloader and then builds a coordinator. Its downloads
 * hit a local server that answers every path with 404 and holds /held until release opens. The
 * listeners log start, done, failed and refused events under their names. The tests check that
 * downloads run one at a time in request order and that asking again for a queued edition returns
 * the same handle. They also check that cancelling the running download starts the next one
 * without a failure event, and how updateOnDiskStateForIssue keeps, clears and removes entries.
 */
package fi.selbenix.editions.internal

import android.content.ContentValues
import android.content.Context
import android.os.Looper
import android.view.WindowManager
import com.sun.net.httpserver.HttpServer
import com.zalvetix.mobile.epaper.richie.idleUntil
import fi.selbenix.ads.AdManager
import fi.selbenix.common.StorageOption
import fi.selbenix.common.urldownload.FakeNetworking
import fi.selbenix.editions.internal.catalog.IssueDownloadCoordinator
import fi.selbenix.editions.internal.io.OnDiskEditionsProvider
import fi.selbenix.editions.internal.service.IssueDownloader
import fi.selbenix.maggio.reader.Maggio
import java.net.InetSocketAddress
import java.util.Date
import java.util.UUID
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executor
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DownloadRulesTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    /**
     * Runs work inline on the calling thread, so on-disk updates are visible as soon as a call
     * returns.
     */
    private val direct = Executor { it.run() }
    private val onDisk = OnDiskEditionsProvider(context, direct, direct) { StorageOption.INTERNAL }
    private val release = CountDownLatch(1)
    /** Holds the answer for /held until release; answers every archive with 404. */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        // The wait is capped at ten seconds, and stop() opens the latch so that no handler stays
        // blocked.
        createContext("/") { exchange ->
            if (exchange.requestURI.path == "/held") release.await(10, TimeUnit.SECONDS)
            exchange.sendResponseHeaders(404, -1)
            exchange.close()
        }
        // A thread per request keeps a held /held request from blocking other paths.
        executor = Executors.newCachedThreadPool()
        start()
    }
    private val events = mutableListOf<String>()

    @After fun stop() {
        release.countDown()
        server.stop(0)
    }

    private fun values(path: String) = ContentValues().apply {
        put(IssueDownloader.VALUE_ARCHIVE_URL, "http://127.0.0.1:${server.address.port}$path")
    }

    private fun listener(name: String) = object : IssueDownloadCoordinator.DownloadProgressListener {
        override fun editionWillStartDownload(editionId: UUID) { events += "$name start" }
        // Progress is ignored, so the log holds only state changes.
        override fun editionDownloadProgress(editionId: UUID, progress: Float, downloadedBytes: Long, expectedTotalBytes: Long, isBeingPreparedForPresentation: Boolean) = Unit
        override fun editionDidDownload(editionId: UUID) { events += "$name done" }
        override fun editionDidFailDownload(editionId: UUID, exception: Exception) { events += "$name failed" }
        override fun editionDidFailDownloadWithNoEntitlements(editionId: UUID) { events += "$name refused" }
    }

    private fun coordinator(): IssueDownloadCoordinator {
        val display = (context.getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay
        // The ad manager's networking answers 404 with no body to every request.
        Maggio.configureInstance(AdManager(FakeNetworking { 404 to null }, false), display, context)
        // No-op listener and callbacks; this configuration runs on every call, before the
        // coordinator is built.
        IssueDownloader.configure(context, StorageOption.INTERNAL, TestConfig, object : IssueDownloader.EventListener {}, { _, _ -> }, {}, onDisk)
        return IssueDownloadCoordinator(context)
    }

    private object TestConfig : IssueDownloader.ConfigProvider {
        override fun issueMaxZoomFactor() = 1f
        override fun dataEncryptionKey(): String? = null
        override fun dataEncryptionIv(): String? = null
        override fun isDebug() = false
    }

    @Test fun downloadsRunOneAtATimeInTheOrderAsked() {
        val coordinator = coordinator()
        val a = UUID.randomUUID()
        val first = coordinator.downloadIssue(a, values("/held"), listener("a"))
        coordinator.downloadIssue(UUID.randomUUID(), values("/b"), listener("b"))
        // Asking again for the same edition returns the same handle, and the "again" listener
        // never logs anything.
        assertSame(first, coordinator.downloadIssue(a, values("/held"), listener("again")))
        idleUntil { events.isNotEmpty() }
        // Gives /b time to start if it wrongly could; after the main looper is idled, the log must
        // still show only a's start.
        Thread.sleep(300)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("a start"), events)
        release.countDown()
        idleUntil { events.size == 4 }
        // Releasing /held lets a fail on its 404, and only then does b start.
        assertEquals(listOf("a start", "a failed", "b start", "b failed"), events)
    }

    @Test fun cancellingTheRunningDownloadStartsTheNextWithoutAFailure() {
        val coordinator = coordinator()
        val first = coordinator.downloadIssue(UUID.randomUUID(), values("/held"), listener("a"))
        coordinator.downloadIssue(UUID.randomUUID(), values("/b"), listener("b"))
        idleUntil { events.isNotEmpty() }
        // a is cancelled while it is held, so it reports no failure and b goes ahead.
        first.cancel()
        idleUntil { events.size == 3 }
        assertEquals(listOf("a start", "b start", "b failed"), events)
    }

    @Test fun aStoredDownloadDateIsKeptUntilANullClearsIt() {
        val id = UUID.randomUUID()
        // The second and third arguments set whether the entry exists and its ready flag; a later
        // non-null date leaves the stored Date(1000) in place.
        onDisk.updateOnDiskStateForIssue(id, true, false, Date(1000))
        onDisk.updateOnDiskStateForIssue(id, true, true, Date(2000))
        assertEquals(Date(1000), onDisk.onDiskEditions[id]!!.downloadDate)
        assertTrue(onDisk.onDiskEditions[id]!!.isReadyToBePreparedForPresentation)
        // A null date clears the stored date, and the next non-null one, Date(3000), is stored.
        onDisk.updateOnDiskStateForIssue(id, true, true, null)
        assertNull(onDisk.onDiskEditions[id]!!.downloadDate)
        onDisk.updateOnDiskStateForIssue(id, true, true, Date(3000))
        assertEquals(Date(3000), onDisk.onDiskEditions[id]!!.downloadDate)
        // A false second argument removes the entry entirely.
        onDisk.updateOnDiskStateForIssue(id, false, false, Date(4000))
        assertNull(onDisk.onDiskEditions[id])
    }
}

/*
 * Drives the app's real download queue against a server that logs each request's path, arrival
 * time and Cookie header. The path picks the behaviour: /slow waits on a shared gate, /flaky drops
 * its first two responses, /login paths redirect to /content, and every other path answers 200
 * with a body and an ETag. Each download's listener stores its success under its path. The tests
 * check body, status and ETag, the concurrency cap, priority and cancellation order, retry delays,
 * and cookies carried across a redirect.
 */
package fi.selbenix.common.urldownload

import org.robolectric.RuntimeEnvironment
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import fi.selbenix.ads.interfaces.IAppdataNetworking
import fi.selbenix.editions.AppdataNetworkingPrivateApi
import java.net.InetSocketAddress
import java.net.URL
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The app's download queue (URLDownloadQueue, CronetRetryHandler) against a local HTTP server. */
@RunWith(RobolectricTestRunner::class)
class URLDownloadQueueTest {
    private lateinit var server: HttpServer
    /**
     * Synchronized because the handler threads append while the test thread reads.
     */
    private val hits = Collections.synchronizedList(mutableListOf<String>())
    private val hitTimes = Collections.synchronizedList(mutableListOf<Long>())
    private val cookies = Collections.synchronizedList(mutableListOf<String?>())
    /**
     * Opened once per test instance, which releases every held /slow request at the same time.
     */
    private val gate = CountDownLatch(1)
    private lateinit var networking: IAppdataNetworking
    private val results = ConcurrentHashMap<String, Boolean>()

    @Before
    fun setUp() {
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // A thread per request means a held /slow request blocks only itself.
        server.executor = Executors.newCachedThreadPool()
        server.createContext("/") { ex -> handle(ex) }
        server.start()
        networking = AppdataNetworkingPrivateApi.createAppdataNetworking(RuntimeEnvironment.getApplication())
    }

    @After
    fun tearDown() {
        // Opens the gate first so that held handlers return before the server stops.
        gate.countDown()
        server.stop(0)
    }

    private fun handle(ex: HttpExchange) {
        val path = ex.requestURI.path
        hits += path
        hitTimes += System.currentTimeMillis()
        cookies += ex.requestHeaders.getFirst("Cookie")
        if (path.startsWith("/slow")) gate.await(10, TimeUnit.SECONDS)
        when {
            // hits already holds this request, so the count is 1 and then 2 for the two failing
            // attempts and 3 for the one that succeeds.
            path == "/flaky" && hits.count { it == path } <= 2 -> {
                // The connection drops in the middle of a chunked body: the client's read fails.
                ex.sendResponseHeaders(200, 0)
                ex.responseBody.write("part".toByteArray())
                ex.responseBody.flush()
                throw java.io.IOException("dropped")
            }
            path.startsWith("/login") -> {
                if (path == "/login-cookie") ex.responseHeaders.add("Set-Cookie", "session=abc")
                ex.responseHeaders.add("Location", "/content")
                // A length of -1 sends the 302 with no body.
                ex.sendResponseHeaders(302, -1)
                ex.close()
                return
            }
        }
        val body = "body of $path".toByteArray()
        ex.responseHeaders.add("ETag", "\"v1\"")
        ex.sendResponseHeaders(200, body.size.toLong())
        ex.responseBody.use { it.write(body) }
    }

    private fun url(path: String) = URL("http://127.0.0.1:${server.address.port}$path")

    private fun download(path: String, done: CountDownLatch? = null): URLDownload =
        networking.downloadToMemory(url(path)).apply {
            setListener(object : URLDownload.Listener() {
                override fun onCompletion(download: URLDownload, success: Boolean, exception: Exception?) {
                    // A later completion for the same path overwrites the earlier result.
                    results[path] = success
                    done?.countDown()
                }
            })
        }

    private fun awaitHits(count: Int) {
        val end = System.currentTimeMillis() + 5000
        // Polls for up to five seconds, then requires the exact count, so extra requests fail the
        // test too.
        while (hits.size < count && System.currentTimeMillis() < end) Thread.sleep(10)
        assertEquals(count, hits.size)
    }

    @Test
    fun downloadsBodyStatusAndEtagThroughTheAppsNetworking() {
        val done = CountDownLatch(1)
        val download = download("/catalog", done)
        networking.queueDownload(download)
        assertTrue(done.await(5, TimeUnit.SECONDS))
        assertEquals(true, results["/catalog"])
        assertEquals(200, download.httpStatusCode)
        assertEquals("body of /catalog", download.responseAsUTF8String)
        assertEquals("\"v1\"", download.etag)
    }

    @Test
    fun runsAtMostMaxConcurrencyAtATime() {
        networking.setMaxConcurrentDownloads(2)
        val done = CountDownLatch(4)
        (1..4).forEach { networking.queueDownload(download("/slow/$it", done)) }
        awaitHits(2)
        // Waiting 300 ms shows that no third request starts while two are held.
        Thread.sleep(300)
        assertEquals(2, hits.size)
        gate.countDown()
        assertTrue(done.await(5, TimeUnit.SECONDS))
        assertEquals(4, hits.size)
    }

    @Test
    fun prioritizedGoFirstAndCancelledAreSkipped() {
        networking.setMaxConcurrentDownloads(1)
        // Six completions are expected: a, b, the cancelled c, d and both /e instances.
        val done = CountDownLatch(6)
        networking.queueDownload(download("/slow/a", done))
        awaitHits(1)
        networking.queueDownload(download("/b", done))
        val cancelled = download("/c", done)
        networking.queueDownload(cancelled)
        networking.queueDownload(download("/d", done), true)
        val replaced = download("/e", done)
        networking.queueDownload(replaced)
        cancelled.cancel()
        // A new instance of /e replaces the queued one and goes to the front.
        networking.prioritizeDownloadWithCancellationOfPreviousInstances(download("/e", done))
        gate.countDown()
        assertTrue(done.await(5, TimeUnit.SECONDS))
        Thread.sleep(200)
        // /slow/a was already running, the new /e went ahead of /d, and /d went ahead of /b; /c
        // and the replaced /e never reach the server.
        assertEquals(listOf("/slow/a", "/e", "/d", "/b"), hits.toList())
        assertEquals(false, results["/c"])
        assertTrue(replaced.isCanceled)
    }

    @Test
    fun retriesAFailedReadAfterOneThenThreeSeconds() {
        val done = CountDownLatch(1)
        val download = download("/flaky", done)
        networking.queueDownload(download)
        assertTrue(done.await(10, TimeUnit.SECONDS))
        assertEquals(true, results["/flaky"])
        assertEquals("body of /flaky", download.responseAsUTF8String)
        // Three hits: the two dropped reads and the retry that succeeds.
        assertEquals(3, hits.size)
        val firstDelay = hitTimes[1] - hitTimes[0]
        val secondDelay = hitTimes[2] - hitTimes[1]
        // The windows allow timing slack around the one-second and three-second waits.
        assertTrue("first delay $firstDelay", firstDelay in 950..2500)
        assertTrue("second delay $secondDelay", secondDelay in 2950..4500)
    }

    @Test
    fun redirectWithSetCookieCarriesTheCookie() {
        for (path in listOf("/login-cookie", "/login-plain")) {
            val done = CountDownLatch(1)
            networking.queueDownload(download(path, done))
            assertTrue(done.await(5, TimeUnit.SECONDS))
            assertEquals(true, results[path])
        }
        // Each /content request follows its redirect. Only the one after the Set-Cookie redirect
        // carries session=abc, and the cookie is not sent on the next download.
        assertEquals(listOf("/login-cookie", "/content", "/login-plain", "/content"), hits.toList())
        assertEquals(listOf(null, "session=abc", null, null), cookies.toList())
    }
}

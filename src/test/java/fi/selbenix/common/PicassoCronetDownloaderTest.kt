/*
 * Exercises PicassoCronetDownloader against a local HTTP server that answers with whatever status
 * code the request path names. Each downloader is built on a worker thread by createDownloader,
 * because create refuses the main thread, and under Robolectric the test thread is the main
 * thread. The tests cover status handling and whether Picasso's network policy flags skip the
 * platform ResponseCache. They also cover the move of the disk cache from its legacy directory to
 * its own directory.
 */
package fi.selbenix.common

import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import com.squareup.picasso.Downloader
import com.sun.net.httpserver.HttpServer
import fi.selbenix.common.networking.NetworkStateProvider
import java.io.File
import java.net.CacheRequest
import java.net.CacheResponse
import java.net.InetSocketAddress
import java.net.ResponseCache
import java.net.URI
import java.net.URLConnection
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

@RunWith(RobolectricTestRunner::class)
class PicassoCronetDownloaderTest {
    private val context = RuntimeEnvironment.getApplication()
    private lateinit var server: HttpServer

    @Before
    fun setUp() {
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // A request to /404 answers 404 with the body "image 404"; the body length is sent, so the
        // response has a known Content-Length.
        server.createContext("/") { ex ->
            val status = ex.requestURI.path.removePrefix("/").toInt()
            val body = "image $status".toByteArray()
            ex.sendResponseHeaders(status, body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        server.start()
    }

    @After
    fun tearDown() = server.stop(0)

    /** create() must run off the main thread. */
    private fun createDownloader(): PicassoCronetDownloader {
        var downloader: PicassoCronetDownloader? = null
        // join() makes the assignment done on the worker thread visible here before it is read.
        val thread = Thread { downloader = PicassoCronetDownloader.create(context, NetworkStateProvider(context)) }
        thread.start()
        thread.join()
        return downloader!!
    }

    private fun uri(status: Int) = Uri.parse("http://127.0.0.1:${server.address.port}/$status")

    @Test
    fun loadsA200AndFailsFrom300Up() {
        val downloader = createDownloader()
        val response = downloader.load(uri(200), 0)
        assertEquals("image 200", response.inputStream.use { String(it.readBytes()) })
        // "image 200" is nine bytes, matching the Content-Length the server sent.
        assertEquals(9L, response.contentLength)
        for (status in listOf(300, 404, 500)) {
            try {
                downloader.load(uri(status), 0)
                fail("$status must fail")
            } catch (e: Downloader.ResponseException) {
                // The message must begin with the status code followed by a space.
                assertTrue(e.message!!.startsWith("$status "))
            }
        }
    }

    @Test
    fun aPolicySkippingTheDiskCacheBypassesTheHttpCache() {
        val connectivity = context.getSystemService(ConnectivityManager::class.java)
        val capabilities = ShadowNetworkCapabilities.newInstance()
        // Gives the active network the internet capability, so code that checks connectivity sees
        // it as online.
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, capabilities)
        ResponseCache.setDefault(object : ResponseCache() {
            override fun get(uri: URI, method: String, headers: Map<String, List<String>>) = object : CacheResponse() {
                // The null key carries the status line, as java.net cache headers do; this cache
                // answers "stale" to every request.
                override fun getHeaders() = mapOf(null to listOf("HTTP/1.1 200 OK"), "Content-Length" to listOf("5"))
                override fun getBody() = "stale".byteInputStream()
            }
            override fun put(uri: URI, connection: URLConnection): CacheRequest? = null
        })
        try {
            val downloader = createDownloader()
            // With policy 0 the stale cached body wins, which shows that the downloader consults
            // the default ResponseCache.
            assertEquals("stale", downloader.load(uri(200), 0).inputStream.use { String(it.readBytes()) })
            // Picasso's NetworkPolicy flags NO_CACHE and NO_STORE
            for (policy in listOf(1, 2)) {
                assertEquals("image 200", downloader.load(uri(200), policy).inputStream.use { String(it.readBytes()) })
            }
        } finally {
            // Clears the process-wide default cache so that later tests are not served "stale".
            ResponseCache.setDefault(null)
        }
    }

    @Test
    fun createIsRefusedOnTheMainThread() {
        try {
            // Called directly on the test thread, so create must throw an AssertionError.
            PicassoCronetDownloader.create(context, NetworkStateProvider(context))
            fail("created on the main thread")
        } catch (e: AssertionError) {
            // expected
        }
    }

    @Test
    fun cacheGoesToItsOwnDirAndTheLegacyCacheIsDeleted() {
        val legacy = File(context.cacheDir, "picasso-cache").apply { mkdirs() }
        File(legacy, "entry").writeText("old")
        // Once a downloader has been created and the legacy cache deleted, the old directory and
        // its file are gone and picasso-cache-2 exists.
        createDownloader()
        PicassoCronetDownloader.deleteLegacyPicassoCache(context)
        assertFalse(legacy.exists())
        assertTrue(File(context.cacheDir, "picasso-cache-2").isDirectory)
    }
}

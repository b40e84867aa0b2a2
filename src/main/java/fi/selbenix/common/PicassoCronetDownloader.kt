package fi.selbenix.common

import android.content.Context
import android.net.Uri
import android.os.StatFs
import com.squareup.picasso.Downloader
import com.squareup.picasso.NetworkPolicy
import fi.selbenix.common.networking.NetworkStateProvider
import fi.selbenix.common.urldownload.CronetFactory
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import org.chromium.net.CronetEngine

/** Picasso [Downloader] that loads images with Cronet. */
class PicassoCronetDownloader(
    private val cronetEngine: CronetEngine,
    private val networkStateProvider: NetworkStateProvider
) : Downloader {

    override fun load(uri: Uri?, networkPolicy: Int): Downloader.Response {
        // A null uri becomes URL(null), which throws MalformedURLException.
        val url = URL(uri?.toString())
        val connection = cronetEngine.openConnection(url) as HttpURLConnection
        connection.useCaches = useCaches(networkPolicy)

        connection.connect()

        val responseCode = connection.responseCode
        val responseMessage = connection.responseMessage
        // Any status of 300 or above fails the load; the connection is closed before throwing
        // because no stream is handed out.
        if (responseCode >= HttpURLConnection.HTTP_MULT_CHOICE) {
            connection.disconnect()
            throw Downloader.ResponseException("$responseCode $responseMessage", networkPolicy, responseCode)
        }

        // A missing or unparsable content-length gives 0.
        val contentLength: Long = runCatching {
            connection.getHeaderField("content-length")?.toLong() ?: 0L
        }.onFailure { Log.warn(it) }.getOrDefault(0L)
        // The stream stays open for the caller to read and close.
        return Downloader.Response(connection.inputStream, false, contentLength)
    }

    /**
     * Caches are used when offline, when the policy has no flags (0), or when it is offline-only
     * or neither skips reading nor writing the disk cache.
     */
    private fun useCaches(networkPolicy: Int): Boolean {
        return !networkStateProvider.isInternetConnectionAvailable ||
            networkPolicy == 0 ||
            NetworkPolicy.isOfflineOnly(networkPolicy) ||
            (NetworkPolicy.shouldReadFromDiskCache(networkPolicy) &&
            NetworkPolicy.shouldWriteToDiskCache(networkPolicy))
    }

    override fun shutdown() {
        // Shutdown errors are logged, never thrown.
        runCatching { cronetEngine.shutdown() }.onFailure { Log.warn(it) }
    }

    companion object {

        fun create(
            context: Context,
            networkStateProvider: NetworkStateProvider,
            cacheDirName: String = "picasso-cache-2"
        ): PicassoCronetDownloader {
            // Building the engine with its disk cache must not run on the main thread.
            Assertions.assertNotMainThread()

            // Cronet engine with a disk cache in the given directory.
            val cacheDir = cacheDir(context, cacheDirName)
            val cronetEngine = CronetFactory.create(context, false, CronetFactory.CacheConfig(cacheDir, calculateDiskCacheSize(cacheDir)))
            return create(networkStateProvider, cronetEngine)
        }

        fun create(networkStateProvider: NetworkStateProvider, cronetEngine: CronetEngine): PicassoCronetDownloader {
            return PicassoCronetDownloader(cronetEngine, networkStateProvider)
        }

        /**
         * Deletes the legacy directory of the Picasso cache.
         *
         * @param context from which the cache folder is looked from
         */
        fun deleteLegacyPicassoCache(context: Context) {
            val legacyCacheDir = legacyCacheDir(context)
            // Nothing is done when the legacy directory is absent.
            if (legacyCacheDir.exists()) {
                Helpers.deleteDirectory(legacyCacheDir)
            }
        }

        private const val MIN_DISK_CACHE_SIZE = 5L * 1024 * 1024
        private const val MAX_DISK_CACHE_SIZE = 50L * 1024 * 1024

        private fun cacheDir(context: Context, cacheDirName: String): File =
            File(context.applicationContext.cacheDir, cacheDirName).apply { mkdirs() }

        /** 2% of the disk holding dir, kept between 5 and 50 MB (as Picasso sizes its own cache). */
        private fun calculateDiskCacheSize(dir: File): Long {
            val size = runCatching {
                val statFs = StatFs(dir.absolutePath)
                statFs.blockCountLong * statFs.blockSizeLong / 50
            }.onFailure { Log.warn(it) }.getOrDefault(MIN_DISK_CACHE_SIZE)
            return size.coerceIn(MIN_DISK_CACHE_SIZE, MAX_DISK_CACHE_SIZE)
        }

        /** Where the Picasso cache was kept before it moved to the engine's cache. */
        private fun legacyCacheDir(context: Context): File = File(context.applicationContext.cacheDir, "picasso-cache")
    }
}

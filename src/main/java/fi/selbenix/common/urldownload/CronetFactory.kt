/*
 * Builds the Cronet engine that the downloads run on, with a disk HTTP cache when a cache config
 * is given.
 */
package fi.selbenix.common.urldownload

import android.content.Context
import java.io.File
import org.chromium.net.CronetEngine

object CronetFactory {
    /** A disk cache of at most maxSize bytes in dir. */
    class CacheConfig(val dir: File, val maxSize: Long)

    /**
     * When disableCertificatePinning is true, pins are bypassed for certificates chaining to
     * locally installed trust anchors.
     */
    fun create(context: Context, disableCertificatePinning: Boolean, cacheConfig: CacheConfig?): CronetEngine {
        val builder = CronetEngine.Builder(context.applicationContext)
            .enablePublicKeyPinningBypassForLocalTrustAnchors(disableCertificatePinning)
        if (cacheConfig != null) {
            // The directory is created first, because Cronet requires the storage path to exist.
            cacheConfig.dir.mkdirs()
            builder.setStoragePath(cacheConfig.dir.absolutePath)
                .enableHttpCache(CronetEngine.Builder.HTTP_CACHE_DISK, cacheConfig.maxSize)
        }
        return builder.build()
    }
}

/*
 * Turns a failed or redirected Cronet request for one URLDownload into a closure that builds and
 * starts a fresh request through the factory, or into null when nothing more should be tried. The
 * handler passes itself into each new request, so its retry count spans the whole download.
 */
package fi.selbenix.common.urldownload

import fi.selbenix.common.Log
import org.chromium.net.CronetException
import org.chromium.net.NetworkException
import org.chromium.net.UrlResponseInfo

internal class CronetRetryHandler(private val download: URLDownload, private val requestFactory: CronetRequestFactory) {
    private var retryCount: Int = 0
    /**
     * Negative limits fall back to 3, and a limit of zero disables retries.
     */
    private val maxRetryCount = if (download.maxRetryCount >= 0) download.maxRetryCount else 3

    fun retryRequest(error: CronetException?): (() -> Unit)? {
        if (retryCount < maxRetryCount) {
            // The count rises before the error is examined, so a null result for a lost network
            // still uses up a retry.
            retryCount++
            if (error is UnsatisfiableRangeException && download.checkForFullFileInNextRetry()) {
                Log.debug { "Checking if file already exists on disk in full" }
                return { requestFactory.request(download, this, true).start() }
            }
            if (error is NetworkException) {
                Log.debug { "Retrying immediately" }
                if (error.immediatelyRetryable()) {
                    return { requestFactory.request(download, this).start() }
                }
                if (error.errorCode == NetworkException.ERROR_HOSTNAME_NOT_RESOLVED || error.errorCode == NetworkException.ERROR_INTERNET_DISCONNECTED) {
                    return null
                }
            }
            return {
                // Retry n waits 2n-1 seconds (1, 3, 5 and so on), sleeping inside the closure on
                // whichever thread runs it.
                val delaySeconds: Long = (retryCount * 2L) - 1
                Log.debug { "Retrying after $delaySeconds seconds." }
                try {
                    Thread.sleep(delaySeconds * 1000)
                } catch (t: Throwable) {
                    Log.warn(t)
                }
                requestFactory.request(download, this).start()
            }
        }
        return null
    }

    fun cookieRedirectRequest(info: UrlResponseInfo?, redirectUrl: String?): (() -> Unit)? {
        if (redirectUrl == null) {
            return null
        }

        val cookieHeader = info?.allHeaders?.get("Set-Cookie")
        if (cookieHeader != null) {
            // All Set-Cookie values are joined into one Cookie header before the redirect URL is
            // requested.
            download.setRequestHeader("Cookie", cookieHeader.joinToString(";"))
            return { requestFactory.request(download, this, false, redirectUrl).start() }
        }
        return null
    }

    fun isFullFileOnDisk(contentLength: Long): Boolean {
        return download.checkForFullFileInNextRetry() && contentLength == 1L
    }
}

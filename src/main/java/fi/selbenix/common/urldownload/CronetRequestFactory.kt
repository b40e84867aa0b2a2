/*
 * Turns each download attempt into one Cronet request with its own Callback; retries and cookie
 * redirects call request again with the same CronetRetryHandler, which is what marks an attempt as
 * a follow-up. The Callback holds one attempt's state: status, ETag, body buffer or file stream,
 * and timeout. Each attempt ends by finishing, failing (possibly into a retry), being handed over
 * to a cookie redirect, or being cancelled. Read timeouts are scheduled on one shared daemon
 * thread but act through the callback executor.
 */
package fi.selbenix.common.urldownload

import fi.selbenix.common.ExecutorPool
import fi.selbenix.common.Log
import java.io.ByteArrayOutputStream
import java.io.FileOutputStream
import java.io.IOException
import java.nio.ByteBuffer
import java.util.concurrent.Executor
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit
import org.chromium.net.CronetEngine
import org.chromium.net.CronetException
import org.chromium.net.UploadDataProviders
import org.chromium.net.UrlRequest
import org.chromium.net.UrlResponseInfo

/**
 * Builds the engine request of a [URLDownload] and handles its callbacks on [executor]: the body
 * goes to memory (or to the download's file, resumed with a Range header on a retry), failures go
 * to the [CronetRetryHandler], and the end of the download goes to the download's listener and
 * then to [listener].
 */
internal class CronetRequestFactory(
    private val engine: CronetEngine,
    private val executor: Executor,
    private val listener: CronetRequestCompletionListener
) {
    /**
     * A first attempt gets a fresh retry handler. A passed handler marks a follow-up that resumes
     * the part file. redirectUrl replaces the download's URL for this attempt only.
     */
    fun request(
        download: URLDownload,
        retryHandler: CronetRetryHandler? = null,
        checkFullFile: Boolean = false,
        redirectUrl: String? = null
    ): UrlRequest {
        val isFollowUp = retryHandler != null
        val callback = Callback(download, retryHandler ?: CronetRetryHandler(download, this), checkFullFile)
        val builder = engine.newUrlRequestBuilder(redirectUrl ?: download.url.toString(), callback, executor)
        builder.setHttpMethod(download.requestMethod.name)
        for ((name, value) in download.getRequestHeaders()) {
            builder.addHeader(name, value)
        }
        // Added after the download's own headers.
        download.getBearerToken()?.let { builder.addHeader("Authorization", "Bearer $it") }
        download.getBytesToUpload()?.let { builder.setUploadDataProvider(UploadDataProviders.create(it), executor) }
        // The size is 0 when there is no part file (a memory download) or when the part file is
        // empty.
        val partLength = download.getPartFile()?.length() ?: 0L
        // The full-file check wins over a resume; for example, 1000 bytes on disk ask for
        // bytes=999-.
        if (checkFullFile && partLength > 0) {
            // One byte from the end: a one-byte answer means the file on disk is complete.
            builder.addHeader("Range", "bytes=${partLength - 1}-")
        } else if (isFollowUp && partLength > 0) {
            // For example, a retry with 1000 bytes on disk asks for bytes=1000-, and the 206
            // answer is appended.
            builder.addHeader("Range", "bytes=$partLength-")
        }
        val request = builder.build()
        // Cancelling the download then cancels this attempt's request; each retry registers its
        // own request.
        download.setRunningRequest { request.cancel() }
        return request
    }

    private inner class Callback(
        private val download: URLDownload,
        private val retryHandler: CronetRetryHandler,
        private val checkFullFile: Boolean
    ) : UrlRequest.Callback() {
        private val body = ByteArrayOutputStream()
        private var fileOut: FileOutputStream? = null
        /**
         * This stays 0 until a response starts, and finish keeps a body only when it is non-zero.
         */
        private var statusCode = 0
        private var etag: String? = null
        /** Set when this callback ended the request itself, so its onCanceled is not a user cancel. */
        private var handedOver = false
        /**
         * Only the read timeout sets this, so onCanceled treats that cancel as a failure that may
         * be retried.
         */
        private var timedOut = false
        private var timeout: ScheduledFuture<*>? = null

        override fun onRedirectReceived(request: UrlRequest, info: UrlResponseInfo, newLocationUrl: String) {
            // A non-null result is a follow-up action from the retry handler; this request is
            // marked as handed over before it is cancelled, so its onCanceled does nothing.
            val cookieRedirect = retryHandler.cookieRedirectRequest(info, newLocationUrl)
            if (cookieRedirect != null) {
                handedOver = true
                request.cancel()
                cookieRedirect()
            } else {
                request.followRedirect()
            }
        }

        override fun onResponseStarted(request: UrlRequest, info: UrlResponseInfo) {
            statusCode = info.httpStatusCode
            etag = header(info, "ETag")
            // A 416 means the Range sent for a resume does not fit the server's file; it goes
            // through failed, so the retry handler decides what happens next.
            if (statusCode == 416) {
                handedOver = true
                request.cancel()
                failed(info, UnsatisfiableRangeException("Range not satisfiable: ${download.url}"))
                return
            }
            // The Content-Length of the 206 (-1 when missing) lets the retry handler judge whether
            // the part file is the whole file; if it is, the part is moved into place without
            // reading the body.
            if (checkFullFile && statusCode == 206 && retryHandler.isFullFileOnDisk(header(info, "Content-Length")?.toLongOrNull() ?: -1L)) {
                handedOver = true
                request.cancel()
                download.getPartFile()?.renameTo(download.getDestination())
                finish(true, null)
                return
            }
            val part = download.getPartFile()
            // Only a 2xx answer to a download with a part file is written to disk; other statuses
            // and memory downloads collect into body.
            if (part != null && statusCode / 100 == 2) {
                // 206 continues the partial file, 200 starts it over.
                fileOut = FileOutputStream(part, statusCode == 206)
            }
            restartTimeout(request)
            // Cronet requires a direct buffer; this one is reused for every read of this response.
            request.read(ByteBuffer.allocateDirect(BUFFER_SIZE))
        }

        override fun onReadCompleted(request: UrlRequest, info: UrlResponseInfo, byteBuffer: ByteBuffer) {
            // The buffer is flipped to read what Cronet wrote, copied out, then cleared so it can
            // take the next chunk.
            byteBuffer.flip()
            val bytes = ByteArray(byteBuffer.remaining())
            byteBuffer.get(bytes)
            // The bytes go to the file when onResponseStarted opened one, otherwise to the
            // in-memory body.
            fileOut?.write(bytes) ?: body.write(bytes)
            byteBuffer.clear()
            restartTimeout(request)
            request.read(byteBuffer)
        }

        override fun onSucceeded(request: UrlRequest, info: UrlResponseInfo) {
            try {
                closeFile()
                // The part file replaces the destination only after the whole body arrived; a
                // failed move ends the download as failed.
                if (fileOut != null && !download.getPartFile()!!.renameTo(download.getDestination())) {
                    throw IOException("Could not move the download to ${download.getDestination()}")
                }
            } catch (e: IOException) {
                Log.warn(e)
                finish(false, e)
                return
            }
            // Any 2xx or 3xx status counts as success; for example, a 404 completes with success
            // false and no exception, and its body is kept in memory.
            finish(statusCode in 200..399, null)
        }

        override fun onFailed(request: UrlRequest, info: UrlResponseInfo?, error: CronetException) {
            failed(info, error)
        }

        override fun onCanceled(request: UrlRequest, info: UrlResponseInfo?) {
            if (handedOver) return
            // A timeout cancel goes through failed with no error, so the retry handler may retry
            // it; otherwise it ends as a read-timeout IOException.
            if (timedOut) {
                failed(info, null)
            } else {
                // Cancelled through URLDownload.cancel(), which told its listener already.
                closeFile()
                listener.onDownloadCompleted(download)
            }
        }

        private fun failed(info: UrlResponseInfo?, error: CronetException?) {
            timeout?.cancel(false)
            closeFile()
            // A non-null result is the retry to run; null means the download gives up.
            val retry = retryHandler.retryRequest(error)
            if (retry != null && !download.isCanceled) {
                Log.debug("Retrying ${download.url} after ${error ?: "a read timeout"}")
                // Retries may sleep before they start, so they run off the callback executor.
                ExecutorPool.cpuPoolExecutor.execute { if (!download.isCanceled) retry() }
            } else {
                // The failing response's status is kept when a response arrived.
                if (info != null) statusCode = info.httpStatusCode
                finish(false, error ?: IOException("Read timed out: ${download.url}"))
            }
        }

        private fun finish(success: Boolean, exception: Exception?) {
            timeout?.cancel(false)
            // The bytes are passed only for memory downloads that got a response; file downloads
            // and network failures pass null.
            download.setResponse(statusCode, etag, if (fileOut == null && statusCode != 0) body.toByteArray() else null)
            download.complete(success, exception)
            listener.onDownloadCompleted(download)
        }

        private fun closeFile() {
            try {
                fileOut?.close()
            } catch (e: IOException) {
                Log.warn(e)
            }
        }

        /** The request is cancelled when no data comes within the download's read timeout. */
        private fun restartTimeout(request: UrlRequest) {
            val readTimeout = download.getReadTimeout()
            // A timeout of zero or less turns the timer off.
            if (readTimeout <= 0) return
            timeout?.cancel(false)
            // Each chunk reschedules the timer, so the limit applies to gaps between data, not to
            // the whole transfer. The timer fires on the shared thread but sets timedOut and
            // cancels on the callback executor, where the rest of this state is touched; isDone
            // skips requests that already ended.
            timeout = timeoutScheduler.schedule({
                executor.execute {
                    if (!request.isDone) {
                        timedOut = true
                        request.cancel()
                    }
                }
            }, readTimeout.toLong(), TimeUnit.MILLISECONDS)
        }

        /**
         * Names match without regard to case; the first value wins, and the result is null when
         * the header is absent.
         */
        private fun header(info: UrlResponseInfo, name: String): String? =
            info.allHeaders.entries.firstOrNull { it.key.equals(name, ignoreCase = true) }?.value?.firstOrNull()
    }

    companion object {
        /**
         * Each read takes at most 32 KiB.
         */
        private const val BUFFER_SIZE = 32 * 1024

        /**
         * One daemon thread serves the timers of all requests, so it never keeps the process
         * alive.
         */
        private val timeoutScheduler = Executors.newSingleThreadScheduledExecutor { runnable ->
            Thread(runnable, "download-timeouts").apply { isDaemon = true }
        }
    }
}

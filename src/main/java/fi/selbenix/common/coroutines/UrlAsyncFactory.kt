package fi.selbenix.common.coroutines

import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.urldownload.URLDownload
import java.io.File
import java.io.IOException
import java.net.URL
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine

/** Runs downloads on the queue from coroutines. */
class UrlAsyncFactory(private val downloadQueue: IUrlDownloadQueue) {

    /**
     * Downloads url into memory, or into destination when given (the file is replaced only by a
     * complete 2xx body). Returns the finished download whatever its HTTP status; throws when no
     * response came. Cancelling the coroutine cancels the download.
     */
    suspend fun download(url: URL, destination: File? = null): URLDownload {
        val download = if (destination == null) downloadQueue.urlDownloadFactory.downloadToMemory(url) else URLDownload(url, destination)
        return suspendCancellableCoroutine { continuation ->
            download.setListener(object : URLDownload.Listener() {
                override fun onCompletion(download: URLDownload, success: Boolean, exception: Exception?) {
                    if (download.httpStatusCode != 0) {
                        continuation.resume(download)
                    } else {
                        continuation.resumeWithException(exception ?: IOException("No response from $url"))
                    }
                }
            })
            continuation.invokeOnCancellation { download.cancel() }
            downloadQueue.queueDownload(download)
        }
    }
}

package fi.selbenix.common.rx

import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.urldownload.URLDownload
import io.reactivex.Single
import java.io.IOException

/** The body of a finished download. */
class URLResponse(val bytes: ByteArray)

/** Makes Singles that run a download on the queue when subscribed. */
class URLSingleFactory private constructor(private val downloadQueue: IUrlDownloadQueue) {

    /**
     * Emits the body of a 2xx response; any other outcome is an error. Disposing cancels the
     * download.
     */
    fun makeMemorySingle(request: URLDownloadRequest): Single<URLResponse> = Single.create { emitter ->
        val download = downloadQueue.urlDownloadFactory.downloadToMemory(request.url)
        download.setListener(object : URLDownload.Listener() {
            override fun onCompletion(download: URLDownload, success: Boolean, exception: Exception?) {
                if (success && download.httpStatusCode / 100 == 2) {
                    emitter.onSuccess(URLResponse(download.downloadedBytes))
                } else {
                    emitter.tryOnError(exception ?: IOException("HTTP ${download.httpStatusCode} for ${download.url}"))
                }
            }
        })
        emitter.setCancellable { download.cancel() }
        downloadQueue.queueDownload(download)
    }

    companion object {
        fun make(downloadQueue: IUrlDownloadQueue): URLSingleFactory = URLSingleFactory(downloadQueue)
    }
}

/*
 * Test double for IAppdataNetworking that completes each queued download synchronously with the
 * status and body that respond gives. Every request is recorded in order. Prioritised calls go
 * through the same path, and the concurrency and cancel-all calls do nothing.
 */
package fi.selbenix.common.urldownload

import fi.selbenix.ads.interfaces.IAppdataNetworking
import fi.selbenix.common.interfaces.UrlDownloadFactory
import java.net.URL

/** Answers each queued download at once with the (status, body) that respond gives, and keeps it. */
class FakeNetworking(private val respond: (URLDownload) -> Pair<Int, String?>) : IAppdataNetworking {
    val requests = mutableListOf<URLDownload>()

    override val urlDownloadFactory: UrlDownloadFactory = defaultUrlDownloadFactory()

    override fun downloadToMemory(url: URL): URLDownload = URLDownload(url)

    override fun queueDownload(download: URLDownload) = queueDownload(download, false)

    override fun queueDownload(download: URLDownload, prioritized: Boolean) {
        requests += download
        val (status, body) = respond(download)
        // Headers stay null, and a null body from respond leaves no response bytes.
        download.setResponse(status, null, body?.toByteArray())
        // Only 2xx statuses count as success, so a 404 completes as a failure.
        download.complete(status in 200..299, null)
    }

    override fun prioritizeDownloadWithCancellationOfPreviousInstances(download: URLDownload) = queueDownload(download, true)

    override fun setMaxConcurrentDownloads(maxConcurrentDownloads: Int) = Unit

    override fun cancelAllDownloads() = Unit

    companion object {
        /**
         * Returns the upload bytes as text in the default charset, or an empty string when nothing
         * is uploaded.
         */
        fun form(download: URLDownload): String = String(download.bytesToUpload ?: ByteArray(0))
    }
}

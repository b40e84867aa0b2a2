package fi.selbenix.common.interfaces

import fi.selbenix.common.urldownload.URLDownload

interface IUrlDownloadQueue {
    val urlDownloadFactory: UrlDownloadFactory

    fun setMaxConcurrentDownloads(maxConcurrentDownloads: Int)

    fun queueDownload(download: URLDownload)

    /** A prioritized download goes to the front of the queue. */
    fun queueDownload(download: URLDownload, prioritized: Boolean)

    /** Cancels the queued downloads of the same URL and puts this one at the front. */
    fun prioritizeDownloadWithCancellationOfPreviousInstances(download: URLDownload)

    fun cancelAllDownloads()
}

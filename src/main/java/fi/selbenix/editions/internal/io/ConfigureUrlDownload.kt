package fi.selbenix.editions.internal.io

import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.urldownload.URLDownload
import java.net.URL

/**
 * A download of url into memory from the queue's factory, made conditional on the stored etag
 * and last-modified date when there are any, so an unchanged resource answers 304.
 */
internal fun configureUrlDownload(url: String, downloadQueue: IUrlDownloadQueue, etag: String?, lastModified: String?): URLDownload {
    val download = downloadQueue.urlDownloadFactory.downloadToMemory(URL(url))
    etag?.let { download.setRequestHeader("If-None-Match", it) }
    lastModified?.let { download.setRequestHeader("If-Modified-Since", it) }
    return download
}

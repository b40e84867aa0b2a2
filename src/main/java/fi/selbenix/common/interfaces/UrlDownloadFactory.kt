package fi.selbenix.common.interfaces

import fi.selbenix.common.urldownload.URLDownload
import java.net.URL

/** Makes the downloads that a queue runs. */
interface UrlDownloadFactory {
    /** A download whose response body is kept in memory. */
    fun downloadToMemory(url: URL): URLDownload
}

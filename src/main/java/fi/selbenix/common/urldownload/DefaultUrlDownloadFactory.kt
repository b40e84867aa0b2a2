/*
 * Makes a UrlDownloadFactory that wraps each URL in a new in-memory URLDownload.
 */
package fi.selbenix.common.urldownload

import fi.selbenix.common.interfaces.UrlDownloadFactory
import java.net.URL

fun defaultUrlDownloadFactory(): UrlDownloadFactory = object : UrlDownloadFactory {
    override fun downloadToMemory(url: URL): URLDownload = URLDownload(url)
}

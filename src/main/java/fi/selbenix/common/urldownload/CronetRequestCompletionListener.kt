package fi.selbenix.common.urldownload

/** Told when a download's request is over (finished, failed for good or cancelled). */
interface CronetRequestCompletionListener {
    fun onDownloadCompleted(download: URLDownload)
}

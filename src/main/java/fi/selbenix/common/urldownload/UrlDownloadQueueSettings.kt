package fi.selbenix.common.urldownload

/** Settings read when a download queue builds its engine. */
object UrlDownloadQueueSettings {
    @Volatile
    var isCertificatePinningDisabled: Boolean = false
}

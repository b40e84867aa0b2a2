package fi.selbenix.editions

/**
 * Receives the progress of one edition download started with [EditionPresenter.downloadEdition].
 * Every call arrives on the main thread.
 */
public interface DownloadProgressListener {
    public fun editionWillStartDownload(edition: Edition)

    /**
     * progress runs from 0 to 1. isBeingPreparedForPresentation is true once every byte has
     * arrived and the edition is being unpacked.
     */
    public fun editionDownloadProgress(
        edition: Edition,
        progress: Float,
        isBeingPreparedForPresentation: Boolean,
        downloadedBytes: Long,
        expectedTotalBytes: Long,
    )

    /**
     * Called for every failure, missing entitlements included (then with
     * [DownloadInfoException.NoEntitlements]).
     */
    public fun editionDidFailDownload(edition: Edition, exception: Exception?)

    @Deprecated(message = "Use editionDidFailDownload instead.")
    public fun editionDidFailWithNoEntitlements(edition: Edition)

    public fun editionDidDownload(edition: Edition)
}

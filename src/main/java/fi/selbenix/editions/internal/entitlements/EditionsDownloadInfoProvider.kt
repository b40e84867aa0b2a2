/*
 * Gives the DownloadInfo of the issue with guid, as a Single.
 */
package fi.selbenix.editions.internal.entitlements

import io.reactivex.Single

public interface EditionsDownloadInfoProvider {
    public fun downloadInfo(guid: String, isAvailableFree: Boolean): Single<DownloadInfo>
}

/*
 * A closed set of reasons why an edition's download info could not be fetched. Each case is a
 * single shared object, so callers can match it with when. NoEntitlements is also what presenter
 * listeners receive when the coordinator reports missing entitlements.
 */
package fi.selbenix.editions

/** Why the download info of an edition could not be fetched. */
public sealed class DownloadInfoException(message: String) : Exception(message) {
    public object Network : DownloadInfoException("Network error while fetching the edition's download info")
    public object Unknown : DownloadInfoException("Unknown error while fetching the edition's download info")
    public object InvalidEntitlements : DownloadInfoException("Invalid entitlements for the edition")
    public object EntitlementsExpired : DownloadInfoException("Entitlements for the edition have expired")
    public object NoEntitlements : DownloadInfoException("No entitlements for the edition")
}

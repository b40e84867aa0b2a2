/*
 * Fetches an issue's download info over the network and turns the HTTP reply into a DownloadInfo
 * or a typed DownloadInfoException. Each public method builds a URLDownload through request,
 * varying only which credential goes with the guid, and then hands it to downloadInfo.
 * downloadInfo attaches a completion listener, queues the download and returns a SingleSubject
 * that the listener feeds. The urlType given to the constructor picks between a request to a
 * per-guid JSON path and a form-encoded POST to the base url. Successful bodies are handed to
 * DistDownloadInfoParser.
 */
package fi.selbenix.editions.internal.entitlements

import android.net.Uri
import fi.selbenix.ads.interfaces.IAppdataNetworking
import fi.selbenix.common.appconfig.EditionsDownloadInfoUrlType
import fi.selbenix.common.urldownload.URLDownload
import fi.selbenix.editions.DownloadInfoException
import io.reactivex.Single
import io.reactivex.subjects.SingleSubject
import java.net.URL
import java.nio.charset.Charset

/**
 * iapTokenProvider is invoked on every request, so a changed token is used from the next call on.
 */
internal class DistDownloadInfoNetworkGateway(
    private val url: URL,
    private val urlType: EditionsDownloadInfoUrlType,
    private val appdataNetworking: IAppdataNetworking,
    private val iapTokenProvider: (() -> String?)?,
    private val variants: Array<String>,
) {
    fun downloadInfoForFreeIssue(guid: String): Single<DownloadInfo> = downloadInfo(request(guid))

    fun downloadInfoWithJwt(guid: String, jwt: String): Single<DownloadInfo> = downloadInfo(request(guid, jwt = jwt))

    fun downloadInfoWithAuthorizationBlob(guid: String, blob: String): Single<DownloadInfo> = downloadInfo(request(guid, blob = blob))

    private fun request(
        guid: String,
        jwt: String? = null,
        blob: String? = null,
    ): URLDownload {
        // Joins variants with commas, so ["a", "b"] gives "a,b". An empty array gives an empty
        // string, which is still sent.
        val variantsString = variants.fold("") { acc, variant ->
            acc.let { if (it.isNotEmpty()) "$it," else it } + variant
        }
        val encodedGuid = Uri.encode(guid)
        val encodedVariants = Uri.encode(variantsString)
        // Uri.encode returns null for null input, so encodedBlob and encodedJwt stay null when
        // that credential was not passed, and the POST branch relies on this to choose its body.
        val encodedBlob = Uri.encode(blob)
        val encodedJwt = Uri.encode(jwt)
        // Null when there is no provider or the provider returns null, and the POST body then has
        // no iapverify field.
        val iapToken = Uri.encode(iapTokenProvider?.invoke())
        // Editions endpoints are fetched with the guid in the path; other endpoints take a form POST.
        return if (urlType == EditionsDownloadInfoUrlType.EDITIONS) {
            // The guid becomes the path segment "<guid>.json" and the variants become a query
            // parameter. Uri.Builder encodes both itself, so the raw values are used here.
            val url = URL(
                Uri.parse(this.url.toString())
                    .buildUpon()
                    .appendPath("$guid.json")
                    .appendQueryParameter("accepted_variants", variantsString)
                    .build()
                    .toString()
            )
            // Only the jwt is attached on this path, as a bearer token.
            appdataNetworking.downloadToMemory(url).apply {
                if (jwt != null) setBearerToken(jwt)
            }
        } else {
            appdataNetworking.downloadToMemory(url).apply {
                setRequestHeader("Content-type", "application/x-www-form-urlencoded; charset=UTF-8")
                setRequestMethod(URLDownload.RequestMethod.POST)

                val iapPostFieldSnippet = iapToken?.let { "&iapverify=$iapToken" }.orEmpty()
                // A blob takes precedence over a jwt. For example, guid "x" with blob "b" gives
                // issue_guid=x&accepted_variants=…&blob=b followed by any iapverify field.
                val uploadImpreqString = if (encodedBlob != null) {
                    "issue_guid=$encodedGuid&accepted_variants=$encodedVariants&blob=$encodedBlob$iapPostFieldSnippet"
                } else if (encodedJwt != null) {
                    "issue_guid=$encodedGuid&accepted_variants=$encodedVariants&jwt=$encodedJwt$iapPostFieldSnippet"
                } else {
                    "issue_guid=$encodedGuid&accepted_variants=$encodedVariants$iapPostFieldSnippet"
                }
                uploadImpreqString.toByteArray(Charset.forName("UTF-8")).let {
                    setBytesToUpload(it)
                }
            }
        }
    }

    /**
     * The download is queued as soon as this runs, not when the Single is subscribed to, and the
     * subject keeps its one result for later subscribers.
     */
    private fun downloadInfo(request: URLDownload): Single<DownloadInfo> {
        val subject: SingleSubject<DownloadInfo> = SingleSubject.create()
        // The listener is set before queueing, so the completion cannot arrive with no listener
        // attached.
        request.setListener(object : URLDownload.Listener() {
            override fun onCompletion(download: URLDownload, success: Boolean, e: Exception?) {
                val response = download.getResponseAsUTF8String()
                // A missing body counts as a network failure whatever the status code is.
                if (response == null) {
                    subject.onError(DownloadInfoException.Network)
                } else if (download.httpStatusCode / 100 == 2) {
                    // Reached for any 2xx status, because 204 / 100 == 2. Each parser result maps
                    // to exactly one outcome.
                    when (val result = DistDownloadInfoParser.parse(response)) {
                        is DistDownloadInfoParser.Result.Ok -> subject.onSuccess(result.downloadInfo)
                        DistDownloadInfoParser.Result.ParsingFailed -> subject.onError(DownloadInfoException.Unknown)
                        DistDownloadInfoParser.Result.InvalidEntitlement -> subject.onError(DownloadInfoException.InvalidEntitlements)
                    }
                } else if (download.httpStatusCode == 401) {
                    // 401 and 403 map to separate entitlement errors, and every other non-2xx
                    // status becomes Network.
                    subject.onError(DownloadInfoException.EntitlementsExpired)
                } else if (download.httpStatusCode == 403) {
                    subject.onError(DownloadInfoException.NoEntitlements)
                } else {
                    subject.onError(DownloadInfoException.Network)
                }
            }
        })
        appdataNetworking.queueDownload(request, true)
        return subject
    }
}

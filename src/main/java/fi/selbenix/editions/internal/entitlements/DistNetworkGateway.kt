/*
 * Fetches entitlements from the issues authorization URL and authenticates with the JWT as a
 * bearer token or, failing that, with the basic Authorization header. When a receipt is given, it
 * is posted in the request. The download reports back through a URLDownload listener. A 2xx body
 * is parsed on the background executor, and the Result is delivered through a SingleSubject on the
 * main-thread executor. Other statuses become DistNetworkGatewayException, with a kind chosen from
 * the status and from whether a JWT was present.
 */
package fi.selbenix.editions.internal.entitlements

import fi.selbenix.ads.interfaces.IAppdataNetworking
import fi.selbenix.common.urldownload.URLDownload
import io.reactivex.Single
import io.reactivex.subjects.SingleSubject
import java.net.URL
import java.util.concurrent.Executor

internal class DistNetworkGateway(
        private val httpAuthorizationProvider: () -> String?,
        private val maggioTokenProvider: () -> String?,
        private val issuesAuthorizationUrl: URL,
        private val appdataNetworking: IAppdataNetworking,
        private val jwtProvider: JwtProvider?,
        private val mainThreadExecutor: Executor,
        private val backgroundExecutor: Executor) {

    class Result(val response: DistAuthorizationResponse, val responseString: String, val didTryAuthentication: Boolean)

    fun entitlements(purchaseDetails: String? = null): Single<Result> {

        val download = appdataNetworking.downloadToMemory(issuesAuthorizationUrl)

        val jwt = jwtProvider?.jwt
        val basicAuth = httpAuthorizationProvider()
        /**
         * Records whether any credential header was attached, and is copied into every Result and
         * exception so callers can tell anonymous failures apart.
         */
        val didTryAuthentication: Boolean
        when {
            // The JWT takes precedence over basic auth, and a blank JWT falls through to the basic
            // auth branch.
            jwt != null && !jwt.isBlank() -> {
                download.setBearerToken(jwt)
                didTryAuthentication = true
            }
            !basicAuth.isNullOrBlank() -> {
                download.setRequestHeader("Authorization", basicAuth)
                didTryAuthentication = true
            }
            else -> {
                didTryAuthentication = false
            }
        }

        val maggioToken = maggioTokenProvider()
        if (!maggioToken.isNullOrBlank()) {
            download.setRequestHeader("X-MAGGIO-TOKEN", maggioToken)
        }

        /**
         * Purchase details switch the request to a form-encoded POST, while null keeps it a GET
         * with no body.
         */
        if (purchaseDetails != null) {
            val postData  = "googleplayreceipt=$purchaseDetails"
            download.setRequestHeader("Content-type","application/x-www-form-urlencoded; charset=UTF-8")
            download.setBytesToUpload(postData.toByteArray(charset("UTF-8")))
            download.requestMethod = URLDownload.RequestMethod.POST
        } else {
            download.requestMethod = URLDownload.RequestMethod.GET
        }

        val subject = SingleSubject.create<Result>()

        download.setListener(object : URLDownload.Listener() {
            override fun onCompletion(download: URLDownload, success: Boolean, exception: Exception?) {
                val responseString = download.responseAsUTF8String
                // A missing body is reported as NETWORK whatever the status code, with the
                // listener's exception as the cause.
                if (responseString == null) {
                    subject.onError(DistNetworkGatewayException(DistNetworkGatewayException.Error.NETWORK, exception, didTryAuthentication))
                    return
                }
                // Integer division buckets the status by class: 204 gives 2, 401 and 403 give 4,
                // and 500 or 304 fall to the else branch.
                when (download.httpStatusCode / 100) {
                    2 -> {
                        // background queue
                        backgroundExecutor.execute {
                            // Parsing runs off the listener's thread, and the subject is then
                            // completed on the main executor, so subscribers see success or
                            // failure there.
                            val response = DistAuthorizationResponseParser.parseResponse(responseString)
                            // main queue
                            mainThreadExecutor.execute {
                                when {
                                    response != null -> subject.onSuccess(Result(response, responseString, didTryAuthentication))
                                    else -> subject.onError(DistNetworkGatewayException(DistNetworkGatewayException.Error.UNKNOWN, Exception("could not parse response"), didTryAuthentication))
                                }
                            }
                        }
                    }
                    4 -> {
                        // The choice tests whether jwt is non-null, not whether it was sent. With
                        // a JWT, 403 gives NO_ENTITLEMENTS and another 4xx such as 401 gives
                        // ENTITLEMENTS_EXPIRED. Without a JWT, both give ENTITLEMENTS_INVALID.
                        if (download.httpStatusCode == 403) {
                            if (jwt != null) {
                                subject.onError(DistNetworkGatewayException(DistNetworkGatewayException.Error.NO_ENTITLEMENTS, exception, didTryAuthentication))
                            } else {
                                subject.onError(DistNetworkGatewayException(DistNetworkGatewayException.Error.ENTITLEMENTS_INVALID, exception, didTryAuthentication))
                            }
                        } else {
                            if (jwt != null) {
                                subject.onError(DistNetworkGatewayException(DistNetworkGatewayException.Error.ENTITLEMENTS_EXPIRED, exception, didTryAuthentication))
                            } else {
                                subject.onError(DistNetworkGatewayException(DistNetworkGatewayException.Error.ENTITLEMENTS_INVALID, exception, didTryAuthentication))
                            }
                        }
                    }
                    else -> {
                        subject.onError(DistNetworkGatewayException(DistNetworkGatewayException.Error.NETWORK, exception, didTryAuthentication))
                    }
                }
            }
        })
        /**
         * The download is queued as soon as entitlements is called, not on subscription.
         */
        appdataNetworking.queueDownload(download, true)

        /**
         * A SingleSubject emits once and replays its outcome, so subscribers that arrive after
         * completion still receive it.
         */
        return subject
    }
}

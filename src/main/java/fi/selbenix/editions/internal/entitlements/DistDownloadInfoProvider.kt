/*
 * Resolves download info for an issue guid by picking a credential and sending the request through
 * DistDownloadInfoNetworkGateway. Free issues skip credentials entirely. Otherwise a JWT from
 * jwtProvider is tried first, then the IAP token, then an authorization blob from
 * authorizationBlobProvider, and a missing credential falls through to the next source. An
 * EntitlementsExpired error allows one credential refresh and retry, controlled by the canTryTo…
 * flags passed down the nested calls. Results and errors reach the subscriber only through the
 * emitter's IfNotDisposed helpers, so late callbacks after disposal are dropped.
 */
package fi.selbenix.editions.internal.entitlements

import fi.selbenix.ads.interfaces.IAppdataNetworking
import fi.selbenix.common.Log
import fi.selbenix.common.appconfig.EditionsDownloadInfoUrlType
import fi.selbenix.common.rx.onErrorIfNotDisposed
import fi.selbenix.common.rx.onSuccessIfNotDisposed
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.common.shared.TokenProvider
import fi.selbenix.editions.DownloadInfoException
import io.reactivex.Single
import io.reactivex.SingleEmitter
import java.net.URL
import java.util.UUID

/**
 * The variants array is only handed to the gateway and is not kept as a field.
 */
class DistDownloadInfoProvider(
    private val url: URL,
    private val urlType: EditionsDownloadInfoUrlType,
    private val appdataNetworking: IAppdataNetworking,
    private val jwtProvider: JwtProvider?,
    private val authorizationBlobProvider: AuthorizationBlobProvider?,
    private val iapTokenProvider: (() -> String?)?,
    variants: Array<String>,
) : EditionsDownloadInfoProvider {
    /**
     * One gateway is built per provider with the same URL, URL type, IAP token source and
     * variants, and the free, JWT and blob requests all go through it.
     */
    private val downloadInfoGateway = DistDownloadInfoNetworkGateway(
        url,
        urlType,
        appdataNetworking,
        iapTokenProvider,
        variants,
    )

    /**
     * Nothing runs until subscription, because Single.create defers the lambda. isAvailableFree
     * takes precedence over every credential. A null jwtProvider goes straight to the blob path,
     * with one refresh allowed.
     */
    override fun downloadInfo(guid: String, isAvailableFree: Boolean): Single<DownloadInfo> =
        Single.create { emitter ->
            if (isAvailableFree) {
                fetchDownloadInfoForFreeIssue(guid, emitter)
            } else if (jwtProvider != null) {
                // The guid is parsed only to tag the token request reason. A non-UUID guid such as
                // "abc" logs a warning and passes null instead of failing the download.
                val uuidGuid = runCatching { UUID.fromString(guid) }
                    .onFailure { Log.warn(it) }
                    .getOrNull()
                fetchDownloadInfoWithJwt(
                    guid = guid,
                    requestReason = TokenProvider.RequestReason.NoToken(uuidGuid),
                    emitter = emitter,
                    canTryToUpdateJwt = true
                )
            } else {
                fetchDownloadInfoWithAuthorizationBlob(guid, emitter, true)
            }
        }

    private fun fetchDownloadInfoForFreeIssue(
        guid: String,
        emitter: SingleEmitter<DownloadInfo>,
    ) {
        downloadInfoGateway.downloadInfoForFreeIssue(guid).subscribeBy(
            onError = emitter::onErrorIfNotDisposed,
            onSuccess = emitter::onSuccessIfNotDisposed,
        )
    }

    /**
     * The IAP token is read once, before the asynchronous token request. The refresh flag is
     * forwarded only with the provider's own token. An IAP token is sent with false, so an expiry
     * on it is reported rather than retried.
     */
    private fun fetchDownloadInfoWithJwt(
        guid: String,
        requestReason: TokenProvider.RequestReason,
        emitter: SingleEmitter<DownloadInfo>,
        canTryToUpdateJwt: Boolean,
    ) {
        val iapJwtToken = iapTokenProvider?.invoke()

        // When jwtProvider is null, the trailing elvis sends the request down the blob path
        // instead.
        jwtProvider?.provideValidJwt(requestReason) { token, error ->
            when {
                token != null -> {
                    fetchDownloadInfoWithJwt(guid, token, emitter, canTryToUpdateJwt)
                }

                iapJwtToken != null -> {
                    fetchDownloadInfoWithJwt(guid, iapJwtToken, emitter, false)
                }

                else -> {
                    // With neither a JWT nor an IAP token, the token error is logged and the blob
                    // path is tried, with one refresh allowed.
                    Log.warn(error)
                    fetchDownloadInfoWithAuthorizationBlob(guid, emitter, true)
                }
            }
        } ?: fetchDownloadInfoWithAuthorizationBlob(guid, emitter, true)
    }

    /**
     * Without a blob provider the result is an immediate Unknown error. A null blob forwards the
     * provider's error, or Unknown if that is null too.
     */
    private fun fetchDownloadInfoWithAuthorizationBlob(
        guid: String,
        emitter: SingleEmitter<DownloadInfo>,
        canTryToUpdateAuthorizationBlob: Boolean,
    ) {
        if (authorizationBlobProvider != null) {
            authorizationBlobProvider.authorizationBlob { authorizationBlob, error ->
                if (authorizationBlob != null) {
                    fetchDownloadInfoWithAuthorizationBlob(
                        guid,
                        authorizationBlob,
                        emitter,
                        canTryToUpdateAuthorizationBlob
                    )
                } else {
                    Log.warn(error)
                    emitter.onErrorIfNotDisposed(error ?: DownloadInfoException.Unknown)
                }
            }
        } else {
            emitter.onErrorIfNotDisposed(DownloadInfoException.Unknown)
        }
    }

    /**
     * Performs the request with a concrete token. Success passes straight through; errors are
     * sorted by type below.
     */
    private fun fetchDownloadInfoWithJwt(
        guid: String,
        jwt: String,
        emitter: SingleEmitter<DownloadInfo>,
        canTryToUpdateJwt: Boolean,
    ) {
        downloadInfoGateway.downloadInfoWithJwt(guid, jwt).subscribeBy(
            onError = { throwable ->
                if (throwable is DownloadInfoException.EntitlementsExpired) {
                    // Asks for a fresh token with reason NoAccess and the flag set to false. A
                    // second expiry is therefore emitted, which caps this chain at two requests.
                    if (canTryToUpdateJwt) {
                        fetchDownloadInfoWithJwt(
                            guid = guid,
                            requestReason = TokenProvider.RequestReason.NoAccess,
                            emitter = emitter,
                            canTryToUpdateJwt = false
                        )
                    } else {
                        emitter.onErrorIfNotDisposed(throwable)
                    }
                } else {
                    // Other errors are emitted unchanged. NoEntitlements first tells jwtProvider
                    // that this token grants nothing for the issue, but only when the guid parses
                    // as a UUID.
                    when (throwable) {
                        is DownloadInfoException.Network,
                        is DownloadInfoException.InvalidEntitlements,
                        is DownloadInfoException.Unknown,
                            -> emitter.onErrorIfNotDisposed(throwable)
                        is DownloadInfoException.NoEntitlements -> {
                            // The guid is not necessarily a valid UUID
                            runCatching { UUID.fromString(guid) }.getOrNull()?.let { uuid ->
                                jwtProvider?.jwtDoesNotProvideEntitlements(uuid)
                            }
                            emitter.onErrorIfNotDisposed(throwable)
                        }
                    }
                }
            },
            onSuccess = emitter::onSuccessIfNotDisposed,
        )
    }

    /**
     * Performs the request with a concrete blob. Unlike the JWT path, a NoEntitlements error is
     * not reported back to any provider.
     */
    private fun fetchDownloadInfoWithAuthorizationBlob(
        guid: String,
        authorizationBlob: String,
        emitter: SingleEmitter<DownloadInfo>,
        canTryToUpdateAuthorizationBlob: Boolean,
    ) {
        downloadInfoGateway.downloadInfoWithAuthorizationBlob(guid, authorizationBlob).subscribeBy(
            onError = { throwable ->
                if (throwable is DownloadInfoException.EntitlementsExpired) {
                    // Fetches a new blob from the provider once, passing false, so an expiry on
                    // the refreshed blob is emitted as the final error.
                    if (canTryToUpdateAuthorizationBlob) {
                        fetchDownloadInfoWithAuthorizationBlob(guid, emitter, false)
                    } else {
                        emitter.onErrorIfNotDisposed(throwable)
                    }
                } else {
                    when (throwable) {
                        is DownloadInfoException.Network,
                        is DownloadInfoException.InvalidEntitlements,
                        is DownloadInfoException.Unknown,
                        is DownloadInfoException.NoEntitlements,
                            -> emitter.onErrorIfNotDisposed(throwable)
                    }
                }
            },
            onSuccess = emitter::onSuccessIfNotDisposed,
        )
    }
}

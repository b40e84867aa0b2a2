package fi.selbenix.editions.internal.entitlements

import androidx.annotation.AnyThread
import androidx.annotation.MainThread
import androidx.annotation.WorkerThread
import fi.selbenix.ads.interfaces.IAppdataNetworking
import fi.selbenix.common.Helpers
import fi.selbenix.common.Log
import fi.selbenix.common.rx.subscribeBy
import fi.selbenix.editions.internal.catalog.CatalogEntry
import fi.selbenix.editions.internal.model.ProductAccessInformationProvider
import java.io.File
import java.net.URL
import java.util.concurrent.Executor

/**
 * EntitlementProvider implementation for dist-backend.
 * @param httpAuthorizationProvider A closure that should return a valid authorization bearer token.
 * @param maggioTokenProvider A closure that should return a valid authorization token for maggio backend.
 * @param onClearAuthorization Callback to clear the authorization.
 */
internal class DistEntitlementsProvider(
        private val httpAuthorizationProvider: () -> String?,
        private val maggioTokenProvider: () -> String?,
        private val onClearAuthorization: (() -> Unit)?,
        private val onTokenAuthorizationReceived: ((String) -> Unit)?,
        issuesAuthorizationUrl: URL,
        appdataNetworking: IAppdataNetworking,
        private val jwtProvider: JwtProvider?,
        private val responseProcessor: DistAuthorizationResponseProcessor,
        private val cacheFile: File,
        private val mainThreadExecutor: Executor,
        private val backgroundExecutor: Executor) : IssueAccessInformationProvider, IssueAccessInformationProvider.Listener, AuthorizationBlobProvider {
    private val entitlementsGateway: DistNetworkGateway
    private var authorization: DistAuthorization? = null

    private val listeners = mutableListOf<IssueAccessInformationProvider.Listener>()
    private val waitingAuthorizationBlobCallbacks = mutableListOf<(String?, Throwable?) -> Unit>()

    private val productAccessInformationProvider = ProductAccessInformationProvider

    /**
     * Each network update takes the next number. Its callbacks act only if the number is still
     * current, so an older request finishing late can never overwrite a newer result.
     */
    internal var promiseCounter: Int = 0

    init {
        entitlementsGateway = DistNetworkGateway(
                httpAuthorizationProvider,
                maggioTokenProvider,
                issuesAuthorizationUrl,
                appdataNetworking,
                jwtProvider,
                mainThreadExecutor,
                backgroundExecutor)
        // The cache loads in the background. Until it lands, authorization stays null, so access
        // queries return UNKNOWN.
        loadCachedAuthorization()
    }

    /**
     * Start refreshing entitlements from the network based on cached authorization's validity.
     */
    @MainThread
    fun refreshEntitlements() {
        // Skips the network while a cached, unexpired authorization is held.
        if (authorization == null || authorization?.hasExpired == true) {
            startNetworkUpdate()
        }
    }

    /**
     * Start refreshing entitlements from network ignoring whether the cached copy has expired.
     * This should not usually be needed as refreshEntitlements already keeps the
     * entitlement up to date while checking validity.
     */
    @MainThread
    fun refreshEntitlementsIgnoringExpiry() {
        startNetworkUpdate()
    }

    @MainThread
    fun refreshEntitlements(purchaseDetails: String) {
        startNetworkUpdate(purchaseDetails)
    }

    /**
     * Force refresh entitlements from network.
     * This should generally not be needed, rather [refreshEntitlements] or
     * [refreshEntitlementsIgnoringExpiry] should be called, as they keep the entitlements up to
     * date while checking whether the current value has expired.
     */
    @MainThread
    fun forceRefreshOfEntitlements() {
        startNetworkUpdate()
    }

    @MainThread
    fun onSignOut() {
        signOut()

        // Signing out clears the authorization and the cache. The refetch then rebuilds state and
        // notifies listeners.
        startNetworkUpdate()
    }

    /**
     * Get a token encoding users entitlements, to be used with the Issues API.
     */
    @WorkerThread
    override fun authorizationBlob(completion: (String?, Throwable?) -> Unit) {
        // Handled on the main thread, where the callbacks and the update counter are kept.
        mainThreadExecutor.execute {
            if (authorization == null || authorization?.hasExpired == true) {
                // The queued callback is answered by the next success or error, or when the cache
                // finishes loading. All queued callbacks get the same result.
                waitingAuthorizationBlobCallbacks.add(completion)

                startNetworkUpdate()
            } else {
                completion(authorization?.blob, null)
            }
        }
    }

    /**
     * Retrieve the access state to an issue.
     */
    override fun accessToIssue(catalogEntry: CatalogEntry): IssueAccess {
        // UNKNOWN is returned before the free check, so even free entries are UNKNOWN until an
        // authorization exists.
        val authorization = this.authorization ?: return IssueAccess.UNKNOWN
        return if (catalogEntry.isAvailableFree()) {
            return IssueAccess.HAS_ACCESS
        } else if (authorization.entitlements.accessToEverything) {
            return IssueAccess.HAS_ACCESS
        } else if (authorization.entitlements.hasAccessToCatalogEntry(catalogEntry)) {
            return IssueAccess.HAS_ACCESS
        } else {
            IssueAccess.NO_ACCESS
        }
    }

    override fun accessToEverything(): IssueAccess {
        val authorization = this.authorization ?: return IssueAccess.UNKNOWN
        return if (authorization.entitlements.accessToEverything) IssueAccess.HAS_ACCESS else IssueAccess.NO_ACCESS
    }

    override fun accessToProduct(productTag: String): IssueAccess {
        val authorization = this.authorization ?: return IssueAccess.UNKNOWN
        return if (authorization.entitlements.hasAccessToAllOfProduct(productTag)) IssueAccess.HAS_ACCESS else IssueAccess.NO_ACCESS
    }

    override fun addAccessInformationUpdatesListener(listener: IssueAccessInformationProvider.Listener) {
        // A listener is registered at most once.
        if (!listeners.contains(listener)) {
            listeners.add(listener)
        }
    }

    override fun removeAccessInformationUpdatesListener(listener: IssueAccessInformationProvider.Listener) {
        listeners.remove(listener)
    }

    override val identifier: EntitlementsSource
        get() = EntitlementsSource.LOGIN

    /**
     *  IssueAccessInformationProvider.Listener
     *  Issue Access information has changed so we start network update of entitlements.
     */
    override fun issueAccessInformationProviderDidUpdateAccessInformation(issueAccessInformationProvider: IssueAccessInformationProvider) {
        // An update from another provider always forces a fetch, even when the held authorization
        // has not expired.
        forceRefreshOfEntitlements()
    }

    override fun issueAccessInformationUpdateDidFailWithError(issueAccessInformationProvider: IssueAccessInformationProvider, e: Throwable) {}

    @MainThread
    private fun startNetworkUpdate(purchaseDetails: String? = null) {
        val promiseCount = promiseCounter.inc()
        promiseCounter = promiseCount

        subscribeBy(entitlementsGateway.entitlements(purchaseDetails),
                onError = {
                    if (promiseCount == promiseCounter) {
                        // Invalid entitlements sign the user out completely. Expired ones only
                        // reset product access and keep the cache. Missing entitlements are
                        // reported to the JWT provider.
                        if (it is DistNetworkGatewayException && it.didTryAuthentication == true) {
                            when (it.error) {
                                DistNetworkGatewayException.Error.ENTITLEMENTS_INVALID -> {
                                    jwtProvider?.jwtHasExpiredOrIsInvalid()
                                    signOut()
                                }
                                DistNetworkGatewayException.Error.ENTITLEMENTS_EXPIRED -> {
                                    jwtProvider?.jwtHasExpiredOrIsInvalid()
                                    resetProductAccessInformation()
                                }
                                DistNetworkGatewayException.Error.NO_ENTITLEMENTS -> {
                                    jwtProvider?.jwtDoesNotProvideEntitlements(null)
                                }
                                else -> Log.warn { "$it" }
                            }
                        } else if (it is DistNetworkGatewayException && it.error == DistNetworkGatewayException.Error.ENTITLEMENTS_INVALID) {
                            // Invalid entitlements sign out even when no authentication was
                            // attempted.
                            signOut()
                        } else {
                            Log.warn(it)
                        }

                        // Listeners and waiting callers receive the underlying cause when there is
                        // one.
                        notifyListenersOfError(it.cause ?: it)
                    }
                },
                onSuccess = {
                    if (promiseCount == promiseCounter) {
                        val response = it.response
                        val newAuthorizationData = it.responseString
                        val didTryAuthentication = it.didTryAuthentication
                        // The response is cached before it is applied, so a sign-out that it
                        // causes empties the cache after it, and applied before listeners are
                        // notified, so they read the new authorization.
                        cacheEntitlementsData(newAuthorizationData)
                        handleResponse(response, didTryAuthentication)
                        notifyListenersOfSuccess()
                    }
                })
    }

    @AnyThread
    internal fun signOut() {
        onClearAuthorization?.invoke()
        resetProductAccessInformation()

        deleteCachedEntitlements()
    }

    @MainThread
    internal fun resetProductAccessInformation() {
        productAccessInformationProvider.setProductAccessInformation(null)
    }

    @AnyThread
    private fun loadCachedAuthorization() {
        backgroundExecutor.execute {
            val authorizationData: String? = Helpers.loadStringFromDisk(cacheFile)
            val authorizationResponse: DistAuthorizationResponse? = if (authorizationData != null) DistAuthorizationResponseParser.parseResponse(authorizationData) else null
            mainThreadExecutor.execute {
                // We may have already fetched the authorization from network.
                if (authorizationResponse != null && authorization == null) {
                    // A null didTryAuthentication marks data read from the cache rather than from
                    // the network.
                    handleResponse(authorizationResponse, didTryAuthentication = null)
                    // Answers callers that queued before the cache finished loading.
                    notifyWaitingAuthorizationBlobCallbacks(authorization?.blob, null)
                }
            }
        }
    }

    @MainThread
    internal fun handleResponse(response: DistAuthorizationResponse, didTryAuthentication: Boolean?) {
        // The authorization is set before processing. A BAD_CREDENTIALS result then signs out,
        // which sets it back to null.
        authorization = response.authorization
        val result = responseProcessor.processResponse(response, didTryAuthentication)
        when(result) {
            DistAuthorizationResponseProcessor.Result.OK -> {
                // A blank token is ignored.
                response.maggioBearerToken?.let { if (it.isNotBlank()) onTokenAuthorizationReceived?.invoke(it) }
            }
            DistAuthorizationResponseProcessor.Result.BAD_CREDENTIALS -> {
                signOut()
            }
            else -> {
                Log.warn { "Could not handle result: $result" }
            }
        }
    }

    @MainThread
    internal fun cacheEntitlementsData(data: String) {
        backgroundExecutor.execute {
            Helpers.saveStringToDisk(cacheFile, data)
        }
    }

    @AnyThread
    private fun deleteCachedEntitlements() {
        // With no authorization, access queries return UNKNOWN and authorizationBlob triggers a
        // fetch. The cache is emptied by writing an empty string, not by deleting the file.
        authorization = null
        cacheEntitlementsData("")
    }

    @MainThread
    internal fun notifyListenersOfSuccess() {
        // Iterates over a copy, so listeners can add or remove themselves, or start a refresh,
        // during the callback.
        listeners.toList().forEach {
            it.issueAccessInformationProviderDidUpdateAccessInformation(this)
        }

        notifyWaitingAuthorizationBlobCallbacks(authorization?.blob, null)
    }

    @MainThread
    internal fun notifyListenersOfError(e: Throwable) {
        listeners.toList().forEach {
            it.issueAccessInformationUpdateDidFailWithError(this, e)
        }

        notifyWaitingAuthorizationBlobCallbacks(null, e)
    }

    @MainThread
    private fun notifyWaitingAuthorizationBlobCallbacks(blob: String?, error: Throwable?) {
        // Callbacks run from a copy, and the list is cleared first, so each queued callback runs
        // once and one queued while they run waits for the next result.
        val callbacks = waitingAuthorizationBlobCallbacks.toList()
        waitingAuthorizationBlobCallbacks.clear()
        callbacks.forEach { it(blob, error) }
    }
}

/*
 * Wires the entitlements and download-info services together during setup. When
 * useDistEntitlementsProvider is true, it builds a DistEntitlementsProvider, registers it in
 * DistEntitlementsProviderHolder and usually starts a refresh. That same object then becomes the
 * authorization blob source for a DistDownloadInfoProvider, which is registered in
 * EditionsDownloadInfoProviderHolder. When the flag is false the blob source is null, so download
 * info that gets no JWT or IAP token ends with DownloadInfoException.Unknown.
 */
package fi.selbenix.editions.internal.entitlements

import android.content.Context
import android.content.SharedPreferences
import fi.selbenix.ads.interfaces.IAppdataNetworking
import fi.selbenix.common.appconfig.EditionsDownloadInfoUrlType
import fi.selbenix.editions.internal.io.DistUrlProvider
import fi.selbenix.editions.internal.model.IssuesJsonAlertConfigurationStore
import fi.selbenix.editions.internal.model.NotificationType
import fi.selbenix.editions.internal.model.PublisherDataStore
import fi.selbenix.maggio.reader.model.VariantConfigurator
import java.io.File
import java.net.URL
import java.util.concurrent.Executor
import org.json.JSONObject

object DistEntitlementsInitializer {
    /**
     * Each call builds new provider instances from the given callbacks, executors and storage and
     * hands them to the holders.
     */
    fun configure(
        publisherDataStore: PublisherDataStore?,
        issuesJsonAlertConfigurationStore: IssuesJsonAlertConfigurationStore?,
        httpAuthorizationProvider: () -> String?,
        maggioTokenProvider: () -> String?,
        onClearAuthorization: (() -> Unit)?,
        onTokenAuthorizationReceived: ((String?) -> Unit)?,
        notificationTypeProvider: (() -> NotificationType?)?,
        analyticsAttributesHandler: ((JSONObject?) -> Unit)?,
        iapTokenProvider: (() -> String?)?,
        appdataNetworking: IAppdataNetworking,
        jwtProvider: JwtProvider?,
        sharedPreferences: SharedPreferences,
        context: Context,
        mainThreadExecutor: Executor,
        backgroundExecutor: Executor,
        downloadInfoUrl: URL?,
        useDistEntitlementsProvider: Boolean,
    ) {
        // This value is the authorization blob source for download info, or null when the
        // entitlements provider is disabled.
        val issuesJsonAuthorizationProvider = if (useDistEntitlementsProvider) {
            val authorizationUrl: URL = DistUrlProvider.getAuthorizationUrl()
            val distAuthorizationResponseProcessor = DistAuthorizationResponseProcessor(
                sharedPreferences,
                publisherDataStore,
                issuesJsonAlertConfigurationStore,
                analyticsAttributesHandler
            )
            // The authorization response cache is a fixed file name under Context.filesDir, the
            // app's internal storage.
            val authorizationCacheFile = File(
                context.filesDir,
                "issues_authorization.json"
            )
            val distEntitlementsProvider = DistEntitlementsProvider(
                httpAuthorizationProvider = httpAuthorizationProvider,
                maggioTokenProvider = maggioTokenProvider,
                onClearAuthorization = onClearAuthorization,
                onTokenAuthorizationReceived = onTokenAuthorizationReceived,
                issuesAuthorizationUrl = authorizationUrl,
                appdataNetworking = appdataNetworking,
                jwtProvider = jwtProvider,
                responseProcessor = distAuthorizationResponseProcessor,
                cacheFile = authorizationCacheFile,
                mainThreadExecutor = mainThreadExecutor,
                backgroundExecutor = backgroundExecutor,
            )

            // The provider is registered in its holder before the first refresh is started.
            DistEntitlementsProviderHolder.setDistEntitlementsProvider(
                distEntitlementsProvider
            )

            val notificationType = notificationTypeProvider?.invoke()
            // The refresh is skipped only for ALERT. A null provider or a null result still
            // triggers it.
            if (notificationType != NotificationType.ALERT) {
                distEntitlementsProvider.refreshEntitlements()
            }

            distEntitlementsProvider
        } else {
            null
        }

        // An explicit downloadInfoUrl selects the EDITIONS type. A null one falls back to
        // DistUrlProvider's URL with type DIST.
        val url: URL = downloadInfoUrl ?: DistUrlProvider.getDownloadInfoUrl()
        val urlType: EditionsDownloadInfoUrlType =
            downloadInfoUrl?.let { EditionsDownloadInfoUrlType.EDITIONS } ?:
                EditionsDownloadInfoUrlType.DIST

        // The variants come from the context in priority order, and this provider only passes them
        // on to its network gateway.
        val issueDownloadInfoProvider = DistDownloadInfoProvider(
            url = url,
            urlType = urlType,
            appdataNetworking = appdataNetworking,
            jwtProvider = jwtProvider,
            authorizationBlobProvider = issuesJsonAuthorizationProvider,
            iapTokenProvider = iapTokenProvider,
            variants = VariantConfigurator.buildPrioritizedSupportedVariantsList(context),
        )
        // The download-info provider is registered whether or not the entitlements provider was
        // built.
        EditionsDownloadInfoProviderHolder.setDownloadInfoProvider(issueDownloadInfoProvider)
    }
}

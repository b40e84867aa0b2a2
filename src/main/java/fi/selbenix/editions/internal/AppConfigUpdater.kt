/*
 * Wraps one AppconfigDownload for a single app. Construction first configures the global
 * UrlProvider for the given context and app id, then builds the downloader from the resulting
 * config URL and the injected queue, store, preferences and network state. Callers then use
 * updateAppConfig, which passes the download's success flag to a Boolean callback.
 */
package fi.selbenix.editions.internal

import android.content.Context
import android.content.SharedPreferences

import fi.selbenix.common.appconfig.AppconfigDownload
import fi.selbenix.common.appconfig.AppconfigStore
import fi.selbenix.common.appconfig.SdkConfig
import fi.selbenix.common.appconfig.UrlProvider
import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.interfaces.UrlDownloadFactory
import fi.selbenix.common.networking.NetworkStateProvider

internal class AppConfigUpdater<T : SdkConfig>(
    context: Context,
    appId: String,
    downloadFactory: UrlDownloadFactory,
    downloadQueue: IUrlDownloadQueue,
    appconfigStore: AppconfigStore<T>,
    preferences: SharedPreferences,
    networkStateProvider: NetworkStateProvider,
) {
    private val appconfigDownload: AppconfigDownload<T>

    init {
        // This must run before the downloader is built, because UrlProvider.appconfigUrl is read
        // right after it.
        UrlProvider.configure(context, appId)
        appconfigDownload = AppconfigDownload(
            appconfigUrl = UrlProvider.appconfigUrl,
            downloadFactory = downloadFactory,
            downloadQueue = downloadQueue,
            appconfigStore = appconfigStore,
            preferences = preferences,
            networkStateProvider = networkStateProvider,
        )
    }

    fun updateAppConfig(callback: (Boolean) -> Unit) {
        appconfigDownload.download { success -> callback(success) }
    }
}

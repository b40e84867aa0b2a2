/*
 * Runs one conditional fetch of the app config: it checks connectivity, sends the saved ETag when
 * a parsed config exists, queues the download and turns its HTTP outcome into the completion.
 */
package fi.selbenix.common.appconfig

import android.content.SharedPreferences
import fi.selbenix.common.Log
import fi.selbenix.common.interfaces.IUrlDownloadQueue
import fi.selbenix.common.interfaces.UrlDownloadFactory
import fi.selbenix.common.networking.NetworkStateProvider
import fi.selbenix.common.urldownload.URLDownload
import java.net.URL

/**
 * Fetches the app config into the store. The completion gets true when the store holds a config
 * the server confirmed (fresh 200 or 304 on the stored one), false otherwise; a failed fetch keeps
 * the stored config.
 */
class AppconfigDownload<T : SdkConfig>(
    private val appconfigUrl: URL,
    private val downloadFactory: UrlDownloadFactory,
    private val downloadQueue: IUrlDownloadQueue,
    private val appconfigStore: AppconfigStore<T>,
    private val preferences: SharedPreferences,
    private val networkStateProvider: NetworkStateProvider,
) {
    fun download(completion: (success: Boolean) -> Unit) {
        // Offline, the completion gets false at once, before any download is made.
        if (!networkStateProvider.isInternetConnectionAvailable) {
            completion(false)
            return
        }
        val download = downloadFactory.downloadToMemory(appconfigUrl)
        val etag = preferences.getString(KEY_ETAG, null)
        // The ETag is sent only while a parsed config is held, because a 304 is only useful when
        // there is a stored config to keep.
        if (etag != null && appconfigStore.appconfig != null) {
            download.setRequestHeader("If-None-Match", etag)
        }
        download.setListener(object : URLDownload.Listener() {
            override fun onCompletion(download: URLDownload, success: Boolean, exception: Exception?) {
                if (!success) {
                    Log.warn(exception)
                    completion(false)
                    return
                }
                when (download.getHttpStatusCode()) {
                    200 -> {
                        // A missing body is passed to the store as an empty string, and the store
                        // keeps nothing that does not parse as the model.
                        val stored = appconfigStore.store(download.getResponseAsUTF8String() ?: "")
                        if (stored) {
                            // The ETag is saved only after the body was stored, so the saved ETag
                            // always belongs to the stored config; a null ETag passed to putString
                            // removes the key.
                            preferences.edit().putString(KEY_ETAG, download.getEtag()).apply()
                        }
                        completion(stored)
                    }
                    // A 304 is a success only when a parsed config is present to be confirmed.
                    304 -> completion(appconfigStore.appconfig != null)
                    else -> {
                        Log.warn("App config download from $appconfigUrl answered ${download.getHttpStatusCode()}")
                        completion(false)
                    }
                }
            }
        })
        downloadQueue.queueDownload(download)
    }

    private companion object {
        /**
         * Kept in the same preferences the caller passes in, next to whatever else they hold.
         */
        const val KEY_ETAG = "appconfig_etag"
    }
}

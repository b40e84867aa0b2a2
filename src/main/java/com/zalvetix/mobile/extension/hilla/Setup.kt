/*
 * Startup hook that installs the Hilla token key provider, subscribes to the Richie Editions
 * "updateFeed" event for the configured app and registers a Tulo statistics interceptor. When
 * updateAdapter runs, it fills the edition info list from the same app's manager and then
 * unsubscribes, so the list is built once per subscription. The provider config loaded in init is
 * kept in a lateinit field that updateAdapter reads, so init must run before any callback.
 */
package com.zalvetix.mobile.extension.hilla

import android.content.Context
import android.util.Log

import se.obnetor.frt.config.RichieEditionsProvider
import se.obnetor.frt.config.RichieEditionsProviderWrapper
import se.obnetor.frt.integration.RichieEditionsDataProvider
import se.obnetor.frt.integration.RichieEditionsEventListener
import se.obnetor.frt.integration.RichieEditionsManager
import se.obnetor.frt.integration.RichieEditionsTokenManager
import se.obnetor.frt.statistics.StatisticsManager
import se.obnetor.frt.statistics.TuloEventInterceptor
import se.obnetor.frtutilities.AbstractInitContentProvider
import se.obnetor.frtutilities.ConfigManager

import unnamed.HillaEditionsTokenKeyProvider

class Setup : AbstractInitContentProvider(), RichieEditionsEventListener {
    companion object {
        private const val KEY_UPDATE_FEED: String = "updateFeed"
    }

    /**
     * Assigned in init, and reading it earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var richieEditionsProvider: RichieEditionsProvider

    override fun init(context: Context) {
        RichieEditionsTokenManager.tokenKeyProvider = HillaEditionsTokenKeyProvider()

        val richieEditionsProviderConfig = ConfigManager.getInstance(context).getConfig<RichieEditionsProviderWrapper>(
            "core",
            RichieEditionsProviderWrapper::class.java
        )
        richieEditionsProvider = richieEditionsProviderConfig.richieEditionsProvider
        RichieEditionsManager.getManager(context, richieEditionsProvider.appId)
            .subscribe(KEY_UPDATE_FEED, this)
        Log.d("TuloService", "============>")
        val interceptor = TuloEventInterceptor()
        StatisticsManager.getInstance().registerInterceptor(interceptor)
    }

    override fun updateAdapter(eventType: String?) {
        RichieEditionsDataProvider.initializeEditionInfoList(
            RichieEditionsManager.getManager(
                context,
                richieEditionsProvider.appId
            )
        )
        // Unsubscribing with the same key and listener stops later updateFeed events from
        // rebuilding the list.
        RichieEditionsManager.getManager(context, richieEditionsProvider.appId)
            .unSubscribe(KEY_UPDATE_FEED, this)
    }
}

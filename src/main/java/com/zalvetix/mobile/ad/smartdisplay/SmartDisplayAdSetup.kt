/*
 * At startup, reads the "core" configuration and, only when it lists a provider named
 * SmartDisplay, configures the ad SDK with that entry's site id. It then registers the banner
 * provider under the same name.
 */
package com.zalvetix.mobile.ad.smartdisplay

import android.content.Context
import com.smartadserver.android.library.util.SASConfiguration
import se.obnetor.frtutilities.AbstractInitContentProvider
import se.obnetor.frtutilities.ConfigManager
import se.obnetor.library.AdViewFactory
import timber.log.Timber

class SmartDisplayAdSetup : AbstractInitContentProvider() {
    override fun init(context: Context) {
        Timber.d("Initializing SmartDisplayAdSetup")
        val config = ConfigManager.getInstance(context)
            .getConfig("core", SmartDisplayConfigWrapper::class.java)

        // find takes the first matching entry, so any later duplicates are ignored.
        val smartDisplayConfig = config?.adProviders?.find {
                it.provider == "SmartDisplay"
        }

        if (smartDisplayConfig != null) {
            SASConfiguration.getSharedInstance().configure(context, smartDisplayConfig.config.siteId)
            AdViewFactory.registerAdProvider("SmartDisplay", SmartDisplayAdProvider)
        }
    }
}

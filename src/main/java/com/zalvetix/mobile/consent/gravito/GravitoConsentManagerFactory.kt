/*
 * Builds GravitoConsentManager instances under the name "Gravito", taking the URL from the "core"
 * config and ignoring the configuration argument.
 */
package com.zalvetix.mobile.consent.gravito

import android.content.Context

import com.zalvetix.mobile.consent.ConsentManager
import com.zalvetix.mobile.consent.ConsentManagerFactory

import org.json.JSONObject

import se.obnetor.frtutilities.ConfigManager

class GravitoConsentManagerFactory : ConsentManagerFactory {

    override fun provides(): String = "Gravito"

    override fun createConsentManager(
        context: Context,
        configuration: JSONObject?
    ): ConsentManager {
        // A missing level anywhere in this safe-call chain gives a null URL, which is still handed
        // to the manager.
        val url = ConfigManager.getInstance(context).getConfig("core", GravitoConsentConfigWrapper::class.java)?.consentProvider?.config?.url
        return GravitoConsentManager(url)
    }

}

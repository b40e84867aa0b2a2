package com.zalvetix.mobile.consent

import android.content.Context
import org.json.JSONObject

/** Creates the [ConsentManager] of the provider named by [provides]. */
interface ConsentManagerFactory {
    fun provides(): String

    fun createConsentManager(context: Context, configuration: JSONObject?): ConsentManager
}

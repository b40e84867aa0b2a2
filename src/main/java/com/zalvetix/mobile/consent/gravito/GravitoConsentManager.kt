/*
 * Opens the Gravito consent web page only while no token is saved in SaveGravitoPref, and
 * resetting consent does nothing. The preferences are initialised with the activity before they
 * are read.
 */
package com.zalvetix.mobile.consent.gravito

import android.app.Activity
import android.content.Context

import com.zalvetix.mobile.consent.ConsentManager
import com.zalvetix.mobile.pref.SaveGravitoPref

import se.obnetor.frt.ui.fragment.WebContentJS

class GravitoConsentManager(val webUrl: String?) : ConsentManager {


    override fun presentConsentForm(activity: Activity) {
        SaveGravitoPref.init(activity)
        val token = SaveGravitoPref.preferences.getString("TOKEN", "")
        // A null or blank token counts as missing, and webUrl may itself be null if the config
        // lacked it.
        if (token.isNullOrBlank()) {
            WebContentJS.open(activity, webUrl, "")
        }
    }

    override fun resetConsent(context: Context) {
        // do nothing
    }

}

/*
 * At startup, registers the Gravito factory with ConsentManagerProvider only when SaveGravitoPref
 * holds no token, so a stored token skips registration here.
 */
package com.zalvetix.mobile.consent.gravito

import android.content.Context

import com.zalvetix.mobile.consent.ConsentManagerProvider
import com.zalvetix.mobile.pref.SaveGravitoPref

import se.obnetor.frtutilities.AbstractInitContentProvider

class InitGravito : AbstractInitContentProvider() {

    override fun init(context: Context) {
        // Preferences must be initialised before they are read on the next line.
        SaveGravitoPref.init(context)
        val token = SaveGravitoPref.preferences.getString("TOKEN", "")
        if (token.isNullOrBlank()) {
            ConsentManagerProvider.registerFactory(GravitoConsentManagerFactory())
        }
    }
}

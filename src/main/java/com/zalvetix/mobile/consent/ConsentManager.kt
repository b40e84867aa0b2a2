package com.zalvetix.mobile.consent

import android.app.Activity
import android.content.Context

/** Asks the user for consent through one consent provider. */
interface ConsentManager {
    fun presentConsentForm(activity: Activity)

    fun resetConsent(context: Context)
}

package com.zalvetix.mobile.consent.gravito

/**
 * The Gravito section of the core config's consentProvider: the consent form url.
 */
data class GravitoConsentConfig(val url: String?)

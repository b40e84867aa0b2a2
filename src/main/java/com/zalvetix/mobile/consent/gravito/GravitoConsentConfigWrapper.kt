/*
 * Wraps the consentProvider entry, through which the factory reaches the consent URL.
 */
package com.zalvetix.mobile.consent.gravito

data class GravitoConsentConfigWrapper(
    val consentProvider: ConsentProviderWrapper
)

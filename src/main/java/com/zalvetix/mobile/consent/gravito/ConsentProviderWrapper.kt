/*
 * Pairs a consent provider name with its Gravito config in nested configuration data.
 */
package com.zalvetix.mobile.consent.gravito

data class ConsentProviderWrapper(
    val provider: String,
    val config: GravitoConsentConfig
)

/*
 * Pairs an ad provider's name with its SmartDisplay settings from configuration.
 */
package com.zalvetix.mobile.ad.smartdisplay

data class AdProviderWrapperForSmartDisplay(val provider: String, val config: SmartDisplayCoreConfiguration)

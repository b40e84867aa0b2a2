/*
 * Top-level shape of the "core" configuration, holding its ad provider entries.
 */
package com.zalvetix.mobile.ad.smartdisplay

data class SmartDisplayConfigWrapper(val adProviders: List<AdProviderWrapperForSmartDisplay>)

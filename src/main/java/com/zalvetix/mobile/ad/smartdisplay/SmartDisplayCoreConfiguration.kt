/*
 * Holds the numeric site id passed to the ad SDK during setup.
 */
package com.zalvetix.mobile.ad.smartdisplay

data class SmartDisplayCoreConfiguration(val siteId: Int)

package fi.selbenix.editions.internal.util

import android.app.Application
import fi.selbenix.ads.AdManager
import fi.selbenix.ads.interfaces.IAppdataNetworking
import fi.selbenix.common.StorageOption

internal object AdsPrivateApi {
    fun appdataNetworking(adManager: AdManager): IAppdataNetworking = adManager.appdataNetworking

    /** Returns null when no app id is given, as ads cannot be configured without one. */
    fun createAdManager(
        application: Application,
        appId: String,
        storageOption: StorageOption,
        appdataNetworking: IAppdataNetworking,
        useSlotAds: Boolean,
    ): AdManager? {
        if (appId.isBlank()) return null
        return AdManager(appdataNetworking, useSlotAds)
    }
}

package fi.selbenix.ads

import fi.selbenix.ads.interfaces.IAppdataNetworking

/**
 * The editions SDK's handle on ads: it keeps the networking
 * the ads share with the SDK and whether slot ads are used.
 */
public class AdManager internal constructor(
    internal val appdataNetworking: IAppdataNetworking,
    usesSlotAds: Boolean,
) {
    internal var usesSlotAds: Boolean = usesSlotAds
        private set

    public fun setUsesSlotAds() {
        usesSlotAds = true
    }
}

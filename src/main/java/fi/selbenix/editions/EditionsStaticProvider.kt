package fi.selbenix.editions

import fi.selbenix.ads.interfaces.IAppdataNetworking
import fi.selbenix.common.promise.ProviderSingleWrapper

/** Process-wide values shared by every Editions instance. */
object EditionsStaticProvider {
    /** Set once, by the first Editions instance. */
    val appdataNetworking = ProviderSingleWrapper<IAppdataNetworking>()
}

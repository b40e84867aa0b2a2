/*
 * Holds the DistEntitlementsProvider; null until setDistEntitlementsProvider, and a later call
 * replaces it.
 */
package fi.selbenix.editions.internal.entitlements

internal object DistEntitlementsProviderHolder {
    var provider: DistEntitlementsProvider? = null
        private set

    fun setDistEntitlementsProvider(provider: DistEntitlementsProvider) {
        this.provider = provider
    }
}

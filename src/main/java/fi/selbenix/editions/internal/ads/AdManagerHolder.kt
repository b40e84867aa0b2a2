/*
 * Keeps the AdManager passed to configure; adManager() throws IllegalStateException until
 * configure has run.
 */
package fi.selbenix.editions.internal.ads

import fi.selbenix.ads.AdManager

internal object AdManagerHolder {
    private var adManager: AdManager? = null

    fun configure(adManager: AdManager) {
        this.adManager = adManager
    }

    fun adManager(): AdManager = checkNotNull(adManager) { "AdManagerHolder has not been configured" }
}

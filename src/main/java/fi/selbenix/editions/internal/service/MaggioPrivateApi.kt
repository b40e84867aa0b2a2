package fi.selbenix.editions.internal.service

import fi.selbenix.maggio.reader.Maggio

/** Sets reader options that the reader does not expose publicly. */
internal object MaggioPrivateApi {
    fun injectPreplacedAdsMode(maggio: Maggio, enabled: Boolean) {
        maggio.preplacedAdsMode = enabled
    }

    fun injectEnableCrosswords(maggio: Maggio, enabled: Boolean) {
        maggio.crosswordsEnabled = enabled
    }
}

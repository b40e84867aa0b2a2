// Stands in for the e-paper reader SDK's entry point (the reader is not rebuilt here): it keeps the
// configuration the editions SDK injects; ReaderActivity does the reading.
package fi.selbenix.maggio.reader

import android.content.Context
import android.view.Display
import fi.selbenix.ads.AdManager

class Maggio private constructor() {
    internal var preplacedAdsMode: Boolean = false
    internal var crosswordsEnabled: Boolean = false

    companion object {
        private var instance: Maggio? = null

        @JvmStatic
        fun configureInstance(adManager: AdManager, display: Display, context: Context) {
            instance = Maggio()
        }

        @JvmStatic
        fun getInstance(): Maggio = checkNotNull(instance) { "Maggio.configureInstance has not been called" }
    }
}

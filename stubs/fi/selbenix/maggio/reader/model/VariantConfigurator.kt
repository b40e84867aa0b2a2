// Stands in for the reader SDK's variant choice (the reader is not rebuilt here): the edition
// variants this device can show, best first.
package fi.selbenix.maggio.reader.model

import android.content.Context

object VariantConfigurator {
    private const val TABLET_MIN_WIDTH_DP = 600

    /** Tablets prefer the tablet layout and accept the phone one; phones the other way round. */
    @JvmStatic
    fun buildPrioritizedSupportedVariantsList(context: Context): Array<String> =
        if (context.resources.configuration.smallestScreenWidthDp >= TABLET_MIN_WIDTH_DP) {
            arrayOf("tablet", "phone")
        } else {
            arrayOf("phone", "tablet")
        }
}

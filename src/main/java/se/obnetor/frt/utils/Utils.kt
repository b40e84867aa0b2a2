package se.obnetor.frt.utils

import android.app.Activity

object Utils {

    object ScreenSize {
        /** Width in dp that one grid column takes. */
        private const val COLUMN_WIDTH_DP = 180

        /**
         * Columns for the editions grid: as many 180 dp columns as the screen width holds, at least
         * two (also without an activity).
         */
        fun spanCount(activity: Activity?): Int {
            val metrics = activity?.resources?.displayMetrics ?: return 2
            val widthDp = metrics.widthPixels / metrics.density
            return maxOf(2, (widthDp / COLUMN_WIDTH_DP).toInt())
        }
    }
}

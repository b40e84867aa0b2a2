package se.obnetor.frt.utils

import android.app.Activity
import se.obnetor.frt.config.ArchiveConfig

object Utils {

    object ScreenSize {
        /**
         * Columns for the editions grid: as many columns of the archive's default cell width as the
         * screen width holds, at least two (also without an activity).
         */
        fun spanCount(activity: Activity?): Int {
            val metrics = activity?.resources?.displayMetrics ?: return 2
            val widthDp = metrics.widthPixels / metrics.density
            return maxOf(2, (widthDp / ArchiveConfig().cellWidth).toInt())
        }
    }
}

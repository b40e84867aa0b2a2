package com.zalvetix.mobile.ad.smartdisplay

import android.content.res.Resources
import android.util.DisplayMetrics
import kotlin.math.roundToInt

/**
 * Uses system display metrics, not the context's. At 480 dpi, 480 / 160 = 3, so 32 dp becomes 96
 * px.
 */
internal fun dp2px(dp: Int): Int {
    return (dp * (Resources.getSystem().displayMetrics.densityDpi.toFloat() / DisplayMetrics.DENSITY_DEFAULT)).roundToInt()
}

package se.obnetor.iap.theme.view

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

/** A screen's root layout, themed under the key "background". */
class ThemeableFrameLayout(context: Context, attrs: AttributeSet?) : FrameLayout(context, attrs), Themeable {
    override fun themeKey(): String = "background"
}

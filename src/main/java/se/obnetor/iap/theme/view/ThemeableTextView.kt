package se.obnetor.iap.theme.view

import android.content.Context
import android.widget.TextView
import se.obnetor.iap.theme.Theme

/** A text view styled by the theme under the key it is given. */
class ThemeableTextView(context: Context) : TextView(context), Themeable {
    private var key: String? = null

    override fun themeKey(): String? = key

    /** Sets the key and applies its style at once, so views added after a screen was themed match. */
    fun setThemeKey(key: String) {
        this.key = key
        Theme(context).apply(this)
    }
}

package se.obnetor.iap.theme

import android.content.Context
import android.graphics.Color
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.google.gson.JsonObject
import se.obnetor.frtutilities.ConfigManager
import se.obnetor.iap.theme.view.Themeable

/**
 * The app's look, read from the "theme" config: for each theme key an optional
 * `backgroundColor` and `textColor` ("#rrggbb") and `textSize` (sp).
 */
class Theme(context: Context) {
    private val styles: JsonObject? = ConfigManager.getInstance(context).getConfig("theme", JsonObject::class.java)

    /** Styles [view] and every themeable view inside it by its theme key. */
    fun apply(view: View) {
        val style = (view as? Themeable)?.themeKey()?.let { styles?.getAsJsonObject(it) }
        if (style != null) {
            style.get("backgroundColor")?.let { view.setBackgroundColor(Color.parseColor(it.asString)) }
            if (view is TextView) {
                style.get("textColor")?.let { view.setTextColor(Color.parseColor(it.asString)) }
                style.get("textSize")?.let { view.setTextSize(TypedValue.COMPLEX_UNIT_SP, it.asFloat) }
            }
        }
        if (view is ViewGroup) {
            for (i in 0 until view.childCount) {
                apply(view.getChildAt(i))
            }
        }
    }
}

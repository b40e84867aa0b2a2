package se.obnetor.frt.ui.fragment

import android.app.Activity
import android.content.Intent

/**
 * Opens web content (e.g. a consent form) in [WebContentJSActivity], a web screen with JavaScript
 * enabled.
 */
object WebContentJS {
    const val EXTRA_URL = "url"
    const val EXTRA_TITLE = "title"

    /** Does nothing without a url. */
    fun open(activity: Activity, url: String?, title: String) {
        if (url.isNullOrBlank()) return
        activity.startActivity(
            Intent(activity, WebContentJSActivity::class.java)
                .putExtra(EXTRA_URL, url)
                .putExtra(EXTRA_TITLE, title)
        )
    }
}

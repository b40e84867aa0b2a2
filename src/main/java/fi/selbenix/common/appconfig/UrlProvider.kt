package fi.selbenix.common.appconfig

import android.content.Context
import java.net.URL

/**
 * The backend's base URL is a setting: SharedPreferences "editions_backend", key "url". The app
 * config is read from <url>/apps/<appId>/config.json.
 */
object UrlProvider {
    private const val PREFERENCES_NAME = "editions_backend"
    private const val KEY_URL = "url"

    lateinit var appconfigUrl: URL
        private set

    fun configure(context: Context, appId: String) {
        val baseUrl = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).getString(KEY_URL, null)
            ?: throw IllegalStateException("No editions backend URL in SharedPreferences \"$PREFERENCES_NAME\", key \"$KEY_URL\"")
        appconfigUrl = URL("${baseUrl.trimEnd('/')}/apps/$appId/config.json")
    }
}

/*
 * Robolectric tests for the Gravito consent setup. They check that running InitGravito registers
 * the Gravito factory with ConsentManagerProvider only while no token is saved in SaveGravitoPref.
 * They also check that the manager's consent form opens the configured url in
 * WebContentJSActivity, and stops opening once a token is saved. Tokens are written with commit,
 * so the next read already sees them.
 */
package com.zalvetix.mobile.consent.gravito

import android.app.Activity
import android.content.Context
import android.view.ViewGroup
import android.webkit.WebView
import com.zalvetix.mobile.consent.ConsentManager
import com.zalvetix.mobile.consent.ConsentManagerFactory
import com.zalvetix.mobile.consent.ConsentManagerProvider
import com.zalvetix.mobile.pref.SaveGravitoPref
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import se.obnetor.frt.ui.fragment.WebContentJSActivity

@RunWith(RobolectricTestRunner::class)
class GravitoConsentTest {
    private val app = RuntimeEnvironment.getApplication()

    /** Another "Gravito" factory, registered first so that a registration by InitGravito shows. */
    private object EarlierFactory : ConsentManagerFactory {
        // This factory always returns this same manager, so assertSame can tell whether it still
        // serves "Gravito".
        val manager = object : ConsentManager {
            override fun presentConsentForm(activity: Activity) = Unit
            override fun resetConsent(context: Context) = Unit
        }
        override fun provides() = "Gravito"
        override fun createConsentManager(context: Context, configuration: JSONObject?) = manager
    }

    private fun storeToken(token: String?) {
        // init must run before preferences is read. Putting a null value removes the key, which is
        // how storeToken(null) clears the token.
        SaveGravitoPref.init(app)
        SaveGravitoPref.preferences.edit().putString("TOKEN", token).commit()
    }

    @Test
    fun initGravitoRegistersTheGravitoFactoryOnlyWhileNoTokenIsStored() {
        // The earlier factory is registered first; with a token saved, InitGravito must leave it
        // in place.
        ConsentManagerProvider.registerFactory(EarlierFactory)
        storeToken("consented")
        Robolectric.setupContentProvider(InitGravito::class.java)
        assertSame(EarlierFactory.manager, ConsentManagerProvider.getConsentManager(app, "Gravito"))

        // After the token is cleared, running InitGravito again replaces the earlier factory with
        // its own.
        storeToken(null)
        Robolectric.setupContentProvider(InitGravito::class.java)
        assertTrue(ConsentManagerProvider.getConsentManager(app, "Gravito") is GravitoConsentManager)
    }

    @Test
    fun consentFormOpensTheConfiguredUrlInAWebScreenUntilATokenIsStored() {
        val url = "http://127.0.0.1:8080/consent?lang=fi"
        File(app.filesDir, "config").mkdirs()
        // ConfigManager prefers this files/config copy over the bundled asset, so the test chooses
        // the consent url.
        File(app.filesDir, "config/core.json")
            .writeText("""{"consentProvider": {"provider": "Gravito", "config": {"url": "$url"}}}""")
        Robolectric.setupContentProvider(InitGravito::class.java)
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val consentManager = ConsentManagerProvider.getConsentManager(activity, "Gravito")!!

        consentManager.presentConsentForm(activity)
        // nextStartedActivity removes the intent it returns, so the later null check sees only an
        // activity started after the token was saved.
        val intent = shadowOf(activity).nextStartedActivity
        val webScreen = Robolectric.buildActivity(WebContentJSActivity::class.java, intent).setup().get()
        // WebContentJSActivity sets the WebView itself as its content view, so the WebView is the
        // first child of the content frame.
        val webView = webScreen.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as WebView
        assertEquals(url, shadowOf(webView).lastLoadedUrl)
        assertTrue(webView.settings.javaScriptEnabled)

        storeToken("consented")
        consentManager.presentConsentForm(activity)
        assertNull(shadowOf(activity).nextStartedActivity)
    }
}

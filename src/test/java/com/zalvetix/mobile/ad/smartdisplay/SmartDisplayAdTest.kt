/*
 * Robolectric tests for the SmartDisplay ad provider. Each test writes a core config and runs the
 * setup content provider, which should register the provider with AdViewFactory. It then builds an
 * ad view and idles the main looper. The tests check three cases: the loaded layout (width, banner
 * height, margins and ad label), the collapsed layout when the banner fails, and a null result
 * when pageId or formatId is missing.
 */
package com.zalvetix.mobile.ad.smartdisplay

import android.content.res.Resources
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import com.smartadserver.android.library.ui.SASBannerView
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import se.obnetor.library.AdViewFactory

@RunWith(RobolectricTestRunner::class)
class SmartDisplayAdTest {
    private val app = RuntimeEnvironment.getApplication()
    private val site = JSONObject("""{"siteId": 4242}""")
    private val adConfig = JSONObject("""{"pageId": 7, "formatId": 9, "width": 300, "height": 250}""")

    /**
     * Turns dp into whole pixels at the system display density; at density 1.5, px(32) gives 48.
     */
    private fun px(dp: Int) = Math.round(dp * Resources.getSystem().displayMetrics.density)

    @Before
    fun startUp() {
        File(app.filesDir, "config").mkdirs()
        // ConfigManager reads files/config before the bundled assets, so this file sets
        // SmartDisplay's core config with the same siteId as site.
        File(app.filesDir, "config/core.json")
            .writeText("""{"adProviders": [{"provider": "SmartDisplay", "config": {"siteId": 4242}}]}""")
        // Setting up the provider runs its onCreate; the first test checks that this registered
        // SmartDisplayAdProvider.
        Robolectric.setupContentProvider(SmartDisplayAdSetup::class.java)
    }

    /** The ad view as the registered provider builds it, once the banner has loaded or failed. */
    private fun adView(core: JSONObject?, config: JSONObject): ViewGroup? {
        val view = AdViewFactory.getAdProvider("SmartDisplay")!!.getView(app, core, config) as ViewGroup?
        shadowOf(Looper.getMainLooper()).idle()
        return view
    }

    @Test
    fun setupRegistersTheProviderAndLoadedBannerTakesItsHeightMarginsAndAdLabel() {
        assertSame(SmartDisplayAdProvider, AdViewFactory.getAdProvider("SmartDisplay"))
        val view = adView(site, adConfig)!!

        // The container's width is the config's width of 300 dp, converted to pixels.
        assertEquals(px(300), view.layoutParams.width)
        val banner = view.getChildAt(0) as SASBannerView
        val params = banner.layoutParams as FrameLayout.LayoutParams
        assertTrue(banner.optimalHeight > 0)
        assertEquals(banner.optimalHeight, params.height)
        assertEquals(px(32), params.topMargin)
        assertEquals(px(32), params.bottomMargin)
        // The second child is the ad label, showing the app's ad string.
        assertEquals(app.getString(R.string.ad), (view.getChildAt(1) as TextView).text.toString())
    }

    @Test
    fun failedBannerCollapsesToNothing() {
        // A placement of another site than the configured one gets no ad.
        val view = adView(JSONObject("""{"siteId": 1}"""), adConfig)!!

        val banner = view.getChildAt(0) as SASBannerView
        assertEquals(View.GONE, banner.visibility)
        assertEquals(0, banner.layoutParams.width)
        assertEquals(0, banner.layoutParams.height)
        // When the banner fails, no label is added and no minimum height is kept, so the slot
        // takes no space.
        assertEquals(0, view.minimumHeight)
        assertEquals(1, view.childCount)
    }

    @Test
    fun configWithoutPageIdOrFormatIdGivesNoView() {
        // A config without either pageId or formatId gives no view, so adView returns null instead
        // of a container.
        assertNull(adView(site, JSONObject("""{"formatId": 9}""")))
        assertNull(adView(site, JSONObject("""{"pageId": 7}""")))
    }
}

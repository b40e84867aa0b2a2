/*
 * Builds SmartDisplay banner ads for the shared ad view factory. The provider reads sizes and
 * placement ids from JSON, wraps a banner in an AdWrapperView and starts loading it. On a
 * successful load the banner takes its optimal height and vertical margins, and an ad label is
 * appended. On a failed load the banner and its wrapper collapse to nothing. Any exception while
 * building the view returns null.
 */
package com.zalvetix.mobile.ad.smartdisplay

import android.content.Context
import android.content.res.Resources
import android.util.DisplayMetrics
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.smartadserver.android.library.model.SASAdElement
import com.smartadserver.android.library.model.SASAdPlacement
import com.smartadserver.android.library.ui.SASBannerView
import kotlin.math.roundToInt
import org.json.JSONObject
import se.obnetor.iap.theme.view.ThemeableTextView
import se.obnetor.library.AdProvider
import se.obnetor.library.AdProvider2
import se.obnetor.library.OnAdFailedListener
import se.obnetor.library.keywords.KeyWordResolver
import timber.log.Timber

/**
 * Single shared instance, registered by name with the ad view factory during setup.
 */
object SmartDisplayAdProvider : AdProvider, AdProvider2 {
    private val keyWordResolver = KeyWordResolver()

    override fun getView(context: Context, coreProviderConfig: JSONObject?, config: JSONObject): View? {
        // Delegates to the full overload with no content, no state and no failure listener.
        return getView(context, coreProviderConfig, config, null, null, null)
    }

    /**
     * Returns the wrapper right away, before the ad finishes loading, so the banner listener sets
     * its final size later.
     */
    override fun getView(context: Context, coreProviderConfig: JSONObject?, config: JSONObject, content: List<JSONObject>?, state: JSONObject?, listener: OnAdFailedListener?): View? {
        try {
            // Width and height are in dp and each defaults to 320 when absent or not numeric.
            val width = config.optInt("width", 320)
            val height = config.optInt("height", 320)
            // Unlike the sizes, pageId and formatId are required: getLong throws when either is
            // missing, and the catch below turns that into a null result.
            val pageId = config.getLong("pageId")
            val formatId = config.getLong("formatId")

            // This vertical margin is applied only after a successful load; on a 2.75x screen, 32
            // dp becomes 88 px.
            val padding = dp2px(32)

            // A null core config gives site id 0, and a core config without siteId throws, which
            // also ends in null.
            val siteId = coreProviderConfig?.getLong("siteId") ?: 0L

            val placement = SASAdPlacement(siteId, pageId, formatId, null)

            // create and show the banner ad
            val view = AdWrapperView(context)
            // Width is fixed in pixels and height wraps content, so the minimum height reserves
            // room for the ad until it loads.
            view.layoutParams = ViewGroup.LayoutParams(dp2px(width), ViewGroup.LayoutParams.WRAP_CONTENT)
            view.minimumHeight = dp2px(height)
            val bannerView = SASBannerView(context)
            // The setter adds the banner as the wrapper's child.
            view.view = bannerView

            val params = FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT)
            bannerView.layoutParams = params
            // Blocks focus so the banner's child views cannot take it.
            bannerView.setDescendantFocusability(FrameLayout.FOCUS_BLOCK_DESCENDANTS)
            bannerView.loadAd(placement)
            bannerView.setBannerListener(object : SASBannerView.BannerListener {

                override fun onBannerAdLoaded(banner: SASBannerView, adElement: SASAdElement) {
                    Log.i("Sample", "Banner loading completed")
                    bannerView.executeOnUIThread {
                        val layoutParams = bannerView.layoutParams
                        // Replaces the full-frame height with the height the banner reports for
                        // the loaded creative.
                        layoutParams.height = bannerView.optimalHeight
                        bannerView.layoutParams = layoutParams

                        // Changes the params object assigned earlier, putting margins above and
                        // below the banner.
                        params.setMargins(0, padding, 0, padding)

                        // Label text comes from the ad string resource and its style from the
                        // teaserAdTitle theme key; because it is added after the banner, it is
                        // drawn on top of it in the frame.
                        val adLabel = ThemeableTextView(context)
                        adLabel.setText(context.getString(R.string.ad))
                        adLabel.setPadding(0, dp2px(8), 0, 0)
                        adLabel.gravity = Gravity.CENTER_HORIZONTAL
                        adLabel.setThemeKey("teaserAdTitle")

                        view.addView(adLabel)
                    }
                }

                override fun onBannerAdFailedToLoad(banner: SASBannerView, e: Exception) {
                    Log.i("Sample", "Banner loading failed: $e ---- ${bannerView.optimalHeight}")

                    // Zero size, gone visibility and no minimum height on both banner and wrapper
                    // leave the slot taking no space in the surrounding layout.
                    bannerView.executeOnUIThread {
                        val layoutParams = bannerView.layoutParams
                        layoutParams.height = 0
                        layoutParams.width = 0
                        bannerView.layoutParams = layoutParams
                        bannerView.minimumHeight = 0
                        bannerView.visibility = View.GONE

                        view.minimumHeight = 0
                    }
                }

                // These remaining callbacks only log.
                override fun onBannerAdClicked(banner: SASBannerView) {
                    Log.i("Sample", "Banner was clicked")
                }

                override fun onBannerAdExpanded(banner: SASBannerView) {
                    Log.i("Sample", "Banner was expanded")
                }

                override fun onBannerAdCollapsed(banner: SASBannerView) {
                    Log.i("Sample", "Banner was collapsed")
                }

                override fun onBannerAdClosed(banner: SASBannerView) {
                    Log.i("Sample", "Banner was closed")
                }

                override fun onBannerAdResized(banner: SASBannerView) {
                    Log.i("Sample", "Banner was resized")
                }

                override fun onBannerAdVideoEvent(banner: SASBannerView, videoEvent: Int) {
                    Log.i("Sample", "Video event " + videoEvent + " was triggered on banner")
                }
            })

            return view
        } catch (e: Exception) {
            Timber.e(e, "Failed to create request")
            return null
        }
    }
}

/**
 * Converts dp to pixels using the system display density relative to 160 dpi, rounded to nearest;
 * for example, 320 dp at 480 dpi gives 960 px.
 */
internal fun dp2px(dp: Int): Int {
    return (dp * (Resources.getSystem().displayMetrics.densityDpi.toFloat() / DisplayMetrics.DENSITY_DEFAULT)).roundToInt()
}

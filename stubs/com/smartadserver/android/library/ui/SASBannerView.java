// Stand-in for the Smart AdServer Display SDK's SASBannerView (the ad SDK is not rebuilt here):
// loadAd shows a plain placeholder creative (a grey box with the word "Ad") for a placement of the
// site given to SASConfiguration and reports onBannerAdLoaded; any other placement, or an SDK not
// configured, is reported through onBannerAdFailedToLoad. Like the SDK, it loads asynchronously
// and reports on the UI thread.
package com.smartadserver.android.library.ui;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.smartadserver.android.library.model.SASAdElement;
import com.smartadserver.android.library.model.SASAdPlacement;
import com.smartadserver.android.library.util.SASConfiguration;

public class SASBannerView extends FrameLayout {

    public interface BannerListener {
        void onBannerAdLoaded(SASBannerView banner, SASAdElement adElement);

        void onBannerAdFailedToLoad(SASBannerView banner, Exception e);

        void onBannerAdClicked(SASBannerView banner);

        void onBannerAdExpanded(SASBannerView banner);

        void onBannerAdCollapsed(SASBannerView banner);

        void onBannerAdClosed(SASBannerView banner);

        void onBannerAdResized(SASBannerView banner);

        void onBannerAdVideoEvent(SASBannerView banner, int event);
    }

    /** Height of the placeholder creative (a medium rectangle), in dp. */
    private static final int CREATIVE_HEIGHT_DP = 250;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private BannerListener bannerListener;
    private TextView creative;
    private Runnable pendingLoad;

    public SASBannerView(Context context) {
        super(context);
    }

    public void setBannerListener(BannerListener listener) {
        this.bannerListener = listener;
    }

    public void loadAd(SASAdPlacement placement) {
        if (pendingLoad != null) {
            mainHandler.removeCallbacks(pendingLoad);
        }
        pendingLoad = () -> {
            pendingLoad = null;
            SASConfiguration configuration = SASConfiguration.getSharedInstance();
            boolean served = configuration.isConfigured()
                    && placement.getSiteId() == configuration.getSiteId()
                    && placement.getPageId() > 0
                    && placement.getFormatId() > 0;
            if (served) {
                showCreative();
                if (bannerListener != null) {
                    bannerListener.onBannerAdLoaded(this, new SASAdElement());
                }
            } else if (bannerListener != null) {
                bannerListener.onBannerAdFailedToLoad(this, new Exception("No ad for site "
                        + placement.getSiteId() + ", page " + placement.getPageId()
                        + ", format " + placement.getFormatId()));
            }
        };
        mainHandler.post(pendingLoad);
    }

    private void showCreative() {
        if (creative != null) {
            removeView(creative);
        }
        creative = new TextView(getContext());
        creative.setText("Ad");
        creative.setGravity(Gravity.CENTER);
        creative.setTextColor(Color.WHITE);
        creative.setBackgroundColor(Color.GRAY);
        addView(creative, new LayoutParams(LayoutParams.MATCH_PARENT, dpToPx(CREATIVE_HEIGHT_DP)));
    }

    /** The height the loaded creative needs, in pixels; 0 while no ad is loaded. */
    public int getOptimalHeight() {
        return creative != null ? dpToPx(CREATIVE_HEIGHT_DP) : 0;
    }

    public void executeOnUIThread(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            mainHandler.post(runnable);
        }
    }

    /** Cancels a pending load and drops the creative and the listener. */
    public void onDestroy() {
        if (pendingLoad != null) {
            mainHandler.removeCallbacks(pendingLoad);
            pendingLoad = null;
        }
        removeAllViews();
        creative = null;
        bannerListener = null;
    }

    private int dpToPx(int dp) {
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }
}

// Stand-in for the Smart AdServer Display SDK's SASConfiguration (the ad SDK is not rebuilt here):
// it only keeps the site id that the app configures, so that banners serve placements of that site.
package com.smartadserver.android.library.util;

import android.content.Context;

public class SASConfiguration {
    private static final SASConfiguration sharedInstance = new SASConfiguration();

    private volatile int siteId;
    private volatile boolean configured;

    public static SASConfiguration getSharedInstance() {
        return sharedInstance;
    }

    public void configure(Context context, int siteId) {
        this.siteId = siteId;
        this.configured = true;
    }

    public boolean isConfigured() {
        return configured;
    }

    public int getSiteId() {
        return siteId;
    }
}

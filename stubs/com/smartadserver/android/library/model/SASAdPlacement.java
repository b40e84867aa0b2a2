// Stand-in for the Smart AdServer Display SDK's SASAdPlacement (the ad SDK is not rebuilt here):
// the site, page and format ids of an ad request (keyword targeting is not used by the stand-in).
package com.smartadserver.android.library.model;

public class SASAdPlacement {
    private final long siteId;
    private final long pageId;
    private final long formatId;

    public SASAdPlacement(long siteId, long pageId, long formatId, String keywordTargeting) {
        this.siteId = siteId;
        this.pageId = pageId;
        this.formatId = formatId;
    }

    public long getSiteId() {
        return siteId;
    }

    public long getPageId() {
        return pageId;
    }

    public long getFormatId() {
        return formatId;
    }
}

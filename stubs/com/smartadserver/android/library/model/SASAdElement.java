// Stand-in for the Smart AdServer Display SDK's SASAdElement (the ad SDK is not rebuilt here):
// the ad that a banner loaded, here always the placeholder creative.
package com.smartadserver.android.library.model;

public class SASAdElement {
}

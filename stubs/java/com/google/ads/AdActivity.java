/* Stand-in for the ad SDK (an ad service is not rebuilt): only the members PlanUtils and AdWebView call; it loads and shows no ad. */
package com.google.ads;

public class AdActivity extends android.app.Activity {
}

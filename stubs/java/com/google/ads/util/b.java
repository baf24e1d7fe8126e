/* Stand-in for the ad SDK (an ad service is not rebuilt): only the members PlanUtils and AdWebView call; it loads and shows no ad. */
package com.google.ads.util;

/** The SDK's log. */
public class b {
    public static void e(String message) {
        android.util.Log.e("Ads", message);
    }
}

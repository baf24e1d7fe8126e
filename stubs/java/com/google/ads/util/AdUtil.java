/* Stand-in for the ad SDK (an ad service is not rebuilt): only the members PlanUtils and AdWebView call; it loads and shows no ad. */
package com.google.ads.util;

public class AdUtil {
    /** Prepares a web view for ads; there is nothing to prepare without an ad service. */
    public static void a(android.webkit.WebView webView) {
    }
}

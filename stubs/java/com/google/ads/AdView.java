/* Stand-in for the ad SDK (an ad service is not rebuilt): only the members PlanUtils and AdWebView call; it loads and shows no ad. */
package com.google.ads;

public class AdView {
    private boolean loaded;

    /** Whether an ad is loaded. */
    public boolean a_4() {
        return loaded;
    }

    /** Requests an ad; no ad service stands behind this, so none arrives. */
    public void a(b request) {
        loaded = false;
    }

    /** Stops the ad. */
    public void a() {
        loaded = false;
    }
}

/* Stand-in for the ad SDK (an ad service is not rebuilt): only the members PlanUtils and AdWebView call; it loads and shows no ad. */
package com.google.ads;

/** An ad size in dp. */
public class e {
    private final int width;
    private final int height;

    public e(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int a() {
        return width;
    }

    public int b() {
        return height;
    }
}

// Stand-in for the Google Mobile Ads SDK class AdSize: the adaptive banner size, a width and
// height in dp. The anchored adaptive banner here is always 50 dp high.
package com.google.android.gms.ads;

import android.content.Context;

public class AdSize {
    private static final int ANCHORED_BANNER_HEIGHT_DP = 50;

    private final int width;
    private final int height;

    private AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public static AdSize getCurrentOrientationAnchoredAdaptiveBannerAdSize(Context context, int width) {
        return new AdSize(width, ANCHORED_BANNER_HEIGHT_DP);
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}

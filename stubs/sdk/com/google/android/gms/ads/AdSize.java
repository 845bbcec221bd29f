// Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads.AdSize): the three banner sizes.
package com.google.android.gms.ads;

public final class AdSize {
    public static final AdSize LEADERBOARD = new AdSize(728, 90);
    public static final AdSize FULL_BANNER = new AdSize(468, 60);
    public static final AdSize BANNER = new AdSize(320, 50);

    private final int width, height;

    private AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }
}

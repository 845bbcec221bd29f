// Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads.AdSize): the three banner
// sizes the ads code names (728x90, 468x60, 320x50); the stand-in reads none of them.
package com.google.android.gms.ads;

public final class AdSize {
    public static final AdSize LEADERBOARD = new AdSize();
    public static final AdSize FULL_BANNER = new AdSize();
    public static final AdSize BANNER = new AdSize();

    private AdSize() {
    }
}

// Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads.FullScreenContentCallback):
// never called, since the stand-in never shows an ad.
package com.google.android.gms.ads;

public abstract class FullScreenContentCallback {
    public void onAdDismissedFullScreenContent() {
    }

    public void onAdFailedToShowFullScreenContent(AdError adError) {
    }

    public void onAdShowedFullScreenContent() {
    }

    public void onAdImpression() {
    }
}

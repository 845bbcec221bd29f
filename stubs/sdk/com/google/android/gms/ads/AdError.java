// Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads.AdError).
package com.google.android.gms.ads;

public class AdError {
    private final int code;

    public AdError(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}

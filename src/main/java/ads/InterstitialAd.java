/*
 * Declares an interstitial slot's operations: a listener, loading now or after a delay, readiness,
 * showing, and sound volume or muting.
 */
package ads;

import android.view.View;

/**
 * A full-screen interstitial ad slot.
 */
public interface InterstitialAd {
    void setListener(InterstitialListener listener);
    void scheduleLoad(View parentView, long delay);
    void load();
    boolean isReady();
    void show();
    String getAdUnitId();
    void setVolume(float volume, boolean muted);
}

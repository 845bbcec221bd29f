package ads;

import android.view.View;

/**
 * A full-screen rewarded ad slot.
 */
public interface BannerHost {

    /**
     * Hears, after each showing, whether a reward was earned.
     */
    public interface VisibilityListener {
        void onAdClosed(boolean rewarded);
    }

    /**
     * -1 while no load has finished, 0 after a load, 1 for no fill, 2 for network and 3 for
     * anything else.
     */
    int getLoadResult();
    void setListener(AdEventListener listener);
    void setRewardListener(VisibilityListener listener);
    void load();
    void setVolume(float volume, boolean muted);
    void scheduleLoad(View parentView, long delay);
    boolean isReady();
    void show();
}

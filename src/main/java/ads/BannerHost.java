package ads;

import android.view.View;

/*  Provides banner-specific overrides
 *
 */
public interface BannerHost {

    /**
     * Receives changes to whether the banner is shown.
     */
    public interface VisibilityListener {
        void onVisibilityChanged(boolean visible);
    }

    int getBannerState();
    void setEventListener(AdEventListener listener);
    void setVisibilityListener(VisibilityListener listener);
    void resetLayout();
    void applyAspect(float widthToHeight, boolean show);
    void drawChild(View child, long drawingTime);
    boolean isBannerShown();
    void hideBanner();
}

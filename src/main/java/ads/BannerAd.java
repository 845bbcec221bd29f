package ads;

import android.view.View;

import app.theme.Size;

/**
 * A banner ad slot. sizes runs parallel to AdmobLoader.AD_SIZES, largest first, and is indexed by
 * getSizeIndex.
 */
public interface BannerAd {
    /**
     * Index 0 is the largest, 728 x 90, so getSizeIndex must return 0, 1 or 2.
     */
    Size[] sizes = {new Size(728, 90), new Size(468, 60), new Size(320, 50)};

    void setListener(AdStatusListener listener);
    void start();
    void destroy();
    int getSizeIndex();
    View getView();
    void checkRefresh();
}

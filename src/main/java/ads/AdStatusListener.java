/*
 * Callbacks a BannerAd's listener receives, each naming the ad unit.
 */
package ads;

public interface AdStatusListener {
    void onAdLoaded(String adUnitId);
    void onAdFailed(String adUnitId, int errorCode);
    void onRefreshRequested(String adUnitId);
}

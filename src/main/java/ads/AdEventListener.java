/*
 * Callbacks for ad loads, refresh requests, failures with an error code, and rewards.
 */
package ads;

public interface AdEventListener {
    void onAdLoaded(String adUnitId);
    void onRefreshRequested(String adUnitId);
    void onAdFailed(String adUnitId, int error);
    void onAdEvent(String adUnitId, String rewardType, int rewardAmount);
}

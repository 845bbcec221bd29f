// Stand-in for the Google Mobile Ads SDK (com.google.android.gms.ads.OnUserEarnedRewardListener):
// never called, since the stand-in never earns a reward.
package com.google.android.gms.ads;

import com.google.android.gms.ads.rewarded.RewardItem;

public interface OnUserEarnedRewardListener {
    void onUserEarnedReward(RewardItem item);
}

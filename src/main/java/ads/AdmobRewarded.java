package ads;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.os.Build;
import android.util.Log;
import android.view.View;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

/**
 * Rewarded ad behind the BannerHost interface.
 */
public class AdmobRewarded implements BannerHost {
	
	private RewardedAd rewardedAd;
	private RewardItem rewardItem;
	private Activity activity;
	private Runnable delayedLoad;
	private int errorCode;
	private String adUnitId;
	private BannerHost.VisibilityListener rewardListener;
	private AdEventListener listener;
	private float volume;
	
	
	public AdmobRewarded(Activity activity, String adUnitId) {
		this.activity  = activity;
		this.adUnitId  = adUnitId;
		listener       = null;
		delayedLoad    = null;
		// The state read by getLoadResult is -1 while no result exists, 0 after a load, and 1, 2
		// or 3 after no fill, a network error or another failure.
		errorCode      = -1;
		rewardItem     = null;
		volume         = 0.5f;
		MobileAds.setAppVolume(volume);
	}
	
	
	private void loadAd() {
		
		FullScreenContentCallback fullScreenCallback = new FullScreenContentCallback() {
			
			@Override
			public void onAdDismissedFullScreenContent() {
				rewardedAd = null;
				if (volume == 0) setStreamMuted(false);
				// The reward listener gets true only when a reward arrived during this
				// showing; it is cleared afterwards, so each showing needs setRewardListener
				// again.
				if (rewardListener != null)
					rewardListener.onAdClosed(rewardItem != null);
				rewardItem = null;
				rewardListener = null;
				// After dismissal the listener is asked to refresh, since the shown ad is used up
				// and rewardedAd is now null.
				if (listener != null)
					listener.onRefreshRequested(adUnitId);
			}
			
			
			@Override
			public void onAdFailedToShowFullScreenContent(AdError adError) {
				rewardedAd = null;
				if (volume == 0) setStreamMuted(false);
				if (rewardListener != null)
					rewardListener.onAdClosed(rewardItem != null);
				rewardItem = null;
				rewardListener = null;
				if (listener != null)
					listener.onRefreshRequested(adUnitId);
			}
			
			
			@Override public void onAdShowedFullScreenContent() { }
			@Override public void onAdImpression() { }
			
		};
		
		
		RewardedAd.load(
			activity, adUnitId, buildAdRequest(),
			new RewardedAdLoadCallback() {
				
				@Override
				public void onAdLoaded(RewardedAd ad) {
					Log.w("Admob_RV", "RECEIVED");
					errorCode = 0;
					rewardedAd = ad;
					rewardedAd.setFullScreenContentCallback(fullScreenCallback);
					if (listener != null)
						listener.onAdLoaded(adUnitId);
				}

				
				@Override
				public void onAdFailedToLoad(LoadAdError loadAdError) {
					rewardedAd = null;
					int code = loadAdError.getCode();
					if (code == AdRequest.ERROR_CODE_NO_FILL) {
						Log.w("Admob_RV", "FAILED - no fill");
						errorCode = 1;
					} else if (code == AdRequest.ERROR_CODE_NETWORK_ERROR) {
						Log.w("Admob_RV", "FAILED - network");
						errorCode = 2;
					} else {
						Log.w("Admob_RV", "FAILED");
						errorCode = 3;
					}
					if (listener != null)
						listener.onAdFailed(adUnitId, errorCode);
				}
				
			}
		);
	}
	
	
	private void setStreamMuted(boolean muted) {
		int sdkInt = Build.VERSION.SDK_INT;
		if (sdkInt < 23) return;
		try {
			AudioManager audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
			audioManager.setStreamMute(AudioManager.STREAM_MUSIC, muted);
		} catch (Exception ignored) { }
	}
	
	
	private AdRequest buildAdRequest() {
		AdRequest.Builder builder = new AdRequest.Builder();
		builder.addKeyword("solitaire");
		builder.addKeyword("freecell");
		builder.addKeyword("spider");
		builder.addKeyword("klondike");
		builder.addKeyword("yukon");
		builder.addKeyword("cards");
		builder.addKeyword("games");
		builder.addKeyword("fun");
		builder.addKeyword("entertainment");
		return builder.build();
	}
	
	
	@Override
	public boolean isReady() {
		return (rewardedAd != null);
	}
	
	
	@Override
	public void show() {
		if (rewardedAd == null) return;
		if (volume == 0) setStreamMuted(true);
		rewardedAd.show(activity, new OnUserEarnedRewardListener() {
			@Override
			public void onUserEarnedReward(RewardItem item) {
				// The reward is kept until the dismiss or failure callback, which reports whether
				// one was earned.
				rewardItem = item;
				if (listener != null)
					listener.onAdEvent(adUnitId, item.getType(), item.getAmount());
			}
		});
	}
	
	
	@Override
	public void scheduleLoad(View parentView, long delay) {
		if (rewardedAd != null) return;
		parentView.postDelayed(delayedLoad = new Runnable() {
			@Override
			public void run() {
				// A later scheduleLoad call replaces delayedLoad, so an earlier pending runnable
				// returns here and only the newest one loads.
				if (delayedLoad != this) return;
				delayedLoad = null;
				load();
			}
		}, delay);
	}
	
	
	@Override
	public void setVolume(float volume, boolean muted) {
		if (muted) volume = 0;
		if (this.volume == volume) return;

		this.volume = volume;

		// on Android 6+ a zero volume is applied by muting the music stream
		// while the ad is shown (see show() and the dismiss callbacks),
		// so the app volume stays at 0.5 there
		int sdkInt = Build.VERSION.SDK_INT;
		// With volume 0 on API 23+, the app volume stays 0.5 and the music stream is muted only
		// while the ad is on screen.
		if (volume == 0 && sdkInt >= 23)
			MobileAds.setAppVolume(0.5f);
		else
			MobileAds.setAppVolume(volume);
		
		// reload stored ad to apply volume change
		if (isReady()) {
			// The ad is dropped before load(), because load returns early while an ad is held.
			discardAd();
			load();
		}
	}
	
	
	@Override
	public void load() {
		if (rewardedAd != null) return;
		if (delayedLoad != null) return;
		// The state goes back to -1 only when a request is actually started, not when the call
		// returns early.
		errorCode = -1;
		loadAd();
	}
	
	
	@Override
	public void setRewardListener(BannerHost.VisibilityListener rewardListener) {
		this.rewardListener = rewardListener;
	}
	
	
	@Override
	public void setListener(AdEventListener listener) {
		this.listener = listener;
		// Changing the listener drops any loaded ad without changing errorCode or the reward
		// listener.
		rewardedAd = null;
	}
	
	
	@Override
	public int getLoadResult() {
		return errorCode;
	}
	
	
	public void discardAd() {
		rewardedAd = null;
	}
	
}

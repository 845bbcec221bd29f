/*
 * Wraps a Google Mobile Ads interstitial behind the ads.InterstitialAd interface: load or a
 * scheduled load requests an ad, the load callback stores it in interstitialAd and tells the
 * listener, and show displays it. The stored ad is cleared when it is dismissed, when showing
 * fails, when the listener changes, and when the volume changes (which reloads it). A zero volume
 * is applied by muting the music stream around the showing on Android 6 and later.
 */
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
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

public class AdmobInterstitial implements ads.InterstitialAd {
	
	private InterstitialAd interstitialAd;
	private Activity activity;
	private String adUnitId;
	private float volume;
	private InterstitialListener listener;
	/**
	 * Runnable most recently posted by scheduleLoad; while it is non-null, load() does nothing.
	 */
	private Runnable delayedLoad;
	
	
	public AdmobInterstitial(Activity activity, String adUnitId) {
		this.activity  = activity;
		this.adUnitId  = adUnitId;
		listener       = null;
		delayedLoad    = null;
		volume         = 0.5f;
		MobileAds.setAppVolume(volume);
	}
	
	
	private void loadAd() {
		
		// Built for each load and attached to the ad in onAdLoaded; dismissal and show failure
		// both clear the ad, undo the zero-volume mute and report onAdClosed, so the caller must
		// load again.
		FullScreenContentCallback fullScreenCallback = new FullScreenContentCallback() {
			
			@Override
			public void onAdDismissedFullScreenContent() {
				interstitialAd = null;
				if (volume == 0) setStreamMuted(false);
				if (listener != null) listener.onAdClosed(adUnitId);
			}
			
			
			@Override
			public void onAdFailedToShowFullScreenContent(AdError adError) {
				interstitialAd = null;
				if (volume == 0) setStreamMuted(false);
				if (listener != null) listener.onAdClosed(adUnitId);
			}
			
			
			@Override public void onAdShowedFullScreenContent() { }
			@Override public void onAdImpression() { }
			
		};
		
		
		InterstitialAd.load(
			activity, adUnitId, buildAdRequest(),
			new InterstitialAdLoadCallback() {
				
				@Override
				public void onAdLoaded(InterstitialAd ad) {
					Log.w("Admob_FS", "RECEIVED");
					interstitialAd = ad;
					interstitialAd.setFullScreenContentCallback(fullScreenCallback);
					if (listener != null) listener.onAdLoaded(adUnitId);
				}
				
				
				@Override
				public void onAdFailedToLoad(LoadAdError loadAdError) {
					interstitialAd = null;
					int code = loadAdError.getCode();
					// The listener gets 1 for no fill, 2 for a network error and 3 for any other
					// failure.
					if (code == AdRequest.ERROR_CODE_NO_FILL) {
						Log.w("AdmobAds_FS", "FAILED - no fill");
						if (listener != null) listener.onAdFailed(adUnitId, 1);
					} else
					if (code == AdRequest.ERROR_CODE_NETWORK_ERROR) {
						Log.w("AdmobAds_FS", "FAILED - network");
						if (listener != null) listener.onAdFailed(adUnitId, 2);
					} else {
						Log.w("AdmobAds_FS", "FAILED");
						if (listener != null) listener.onAdFailed(adUnitId, 3);
					}
				}
				
			}
		);
	}
	
	
	private void setStreamMuted(boolean muted) {
		int sdkInt = Build.VERSION.SDK_INT;
		// Below API 23 nothing is muted, and any exception from the audio service is ignored.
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
		return (interstitialAd != null);
	}
	
	
	@Override
	public void show() {
		if (interstitialAd == null)
			return;
		// This mute is undone by the dismiss or failed-to-show callback.
		if (volume == 0) setStreamMuted(true);
		interstitialAd.show(activity);
	}
	
	
	@Override
	public void scheduleLoad(View parentView, long delay) {
		if (interstitialAd != null) return;
		parentView.postDelayed(delayedLoad = new Runnable() {
			@Override
			public void run() {
				// Each call replaces delayedLoad, so a runnable posted earlier sees a newer one
				// here and returns; only the last one posted loads.
				if (delayedLoad != this) return;
				delayedLoad = null;
				load();
			}
		}, delay);
	}
	
	
	@Override
	public void setVolume(float volume, boolean muted) {
		// For example, setVolume(0.8f, true) stores 0, and a second identical call returns at the
		// next check without reloading.
		if (muted) volume = 0;
		if (this.volume == volume) return;

		this.volume = volume;

		// on Android 6+ a zero volume is applied by muting the music stream
		// while the ad is shown (see show() and the dismiss callbacks),
		// so the app volume stays at 0.5 there
		int sdkInt = Build.VERSION.SDK_INT;
		if (volume == 0 && sdkInt >= 23)
			MobileAds.setAppVolume(0.5f);
		else
			MobileAds.setAppVolume(volume);
		
		// reload stored ad to apply volume change
		if (isReady()) {
			// The ad is cleared first because load returns early while an ad is held.
			discardAd();
			load();
		}
	}
	
	
	@Override
	public void load() {
		if (interstitialAd != null) return;
		// A direct load is skipped while a scheduled one is pending; the runnable clears
		// delayedLoad before calling load so its own call goes through.
		if (delayedLoad != null) return;
		loadAd();
	}
	
	
	@Override
	public void setListener(InterstitialListener listener) {
		this.listener = listener;
		// Setting a listener drops any loaded ad but leaves a pending scheduled load in place.
		interstitialAd = null;
	}
	
	
	@Override
	public String getAdUnitId() {
		return adUnitId;
	}
	
	
	public void discardAd() {
		interstitialAd = null;
	}
	
}

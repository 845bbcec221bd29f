/*
 * Drives one AdMob banner for an ad unit, choosing among three banner sizes by screen size and by
 * load failures. setListener must run before start: it picks bestSizeIndex and sizeIndex, and
 * createAdView reads sizeIndex when start builds the AdView. The AdView's callbacks record each
 * attempt's time and the failure count. A self-rescheduling RefreshTask and outside calls to
 * checkRefresh read that state to ask the listener for a fresh ad, possibly at another size.
 * destroy ends the timer chain and releases the view.
 */
package ads;

import android.content.Context;
import android.util.Log;
import android.view.View;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;

import app.theme.BaseTheme;
import app.theme.Size;

/**
 * Intermediitary between admob and the ad frame
 */
public class AdmobLoader implements BannerAd {

    /**
     * Ordered largest to smallest (728x90, 468x60, 320x50); sizeIndex and bestSizeIndex index into
     * it, so a higher index means a smaller banner.
     */
    public static final AdSize[] AD_SIZES = new AdSize[] {
        AdSize.LEADERBOARD,
        AdSize.FULL_BANNER,
        AdSize.BANNER,
    };

    private String adUnitId;
    private BaseTheme host;
    private Context context;
    private AdView adView;
    /**
     * True once the current AdView has loaded any ad; it raises the failure limit in checkRefresh
     * from 3 to 5.
     */
    private boolean adLoaded;
    /**
     * Consecutive failed loads, reset on a success, after a size change and after a timed refresh.
     */
    private int failCount;
    /**
     * Time of the last load result or timed refresh; RefreshTask compares it against a two-minute
     * window.
     */
    private long lastAttemptTime;
    /**
     * The only RefreshTask allowed to run; replacing it or setting it to null makes any task
     * already posted return without rescheduling.
     */
    private Runnable refreshTask;
    private AdStatusListener listener;
    private int bestSizeIndex;  // choose this if it is known
    /**
     * Starts equal to bestSizeIndex and only moves to higher indices or back to it, so it never
     * drops below bestSizeIndex.
     */
    private int sizeIndex;      // currently chosen size, must be less then or equal
    /**
     * When the current AdView was created; checkRefresh waits 15 minutes from this time before
     * going back to the best size.
     */
    private long requestTime;


    public AdmobLoader(Context context, BaseTheme host, String id) {
        this.context = context;
        this.host = host;
        adUnitId = id;

        failCount = 0;
        lastAttemptTime = System.currentTimeMillis();
        refreshTask = null;
        listener = null;
    }

    /**
     * Builds an AdView at the current sizeIndex and starts its first load at once; the view's
     * callbacks keep updating this loader's failure and timing state.
     */
    private AdView createAdView() {
        AdView result = new AdView(context);
        result.setAdSize(AD_SIZES[sizeIndex]);
        result.setAdUnitId(adUnitId);

        host.setupLayer(result);

        adLoaded = false;
        requestTime = System.currentTimeMillis();
        AdRequest adReq = buildRequest();
        AdListener cb = new AdListener() {
            @Override
            public void onAdFailedToLoad(LoadAdError error) {
                lastAttemptTime = System.currentTimeMillis();
                failCount++;
                int errorCode = error.getCode();
                // Failures reach the listener as code 1 for no fill, 2 for network and 3 for
                // anything else.
                if (AdRequest.ERROR_CODE_NO_FILL == errorCode) {
                    Log.w("AdmobAds", "FAILED - no fill");
                    if (listener != null) {
                        listener.onAdFailed(adUnitId, 1);
                    }
                } else if (AdRequest.ERROR_CODE_NETWORK_ERROR == errorCode) {
                    Log.w("AdmobAds", "FAILED - network");
                    if (listener != null) {
                        listener.onAdFailed(adUnitId, 2);
                    }
                } else {
                    Log.w("AdmobAds", "FAILED");
                    if (listener != null) {
                        listener.onAdFailed(adUnitId, 3);
                    }
                }
            }

            @Override
            public void onAdLoaded() {
                Log.w("AdmobAds", "RECEIVED");
                if (listener != null) {
                    listener.onAdLoaded(adUnitId);
                }
                lastAttemptTime = System.currentTimeMillis();
                // A success clears the count, so checkRefresh sees only failures since the last
                // loaded ad.
                failCount = 0;
                adLoaded = true;
            }
        };

        result.setAdListener(cb);
        result.loadAd(adReq);

        return result;
    }

    /**
     * Every request carries the same fixed set of targeting keywords.
     */
    private AdRequest buildRequest() {
        AdRequest.Builder adReqBuilder = new AdRequest.Builder();
        adReqBuilder.addKeyword("solitaire");
        adReqBuilder.addKeyword("freecell");
        adReqBuilder.addKeyword("spider");
        adReqBuilder.addKeyword("klondike");
        adReqBuilder.addKeyword("yukon");
        adReqBuilder.addKeyword("cards");
        adReqBuilder.addKeyword("games");
        adReqBuilder.addKeyword("fun");
        adReqBuilder.addKeyword("entertainment");
        return adReqBuilder.build();
    }

    @Override
    public void start() {
        // create the initial ad view
        if (adView == null) {
            // Repeated start calls keep the existing view and only restart the timer.
            adView = createAdView();
        }

        // kick off the refresh timer
        refreshTask = new RefreshTask();
        // First check after three minutes (180000 ms); the new task replaces refreshTask, so a
        // task posted by an earlier start finds itself stale and stops.
        adView.postDelayed(refreshTask, 1000 * 60 * 3);
    }

    @Override
    public void setListener(AdStatusListener listener) {
        this.listener = listener;

        // choose the initial ad size from the smallest screen side
        Size size = host.size;

        // Example: a 1080x1920 screen at 420 dpi has a smallest side of 1080 pixels, about 2.57
        // inches.
        int smallestSide = Math.min(size.width, size.height);
        float widthInches = smallestSide / (float) host.dpi;

        // ensure that everything is reasonable
        if (!(widthInches >= 5 * 65 / 100f)) {
            // A short side under 3.25 inches, or a NaN width from a zero side over a zero dpi,
            // gets index 2, the smallest banner; the 2.57-inch example lands here.
            bestSizeIndex = 2;
        } else {
            // Otherwise the largest size whose width in BannerAd.sizes fits the short side in
            // pixels wins.
            if (smallestSide >= BannerAd.sizes[0].width) {
                bestSizeIndex = 0;
            } else if (smallestSide >= BannerAd.sizes[1].width) {
                bestSizeIndex = 1;
            } else {
                bestSizeIndex = 2;
            }
        }
        sizeIndex = bestSizeIndex;
    }

    @Override
    public void destroy() {
        // With refreshTask null, any posted RefreshTask returns on its next run without
        // rescheduling.
        refreshTask = null;
        if (adView != null) {
            adView.pause();
            adView.destroy();
        }
        adView = null;
    }

    /**
     * Moves to the next ad size after 3 failed loads (5 once an ad has loaded), and
     * returns to the best size once the current size has been in use for 15 minutes.
     */
    @Override
    public void checkRefresh() {
        // end of the rainbow
        int adSizeCount = AD_SIZES.length;
        // Nothing can change when the best size is already the smallest, since cycling and
        // resetting both land on the same index.
        if (sizeIndex == bestSizeIndex && sizeIndex == adSizeCount - 1) {
            return;
        }

        // refresh time? has it been waiting for 15 minutes?
        boolean newBest = sizeIndex != bestSizeIndex;
        // Only a size other than the best is reset: once 15 minutes (900000 ms) have passed since
        // the current view was created, sizeIndex returns to bestSizeIndex.
        boolean refresh = newBest && System.currentTimeMillis() >= requestTime + 1000 * 60 * 15;

        // cycle if we failed to load too many times
        int maxFails = adLoaded ? 5 : 3;
        // Example: with best 0 and three failures before any load, sizeIndex moves to 1; at index
        // 2 a further cycle wraps back to bestSizeIndex.
        boolean cycle = failCount >= maxFails;
        if (refresh || cycle) {
            if (!refresh) {
                sizeIndex++;
                if (sizeIndex == AD_SIZES.length) {
                    sizeIndex = bestSizeIndex;
                }
            } else {
                sizeIndex = bestSizeIndex;
            }

            failCount = 0;
            // Only the listener is told; sizeIndex is read by createAdView alone, which start
            // calls only when adView is null. listener must be set here, since it is called
            // without a null check.
            listener.onRefreshRequested(adUnitId);
        }
    }

    @Override
    public int getSizeIndex() {
        return sizeIndex;
    }

    /**
     * Timer step that requests a refresh when neither a load result nor a refresh has happened for
     * two minutes, then posts its successor three minutes later.
     */
    private class RefreshTask implements Runnable {

        @Override
        public void run() {
            // A stale task, replaced by start or cleared by destroy, ends the chain here.
            if (refreshTask != this)
                return;

            long now = System.currentTimeMillis();
            View view = adView;
            if (view == null) {
                return;
            }

            // has it been too long since we last refreshed?
            if (lastAttemptTime + 1000 * 60 * 2 < now) {
                // As in checkRefresh, the listener is called without a null check.
                listener.onRefreshRequested(adUnitId);
                failCount = 0;
                lastAttemptTime = System.currentTimeMillis();
            }

            RefreshTask newRefreshTask = new RefreshTask();
            refreshTask = newRefreshTask;
            view.postDelayed(newRefreshTask, 1000 * 60 * 3);
        }
    }

    @Override
    public AdView getView() {
        // Null before start and after destroy.
        return adView;
    }
}

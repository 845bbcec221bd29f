/*
 * Runs one ad manager for the host: it owns a banner, a list of full-screen ads and one rewarded
 * ad, and picks what to load and show from a persisted ad type (0 banner, 1 interstitial), two
 * reward windows, static flags and network state. The constructor stores itself in a static
 * instance that each public static method forwards to, and it starts idle. Most load paths wait on
 * firstLoadDone, set by the task scheduleRefresh posts, and on idle, cleared only by
 * refreshAdState. SDK callbacks feed an inner counter object that rolls over per calendar day and
 * posts its totals from a background thread, keeping failed posts in preferences for later.
 */
package app.ads;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.view.View;

import com.google.android.gms.ads.MobileAds;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.StringTokenizer;
import java.util.TimeZone;
import java.util.Vector;

import ads.AdEventListener;
import ads.AdStatusListener;
import ads.AdmobInterstitial;
import ads.AdmobLoader;
import ads.AdmobRewarded;
import ads.BannerAd;
import ads.BannerHost;
import ads.BannerLayout;
import ads.InterstitialAd;
import ads.InterstitialListener;

import app.theme.BaseTheme;
import app.theme.Size;

import consent.ConsentError;
import consent.ConsentForm;
import consent.ConsentStatus;

public class AdController {

    /**
     * Indexed by adIndex. Entry 0 is also the id AdCounters checks to split primary-unit results
     * from those of other units.
     */
    private final String[] bannerUnitIds = {
        "YOUR_BANNER_UNIT_ID_1",
        "YOUR_BANNER_UNIT_ID_2"
    };

    /**
     * Used by createInterstitial unless host.needsRefresh is set. Entry 0 decides which counter
     * fields full-screen events go to.
     */
    private final String[] interstitialUnitIds = {
        "YOUR_INTERSTITIAL_UNIT_ID_1",
        "YOUR_INTERSTITIAL_UNIT_ID_2"
    };

    /**
     * Taken instead of the interstitial ids when host.needsRefresh is set.
     */
    private final String[] rewardedUnitIds = {
        "YOUR_REWARDED_UNIT_ID_1",
        "YOUR_REWARDED_UNIT_ID_2"
    };

    /**
     * Source of the unit id for the rewarded ad built in createFullscreen.
     */
    private final String[] nativeUnitIds = {
        "YOUR_NATIVE_UNIT_ID_1",
        "YOUR_NATIVE_UNIT_ID_2"
    };

    private final String testUnitId = "ca-app-pub-3940256099942544/5224354917";

    /**
     * Index into every unit-id array, fixed at construction. It must stay within their bounds (0
     * or 1 with two entries each).
     */
    private int adIndex;
    /**
     * True while ads are paused. The constructor and saveAndReset set it, and callbacks and
     * delayed tasks check it before loading or restarting anything.
     */
    private boolean idle;
    private BannerAd primaryBanner;
    /**
     * Set by the delayed task from scheduleRefresh. Until then refreshAdState, setAdType and
     * showInterstitial do not start the banner.
     */
    private boolean firstLoadDone;
    private BannerLayout bannerView;
    private Vector interstitials;
    /**
     * True when the interstitials should be loaded at the next chance. It is set at start, after a
     * show and after a failure while paused.
     */
    private boolean interstitialsNeedLoad;
    /**
     * Time of the last interstitial show in milliseconds, used for the 15-minute spacing in
     * showInterstitial.
     */
    private long lastInterstitialTime;
    private BannerHost fullscreenAd;
    /**
     * Plays the same role for the rewarded ad that interstitialsNeedLoad plays for interstitials.
     */
    private boolean fullscreenNeedsLoad;
    /**
     * 0 selects the banner and 1 selects interstitials. The value is persisted under "adtype".
     */
    private int adType;
    /**
     * Static flags shared by every caller. adsEnabled gates the banner paths, and adsAllowed set
     * to false blocks interstitial shows.
     */
    public static boolean adsEnabled;
    public static boolean adsAllowed = true;
    public static boolean consentGiven;
    private BaseTheme host;
    private AdCounters counters;
    private Random random = new Random();
    /**
     * End of the rate reward window in milliseconds, or 0 when none is set. adRewardVersion is the
     * versionCode at which a decision was recorded.
     */
    private long adRewardTime;
    private int adRewardVersion;
    /**
     * isAppRewardEligible returns false until this time. A value of 0 means no backoff is running.
     */
    private long backoffUntil;
    /**
     * App reward counterparts of adRewardTime and adRewardVersion, stored under their own
     * preference keys.
     */
    private long appRewardTime;
    private int appRewardVersion;
    /**
     * Size index whose default image is currently on the banner view. A value of -1 forces the
     * next loadBannerSize to decode one.
     */
    private int loadedSizeIndex;

    /**
     * Assigned as the constructor's last step. Until then the static forwarders do nothing or
     * return defaults.
     */
    private static AdController instance = null;

    private ConsentStatus consentStatus;

    public static final String[] publisherIds = new String[]{
        "YOUR_PUBLISHER_ID_1",
        "YOUR_PUBLISHER_ID_2"
    };

    public static final String[] appIds = new String[]{
        "YOUR_ADMOB_APP_ID_1",
        "YOUR_ADMOB_APP_ID_2"
    };

    /**
     * Rows follow BannerAd.sizes indices and must cover any index getSizeIndex returns. A 0 entry
     * is skipped by loadBannerSize. The entry at position n is chosen once n+1 times that size's
     * width reaches the screen's shorter side.
     */
    public static final int[][] defaultBannerIds = {
            {BannerImages.banner_backgammon1},
            {0, BannerImages.banner_backgammon_med},
            {0, BannerImages.banner_generic_large, BannerImages.banner_backgammon_large1}
    };

    /**
     * Opens a 36-hour window during which isAppRewardEligible returns false. For example, a call
     * at 10:00 blocks until 22:00 the next day.
     */
    private void setBackoffWindow() {
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.HOUR_OF_DAY, 36);
        backoffUntil = cal.getTimeInMillis();
    }

    /**
     * Returns false both when there is no active network and when one exists but is not connected.
     */
    private static boolean isNetworkConnected(Context ctx) {
        NetworkInfo info = ((ConnectivityManager) ctx.getSystemService(
                Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * Static entry points like this one forward to the instance and do nothing before the
     * constructor has finished.
     */
    public static void updateAppReward(boolean newValue) {
        if (instance != null) {
            instance.applyAppReward(newValue);
        }
    }

    public static void grantRateReward() {
        if (instance != null) {
            instance.applyRateReward(true);
        }
    }

    /**
     * Returns 0, the banner type, when no controller exists yet.
     */
    public static int getAdType() {

        return instance != null ? instance.adType : 0;
    }

    /**
     * Builds the banner for this adIndex. Its refresh callback tears the current banner down right
     * away, leaving the default image in place, then restarts the banner 15 seconds later if the
     * controller is still active.
     */
    private BannerAd createPrimaryBanner() {
        String adUnitId = bannerUnitIds[adIndex];
        BannerAd ad = new AdmobLoader(host.activity, host, adUnitId);
        ad.setListener(new AdStatusListener() {
            public void onAdLoaded(String adUnitId) {
                counters.onBannerLoaded(adUnitId);
                // Redraws the layout so the loaded ad replaces the default image.
                bannerView.markDirty();
            }

            public void onAdFailed(String adUnitId, int errorCode) {
                counters.onBannerFailed(adUnitId);
            }

            public void onRefreshRequested(String adUnitId) {
                // Runs on the view's thread. The view is detached before destroy so the layout
                // does not keep the destroyed banner.
                Runnable teardown = new Runnable() {
                    public void run() {
                        bannerView.setBanner(null);
                        primaryBanner.destroy();
                        int sizeIndex = primaryBanner.getSizeIndex();
                        Size sz = BannerAd.sizes[sizeIndex];
                        bannerView.setAspectLimits(sz.width, sz.height);
                        // Shows the default image for the same size while no ad view is attached.
                        loadBannerSize(sizeIndex);
                    }
                };
                bannerView.post(teardown);
                Runnable restart = new Runnable() {
                    public void run() {
                        // If saveAndReset ran during the 15-second gap, the banner stays stopped
                        // until refreshAdState starts it again.
                        if (!AdController.this.idle) {
                            primaryBanner.start();
                            int sizeIndex = primaryBanner.getSizeIndex();
                            Size sz = BannerAd.sizes[sizeIndex];
                            bannerView.setAspectLimits(sz.width, sz.height);
                            bannerView.setBanner(primaryBanner.getView());
                            loadBannerSize(sizeIndex);
                        }
                    }
                };
                bannerView.postDelayed(restart, 15000L);
            }
        });
        return ad;
    }

    /**
     * Creates one full-screen ad. With host.needsRefresh set, it uses the rewarded unit id in
     * place of the interstitial one.
     */
    private InterstitialAd createInterstitial() {
        String adUnitId = host.needsRefresh ? rewardedUnitIds[adIndex] : interstitialUnitIds[adIndex];
        InterstitialAd iad = new AdmobInterstitial(host.activity, adUnitId);
        iad.setListener(new InterstitialListener() {
            public void onAdLoaded(String adUnitId) {
                // A successful load clears the pending flag, so refreshAdState does not request
                // another load.
                interstitialsNeedLoad = false;
                counters.onFullscreenLoaded(adUnitId);
            }

            public void onAdFailed(String adUnitId, int errorCode) {
                counters.onFullscreenFailed(adUnitId);
                // In interstitial mode and while active, a failed load is retried after 60
                // seconds. Otherwise, interstitialsNeedLoad lets the next refreshAdState reload it.
                if (!AdController.this.idle && adType == 1) {
                    interstitialsNeedLoad = false;
                    iad.scheduleLoad(bannerView, 60000L);
                } else {
                    interstitialsNeedLoad = true;
                }
            }

            // After a close, the ad reloads at once so the next show has one ready, unless the
            // controller is paused.
            public void onAdClosed(String adUnitId) {
                if (AdController.this.idle) {
                    return;
                }
                iad.load();
            }
        });
        return iad;
    }

    /**
     * Creates the rewarded ad. A failure while active retries after 60 seconds, and a failure
     * while idle sets fullscreenNeedsLoad for refreshAdState.
     */
    private BannerHost createFullscreen() {
        String adUnitId = nativeUnitIds[adIndex];
        BannerHost ad = new AdmobRewarded(host.activity, adUnitId);
        AdEventListener listener = new AdEventListener() {
            public void onAdLoaded(String adUnitId) {
                fullscreenNeedsLoad = false;
            }

            public void onAdFailed(String adUnitId, int errorCode) {
                if (idle) {
                    fullscreenNeedsLoad = true;
                } else {
                    fullscreenNeedsLoad = false;
                    ad.scheduleLoad(bannerView, 60000L);
                }
            }

            public void onRefreshRequested(String adUnitId) {
                if (idle) {
                    return;
                }
                ad.load();
            }

            // Reward events are not handled here; showFullscreen passes the caller's listener
            // through setRewardListener.
            public void onAdEvent(String adUnitId, String rewardType, int rewardAmount) {
            }
        };
        ad.setListener(listener);
        return ad;
    }

    public static AdController getInstance() {
        return instance;
    }

    /**
     * Returns false when no controller exists. The same holds for queryRateReward.
     */
    public static boolean queryAppReward() {
        if (instance != null) {
            return instance.isAppRewardEligible();
        }
        return false;
    }

    public static boolean queryRateReward() {
        if (instance != null) {
            return instance.isRateRewardEligible();
        }
        return false;
    }

    /**
     * Only logs, and writes nothing for a null error.
     */
    private static void logConsentError(ConsentError error) {
        if (error != null) {
            Log.e("ConsentInfo", String.format("%s: %s", error.getErrorCode(), error.getMessage()));
        }
    }

    /**
     * Callback of ConsentForm.update. On an error, loading is still scheduled and the runnable
     * posted, so the app goes on without a consent result. When consent is required, only the form
     * is shown. Otherwise the stored status is applied again before loading is scheduled.
     */
    private void onConsentResult(Runnable runnable, boolean isRequired, ConsentError error) {
        if (error != null) {
            scheduleRefresh();
            if (runnable != null) {
                bannerView.post(runnable);
            }
            Log.e("ConsentInfo", String.format("%s: %s", error.getErrorCode(), error.getMessage()));
            return;
        }
        if (isRequired) {
            ConsentForm.show(host.activity, formError -> AdController.logConsentError(formError));
        } else {
            // Uses the status kept from the earlier handleConsentStatus call, not a fresh one.
            handleConsentStatus(consentStatus, runnable);
            scheduleRefresh();
            if (runnable != null) {
                bannerView.post(runnable);
            }
        }
    }

    public static void resetAds() {
        if (instance != null) {
            instance.saveAndReset();
        }
    }

    public static void refreshAds() {
        if (instance != null) {
            instance.refreshAdState();
        }
    }

    /**
     * Pauses ads. In banner mode the banner view is removed and destroyed, and the counters are
     * persisted in every mode. Only refreshAdState resumes.
     */
    private void saveAndReset() {
        if (adType == 0) {
            bannerView.setBanner(null);
            primaryBanner.destroy();
        }
        counters.saveCounters();
        idle = true;
    }

    /**
     * Posts one space-separated record on a new thread. Success needs HTTP 200 and a first reply
     * line "id count" that passes the bit check; it also stores id as counters.userId. Any
     * failure, including an exception, stores the post for later. A success drains one stored
     * post, and that post's success drains the next, so the queue empties one request at a time.
     */
    private void sendCounterPost(final String post) {
        Thread t = new Thread(new Runnable() {
            public void run() {
                HttpURLConnection urlConnection = null;
                InputStream is = null;
                InputStreamReader isr = null;
                BufferedReader br = null;
                OutputStreamWriter wr = null;
                boolean isOk = false;
                try {
                    URL url = new URL("http://m.examplegames.example/counter.jsp");
                    urlConnection = (HttpURLConnection) url.openConnection();
                    urlConnection.setRequestMethod("POST");
                    urlConnection.setDoOutput(true);
                    urlConnection.setRequestProperty("Content-Type",
                            "application/x-www-form-urlencoded");
                    urlConnection.setRequestProperty("User-Agent", host.userAgent());
                    // The whole record is URL-encoded as one form value.
                    String encoded = URLEncoder.encode(post, "UTF-8");
                    wr = new OutputStreamWriter(urlConnection.getOutputStream());
                    wr.write("spiAds=" + encoded);
                    wr.flush();
                    int responseCode = urlConnection.getResponseCode();
                    if (responseCode == HttpURLConnection.HTTP_OK) {
                        is = urlConnection.getInputStream();
                        isr = new InputStreamReader(is);
                        br = new BufferedReader(isr);
                        String line = br.readLine();
                        // A missing line or fewer than two tokens throws, which the catch turns
                        // into a failed post.
                        StringTokenizer st = new StringTokenizer(line, " ");
                        int id = Integer.parseInt(st.nextToken().trim());
                        int cnt = Integer.parseInt(st.nextToken().trim());
                        // The reply is accepted when cnt equals the number of set bits in the id
                        int bits = 0;
                        // Example: id 5 is binary 101 with two set bits, so the reply "5 2" is
                        // accepted and "5 3" is not. The unsigned shift ends the loop within 32
                        // steps even for a negative id.
                        for (int v = id; v != 0; v >>>= 1) {
                            if ((v & 1) != 0) {
                                ++bits;
                            }
                        }
                        if (bits == cnt) {
                            counters.userId = id;
                            isOk = true;
                        }
                    }
                } catch (Exception e) {
                } finally {
                    try {
                        if (is != null) {
                            is.close();
                        }
                        if (isr != null) {
                            isr.close();
                        }
                        if (br != null) {
                            br.close();
                        }
                        if (wr != null) {
                            wr.close();
                        }
                        if (urlConnection != null) {
                            urlConnection.disconnect();
                        }
                    } catch (Exception e) {
                    }
                }
                // Runs after cleanup and outside the try, so every failure path reaches storePost.
                if (!isOk) {
                    storePost(post);
                } else {
                    flushStoredPosts();
                }
            }
        });
        t.start();
    }

    /**
     * Builds a type-2 record: the user id, the day's timestamp, the thirteen counters in the order
     * below, then the count of set bits in the timestamp as the last field. replaceCounterId
     * relies on the id being the second field.
     */
    private void sendDailyStats(AdCounters counters) {
        long d = counters.date.getTime();
        int bits = 0;
        // Uses the same unsigned-shift bit count as the reply check, over 64 bits. For example, a
        // timestamp of 6 (binary 110) gives 2.
        for (; d != 0; d >>>= 1) {
            if ((d & 1) != 0) {
                ++bits;
            }
        }
        String post = "2 " + counters.userId + " "
                + counters.date.getTime() + " "
                + counters.admobBanOk + " "
                + counters.admobBanFail + " "
                + counters.admobBanBgOk + " "
                + counters.admobBanBgFail + " "
                + counters.admobFsOk + " "
                + counters.admobFsFail + " "
                + counters.admobFsShown + " "
                + counters.admobFsBgOk + " "
                + counters.admobFsBgFail + " "
                + counters.admobFsBgShown + " "
                + counters.greyFsOk + " "
                + counters.greyFsFail + " "
                + counters.greyFsShown + " "
                + bits;
        sendCounterPost(post);
    }

    public static void denyRateReward() {
        if (instance != null) {
            instance.applyRateReward(false);
        }
    }

    public static void startBackoff() {

        if (instance != null) {
            instance.setBackoffWindow();
        }
    }

    /**
     * Resumes from idle. While either reward window is active, the banner is hidden and the method
     * returns with idle still set. Otherwise it restarts the banner once firstLoadDone is set,
     * loads interstitials or the rewarded ad where their flags ask for it, and clamps the
     * interstitial clock.
     */
    private void refreshAdState() {
        if (rateRewardExpired() || appRewardExpired()) {
            bannerView.setBannerVisible(false);
            return;
        }
        if (adType == 0) {
            if (firstLoadDone) {
                primaryBanner.start();
                int sizeIndex = primaryBanner.getSizeIndex();
                Size sz = BannerAd.sizes[sizeIndex];
                bannerView.setAspectLimits(sz.width, sz.height);
                bannerView.setBanner(primaryBanner.getView());
                loadBannerSize(sizeIndex);
            }
            bannerView.setBannerVisible(true);
        }
        if (adType == 1 && interstitialsNeedLoad && firstLoadDone) {
            Iterator<InterstitialAd> it = interstitials.iterator();
            while (it.hasNext()) {
                InterstitialAd ad = it.next();
                ad.load();
            }
        }
        if (fullscreenNeedsLoad && firstLoadDone) {
            fullscreenAd.load();
        }
        // The clamp keeps a long pause from making an interstitial due at once. If the last show
        // was an hour ago, it becomes 12 minutes ago, so with the 15-minute spacing the next show
        // is possible 3 minutes later.
        if (lastInterstitialTime + (12 * 60 * 1000L) < System.currentTimeMillis()) {
            lastInterstitialTime = System.currentTimeMillis() - (12 * 60 * 1000L);
        }
        // This is the only place idle becomes false.
        idle = false;
    }

    /**
     * Takes the newest stored post (the highest slot) and removes it before sending. If the resend
     * fails, storePost adds it back as a new top slot. The method is synchronized with storePost
     * so both read and write a consistent count.
     */
    private synchronized void flushStoredPosts() {
        try {
            SharedPreferences prefs = host.activity.getPreferences(Context.MODE_PRIVATE);
            int recCnt = prefs.getInt("adCounterStoredPostCount", 0);
            if (recCnt <= 0) {
                return;
            }
            String dataPost = prefs.getString("adCounterStoredPost" + recCnt, null);

            SharedPreferences.Editor ed = prefs.edit();
            ed.putInt("adCounterStoredPostCount", recCnt - 1);
            ed.remove("adCounterStoredPost" + recCnt);
            ed.commit();

            if (dataPost != null) {
                // Tag the stored post with the current user id
                dataPost = replaceCounterId(dataPost, counters.userId);
                sendCounterPost(dataPost);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Records the rate-reward decision once per app versionCode. A second call for the same
     * version does nothing, and a failed package lookup drops the call. Granting opens a 7-day
     * window from now and pauses ads through saveAndReset; denying stores time 0 with the version.
     */
    private void applyRateReward(boolean newValue) {
        int curVer;
        try {
            PackageInfo info;
            info = host.activity.getPackageManager()
                    .getPackageInfo(host.activity.getPackageName(), 0);
            curVer = info.versionCode;
        } catch (Exception e) {
            return;
        }

        if (curVer == adRewardVersion) {
            return;
        }
        if (!newValue) {
            adRewardTime = 0;
            adRewardVersion = curVer;
            SharedPreferences.Editor ed = host.activity.getPreferences(Context.MODE_PRIVATE).edit();
            ed.putLong("adRewardTime", adRewardTime);
            ed.putInt("adRewardVer", adRewardVersion);
            ed.commit();
            Log.i("RateReward", "REJECTED");
        } else {
            Calendar cal;
            cal = Calendar.getInstance();
            cal.add(Calendar.DAY_OF_YEAR, 7);
            adRewardTime = cal.getTimeInMillis();
            adRewardVersion = curVer;
            SharedPreferences.Editor ed = host.activity.getPreferences(Context.MODE_PRIVATE).edit();
            ed.putLong("adRewardTime", adRewardTime);
            ed.putInt("adRewardVer", adRewardVersion);
            ed.commit();
            Log.i("RateReward", "GRANTED");
            saveAndReset();
        }
    }

    /**
     * True only before a fixed cutoff date, when the app was not updated in the last 7 days, no
     * decision has been recorded (version 0), host.needsRefresh is false and no app reward window
     * has been set.
     */
    private boolean isRateRewardEligible() {
        long upd;
        try {
            upd = host.activity.getPackageManager()
                    .getPackageInfo(host.activity.getPackageName(), 0).lastUpdateTime;
        } catch (Exception e) {
            return false;
        }

        Calendar limit;
        limit = Calendar.getInstance();
        // Builds the first moment of a fixed month in the default time zone: getMinimum gives day
        // 1 and hour, minute and second 0. Milliseconds keep their current value.
        limit.set(2021, Calendar.JANUARY,
                limit.getMinimum(Calendar.DAY_OF_MONTH),
                limit.getMinimum(Calendar.HOUR_OF_DAY),
                limit.getMinimum(Calendar.MINUTE),
                limit.getMinimum(Calendar.SECOND));
        long dlimit = limit.getTimeInMillis();

        Calendar cur = Calendar.getInstance();
        if (cur.getTimeInMillis() > dlimit) {
            return false;
        }

        // Example: an update 5 days ago is later than now minus 7 days, so the reward is not
        // offered.
        cur.add(Calendar.DAY_OF_YEAR, -7);
        long dcur = cur.getTimeInMillis();
        if (upd > dcur) {
            return false;
        }

        return (adRewardVersion == 0 && !host.needsRefresh && appRewardTime == 0);
    }

    /**
     * Returns true while the rate reward suppresses ads, meaning now is at or before adRewardTime.
     * It also returns true on the single call that finds the window over; that call clears and
     * persists the time and schedules refreshAdState 3 seconds later to bring ads back. With no
     * window (time 0) it returns false.
     */
    private boolean rateRewardExpired() {
        if (adRewardTime != 0 && System.currentTimeMillis() > adRewardTime) {
            adRewardTime = 0;
            SharedPreferences.Editor ed = host.activity.getPreferences(Context.MODE_PRIVATE).edit();
            ed.putLong("adRewardTime", adRewardTime);
            ed.commit();
            Log.i("RateReward", "ENDED");
            Runnable runRateRewardEnd = new Runnable() {
                public void run() {
                    // switch to banner if necessary
                    if (adType == 0 && adsEnabled) {
                        bannerView.setBannerVisible(true);
                    }
                    refreshAdState();
                }
            };
            bannerView.postDelayed(runRateRewardEnd, 1000 * 3);

            return true;
        }
        return System.currentTimeMillis() <= adRewardTime;
    }

    public static void changeAdType(int newType) {
        if (instance != null) {
            instance.setAdType(newType);
        }
    }

    public static void setAdVolume(float volume, boolean muted) {
        if (instance != null) {
            instance.setVolume(volume, muted);
        }
    }

    /**
     * Shows the first ready interstitial. The checks run in order: reward windows, interstitial
     * mode with at least one ad, adsAllowed, then the 15-minute spacing, which forceShow alone
     * skips.
     */
    private void showInterstitial(boolean forceShow) {

        if (rateRewardExpired() || appRewardExpired()) {
            return;
        }
        if (adType != 1 || interstitials.size() == 0) {
            return;
        }
        if (!adsAllowed) {
            return;
        }
        // True when more than 15 minutes have passed since the last show. In that case a show is
        // allowed.
        boolean intervalPassed = lastInterstitialTime + (15 * 60 * 1000L) < System.currentTimeMillis();
        if (!forceShow) {
            if (!intervalPassed) {
                return;
            }
        }
        InterstitialAd activeInt = null;
        Iterator<InterstitialAd> it = interstitials.iterator();

        while (it.hasNext()) {
            InterstitialAd ad = it.next();
            if (!ad.isReady()) {
                continue;
            }
            activeInt = ad;
            lastInterstitialTime = System.currentTimeMillis();
            // Showing uses up the ad, so the next refreshAdState loads again.
            interstitialsNeedLoad = true;
            activeInt.show();
            if (activeInt instanceof AdmobInterstitial) {
                counters.onFullscreenShown(ad.getAdUnitId());
            }
            break;
        }
        // With nothing ready and no network, the controller falls back to the banner when ads are
        // enabled. This change to adType is not persisted.
        if (activeInt == null && !isNetworkConnected(host.activity) && adsEnabled) {
            adType = 0;
            if (firstLoadDone) {
                primaryBanner.start();
                int sizeIndex = primaryBanner.getSizeIndex();
                Size sz = BannerAd.sizes[sizeIndex];
                bannerView.setAspectLimits(sz.width, sz.height);
                bannerView.setBanner(primaryBanner.getView());
                loadBannerSize(sizeIndex);
            }
            bannerView.setBannerVisible(true);
        }
    }

    public static void showInterstitialIfReady(boolean ignoreSchedule) {
        if (instance != null) {
            instance.showInterstitial(ignoreSchedule);
        }
    }

    /**
     * Returns true, as if handled, while a reward window is active. Returns false when no
     * rewarded ad is loaded.
     */
    private boolean showFullscreen(BannerHost.VisibilityListener listener) {
        if (rateRewardExpired() || appRewardExpired()) {
            return true;
        }
        if (!fullscreenAd.isReady()) {
            return false;
        }
        // Flags a reload for the next refreshAdState, since showing uses up the loaded ad.
        fullscreenNeedsLoad = true;
        fullscreenAd.setRewardListener(listener);
        fullscreenAd.show();
        return true;
    }

    public static boolean showFullscreenIfReady(BannerHost.VisibilityListener listener) {
        if (instance != null) {
            return instance.showFullscreen(listener);
        }
        return false;
    }

    public int getFullscreenStatus() {
        return fullscreenAd.getLoadResult();
    }

    /**
     * Holds daily ad statistics, kept in preferences and tied to a calendar day in a fixed time
     * zone. Each event first runs checkDate, which sends and zeroes the totals when the day has
     * changed. Events on entry 0 of a unit-id array count under the plain fields, and others under
     * the Bg fields.
     */
    public class AdCounters {
        private int userId;
        private Date date;

        private int admobBanOk;
        private int admobBanFail;
        private int admobBanBgOk;
        private int admobBanBgFail;

        private int admobFsOk;
        private int admobFsFail;
        private int admobFsShown;
        private int admobFsBgOk;
        private int admobFsBgFail;
        private int admobFsBgShown;

        private int greyFsOk;
        private int greyFsFail;
        private int greyFsShown;

        /**
         * An inner class so it can read host, which must already be set, as the constructor
         * ensures. userId defaults to -1 until a server reply supplies one.
         */
        public AdCounters() {
            SharedPreferences prefs = host.activity.getPreferences(Context.MODE_PRIVATE);

            userId = prefs.getInt("adCounterUserID", -1);
            date = new Date(prefs.getLong("adCounterDate", 0));
            admobBanOk = prefs.getInt("adCounterAdmobBan_OK", 0);
            admobBanFail = prefs.getInt("adCounterAdmobBan_FAIL", 0);
            admobBanBgOk = prefs.getInt("adCounterAdmobBanBG_OK", 0);
            admobBanBgFail = prefs.getInt("adCounterAdmobBanBG_FAIL", 0);
            admobFsOk = prefs.getInt("adCounterAdmobFs_OK", 0);
            admobFsFail = prefs.getInt("adCounterAdmobFs_FAIL", 0);
            admobFsShown = prefs.getInt("adCounterAdmobFs_SHOWN", 0);
            admobFsBgOk = prefs.getInt("adCounterAdmobFsBG_OK", 0);
            admobFsBgFail = prefs.getInt("adCounterAdmobFsBG_FAIL", 0);
            admobFsBgShown = prefs.getInt("adCounterAdmobFsBG_SHOWN", 0);
            greyFsOk = prefs.getInt("adCounterGreyFs_OK", 0);
            greyFsFail = prefs.getInt("adCounterGreyFs_FAIL", 0);
            greyFsShown = prefs.getInt("adCounterGreyFs_SHOWN", 0);

            checkDate();
        }

        /**
         * A stored date of 0, as on first run, becomes today, so nothing is sent then. When the
         * stored day differs from today in year or day of year, the old totals go out with the old
         * date before the reset. The date is then set to now in both cases.
         */
        private void checkDate() {
            Calendar calLast = Calendar.getInstance(TimeZone.getTimeZone("America/Los_Angeles"));
            Calendar calPrev = Calendar.getInstance(TimeZone.getTimeZone("America/Los_Angeles"));
            if (date.getTime() == 0) {
                date = calLast.getTime();
            }
            calPrev.setTime(date);
            if (calLast.get(Calendar.YEAR) != calPrev.get(Calendar.YEAR) ||
                calLast.get(Calendar.DAY_OF_YEAR) != calPrev.get(Calendar.DAY_OF_YEAR)) {
                sendDailyStats(this);
                resetCounters();
            }
            date = calLast.getTime();
        }

        /**
         * Zeroes the thirteen counters but keeps userId and date.
         */
        public void resetCounters() {
            admobBanOk = 0;
            admobBanFail = 0;
            admobBanBgOk = 0;
            admobBanBgFail = 0;
            admobFsOk = 0;
            admobFsFail = 0;
            admobFsShown = 0;
            admobFsBgOk = 0;
            admobFsBgFail = 0;
            admobFsBgShown = 0;
            greyFsOk = 0;
            greyFsFail = 0;
            greyFsShown = 0;
        }

        /**
         * Writes every field in one commit and is called from saveAndReset. Until then, counter
         * changes exist only in memory.
         */
        public void saveCounters() {
            SharedPreferences.Editor ed = host.activity.getPreferences(Context.MODE_PRIVATE).edit();
            ed.putInt("adCounterUserID", userId);
            ed.putLong("adCounterDate", date.getTime());
            ed.putInt("adCounterAdmobBan_OK", admobBanOk);
            ed.putInt("adCounterAdmobBan_FAIL", admobBanFail);
            ed.putInt("adCounterAdmobBanBG_OK", admobBanBgOk);
            ed.putInt("adCounterAdmobBanBG_FAIL", admobBanBgFail);
            ed.putInt("adCounterAdmobFs_OK", admobFsOk);
            ed.putInt("adCounterAdmobFs_FAIL", admobFsFail);
            ed.putInt("adCounterAdmobFs_SHOWN", admobFsShown);
            ed.putInt("adCounterAdmobFsBG_OK", admobFsBgOk);
            ed.putInt("adCounterAdmobFsBG_FAIL", admobFsBgFail);
            ed.putInt("adCounterAdmobFsBG_SHOWN", admobFsBgShown);
            ed.putInt("adCounterGreyFs_OK", greyFsOk);
            ed.putInt("adCounterGreyFs_FAIL", greyFsFail);
            ed.putInt("adCounterGreyFs_SHOWN", greyFsShown);
            ed.commit();
        }

        /**
         * Example: a load on bannerUnitIds[0] adds to admobBanOk, and a load on any other id adds
         * to admobBanBgOk.
         */
        public void onBannerLoaded(String adUnitId) {

            checkDate();
            if (adUnitId.equals(bannerUnitIds[0])) {
                ++admobBanOk;
            } else {
                ++admobBanBgOk;
            }
        }

        public void onBannerFailed(String adUnitId) {

            checkDate();
            if (adUnitId.equals(bannerUnitIds[0])) {
                ++admobBanFail;
            } else {
                ++admobBanBgFail;
            }
        }

        /**
         * Uses the same primary/other split as the banner methods, keyed on
         * interstitialUnitIds[0].
         */
        public void onFullscreenLoaded(String adUnitId) {

            checkDate();
            if (adUnitId.equals(interstitialUnitIds[0])) {
                ++admobFsOk;
            } else {
                ++admobFsBgOk;
            }
        }

        public void onFullscreenFailed(String adUnitId) {

            checkDate();
            if (adUnitId.equals(interstitialUnitIds[0])) {
                ++admobFsFail;
            } else {
                ++admobFsBgFail;
            }
        }

        public void onFullscreenShown(String adUnitId) {

            checkDate();
            if (adUnitId.equals(interstitialUnitIds[0])) {
                ++admobFsShown;
            } else {
                ++admobFsBgShown;
            }
        }

    }

    /**
     * Switching to type 1 needs a network and no active reward. The banner is then hidden and
     * destroyed and the interstitials loaded if flagged; offline, the call returns without
     * changing anything. For any other type, or type 1 during a reward, the banner is shown when
     * ads are enabled and no reward is active. The new type is persisted in either case.
     */
    private void setAdType(int newType) {
        if (adType == newType) {
            return;
        }
        if (newType != 1 || rateRewardExpired() || appRewardExpired()) {
            // The reward checks run again here, and each call can end a window and schedule a
            // refresh.
            if (adsEnabled && !rateRewardExpired() && !appRewardExpired()) {
                if (firstLoadDone) {
                    primaryBanner.start();
                    int sizeIndex = primaryBanner.getSizeIndex();
                    Size sz = BannerAd.sizes[sizeIndex];
                    bannerView.setAspectLimits(sz.width, sz.height);
                    bannerView.setBanner(primaryBanner.getView());
                    loadBannerSize(sizeIndex);
                }
                bannerView.setBannerVisible(true);
            }
        } else {
            if (!isNetworkConnected(host.activity)) {
                return;
            }
            bannerView.setBannerVisible(false);
            bannerView.setBanner(null);
            primaryBanner.destroy();
            if (interstitialsNeedLoad) {
                interstitialsNeedLoad = false;
                Iterator<InterstitialAd> it = interstitials.iterator();
                while (it.hasNext()) {
                    InterstitialAd ad = it.next();
                    ad.load();
                }
            }
        }
        adType = newType;
        SharedPreferences.Editor ed = host.activity.getPreferences(Context.MODE_PRIVATE).edit();
        ed.putInt("adtype", adType);
        ed.commit();
    }

    public static void preloadBannerStatic() {
        if (instance != null) {
            instance.preloadBanner();
        }
    }

    /**
     * Construction order matters: counters need host, the banner callbacks need counters and
     * bannerView, and instance is set only at the end. The stored adType is adjusted for
     * needsRefresh and adsEnabled and saved. The hosts check and network state can then override
     * it for this session without saving.
     */
    public AdController(BannerLayout adBanner, BaseTheme host, int adIndex) {
        bannerView = adBanner;
        this.host = host;
        this.adIndex = adIndex;
        counters = new AdCounters();
        SharedPreferences prefs = host.activity.getPreferences(Context.MODE_PRIVATE);
        // Defaults to interstitial mode when nothing is stored.
        adType = prefs.getInt("adtype", 1);

        adRewardTime = prefs.getLong("adRewardTime", 0);
        adRewardVersion = prefs.getInt("adRewardVer", 0);
        appRewardTime = prefs.getLong("appRewardTime", 0);
        appRewardVersion = prefs.getInt("appRewardVer", 0);
        backoffUntil = 0;

        // App reward decisions stored with a version below 500040 are discarded, so the app reward
        // can be decided again.
        boolean cleanSdkUpdate = appRewardVersion >= 500040;
        if (!cleanSdkUpdate) {
            appRewardVersion = 0;
        }
        // needsRefresh forces interstitial mode and turns off the shared adsEnabled for every
        // later check.
        if (host.needsRefresh) {
            adType = 1;
            adsEnabled = false;
        }
        // Banner mode is kept only when ads are enabled.
        if (!adsEnabled && adType == 0) {
            adType = 1;
        }

        SharedPreferences.Editor ed = prefs.edit();
        ed.putInt("adtype", adType);
        ed.commit();

        BufferedReader br = null;
        try {
            String sCurrentLine;
            // If any line of /etc/hosts contains "braneria" while ads are enabled, interstitials
            // are disallowed and the banner is used. A read failure leaves the settings unchanged.
            // These changes are not written back to "adtype".
            br = new BufferedReader(new InputStreamReader(new FileInputStream("/etc/hosts")));
            while ((sCurrentLine = br.readLine()) != null) {
                if (sCurrentLine.contains("braneria") && adsEnabled) {
                    adsAllowed = false;
                    adType = 0;
                }
            }
        } catch (IOException e) {
        } finally {
            try {
                if (br != null) {
                    br.close();
                }
            } catch (IOException ex) {
            }
        }

        // Offline with ads enabled, the controller starts on the banner, which can show its
        // default image without a network.
        if (!isNetworkConnected(host.activity) && adsEnabled) {
            adType = 0;
        }

        // Starts idle; scheduleRefresh and refreshAdState do the first loads.
        firstLoadDone = false;
        idle = true;
        primaryBanner = createPrimaryBanner();
        int sizeIndex = primaryBanner.getSizeIndex();
        Size sz = BannerAd.sizes[sizeIndex];
        bannerView.setAspectLimits(sz.width, sz.height);
        // Set to -1 so the following loadBannerSize decodes an image even for size index 0.
        loadedSizeIndex = -1;
        loadBannerSize(sizeIndex);
        // Shows the banner now only in banner mode, with ads enabled and neither reward window
        // running.
        if (adType == 0 && adsEnabled &&
                (adRewardTime == 0 || System.currentTimeMillis() > adRewardTime) &&
                (appRewardTime == 0 || System.currentTimeMillis() > appRewardTime)) {
            bannerView.setBannerVisible(true);
        }

        // Tapping the banner area opens a store page through the platform's view intent, with a
        // different query for some device models. Failures, such as no app handling the intent,
        // are ignored.
        bannerView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    Intent marketIntent = new Intent(Intent.ACTION_VIEW);
                    if (String.valueOf(Build.MODEL).toLowerCase(Locale.ENGLISH).indexOf("kindle") >= 0) {
                        marketIntent.setData(Uri.parse("market://details?s=com.examplegames"));
                    } else {
                        marketIntent.setData(Uri.parse("market://search?q=pub:\"Example Games\""));
                    }
                    host.activity.startActivity(marketIntent);
                } catch (Exception e) {
                }
            }
        });

        MobileAds.initialize(host.activity);

        interstitials = new Vector();
        InterstitialAd iad = createInterstitial();
        interstitials.add(iad);

        interstitialsNeedLoad = true;
        // Counting from now keeps interstitials from showing for the first 15 minutes unless a
        // show is forced.
        lastInterstitialTime = System.currentTimeMillis();
        fullscreenAd = createFullscreen();
        fullscreenNeedsLoad = true;
        instance = this;
    }

    /**
     * Stores the status for requestConsent and sets the shared consentGiven. Returns false only
     * for status 2, which also starts the consent update. Every other value returns true, and
     * unknown values leave consentGiven false.
     */
    public boolean handleConsentStatus(ConsentStatus consentStatus, Runnable runnable) {
        boolean result;
        consentGiven = false;
        this.consentStatus = consentStatus;
        // 0 unknown, 1 not required, 2 required, 3 obtained
        switch (consentStatus.getStatus()) {
            case 0:
                Log.w("ConsentInfo", "UNKNOWN");
                consentGiven = false;
                result = true;
                break;
            case 1:
                Log.w("ConsentInfo", "NOT_REQUIRED");
                consentGiven = false;
                result = true;
                break;
            case 2:
                Log.w("ConsentInfo", "REQUIRED");
                consentGiven = true;
                result = false;
                requestConsent(runnable);
                break;
            case 3:
                Log.w("ConsentInfo", "OBTAINED");
                consentGiven = true;
                result = true;
                break;
            default:
                result = true;
                break;
        }
        return result;
    }

    /**
     * Requires handleConsentStatus to have stored a status first. The required flag is captured
     * before the update and decides in onConsentResult whether the form is shown.
     */
    public void requestConsent(Runnable runnable) {
        boolean isRequired = consentStatus.getStatus() == 2;
        ConsentForm.update(host.activity,
                error -> onConsentResult(runnable, isRequired, error));
    }

    /**
     * This runs at most once in effect: after the 15-second delayed task sets firstLoadDone,
     * further calls return immediately. Calls made before the task has run each post another task.
     */
    public void scheduleRefresh() {
        if (firstLoadDone) {
            return;
        }
        // Runs 15 seconds later on the view's thread. Each kind of ad loads only if refreshAdState
        // has cleared idle by then. firstLoadDone is set either way, so a controller still idle at
        // that point waits for refreshAdState to start the ads.
        Runnable runFirstLoad = new Runnable() {
            public void run() {
                if (!idle && adType == 0) {
                    primaryBanner.start();
                    int sizeIndex = primaryBanner.getSizeIndex();
                    Size sz = BannerAd.sizes[sizeIndex];
                    bannerView.setAspectLimits(sz.width, sz.height);
                    bannerView.setBanner(primaryBanner.getView());
                    loadBannerSize(sizeIndex);
                }
                if (!idle && adType == 1) {
                    interstitialsNeedLoad = false;
                    Iterator<InterstitialAd> it = interstitials.iterator();
                    while (it.hasNext()) {
                        InterstitialAd ad = it.next();
                        ad.load();
                    }
                }
                if (!idle) {
                    fullscreenNeedsLoad = false;
                    fullscreenAd.load();
                }
                firstLoadDone = true;
            }
        };
        bannerView.postDelayed(runFirstLoad, 15000L);
    }

    /**
     * Pushes onto a preference-backed stack of at most 30 posts; when the stack is full, the new
     * post is dropped. Slots are numbered from 1 and the count names the top slot. For example,
     * with a count of 2 the post goes to slot 3 and the count becomes 3.
     */
    private synchronized void storePost(String post) {
        try {
            SharedPreferences prefs = host.activity.getPreferences(Context.MODE_PRIVATE);
            int recCnt = prefs.getInt("adCounterStoredPostCount", 0);
            if (recCnt < 30) {
                ++recCnt;

                SharedPreferences.Editor ed = prefs.edit();
                ed.putInt("adCounterStoredPostCount", recCnt);
                ed.putString("adCounterStoredPost" + recCnt, post);
                ed.commit();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Rewrites the second field of a record to newId and keeps the rest joined by single spaces.
     * For example, "2 -1 5 7" with newId 42 becomes "2 42 5 7". A record whose id already matches,
     * or one that fails to parse, is returned unchanged.
     */
    private String replaceCounterId(String post, int newId) {
        try {
            StringTokenizer st = new StringTokenizer(post, " ");
            int firstField = Integer.parseInt(st.nextToken().trim());
            int oldId = Integer.parseInt(st.nextToken().trim());
            if (oldId == newId) {
                return post;
            }
            StringBuffer sb = new StringBuffer();
            sb.append(firstField);
            sb.append(" ");
            sb.append(newId);
            while (st.hasMoreTokens()) {
                sb.append(" ");
                sb.append(st.nextToken());
            }

            return sb.toString();
        } catch (Exception e) {
        }
        return post;
    }

    // Picks the first default banner image whose scaled width reaches the screen's shorter side,
    // otherwise the last one available for this size
    private void loadBannerSize(int sizeIndex) {
        if (loadedSizeIndex != sizeIndex) {
            Size screen = host.size;
            int min = Math.min(screen.width, screen.height);
            int resId = 0;
            int[] ids = defaultBannerIds[sizeIndex];
            // Example with size index 2 and row {0, A, B}: slot 0 is skipped. With a size width of
            // 300 and a shorter side of 720, A gives 600, below 720, so the loop goes on; B gives
            // 900, which reaches 720, so B is picked.
            for (int n = 0; n < ids.length; n++) {
                int id = ids[n];
                if (id != 0) {
                    resId = id;
                    if (BannerAd.sizes[sizeIndex].width * (n + 1) >= min) {
                        break;
                    }
                }
            }
            // A row of only zeros leaves loadedSizeIndex unchanged, so a later call tries again.
            if (resId == 0) {
                return;
            }
            Bitmap bitmap = host.decodeResource(host.activity.getResources(), resId);
            bannerView.setDefaultBanner(host.createDrawable(host.activity.getResources(), bitmap));
            loadedSizeIndex = sizeIndex;
        }
    }

    /**
     * Interstitials get the volume only in interstitial mode, while the rewarded ad always does.
     */
    private void setVolume(float volume, boolean muted) {
        if (adType == 1) {
            Iterator<InterstitialAd> it = interstitials.iterator();
            while (it.hasNext()) {
                InterstitialAd ad = it.next();
                ad.setVolume(volume, muted);
            }
        }
        fullscreenAd.setVolume(volume, muted);
    }

    /**
     * Acts only in banner mode and lets the banner decide whether it needs a refresh.
     */
    private void preloadBanner() {
        if (adType != 0) {
            return;
        }
        primaryBanner.checkRefresh();
    }

    public void release() {
    }

    /**
     * Follows the same once-per-version pattern as applyRateReward, with its own 7-day window and
     * preference keys.
     */
    private void applyAppReward(boolean newValue) {
        int curVer;
        try {
            PackageInfo info;
            info = host.activity.getPackageManager()
                    .getPackageInfo(host.activity.getPackageName(), 0);
            curVer = info.versionCode;
        } catch (Exception e) {
            return;
        }

        if (curVer == appRewardVersion) {
            return;
        }
        if (!newValue) {
            appRewardTime = 0;
            appRewardVersion = curVer;
            SharedPreferences.Editor ed = host.activity
                    .getPreferences(Context.MODE_PRIVATE).edit();
            ed.putLong("appRewardTime", appRewardTime);
            ed.putInt("appRewardVer", appRewardVersion);
            ed.commit();
            Log.i("AppReward", "REJECTED");
        } else {

            Calendar cal;
            cal = Calendar.getInstance();
            cal.add(Calendar.DAY_OF_YEAR, 7);
            appRewardTime = cal.getTimeInMillis();
            appRewardVersion = curVer;
            SharedPreferences.Editor ed = host.activity
                    .getPreferences(Context.MODE_PRIVATE).edit();
            ed.putLong("appRewardTime", appRewardTime);
            ed.putInt("appRewardVer", appRewardVersion);
            ed.commit();
            Log.i("AppReward", "GRANTED");
            saveAndReset();
        }
    }

    /**
     * True only when no installed package starts with the fixed prefix, no backoff is running, the
     * date is before a fixed cutoff, the app was not updated in the last 3 days, no app reward
     * decision is recorded, host.needsRefresh is false and no rate reward window is set.
     */
    private boolean isAppRewardEligible() {
        if (hasPackage("com.examplegames.backgammon")) {
            return false;
        }
        if (backoffUntil != 0 && backoffUntil > System.currentTimeMillis()) {
            return false;
        }

        long upd;
        try {
            upd = host.activity.getPackageManager()
                    .getPackageInfo(host.activity.getPackageName(), 0).lastUpdateTime;
        } catch (Exception e) {
            return false;
        }

        Calendar limit;
        limit = Calendar.getInstance();
        limit.set(2020, Calendar.JUNE,
                limit.getMinimum(Calendar.DAY_OF_MONTH),
                limit.getMinimum(Calendar.HOUR_OF_DAY),
                limit.getMinimum(Calendar.MINUTE),
                limit.getMinimum(Calendar.SECOND));
        long dlimit = limit.getTimeInMillis();

        Calendar cur = Calendar.getInstance();
        if (cur.getTimeInMillis() > dlimit) {
            return false;
        }

        cur.add(Calendar.DAY_OF_YEAR, -3);
        long dcur = cur.getTimeInMillis();
        if (upd > dcur) {
            return false;
        }

        return (appRewardVersion == 0 && !host.needsRefresh && adRewardTime == 0);
    }

    /**
     * Works like rateRewardExpired, with one addition: while a window is set and no installed
     * package matches the prefix, it logs and returns false, so ads run until a matching package
     * is present. The end-of-window branch comes first, so a finished window is cleared even then.
     */
    private boolean appRewardExpired() {
        if (appRewardTime != 0 && System.currentTimeMillis() > appRewardTime) {
            appRewardTime = 0;
            SharedPreferences.Editor ed = host.activity.getPreferences(Context.MODE_PRIVATE).edit();
            ed.putLong("appRewardTime", appRewardTime);
            ed.commit();
            Log.i("AppReward", "ENDED");
            Runnable runAppRewardEnd = new Runnable() {
                public void run() {
                    // switch to banner if necessary
                    if (adType == 0 && adsEnabled) {
                        bannerView.setBannerVisible(true);
                    }
                    refreshAdState();
                }
            };
            bannerView.postDelayed(runAppRewardEnd, 1000 * 3);
            return true;
        }
        if (appRewardTime != 0 && !hasPackage("com.examplegames.backgammon")) {
            Log.i("AppReward", "SUSPENDED");
            return false;
        }
        return System.currentTimeMillis() <= appRewardTime;
    }

    /**
     * Scans each package the manager lists with flags 0 and returns true at the first name
     * starting with prefix. The cost grows with the number of installed packages, and the scan
     * runs on each appRewardExpired call while a window is set.
     */
    private boolean hasPackage(String prefix) {
        PackageManager pm = host.activity.getPackageManager();
        List packages = pm.getInstalledPackages(0);
        for (int i = 0, n = packages.size(); i < n; i++) {
            PackageInfo info = (PackageInfo) packages.get(i);
            if (info.packageName != null && info.packageName.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

}

/*
 * Exercises AdController under Robolectric on a bare activity. Setup builds a theme sized to the
 * default display, a banner layout and a controller, starts refreshing, and lets the main looper
 * run ahead so queued work has happened before each test. The tests check the fullscreen status
 * and that no fullscreen ad, interstitial or reward offer goes ahead. They also check how each
 * consent status is answered and that the theme's decoder returns null for bytes that hold no
 * image.
 */
package app.ads;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.view.Display;
import android.view.WindowManager;

import java.io.ByteArrayInputStream;
import java.time.Duration;
import java.util.Timer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import ads.BannerLayout;
import app.theme.BaseTheme;
import app.theme.MultiWindowTheme;
import app.theme.Size;
import consent.ConsentStatus;

@RunWith(RobolectricTestRunner.class)
public class AdControllerTest {
    private Activity activity;
    private AdController ac;
    private BaseTheme theme;

    @Before
    public void start() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        Display display = ((WindowManager) activity.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        theme = new MultiWindowTheme(activity, new Timer(), new Size(display.getWidth(), display.getHeight()));
        BannerLayout layout = new BannerLayout(activity, theme);
        ac = new AdController(layout, theme, 0);
        activity.setContentView(layout);
        // what the launcher (consent answered) and the game view (onResume) call at start
        ac.scheduleRefresh();
        AdController.refreshAds();
        // Runs main-looper tasks posted up to 16 seconds ahead, so work queued by the refresh
        // calls has run before any assertion.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16));
    }

    @Test
    public void rewardedAdFailsWithNoFillAndIsNotShown() {
        assertEquals(1, ac.getFullscreenStatus());
        // The listener fails the test if invoked, so this checks both the false return and that no
        // callback runs.
        assertFalse(AdController.showFullscreenIfReady(rewarded -> fail("listener called")));
    }

    @Test
    public void noInterstitialShownWhenNoneLoaded() {
        AdController.showInterstitialIfReady(true);
        AdController.showInterstitialIfReady(false);
        // Neither call may start an activity or finish this one.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void consentStatusesLetAdsGoOn() {
        // Statuses 0, 1 and 3 each let ads go on; status 2 is handled by the next test.
        for (int status : new int[] {0, 1, 3}) {
            assertTrue(ac.handleConsentStatus(new ConsentStatus() {
                public int getStatus() {
                    return status;
                }
            }, null));
        }
    }

    /** Consent required: the form is asked for once, and the status is not asked again and again. */
    @Test
    public void requiredConsentAsksForTheForm() {
        assertFalse(ac.handleConsentStatus(new ConsentStatus() {
            public int getStatus() {
                return 2;
            }
        }, null));
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // At most ten tasks run, so a request that keeps reposting itself leaves the looper busy
        // and fails the idle check.
        for (int i = 0; i < 10 && !looper.isIdle(); i++) {
            looper.runOneTask();
        }
        assertTrue(looper.isIdle());
    }

    /** A stream that holds no image decodes to null. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE) // the platform's decoder
    public void undecodableStreamGivesNull() {
        assertNull(theme.decodeStream(new ByteArrayInputStream(new byte[] {1, 2, 3})));
    }

    @Test
    public void rewardOffersStayClosed() {
        assertFalse(AdController.queryRateReward());
        assertFalse(AdController.queryAppReward());
    }
}

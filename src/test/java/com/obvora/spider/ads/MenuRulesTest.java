package com.obvora.spider.ads;

import static com.obvora.spider.ads.MenuJobsTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import app.spider.NewGameDialog;

/** The rules and branches under the start, the game menu, help, consent, ads and the update check. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MenuRulesTest {
    static void back(Host h) {
        h.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        h.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        h.idle(2000);
    }

    /** The phone launcher on TV hardware is a TV start too. */
    @Test
    public void launcherOnTvHardware() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_LEANBACK, true);
        Host h = Host.start(Launcher.class);
        h.click(107);
        assertNull(find(317));
    }

    /** Focus moving onto the drawer frame or onto a drawer button reaches their focus listeners. */
    @Test
    public void focusListeners() throws Exception {
        Host h = Host.start(LauncherTV.class);
        List<String> heard = new ArrayList<>();
        View button = find(107);
        button.setOnFocusChangeListener((v, focused) -> heard.add("button " + focused));
        assertTrue(button.requestFocusFromTouch());
        h.view.container.setOnFocusChangeListener((v, focused) -> heard.add("frame " + focused));
        h.view.container.clearFocus();
        h.view.container.requestFocus();
        assertTrue(heard.toString(), heard.contains("button true") && heard.contains("frame true"));
    }

    /** A phone's game-over dialog shares the result; after a numbered game it deals the next number. */
    @Test
    public void gameOverOnPhone() throws Exception {
        storeNearWin();
        Host h = Host.start(Launcher.class);
        h.drag(3, 2); // wins the stored game
        find(17).performClick();
        String text = ((Intent) shadowOf(h.activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
        assertFalse(text, text.matches("(?s).*[\u0001-\u0006].*")); // every placeholder filled
        h.click(2);
        assertEquals(8, h.view.game.getDeck().getGameNo());
    }

    /** In a game only a quick, still tap on the free table opens the drawer; the launcher's resume opens it only when idle. */
    @Test
    public void freeTableTapAndResume() throws Exception {
        Host h = Host.start(Launcher.class);
        menu(h, 102, 402);
        h.view.openDrawerIfIdle();
        assertNull("not in a game", Host.top());
        long t = SystemClock.uptimeMillis();
        h.view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 160, 460, 0));
        Thread.sleep(400); // the app times touches by the wall clock
        h.view.dispatchTouchEvent(MotionEvent.obtain(t, t + 400, MotionEvent.ACTION_UP, 160, 460, 0));
        h.idle(500);
        assertNull("held too long", Host.top());
        h.swipe(160, 430, 160, 465, 100);
        assertNull("moved", Host.top());
        menu(h, 102, 400, 0);
        tapWindow(h, 160, 200); // the tap that closes the drawer
        h.view.openDrawerIfIdle();
        assertTrue(drawerOpen());
    }

    /** Confirm dialogs go back to the game menu; "don't ask again" skips both; a game without moves is not lost. */
    @Test
    public void confirmDialogs() throws Exception {
        Host h = Host.start(Launcher.class);
        menu(h, 102, 402);
        String deal = h.table();
        menu(h, 102, 402, 1);
        assertTrue(Host.top() instanceof NewGameDialog);
        h.click(400);
        h.click(1);
        assertTrue(Host.top() instanceof NewGameDialog);
        assertEquals(deal, h.table());
        h.click(402);
        h.click(0); // don't ask again
        h.click(2);
        assertNotEquals(deal, h.table());
        assertEquals(0, h.view.game.getStatistics(0)[1]);
        deal = h.table();
        menu(h, 102, 402);
        assertNotEquals("dealt without asking", deal, h.table());
        menu(h, 102, 400);
        assertEquals("quit without asking", 0, h.view.game.getState());
    }

    /** The number pad wraps below 1 to 1000000; closed with Back it changes nothing. Back undoes in a game, exits without one. */
    @Test
    public void numberPadAndBackKey() throws Exception {
        Host h = Host.start(Launcher.class);
        menu(h, 102, 405, 518);
        Host.redraw(300);
        h.click(502);
        assertEquals(1000000, h.view.game.getDeck().getGameNo());
        String deal = h.table();
        menu(h, 102, 405);
        Host.top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        h.idle(2000);
        assertNull(Host.top());
        assertEquals(deal, h.table());
        h.touch(0);
        back(h);
        assertEquals("undone", deal, h.table());
        assertFalse(h.activity.isFinishing());
        menu(h, 102, 400, 0);
        back(h);
        assertTrue(h.activity.isFinishing());
    }

    /** Help links: mail to a mail app with the feedback subject, privacy to the browser (in the help on TV), others nowhere. */
    @Test
    public void helpLinks() throws Exception {
        for (Class<? extends android.app.Activity> launcher : java.util.List.of(Launcher.class, LauncherTV.class)) {
            Host h = Host.start(launcher);
            h.click(109);
            WebView page = (WebView) find(62000);
            WebViewClient client = shadowOf(page).getWebViewClient();
            boolean tv = launcher == LauncherTV.class;
            assertEquals(!tv, client.shouldOverrideUrlLoading(page, "http://www.game-vendor.example/privacy.html"));
            assertTrue(client.shouldOverrideUrlLoading(page, "http://elsewhere.example/")
                    && client.shouldOverrideUrlLoading(page, "mailto:help@game-vendor.example?subject=x"));
            Intent mail = (Intent) shadowOf(h.activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals("mailto:help@game-vendor.example", mail.getDataString());
            assertEquals(h.view.getOptions().strings.feedbackSubject(), mail.getStringExtra(Intent.EXTRA_SUBJECT));
            Intent privacy = shadowOf(h.activity).getNextStartedActivity();
            assertEquals(tv ? null : "http://www.game-vendor.example/privacy", privacy == null ? null : privacy.getDataString());
            assertNull("nothing else", shadowOf(h.activity).getNextStartedActivity());
            Dialog help = Host.top();
            h.click(1);
            assertFalse(help.isShowing());
        }
    }

    /** Within the week no server is asked: an update cached for an older version stays hidden; a mandatory one can't be put off. */
    @Test
    public void cachedUpdate() throws Exception {
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("Launcher", 0);
        prefs.edit().putLong("updateCheckTime", System.currentTimeMillis() + 86400000L).putBoolean("updateAvailable", true)
                .putBoolean("updateMandatory", true).putString("updateVersion", "2.0").putString("updateURL", "http://u.example/").commit();
        int checks = Host.server().requests.size();
        Host.start(Launcher.class);
        assertTrue(drawerOpen());
        prefs.edit().putInt("updateAppVersion", 1).commit();
        Host h = Host.start(Launcher.class);
        Dialog update = Host.top();
        update.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(update.isShowing());
        assertTrue(Host.texts(update.getWindow().getDecorView()).contains(h.view.getOptions().strings.mandatoryUpdateText()));
        h.click(2);
        assertEquals("http://u.example/", shadowOf(h.activity).getNextStartedActivity().getDataString());
        assertTrue(h.activity.isFinishing());
        assertFalse(Host.server.requests.subList(checks, Host.server.requests.size()).toString().contains("/checkupdate"));
    }
}

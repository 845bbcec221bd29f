package com.obvora.spider.ads;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import app.picker.PopupDialog;
import app.spider.GameSettings;

/** The start, the game menu, help and about, consent, ads and the update check. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE) // the number pad's wheels measure their digits
public class MenuJobsTest {
    /** A tap as the window hands it on: through the drawer frame to the game view. */
    static void tapWindow(Host h, float x, float y) {
        // One down time for both events makes the up end the same 50 ms gesture, and the 500 ms
        // idle lets the drawer finish opening or closing before the caller reads Host.top().
        long t = SystemClock.uptimeMillis();
        h.activity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        h.activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        h.idle(500);
    }

    /** Opens the drawer (a tap on the free table) unless it is open, then clicks the ids in turn. */
    static void menu(Host h, int... ids) {
        h.drawer();
        // Each id is clicked in whatever the previous click left on top, so the ids spell a path
        // through menus and dialogs.
        for (int id : ids) {
            h.click(id);
        }
    }

    static View find(int id) {
        // Looks only in the topmost dialog; with no dialog shown Host.top() is null and this
        // throws.
        return Host.top().getWindow().getDecorView().findViewById(id);
    }

    static boolean drawerOpen() {
        // Any other dialog on top reads as a closed drawer.
        return Host.top() instanceof PopupDialog;
    }

    /** Saves a game as the app does on pause, one move from won: the ace in column 2 goes onto K..2 in column 1. */
    static void storeNearWin() throws Exception {
        GameSettings settings = new GameSettings();
        // The next-number test expects 8 after winning this game.
        settings.gameNumber = 7;
        ResultJobsTest.storeWinningGame(settings, 0);
    }

    /** Splash, then the table with its drawer; a tap on the free table opens the drawer; phones share statistics. */
    @Test
    public void phoneStart() throws Exception {
        Host h = Host.start(Launcher.class);
        // The splash shares the game view's parent; one child left means it was removed.
        assertEquals("splash gone after the first frame", 1, ((android.view.ViewGroup) h.view.getParent()).getChildCount());
        assertEquals(0, h.view.game.getState());
        assertTrue(drawerOpen());
        tapWindow(h, 160, 200); // closes the drawer, and the same tap does not reopen it
        assertNull(Host.top());
        // Now closed, the drawer opens again on the next tap.
        tapWindow(h, 160, 200);
        assertTrue(drawerOpen());
        h.click(107);
        assertNotNull("share button", find(317));
    }

    /** The TV start sets the TV flag: no share button on the game-over dialog nor in the statistics. */
    @Test
    public void tvStart() throws Exception {
        storeNearWin();
        Host h = Host.start(LauncherTV.class);
        h.drag(3, 2); // the stored ace onto the two: the game-over dialog shows over the scatter
        assertEquals(3, h.view.game.getState());
        assertNull("share button", find(17));
        // Button 2 leaves the game-over dialog; on a phone the same button deals the next number.
        h.click(2);
        menu(h, 107);
        // Statistics is on top here, so the missing share button below is not just a missing
        // dialog.
        assertNotNull(find(333));
        assertNull("share button", find(317));
    }

    /** A new game; over a game in progress the confirm dialog asks first, and confirming deals anew. */
    @Test
    public void newGame() throws Exception {
        Host h = Host.start(Launcher.class);
        menu(h, 102, 402);
        assertEquals(1, h.view.game.getState());
        h.touch(0); // deals a row: a move
        assertEquals(1, h.view.game.getMoves());
        menu(h, 102, 402);
        h.click(2); // confirm
        assertEquals(0, h.view.game.getMoves());
        // A fresh deal leaves 50 of the 104 cards in the stock, 54 on the table.
        assertEquals(50, h.view.game.getPiles().get(0).size());
        assertEquals("the abandoned game counts as lost", 1, h.view.game.getStatistics(0)[1]);
    }

    /** A numbered game deals the same cards for the same number and on restart; quit and exit. */
    @Test
    public void numberedGame() throws Exception {
        Host h = Host.start(Launcher.class);
        menu(h, 102, 405);
        // The pad starts at 1, so two steps of 519 give 3; the redraw lets each wheel turn finish
        // before the next click.
        for (int i = 0; i < 2; i++) {
            h.click(519);
            Host.redraw(300); // the wheel turns as it is drawn
        }
        h.click(502);
        assertEquals(3, h.view.game.getDeck().getGameNo());
        String deal = h.table();
        h.touch(0);
        // The move makes the restart check below meaningful.
        assertNotEquals(deal, h.table());
        menu(h, 102, 404);
        assertEquals("restart", deal, h.table());
        menu(h, 102, 405, 502);
        assertEquals("the same number", deal, h.table());
        menu(h, 102, 400, 0); // quit, confirmed
        assertEquals(0, h.view.game.getState());
        menu(h, 102, 403);
        assertTrue(h.activity.isFinishing());
    }

    /** Help loads the help page; About shows the version. */
    @Test
    public void helpAndAbout() throws Exception {
        Host h = Host.start(Launcher.class);
        h.click(109);
        WebView page = (WebView) find(62000);
        assertEquals(h.view.getOptions().strings.helpUrl(), shadowOf(page).getLastLoadedUrl());
        h.click(11);
        assertTrue(Host.texts(Host.top().getWindow().getDecorView()).contains("Version 1.0"));
    }

    /** Consent resumes the game, a new game goes on without an interstitial, no update by default, an offered one shows. */
    @Test
    public void consentAdsAndUpdate() throws Exception {
        Host h = Host.start(Launcher.class);
        assertTrue("the game resumed", drawerOpen());
        menu(h, 102, 402);
        assertEquals(1, h.view.game.getState());
        assertNull(Host.top());
        SharedPreferences prefs = h.activity.getPreferences(0);
        // The result is written some time after the start, so the test polls for the key.
        h.until(() -> prefs.contains("updateAvailable"));
        // The default is true, so a missing write fails here.
        assertFalse(prefs.getBoolean("updateAvailable", true));
        assertTrue(Host.server.requests.toString().contains("TLS GET /checkupdate/"));
        assertNull(Host.top());
        // Clearing drops the cached check time, so the next start asks the server again.
        prefs.edit().clear().commit();
        Host.server.reply("/checkupdate", "1 2.0 0 http://m.game-vendor.example/new.apk");
        try {
            Host h2 = Host.start(Launcher.class);
            h2.until(() -> find(2) != null);
            assertTrue(Host.texts(Host.top().getWindow().getDecorView()).contains(h2.view.getOptions().strings.optionalUpdateText()));
            // after an upgrade a failed check shows no update cached for the old version
            prefs.edit().remove("updateCheckTime").putInt("updateAppVersion", 0).commit();
            Host.server.reply("/checkupdate", "error");
            int checks = Host.server.requests.size();
            Host h3 = Host.start(Launcher.class);
            // Waits for a new request, not one already logged.
            h3.until(() -> Host.server.requests.size() > checks);
            // The failed request finishes on the wall clock before idle runs what it left queued;
            // only then is the drawer, not an update, on top.
            Thread.sleep(500);
            h3.idle(500);
            assertTrue(drawerOpen());
        } finally {
            // The server outlives this test, so later starts must again see no update.
            Host.server.reply("/checkupdate", "0");
        }
    }
}

package com.obvora.spider.ads;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowSurfaceView;

import app.spider.SpiderView;
import vendor.VendorServer;

/**
 * Plays the Android host's part for a launcher under Robolectric: builds the activity, runs the
 * main looper past the splash, hands the game view its surface (the window system's part), and
 * reads, taps and photographs what is on screen.
 */
public final class Host {
    /**
     * Static, so every Host in the same test JVM shares one server.
     */
    public static VendorServer server;
    public final ActivityController<? extends Activity> controller;
    public final Activity activity;
    public final SpiderView view;

    private Host(ActivityController<? extends Activity> controller) {
        this.controller = controller;
        this.activity = controller.get();
        controller.windowFocusChanged(true); // the window system focuses the shown window
        idle(2500); // the 200 ms post, then the splash's 2 s minimum
        // Only Launcher and LauncherTV are handled. Any other activity makes the cast fail.
        this.view = activity instanceof Launcher ? Launcher.getGlView((Launcher) activity)
                : LauncherTV.getGlView((LauncherTV) activity);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
        // The callbacks are copied first, so callbacks that add or remove themselves during the
        // call do not break the loop.
        for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
            callback.surfaceCreated(holder);
            callback.surfaceChanged(holder, PixelFormat.RGBA_8888, view.getWidth(), view.getHeight());
        }
        idle(1500);
    }

    /** Starts the launcher as the system does, with the vendor's server stand-in. */
    public static Host start(Class<? extends Activity> launcher) throws IOException {
        server();
        return new Host(Robolectric.buildActivity(launcher).setup());
    }

    /** The vendor's server stand-in, started on first use (a test may hand it replies before the start). */
    public static VendorServer server() throws IOException {
        if (server == null) {
            server = VendorServer.start();
        }
        return server;
    }

    public void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Opens the drawer (a tap on the free table at the bottom) unless it is open. */
    public void drawer() {
        if (!(top() instanceof app.picker.PopupDialog)) {
            tap(view.getWidth() / 2, view.getHeight() - 10);
        }
    }

    /** Starts a new game from the drawer's game menu (102, 402, confirming with 2), again until a card can move. */
    public void newGame() throws InterruptedException {
        do {
            drawer();
            click(102);
            click(402);
            // A dialog still showing after 402 is the confirmation, and 2 answers it.
            if (top() != null) {
                click(2);
            }
            settle();
        } while (columnMove() == null);
    }

    /** A move the game's hints give from one column onto a card of another, or null. */
    private app.spider.IntTriple columnMove() {
        app.spider.TripleStack hints = view.game.getHints();
        for (int i = 0; i < hints.size(); i++) {
            app.spider.IntTriple m = new app.spider.IntTriple(0, 0, 0);
            hints.getItem(i, m);
            // first 0 is a deal, and an empty target column is skipped, so only moves onto a card
            // count.
            if (m.first != 0 && view.game.getPiles().get(m.second).size() > 0) {
                return m;
            }
        }
        return null;
    }

    /** Drags a card onto another column as the hints allow (first dealing rows from the stock while none can), checking it moved. */
    public void move() throws InterruptedException {
        app.spider.IntTriple m;
        while ((m = columnMove()) == null && view.game.getPiles().get(0).size() > 0) {
            touch(0);
        }
        int moves = view.game.getMoves();
        drag(m.first, m.second);
        org.junit.Assert.assertEquals("the drag moved a card", moves + 1, view.game.getMoves());
    }

    /** The dialogs now showing, oldest first. */
    public static List<Dialog> dialogs() {
        List<Dialog> shown = new ArrayList<>();
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            // ShadowDialog keeps every dialog ever shown, so the ones dismissed since are filtered
            // out here.
            if (d.isShowing()) {
                shown.add(d);
            }
        }
        return shown;
    }

    /** The dialog on top, or null. */
    public static Dialog top() {
        List<Dialog> shown = dialogs();
        return shown.isEmpty() ? null : shown.get(shown.size() - 1);
    }

    /** Clicks the view with this id in the top dialog (the drawer is a dialog too). */
    public void click(int id) {
        View v = top().getWindow().getDecorView().findViewById(id);
        v.performClick();
        idle(2000);
    }

    /** Clicks the button beside the label with this text in the top dialog (rows without ids). */
    public void press(String label) {
        View v = find(top().getWindow().getDecorView(), label);
        View button = null;
        // The label sits beside its button, so each ancestor's subtree is searched in turn, going
        // up until one holds a clickable view.
        for (View p = v; button == null; p = (View) p.getParent()) {
            button = clickable(p);
        }
        button.performClick();
        idle(500);
    }

    private static View find(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
            return v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = find(((ViewGroup) v).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Draws the top dialog after ms of real time, as the window system redraws it: views that animate
     * in onDraw through AnimationDriver (real time, e.g. the number pad's wheels) step then.
     */
    public static void redraw(long ms) throws InterruptedException {
        Thread.sleep(ms);
        View root = top().getWindow().getDecorView();
        root.draw(new Canvas(Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    /**
     * Runs the looper task by task until cond holds (at most 10 s real time): threads post in real time, and
     * wall-clock animations (the win's scatter runs for minutes) post frames that idle() would run to their end.
     */
    public void until(java.util.function.BooleanSupplier cond) throws InterruptedException {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // When the looper is idle, real time and the fake clock both step by 10 ms. Threads
        // working in real time and delayed posts then both move on.
        for (long end = System.nanoTime() + 10_000_000_000L; !cond.getAsBoolean() && System.nanoTime() < end; ) {
            if (looper.isIdle()) {
                Thread.sleep(10);
                ShadowSystemClock.advanceBy(Duration.ofMillis(10));
            } else {
                looper.runOneTask();
            }
        }
    }

    /** Touches the game view at (x, y) and lets go after ms milliseconds at (x2, y2). */
    public void swipe(float x, float y, float x2, float y2, long ms) {
        // All three events share one down time, so the view sees a single gesture.
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        idle(ms / 2);
        view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, (x + x2) / 2, (y + y2) / 2, 0));
        idle(ms - ms / 2);
        view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x2, y2, 0));
        settle();
    }

    /**
     * Runs the main looper task by task while the board animates. AnimationDriver steps to
     * wall-clock time and, with no vsync here, each frame posts the next at once, so idle() plays
     * an animation out in real time. Stops at the win (state 3): its show plays on under the
     * game-over dialog until the player answers it.
     */
    public void settle() {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // The cap of 10,000,000 tasks ends the loop even if the board never stops animating.
        for (int i = 0; i < 10000000 && view.game.getState() != 3
                && (view.board.getTaskQueue().isRunning() || !looper.isIdle()); i++) {
            looper.runOneTask();
        }
        if (view.game.getState() != 3) {
            idle(500);
        }
    }

    public void tap(float x, float y) {
        swipe(x, y, x, y, 50);
    }

    /** A point on pile's top card (or its empty place; the stock strip for 0), from the renderer and checked with pickAt. */
    public int[] at(int pile) {
        app.theme.Point o = view.board.getPileOrigin(pile);
        // Scans up from the bottom edge at the middle of the pile's column until pickAt reports
        // the pile.
        int x = o.x + app.spider.RenderView.largeSize.width / 2, y = view.getHeight();
        while (y > 0 && view.board.pickAt(x, y, true) != pile) {
            y--;
        }
        // Going 3 px above the first hit lands inside the card. If nothing was hit, the pile's
        // origin is used.
        return new int[] {x, Math.max(y - 3, o.y)};
    }

    /** Drags from pile's top card onto pile to. */
    public void drag(int from, int to) {
        int[] a = at(from), b = at(to);
        swipe(a[0], a[1], b[0], b[1], 200);
    }

    /** Taps pile's top card (0: the stock). */
    public void touch(int pile) {
        int[] a = at(pile);
        tap(a[0], a[1]);
    }

    /** Presses and releases a key on the game view. */
    public void key(int code) {
        view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        settle();
    }

    /** Clicks a drawer button, opening the drawer (SELECT key) if needed. */
    public void drawer(int id) {
        if (!view.container.isDrawerOpen()) {
            key(KeyEvent.KEYCODE_BUTTON_SELECT);
        }
        click(id);
        settle();
    }

    /** Turns the device ("+land", "+port"): the configuration changes, then the window system resizes the surface. */
    public void turn(String orientation) {
        RuntimeEnvironment.setQualifiers(orientation);
        controller.configurationChange();
        idle(500);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
            callback.surfaceChanged(holder, PixelFormat.RGBA_8888, view.getWidth(), view.getHeight());
        }
        idle(500);
    }

    /** Starts game number no from the game menu's number pad (its wheels read a number only with NATIVE graphics). */
    public void play(int no) {
        // Set before the pad opens, so the pad starts at this number.
        view.getOptions().gameNumber = no;
        drawer(102);
        click(405);
        click(502);
        settle();
    }

    /** The texts (and ids) of the views under root, one per line, marking disabled ones. */
    public static String texts(View root) {
        StringBuilder out = new StringBuilder();
        collect(root, out);
        return out.toString();
    }

    private static void collect(View v, StringBuilder out) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            View button = null;
            // a label sits beside its button (CardSlot), so look for the nearest clickable view
            for (View p = v; p != null && button == null; p = p.getParent() instanceof View ? (View) p.getParent() : null) {
                button = clickable(p);
            }
            out.append("  [").append(((TextView) v).getText()).append("]");
            if (button != null) {
                out.append(" id ").append(button.getId()).append(button.isEnabled() ? "" : " (disabled)");
            }
            out.append('\n');
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), out);
            }
        }
    }

    private static View clickable(View v) {
        if (v.isClickable()) {
            return v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View c = clickable(((ViewGroup) v).getChildAt(i));
            if (c != null) {
                return c;
            }
        }
        return null;
    }

    /** The table as text: the stock, the foundation and each column (face-down count, then cards). */
    public String table() {
        app.spider.PileSet piles = view.game.getPiles();
        StringBuilder out = new StringBuilder("  stock " + piles.get(0).size() + ", foundation " + piles.get(1).size() + "\n");
        for (int col = 2; col < 12; col++) {
            // Columns show as 1 to 10, and each one's face-down count comes from pile col + 10.
            out.append("  column ").append(col - 1).append(": ").append(piles.get(col + 10).size()).append(" down |");
            for (int k = 0; k < piles.get(col).size(); k++) {
                app.spider.Card c = view.game.getDeck().getCard(piles.get(col).cardAt(k));
                // Rank 1 to 13 and suit 0 to 3 index these strings. For example, rank 10 of suit 2
                // prints "Th".
                out.append(' ').append("A23456789TJQK".charAt(c.rank - 1)).append("cdhs".charAt(c.suit));
            }
            out.append('\n');
        }
        return out.toString();
    }

    /** Saves a PNG of the view tree under root. */
    public static void photograph(View root, String file) throws IOException {
        // Bitmap.createBitmap rejects a zero width or height, so an unlaid view is skipped.
        if (root.getWidth() <= 0 || root.getHeight() <= 0) {
            return;
        }
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}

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
import org.robolectric.shadows.ShadowSurfaceView;

import app.spider.SpiderView;
import vendor.VendorServer;

/**
 * Plays the Android host's part for a launcher under Robolectric: builds the activity, runs the
 * main looper past the splash, hands the game view its surface (the window system's part), and
 * reads, taps and photographs what is on screen.
 */
public final class Host {
    public static VendorServer server;
    public final ActivityController<? extends Activity> controller;
    public final Activity activity;
    public final SpiderView view;

    private Host(ActivityController<? extends Activity> controller) {
        this.controller = controller;
        this.activity = controller.get();
        controller.windowFocusChanged(true); // the window system focuses the shown window
        idle(2500); // the 200 ms post, then the splash's 2 s minimum
        this.view = activity instanceof Launcher ? Launcher.getGlView((Launcher) activity)
                : LauncherTV.getGlView((LauncherTV) activity);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
            callback.surfaceCreated(holder);
            callback.surfaceChanged(holder, PixelFormat.RGBA_8888, view.getWidth(), view.getHeight());
        }
        idle(1500);
    }

    /** Starts the launcher as the system does, with the vendor's server stand-in. */
    public static Host start(Class<? extends Activity> launcher) throws IOException {
        if (server == null) {
            server = VendorServer.start();
        }
        return new Host(Robolectric.buildActivity(launcher).setup());
    }

    public void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The dialogs now showing, oldest first. */
    public static List<Dialog> dialogs() {
        List<Dialog> shown = new ArrayList<>();
        for (Dialog d : ShadowDialog.getShownDialogs()) {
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

    /** Touches the game view at (x, y) and lets go after ms milliseconds at (x2, y2). */
    public void swipe(float x, float y, float x2, float y2, long ms) {
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        idle(ms / 2);
        view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, (x + x2) / 2, (y + y2) / 2, 0));
        idle(ms - ms / 2);
        view.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x2, y2, 0));
        idle(2000);
    }

    public void tap(float x, float y) {
        swipe(x, y, x, y, 50);
    }

    /**
     * Idles until the table's animations have ended. AnimationDriver steps to wall-clock time in renderFrame, and while it
     * runs the frame callback is posted again without delay, so one idle pass draws frames (in real time) until it ends.
     */
    public void settle() {
        do {
            idle(100);
        } while (view.board.getTaskQueue().isRunning());
    }

    /** A point on pile's top card (or its empty place; the stock strip for 0), from the renderer and checked with pickAt. */
    public int[] at(int pile) {
        app.theme.Point o = view.board.getPileOrigin(pile);
        int x = o.x + app.spider.RenderView.largeSize.width / 2, y = view.getHeight();
        while (y > 0 && view.board.pickAt(x, y, true) != pile) {
            y--;
        }
        return new int[] {x, Math.max(y - 3, o.y)};
    }

    /** Drags from pile's top card onto pile to. */
    public void drag(int from, int to) {
        int[] a = at(from), b = at(to);
        swipe(a[0], a[1], b[0], b[1], 200);
        settle();
    }

    /** Taps pile's top card (0: the stock). */
    public void touch(int pile) {
        int[] a = at(pile);
        tap(a[0], a[1]);
        settle();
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
            out.append("  column ").append(col - 1).append(": ").append(piles.get(col + 10).size()).append(" down |");
            for (int k = 0; k < piles.get(col).size(); k++) {
                app.spider.Card c = view.game.getDeck().getCard(piles.get(col).cardAt(k));
                out.append(' ').append("A23456789TJQK".charAt(c.rank - 1)).append("cdhs".charAt(c.suit));
            }
            out.append('\n');
        }
        return out.toString();
    }

    /** Saves a PNG of the view tree under root. */
    public static void photograph(View root, String file) throws IOException {
        if (root.getWidth() <= 0 || root.getHeight() <= 0) {
            return;
        }
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}

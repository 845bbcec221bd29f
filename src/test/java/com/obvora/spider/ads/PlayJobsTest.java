/*
 * Drives the launched Spider activity through the Host helper with taps, drags, keys, swipes, a
 * pinch and drawer items, then checks the printed table text, move counts and game and board
 * states. Each test starts its own Host and plays a fixed game number, so the expected columns are
 * known in advance. playToSuit is shared with PlayRulesTest, and the static helpers build
 * multi-pointer touch events and pull a dialog's message text.
 */
package com.obvora.spider.ads;

import static org.junit.Assert.*;

import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.MotionEvent.PointerCoords;

import java.io.DataInputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import app.spider.GameSettings;
import app.spider.GameState;

/**
 * Playing through the running program. One-suit games (difficulty 0, classic rules);
 * the moves were found with game.getHints(). Game 10 opens: 7s 8s 9s 8s 7s 3s 7s 6s 2s 4s (piles 2..11).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlayJobsTest {

    @Test
    public void job4MovesByTapDragAndKeysRefusesAnIllegalMoveAndPinchScalesTheTable() throws Exception {
        Host h = Host.start(Launcher.class);
        h.play(10);
        GameState g = h.view.game;
        // Pile 2's top card (7s) goes into the hand, which the game reports as state 2; the next
        // touch on pile 3 drops it onto the 8s.
        h.touch(2);
        assertEquals(2, g.getState());
        h.touch(3);
        // Table columns count from one below the pile numbers: pile 3 is column 2, and pile 2
        // (column 1) is left with 4 face-down cards.
        assertTrue(h.table(), h.table().contains("column 2: 5 down | 8s 7s\n") && h.table().contains("column 1: 4 down | "));
        h.drag(3, 4);
        assertTrue(h.table(), h.table().contains("column 3: 5 down | 9s 8s 7s\n"));
        String before = h.table();
        // A refused move must leave the table text identical and the move count at the two legal
        // moves made so far.
        h.drag(7, 5); // 3s onto 8s
        assertEquals(before, h.table());
        assertEquals(2, g.getMoves());
        // Board state is the keyboard focus; DPAD_RIGHT steps it until pile 9 (6s) is focused,
        // CENTER lifts that card, LEFT moves focus to pile 8 (7s) and ENTER drops it there.
        while (h.view.board.getState() != 9) {
            h.key(KeyEvent.KEYCODE_DPAD_RIGHT);
        }
        h.key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals(2, g.getState());
        h.key(KeyEvent.KEYCODE_DPAD_LEFT);
        assertEquals(8, h.view.board.getState());
        h.key(KeyEvent.KEYCODE_ENTER);
        assertTrue(h.table(), h.table().contains("column 7: 4 down | 7s 6s\n"));
        assertEquals(3, g.getMoves());

        // The fingers close from 200 px to 100 px apart, so the scale falls by 100 px over the
        // table width; on a 500 px wide table that is 1 - 0.2 = 0.8.
        pinch(h);
        float scale = h.view.board.getScale();
        assertEquals(1 - 100f / h.view.host.size.width, scale, 0.001);
        // Pausing writes the store. GameSettings.read is then given the stream and the int that
        // opens it, the same layout that storeWinningGame in ResultJobsTest writes.
        h.controller.pause();
        DataInputStream in = new DataInputStream(h.activity.openFileInput("SpiderStore"));
        GameSettings saved = new GameSettings();
        saved.read(in, in.readInt());
        assertEquals(scale, saved.savedY, 0); // portrait
    }

    @Test
    public void job5DealsByStockTapAndDrawPileButtonRefusedWithAnEmptyColumn() throws Exception {
        Host h = Host.start(Launcher.class);
        h.play(12);
        // These drags move pile 4's cards one run at a time until pile 4 (column 3) is empty.
        for (int to : new int[] {8, 2, 3, 6, 8, 7}) {
            h.drag(4, to);
        }
        assertTrue(h.table(), h.table().contains("column 3: 0 down |\n"));
        // Pile 0 is the stock; dealing is refused while a column is empty, so a dialog appears and
        // the stock keeps all 50 cards.
        h.touch(0);
        assertEquals(h.view.getOptions().strings.cannotDealText(), text(Host.top()));
        assertEquals(50, h.view.game.getPiles().get(0).size());
        // An up event on the dialog clears it before play goes on; the final check expects no
        // dialogs left.
        Host.top().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        h.drag(2, 4); // Ks Qs into the empty column
        h.touch(0);
        // Each deal takes ten cards from the stock, 50 to 40, and drawer item 150 takes it down to
        // 30.
        assertEquals(40, h.view.game.getPiles().get(0).size());
        h.turn("+land"); // the stock moves into the drawer
        h.drawer(150);
        assertEquals(30, h.view.game.getPiles().get(0).size());
        assertTrue(h.table(), h.table().contains("column 3: 0 down | Ks Qs ") && Host.dialogs().isEmpty());
    }

    @Test
    public void job6ACompletedSuitLeavesAndEmptiedColumnsTurnTheirCards() throws Exception {
        Host h = Host.start(Launcher.class);
        playToSuit(h);
        assertTrue(h.table(), h.table().contains("column 8: 4 down | 4s 3s 2s As\n"));
        h.drag(9, 4); // onto Ks..5s
        // The completed suit of thirteen leaves for the foundation, and columns 3 and 8 each turn
        // up a face-down card.
        assertTrue(h.table(), h.table().startsWith("  stock 50, foundation 13\n"));
        assertTrue(h.table(), h.table().contains("column 3: 4 down | 9s\n") && h.table().contains("column 8: 3 down | 6s\n"));
        assertEquals(1, h.view.game.getState());
    }

    @Test
    public void job7UndoAndRedoByDrawerBackKeyAndSwipes() throws Exception {
        Host h = Host.start(Launcher.class);
        h.play(10);
        String t0 = h.table();
        h.drag(2, 3);
        String t1 = h.table();
        assertNotEquals(t0, t1);
        // BACK, a left-to-right swipe over the free table, a right-to-left swipe, and drawer items
        // 119 and 118 alternate undo and redo of the single move, so the count ends at 0.
        h.key(KeyEvent.KEYCODE_BACK);
        assertEquals(t0, h.table());
        h.swipe(60, 250, 260, 250, 100);
        assertEquals(t1, h.table());
        h.swipe(260, 250, 60, 250, 100);
        assertEquals(t0, h.table());
        h.drawer(119);
        assertEquals(t1, h.table());
        h.drawer(118);
        assertEquals(t0, h.table());
        assertEquals(0, h.view.game.getMoves());
    }

    @Test
    public void job8HintShowsTheMovesThenNoMovesDialog() throws Exception {
        Host h = Host.start(Launcher.class);
        h.play(216);
        String t = h.table();
        // Drawer item 108 shows the hints without changing the table; five stock touches then deal
        // all 50 cards, ten at a time.
        h.drawer(108); // moves, then the deal
        assertEquals(t, h.table());
        assertTrue(Host.dialogs().isEmpty());
        for (int i = 0; i < 5; i++) {
            h.touch(0);
        }
        h.drag(7, 2); // the only move left
        h.drawer(108);
        assertEquals(h.view.getOptions().strings.noMovesText(), text(Host.top()));
    }

    /** Game 3 played up to one move (9s onto 4, Ks..5s) from a completed suit. */
    static void playToSuit(Host h) {
        h.play(3);
        // The array holds from/to pile pairs, 11 drags in all.
        int[] moves = {2, 8, 2, 5, 3, 4, 3, 6, 5, 7, 6, 2, 6, 8, 7, 9, 8, 4, 2, 8, 8, 4};
        for (int i = 0; i < moves.length; i += 2) {
            h.drag(moves[i], moves[i + 1]);
        }
    }

    static String text(android.app.Dialog d) {
        // The regex drops the leading "  [" and everything from the closing "]" to the final
        // newline, so "  [msg] id 5\n" becomes "msg".
        return Host.texts(d.getWindow().getDecorView()).replaceAll("^  \\[|\\].*\\n$", "");
    }

    /** Two fingers on the free table, 200 px apart, then 100 px. */
    static void pinch(Host h) throws InterruptedException {
        h.view.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 60, 250));
        // The pointer index sits in the action's upper byte, so 1 << 8 marks the second finger.
        h.view.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | 1 << 8, 60, 250, 260, 250));
        Thread.sleep(120); // SpiderView waits 100 ms (wall clock) before it zooms
        h.view.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 60, 250, 260, 250));
        // Only the second finger moves, from x 260 to 160, which halves the 200 px gap to 100 px.
        h.view.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 60, 250, 160, 250));
        h.view.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_UP | 1 << 8, 60, 250, 160, 250));
        h.view.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 60, 250));
        h.settle();
    }

    static MotionEvent touch(int action, float... xy) {
        // Coordinates come in x, y pairs, one PointerCoords per pair.
        PointerCoords[] c = new PointerCoords[xy.length / 2];
        for (int i = 0; i < c.length; i++) {
            c[i] = new PointerCoords();
            c[i].x = xy[2 * i];
            c[i].y = xy[2 * i + 1];
        }
        long t = SystemClock.uptimeMillis();
        // Pointer ids 0 and 1 are always passed, but only the first c.length are used, so a
        // one-pointer event uses id 0; down time and event time are both the current uptime.
        return MotionEvent.obtain(t, t, action, c.length, new int[] {0, 1}, c, 0, 1, 1, 0, 0, 0, 0);
    }
}

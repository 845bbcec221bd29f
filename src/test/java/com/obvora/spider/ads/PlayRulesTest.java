/*
 * Covers the finer rules behind play: a tap queued during an animation, undo and redo across a
 * completed suit, a deal and the hand, picking up one card per key press, swipe thresholds, and a
 * zoom kept per orientation across restarts. Like PlayJobsTest it plays fixed games through Host
 * and compares table text, states and counts.
 */
package com.obvora.spider.ads;

import static org.junit.Assert.*;

import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The touch, key, undo and zoom branches that play rests on (games as in PlayJobsTest;
 * game 10 opens 7s 8s 9s 8s 7s 3s 7s 6s 2s 4s on piles 2..11).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PlayRulesTest {

    @Test
    public void aTapDuringAnAnimationIsPlayedWhenItEnds() throws Exception {
        Host h = Host.start(Launcher.class);
        h.play(10);
        h.touch(2);
        int[] to = h.at(3), next = h.at(9);
        long t = SystemClock.uptimeMillis();
        // This tap drops the held 7s on pile 3 and starts its flight, so the next tap on pile 9
        // arrives while the task queue is still running.
        h.view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, to[0], to[1], 0));
        h.view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, to[0], to[1], 0));
        assertTrue(h.view.board.getTaskQueue().isRunning()); // 7s flying onto 8s
        h.view.dispatchTouchEvent(MotionEvent.obtain(t + 20, t + 20, MotionEvent.ACTION_DOWN, next[0], next[1], 0));
        h.view.dispatchTouchEvent(MotionEvent.obtain(t + 20, t + 30, MotionEvent.ACTION_UP, next[0], next[1], 0));
        // After settling, the queued tap has taken effect: the 6s from pile 9 is in hand, and
        // touching pile 8 puts it on the 7s.
        h.settle();
        assertEquals(2, h.view.game.getState()); // 6s picked up
        h.touch(8);
        assertTrue(h.table(), h.table().contains("column 7: 4 down | 7s 6s\n"));
    }

    @Test
    public void undoTakesBackACompletedSuitWithItsMoveAWholeDealOrTheCardsInHand() throws Exception {
        Host h = Host.start(Launcher.class);
        PlayJobsTest.playToSuit(h);
        String before = h.table();
        h.drag(9, 4); // completes a suit
        String after = h.table();
        // Undo takes back the completed suit together with the move that made it, which leaves the
        // 11 moves of playToSuit.
        h.drawer(118);
        assertEquals(before, h.table());
        assertEquals(11, h.view.game.getMoves());
        h.drawer(119);
        assertEquals(after, h.table());
        h.touch(0);
        String dealt = h.table();
        h.key(KeyEvent.KEYCODE_1); // undo key
        assertEquals(after, h.table());
        h.key(KeyEvent.KEYCODE_3); // redo key
        assertEquals(dealt, h.table());
        h.touch(2);
        h.key(KeyEvent.KEYCODE_BACK); // puts the card in hand back; the moves stay
        assertEquals(dealt, h.table());
        // The 12 moves plus one deal give 13; putting back the card in hand does not change the
        // count.
        assertEquals(13, h.view.game.getMoves());
    }

    @Test
    public void keysPickUpOneCardAtATimeAndReachTheStock() throws Exception {
        Host h = Host.start(Launcher.class);
        h.play(10);
        h.drag(3, 4); // 9s 8s
        while (h.view.board.getState() != 4) {
            h.key(KeyEvent.KEYCODE_DPAD_LEFT);
        }
        // Each 0 key takes one more card of pile 4's run into the hand; a third press goes past
        // the two-card 9s 8s run, so the cards go back and the game returns to state 1.
        h.key(KeyEvent.KEYCODE_0);
        assertEquals(1, h.view.game.getHand().size());
        h.key(KeyEvent.KEYCODE_0);
        assertEquals(2, h.view.game.getHand().size());
        h.key(KeyEvent.KEYCODE_0); // past the run: put back
        assertEquals(1, h.view.game.getState());
        // From the piles DPAD_DOWN moves focus to the stock (0), and CENTER deals ten cards,
        // leaving 40.
        h.key(KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals(0, h.view.board.getState());
        h.key(KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals(40, h.view.game.getPiles().get(0).size());
    }

    @Test
    public void swipesOffThePilesUndoOnlyWhenLongAndFlat() throws Exception {
        Host h = Host.start(Launcher.class);
        h.play(10);
        h.drag(2, 3);
        String moved = h.table();
        // This swipe is too steep to undo, and the next one starts on the 9s and drops it off the
        // piles, so neither changes the table.
        h.swipe(260, 200, 60, 400, 100); // steep
        int[] a = h.at(4);
        h.swipe(a[0], a[1], a[0], 450, 100); // 9s dropped off the piles
        assertEquals(moved, h.table());
        // A 200 px swipe from right to left with only 20 px of drop counts as long and flat, so it
        // undoes the move.
        h.swipe(260, 250, 60, 270, 100);
        assertNotEquals(moved, h.table());
        h.swipe(100, 250, 160, 250, 100); // shorter than a fifth of the width: a tap, the drawer opens
        assertTrue(h.view.container.isDrawerOpen());
        assertEquals(0, h.view.game.getMoves());
    }

    @Test
    public void theScaleIsKeptPerOrientationAndComesBackAtTheNextStart() throws Exception {
        Host h = Host.start(Launcher.class);
        h.play(10);
        h.key(169); // zoom out
        h.key(169);
        // Each zoom-out key press lowers the scale by 0.05: 1 to 0.95 to 0.9.
        assertEquals(0.9f, h.view.board.getScale(), 0.001);
        h.turn("+land");
        // Landscape keeps its own scale, still 1, and one press there gives 0.95.
        assertEquals(1f, h.view.board.getScale(), 0);
        h.key(169);
        h.controller.pause().stop().destroy();
        h = Host.start(Launcher.class);
        // The fresh start comes back with the landscape value 0.95, and turning to portrait brings
        // back that orientation's 0.9.
        assertEquals(0.95f, h.view.board.getScale(), 0.001);
        h.turn("+port");
        assertEquals(0.9f, h.view.board.getScale(), 0.001);
    }
}

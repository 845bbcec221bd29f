package com.obvora.spider.ads;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.media.SoundPool;
import android.view.KeyEvent;

import java.nio.file.Files;
import java.util.stream.IntStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.util.ReflectionHelpers;

import app.ads.ViewIds;
import app.spider.GameSettings;

/** Settings, the saved game and sounds, through the running program. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsStoreJobsTest {
    /** The number of suits the dealt deck holds. */
    static long suits(Host host) {
        // Distinct suits over all 104 cards of the deal, e.g. 4 at level 2.
        return IntStream.range(0, 104).map(i -> host.view.game.getDeck().getCard(i).suit).distinct().count();
    }

    /** The settings dialog's changes apply when it closes and are stored. */
    @Test
    public void settingsApplyOnCloseAndAreSaved() throws Exception {
        Host host = Host.start(Launcher.class);
        host.click(106);
        // a key that the panel leaves before the input method waits for the normal dispatch
        android.app.Dialog settings = Host.top();
        // Focus must land on view 1 so that the key goes to it.
        assertTrue(settings.findViewById(1).requestFocusFromTouch());
        for (int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
            settings.getWindow().getDecorView().dispatchKeyEventPreIme(new KeyEvent(action, KeyEvent.KEYCODE_DPAD_CENTER));
        }
        host.idle(500);
        // DPAD_CENTER before the input method leaves the dialog open.
        assertTrue(settings.isShowing());
        // One Difficulty press reaches level 1 (two suits); Sound turns sound off.
        host.press("Difficulty");
        host.press("Sound");
        host.click(1);
        // The changes applied on close, so the next new game deals two suits.
        host.newGame();
        assertEquals(2, suits(host));
        host.controller.pause();
        GameSettings saved = Host.start(Launcher.class).view.getOptions();
        assertEquals(1, saved.hintLevel);
        assertFalse(saved.soundEnabled);
    }

    /** Pausing stores the game, a new start brings it back, and Data hands out the stored bytes. */
    @Test
    public void pauseSavesAndNewStartRestores() throws Exception {
        Host host = Host.start(Launcher.class);
        host.newGame();
        host.move();
        String table = host.table();
        host.controller.pause();
        // Read after the pause, which writes the store.
        byte[] stored = Files.readAllBytes(host.activity.getFileStreamPath("SpiderStore").toPath());
        Host again = Host.start(Launcher.class);
        assertEquals(table, again.table());
        assertEquals(1, again.view.game.getMoves());
        Activity data = Robolectric.buildActivity(Data.class).setup().get();
        assertEquals(Activity.RESULT_OK, shadowOf(data).getResultCode());
        // Data returns the store byte for byte under "rs_data".
        assertArrayEquals(stored, shadowOf(data).getResultIntent().getByteArrayExtra("rs_data"));
    }

    /** A move plays its sounds through the SoundPool, and none once sound is off. */
    @Test
    public void movesPlaySoundsUnlessSoundIsOff() throws Exception {
        Host host = Host.start(Launcher.class);
        host.newGame();
        ShadowSoundPool pool = shadowOf((SoundPool) ReflectionHelpers.getField(host.view.getSound(), "soundPool"));
        pool.clearPlayed();
        host.move();
        assertTrue(pool.wasResourcePlayed(ViewIds.resId57)); // picked up
        assertTrue(pool.wasResourcePlayed(ViewIds.resId30)); // put down
        host.drawer();
        host.click(106);
        host.press("Sound");
        host.click(1);
        // Cleared so that only the move with sound off counts, checked over every resource from
        // resId01 to resId75.
        pool.clearPlayed();
        host.move();
        assertTrue(IntStream.rangeClosed(ViewIds.resId01, ViewIds.resId75).noneMatch(pool::wasResourcePlayed));
    }
}

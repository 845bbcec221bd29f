package com.obvora.spider.ads;

import static com.obvora.spider.ads.SettingsStoreJobsTest.suits;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.media.SoundPool;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.util.ReflectionHelpers;

import app.ads.ViewIds;
import app.spider.SoundPlayer;

/** The rules and error paths that settings, the saved game and sounds rest on. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsStoreFaultsTest {
    /** Difficulty steps through five levels and wraps; 2 and up deal four suits. The table theme applies and is kept at once. */
    @Test
    public void difficultyWrapsAndThemeIsKept() throws Exception {
        Host host = Host.start(Launcher.class);
        host.click(106);
        // Two presses from level 0 reach 2, the first level that deals four suits.
        host.press("Difficulty");
        host.press("Difficulty");
        host.press("Table");
        // The table theme applies while the dialog is still open.
        assertEquals(1, host.view.host.themeMode);
        host.click(1);
        assertEquals(4, suits(host));
        host.drawer();
        host.click(106);
        // Three more make five presses in all: five levels wrap back to 0, with one suit.
        for (int i = 0; i < 3; i++) {
            host.press("Difficulty");
        }
        host.click(1);
        assertEquals(0, host.view.getOptions().hintLevel);
        assertEquals(1, suits(host));
        // A new start keeps the theme.
        assertEquals(1, Host.start(Launcher.class).view.host.themeMode);
    }

    /** A setting changed mid-game leaves the game (and its restore) alone until the next game. */
    @Test
    public void midGameDifficultyWaitsForNextGame() throws Exception {
        Host host = Host.start(Launcher.class);
        host.newGame();
        host.move();
        String table = host.table();
        host.drawer();
        host.click(106);
        // One press reaches level 1, which deals two suits, but only from the next game.
        host.press("Difficulty");
        host.click(1);
        assertEquals(table, host.table());
        host.controller.pause();
        Host again = Host.start(Launcher.class);
        // The restored game is still the one-suit deal.
        assertEquals(table, again.table());
        assertEquals(1, suits(again));
        again.newGame();
        assertEquals(2, suits(again));
    }

    /** The store holds the last settled table (not a card in hand) and the move history, so undo and redo go on. */
    @Test
    public void restoredGameKeepsHistoryNotHand() throws Exception {
        Host host = Host.start(Launcher.class);
        host.newGame();
        String dealt = host.table();
        host.move();
        String moved = host.table();
        // A card is picked up: state 2 while it is in hand.
        host.touch(2);
        assertEquals(2, host.view.game.getState());
        host.controller.pause();
        Host again = Host.start(Launcher.class);
        // Pausing with a card in hand stores the settled table, and the restart is back at state
        // 1.
        assertEquals(moved, again.table());
        assertEquals(1, again.view.game.getState());
        again.drawer();
        // Undo (118) and redo (119) work from the restored history.
        again.click(118);
        again.settle();
        assertEquals(dealt, again.table());
        again.click(119);
        again.settle();
        assertEquals(moved, again.table());
    }

    /** Without a store Data returns nothing; a damaged store starts with no game. */
    @Test
    public void missingOrDamagedStore() throws Exception {
        Activity data = Robolectric.buildActivity(Data.class).setup().get();
        // With no store yet, Data cancels and finishes.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(data).getResultCode());
        assertTrue(data.isFinishing());
        Host host = Host.start(Launcher.class);
        host.newGame();
        host.controller.pause();
        File store = host.activity.getFileStreamPath("SpiderStore");
        byte[] bytes = Files.readAllBytes(store.toPath());
        // Cutting 40 bytes off the end makes the read run short. The launcher then starts with no
        // game and an empty pile 0.
        Files.write(store.toPath(), Arrays.copyOf(bytes, bytes.length - 40));
        Host again = Host.start(Launcher.class);
        assertEquals(0, again.view.game.getState());
        assertEquals(0, again.view.game.getPiles().get(0).size());
    }

    /** SoundPlayer: repeats of drag and completed-suit sounds are dropped, the put-down sound follows the pick-up, the
     * run-length tones stop at 13, and volume 0 is silent. */
    @Test
    public void soundRules() throws Exception {
        Host host = Host.start(Launcher.class);
        SoundPlayer s = host.view.getSound();
        ShadowSoundPool pool = shadowOf((SoundPool) ReflectionHelpers.getField(s, "soundPool"));
        pool.clearPlayed();
        // The repeated 3 and 5 must not play again: each of the six ids below is heard once.
        s.playForMode(3);
        s.playForMode(3);
        s.playForMode(1);
        s.playForMode(4);
        s.playForMode(2);
        s.playForMode(4);
        s.playForMode(5);
        s.playForMode(5);
        s.playDigit(9, 12);
        s.playDigit(9, 13);
        int[] ids = { ViewIds.resId57, ViewIds.resId30, ViewIds.resId28, ViewIds.resId16, ViewIds.resId49, ViewIds.resId56 };
        for (int id : ids) {
            assertEquals(1, pool.getResourcePlaybacks(id).size());
        }
        // The put-down sound plays at half volume.
        assertEquals(0.5f, pool.getResourcePlaybacks(ViewIds.resId30).get(0).leftVolume, 0f);
        // Only the volume is zeroed; sound stays enabled, yet nothing plays.
        host.view.getOptions().soundVolume = 0;
        s.playForMode(0);
        assertFalse(pool.wasResourcePlayed(ViewIds.resId51));
    }
}

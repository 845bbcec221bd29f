package com.obvora.spider.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import app.spider.GameSettings;
import app.spider.GameState;
import app.spider.IntTriple;
import app.spider.PileSet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** A won game, the solution and the statistics, then the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ResultJobsTest {
    /** Settings for game 7 with the rating counter at `rated`. */
    static GameSettings settings(int rated) {
        // tableStyle takes the value as given; settings(4) and settings(0) are the two counters
        // the tests use.
        GameSettings s = new GameSettings();
        s.gameNumber = 7;
        s.tableStyle = rated;
        return s;
    }

    /**
     * Writes "SpiderStore" as SpiderView.saveToStore does: one-suit game 7 at 1:15, one move (the
     * ace on column 2 onto column 1) from a win, after `wins` won games.
     */
    static void storeWinningGame(GameSettings settings, int wins) throws Exception {
        ByteArrayOutputStream stats = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(stats);
        // readStats takes 55 longs, then an int and a long. Only the first long (wins) and the int
        // (games played) are set, so the stored tallies match `wins`.
        for (int i = 0; i < 55; i++) {
            out.writeLong(i == 0 ? wins : 0);
        }
        out.writeInt(wins); // games played; total moves and time zero
        out.writeLong(0);
        GameState g = new GameState(null);
        g.readStats(new DataInputStream(new ByteArrayInputStream(stats.toByteArray())));
        g.applyOptions(0, settings.autoMove, settings.animate, settings.showHints);
        g.newGame(true, 7);
        PileSet piles = g.getPiles();
        // The table is built by hand: 91 + 12 + 1 = 104 cards, each id from 0 to 103 exactly once.
        piles.clear();
        for (int id = 0; id < 91; id++) {
            piles.get(1).push(id);
        }
        // Pushed from 103 down, so 92 ends on top of pile 2, ready for card 91 from pile 3 (the
        // drag(3, 2) the tests make).
        for (int id = 103; id > 91; id--) {
            piles.get(2).push(id);
        }
        piles.get(3).push(91);
        // 75 ticks give the 1:15 on the clock.
        for (int s = 0; s < 75; s++) {
            g.tick();
        }
        // Mode 0 replaces any earlier store. The fields go in saveToStore's order, since the next
        // launcher start reads this file.
        out = new DataOutputStream(RuntimeEnvironment.getApplication().openFileOutput("SpiderStore", 0));
        out.writeInt(15);
        settings.write(out);
        out.writeBoolean(true);
        g.save(out);
        out.close();
    }

    static String shown() {
        return Host.texts(Host.top().getWindow().getDecorView());
    }

    /** What the top dialog says; then a BACK key closes it. */
    static String closeTop(Host host) {
        String said = shown();
        // A dialog acts on BACK at the key-up that follows a tracked key-down, so both events are
        // needed to close it.
        Host.top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        Host.top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        host.idle(500);
        return said;
    }

    /** Waits while the top dialog says it is busy ("Searching…", "Exporting…", "Importing…"). */
    static Host waitServer(Host host) throws Exception {
        // At most 300 rounds of 10 ms sleep plus 10 ms idle, about 3 s. After that it returns
        // anyway, and the caller's checks fail on the busy text.
        for (int i = 0; i < 300 && shown().contains("\u2026"); i++) {
            Thread.sleep(10);
            host.idle(10);
        }
        return host;
    }

    /** Drawer 132, confirm 32, wait; what the answer says. */
    static String askSolution(Host host) throws Exception {
        MenuJobsTest.menu(host, 132);
        host.click(32);
        return closeTop(waitServer(host));
    }

    /** Plays the first hint that is not a deal (and not `not`), dragging it as a player does. */
    static IntTriple playHint(Host host, IntTriple not) {
        IntTriple m = new IntTriple(0, 0, 0);
        // A first of 0 marks a deal from pile 0. `not` is compared on first and second only, so a
        // hint that differs from it only in third is skipped too.
        for (int i = 0; m.first == 0 || not != null && m.first == not.first && m.second == not.second; i++) {
            host.view.game.getHints().getItem(i, m);
        }
        host.drag(m.first, m.second);
        return m;
    }

    /** The solution reply the server would give: the game's move history. */
    static String history(GameState game) {
        // The count comes first, then each triple: moves (3, 5, 1) and (4, 5, 2) give "2 3 5 1 4 5
        // 2".
        StringBuilder reply = new StringBuilder().append(game.getMoveHistory().size());
        for (Object o : game.getMoveHistory()) {
            IntTriple h = (IntTriple) o;
            reply.append(' ').append(h.first).append(' ').append(h.second).append(' ').append(h.third);
        }
        return reply.toString();
    }

    /** The statistics dialog's values with these ids. */
    static String values(Dialog stats, int... ids) {
        String out = "";
        for (int id : ids) {
            out += " " + ((TextView) stats.findViewById(id)).getText();
        }
        // trim drops the space before the first value, giving "1 1 50%".
        return out.trim();
    }

    /** Statistics menu 333, export 330; the code the answer shows. */
    static String exportCode(Host host) throws Exception {
        host.click(333);
        host.click(330);
        // (?s) lets .* cross lines. Without "code: " and digits nothing matches, and the whole
        // text comes back.
        return closeTop(waitServer(host)).replaceAll("(?s).*code: (\\d+).*", "$1");
    }

    /** Statistics menu 333, import 331, the code typed in, import 331, wait. */
    static void importCode(Host host, String code) throws Exception {
        host.click(333);
        host.click(331);
        findEdit(Host.top().getWindow().getDecorView()).setText(code);
        host.click(331);
        waitServer(host);
    }

    static EditText findEdit(View v) {
        // Depth first, in child order. The first EditText found wins; null if there is none.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            EditText e = findEdit(((ViewGroup) v).getChildAt(i));
            if (e != null) {
                return e;
            }
        }
        return v instanceof EditText ? (EditText) v : null;
    }

    @Test
    public void wonGame() throws Exception {
        storeWinningGame(settings(4), 19);
        Host host = Host.start(Launcher.class);
        host.drag(3, 2);
        int time = host.view.game.getElapsedTime(); // 1:15 and the game clock's ticks since
        // The clock keeps running past the stored 75, so only a lower bound is checked, and the
        // expected text is formatted from the same value.
        assertTrue(shown(), time >= 75 && shown().contains("Moves: 1\nScore: 1299\nTime: "
                + app.spider.RenderView.formatTime(time, false) + "]") && shown().contains("[Next game]"));
        // The 19 stored wins plus this one.
        assertEquals(20, host.view.game.getStatistics(0)[0]);
        // no idle while the dialog is up: the win show plays until the player answers
        Host.top().findViewById(17).performClick();
        // Share (17) wraps an ACTION_SEND in a chooser; its text carries the score.
        Intent chooser = shadowOf(host.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT), send.getStringExtra(Intent.EXTRA_TEXT).contains("score of 1299 "));
        // With 20 wins the rating button (23) is offered, and it opens the market page for this
        // package.
        Host.top().findViewById(23).performClick();
        assertEquals("market://details?id=" + host.activity.getPackageName(),
                shadowOf(host.activity).getNextStartedActivity().getDataString());
        host.click(2);
        host.settle();
        // The next game takes the following number: 7 gives 8.
        assertEquals(8, host.view.game.getDeck().getGameNo());
        assertEquals(1, host.view.game.getState());
    }

    @Test
    @Config(qualifiers = "w480dp-h800dp") // wide enough for the drawer's redo/solution slot
    public void solution() throws Exception {
        Host host = Host.start(Launcher.class);
        host.play(3); // a fixed deal with moves to hint (a random one may offer only the deal)
        GameState game = host.view.game;
        playHint(host, null);
        playHint(host, null);
        String table = host.table();
        // The two hinted moves, in the form the server would answer for this deal.
        String reply = history(game);
        host.idle(15000); // the rewarded ad's first load (no fill) comes 15 s after the start
        // There is no canned reply yet, so no solution is known, but the request is still posted.
        String said = askSolution(host);
        assertTrue(said, said.contains("No solution is known"));
        assertTrue(Host.server.requests.toString().contains("POST /solution/spider data="));
        Host.server.reply("/solution", reply);
        said = askSolution(host);
        Host.server.reply("/solution", null);
        assertTrue(said, said.contains("A solution was found"));
        host.settle();
        // Taking the solution rewinds to the deal with 0 moves. Each 119 then plays its next move,
        // so two bring back the table and a count of 2.
        assertEquals(0, game.getMoves());
        MenuJobsTest.menu(host, 119);
        MenuJobsTest.menu(host, 119);
        assertEquals(table, host.table());
        assertEquals(2, game.getMoves());
    }

    @Test
    public void statistics() throws Exception {
        storeWinningGame(settings(0), 0);
        Host host = Host.start(Launcher.class);
        host.drag(3, 2);
        host.click(2); // next game
        host.settle();
        playHint(host, null);
        MenuJobsTest.menu(host, 102);
        host.click(400); // quit the game: a loss
        host.click(0);
        MenuJobsTest.menu(host, 107);
        Dialog stats = Host.top();
        // One win and one loss: 1 of 2 played is 50%.
        assertEquals("1 1 50%", values(stats, 352, 353, 354));
        String code = exportCode(host);
        // Reset (310, confirmed by 310). With 0 played the rate reads 0%.
        host.click(333);
        host.click(310);
        host.click(310);
        assertEquals("0 0 0%", values(stats, 352, 353, 354));
        importCode(host, code);
        assertEquals("1 1 50%", values(stats, 352, 353, 354));
        // A code the server has no statistics for.
        importCode(host, "999");
        assertTrue(closeTop(host).contains("No statistics were found for this code."));
    }

    /** Game over, untimed, with no win show, another game number and no rating due. */
    @Test
    public void gameOverBranches() throws Exception {
        GameSettings s = settings(4); // due by count, but 1 game is short of the 20 asked
        s.showHints = false; // untimed
        s.highlight = false; // no win show
        s.gameNumber = 5;
        storeWinningGame(s, 0);
        Host host = Host.start(Launcher.class);
        host.drag(3, 2);
        String said = shown();
        assertTrue(said, said.contains("Moves: 1\nScore: 1299]") && said.contains("[New game] id 2"));
        assertNull(Host.top().findViewById(23));
        assertEquals(0, host.view.game.getPiles().get(1).size()); // the board is cleared at once
        host.click(2);
        host.settle();
        assertNotEquals(7, host.view.game.getDeck().getGameNo());
        // No wins were stored, so this win makes 1.
        assertEquals(1, host.view.game.getStatistics(0)[0]);
        assertEquals(1, host.view.game.getState());
    }

    /** A solution replays a deal too; a move of the player's own drops the rest of it. */
    @Test
    @Config(qualifiers = "w480dp-h800dp")
    public void solutionDealAndOwnMove() throws Exception {
        Host host = Host.start(Launcher.class);
        host.click(102);
        host.click(402);
        GameState game = host.view.game;
        // A tap just inside pile 0's origin deals.
        app.theme.Point stock = host.view.board.getPileOrigin(0);
        host.tap(stock.x + 5, stock.y + 5); // deal
        String dealt = host.table();
        IntTriple move = playHint(host, null);
        // The history, and so the solution, starts with that deal.
        String reply = history(game);
        host.idle(15000);
        Host.server.reply("/solution", reply);
        String said = askSolution(host);
        Host.server.reply("/solution", null);
        assertTrue(said, said.contains("A solution was found"));
        host.settle();
        MenuJobsTest.menu(host, 119);
        host.settle();
        // The first replayed step is the deal itself.
        assertEquals(dealt, host.table());
        closeTop(host);
        // Any move other than the solution's next one drops the rest of it.
        playHint(host, move);
        assertNull(game.getNextMove());
        MenuJobsTest.menu(host, 132); // the slot offers the solution again
        assertTrue(shown(), shown().contains("[Show solution] id 32"));
    }

    /** Import shows every number it restores, a broken reply leaves the numbers, a restart keeps them. */
    @Test
    public void statisticsImportAndRestart() throws Exception {
        storeWinningGame(settings(0), 3);
        Host host = Host.start(Launcher.class);
        MenuJobsTest.menu(host, 107);
        Dialog stats = Host.top();
        String code = exportCode(host);
        host.click(301);
        host.drag(3, 2);
        host.click(2);
        host.settle();
        MenuJobsTest.menu(host, 107);
        stats = Host.top();
        // One more win takes the stored 3 to 4. Importing the code exported at 3 brings back "3 3
        // 0".
        assertEquals("4 4 1", values(stats, 358, 352, 360));
        importCode(host, code);
        assertEquals("3 3 0", values(stats, 358, 352, 360));
        // "12" is a reply the import rejects: an error is shown, and the numbers stay as they
        // were.
        Host.server.reply("/stats/import", "12");
        importCode(host, "5");
        Host.server.reply("/stats/import", null);
        assertTrue(closeTop(host).contains("The server could not handle the request."));
        assertEquals("3 3 0", values(stats, 358, 352, 360));
        // The app is closed, paused and started again: the imported numbers were stored, not only
        // shown.
        host.click(301);
        host.controller.pause();
        host = Host.start(Launcher.class);
        MenuJobsTest.menu(host, 107);
        assertEquals("3 3 0", values(Host.top(), 358, 352, 360));
    }
}

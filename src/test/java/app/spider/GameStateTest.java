/*
 * Plays the spider model the way the view drives it, one card per take and put. Helpers build
 * four-suit games, stack chosen ids straight onto piles to set up positions, and flatten all 22
 * piles into one string for comparison. Further helpers chain take, put, foundation and turn steps
 * into deals, moves and hint play. Tests cover reproducible deals, legal targets and deals,
 * completed suits with statistics, undo and redo, and a save and load round trip.
 */
package app.spider;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// Drives the model as SpiderView does (Robolectric only for Deck's android.util.Log). In four-suit mode
// card id = 13 * block + rank - 1, suit = block % 4.
@RunWith(RobolectricTestRunner.class)
public class GameStateTest {

	static GameState game(boolean classic, boolean timed, int gameNo) {
		GameState g = new GameState(null);
		g.applyOptions(2, classic, false, timed);
		g.newGame(true, gameNo);
		return g;
	}

	/**
	 * The last id pushed becomes topCard(); nothing is recorded as a move.
	 */
	static void put(GameState g, int pile, int... ids) {
		for (int id : ids)
			g.getPiles().get(pile).push(id);
	}

	/**
	 * Each pile ends in a bar even when empty, so splitting on bars and taking index 3 gives
	 * column 3.
	 */
	static String table(GameState g) {
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < 22; i++) {
			Pile p = g.getPiles().get(i);
			for (int k = 0; k < p.size(); k++)
				s.append(p.cardAt(k)).append(',');
			s.append('|');
		}
		return s.toString();
	}

	static byte[] save(GameState g) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(b);
		g.save(out);
		out.writeInt(99);
		return b.toByteArray();
	}

	// As SpiderView's autoMove, then advanceToNextPile (after a move or a whole deal).
	static void settle(GameState g, int pile, boolean turn) {
		// State 7 marks a King-to-Ace run on a column or a suit partly moved; it goes to the
		// foundation card by card, Ace first, until the King has gone. Those puts are recorded but
		// not counted.
		while (g.getState() == 7) {
			int rank;
			do {
				g.takeCards(pile, false, false);
				rank = g.getDeck().getCard(g.getHand().topCard()).rank;
				g.putCards(1, false);
			} while (rank != 13);
		}
		// A column left empty over face-down cards gets its top one turned: the take gives state
		// 5, and the put records (i, i, id), which does not count.
		for (int i = 2; i < 12 && turn; i++)
			if (g.getPiles().get(i).size() == 0 && g.getPiles().get(i + 10).size() > 0) {
				g.takeCards(i, false, false);
				assertEquals(5, g.getState());
				g.putCards(i, false);
			}
	}

	static void dealRow(GameState g) {
		for (int r = 0; r < 10; r++) {
			g.takeCards(0, false, false);
			assertEquals(6, g.getState());
			// Each deal card is its own (0, column, id) entry, but only the one on column 2
			// counts, so a row is one move; the opening row, dealt while the stock holds 50 or
			// more, is not recorded.
			g.putCards(2 + r, false);
			settle(g, 2 + r, r == 9);
		}
	}

	// As autoPlayNext: take until the move's card is in hand, then put.
	static void move(GameState g, int from, int to, int card) {
		// Replay takes ignore suit and rank, so cards come off the top until the move's deepest
		// card is in hand.
		do
			g.takeCards(from, false, true);
		while (g.getHand().topCard() != card);
		g.putCards(to, false);
		settle(g, to, true);
	}

	static void playHints(GameState g, int n) {
		IntTriple t = new IntTriple(0, 0, 0);
		for (int i = 0; i < n; i++) {
			int moves = g.getMoves();
			TripleStack hints = g.getHints();
			// Index i * 7 modulo the hint count spreads the picks; with 10 hints, i = 3 takes
			// index 1.
			hints.getItem(i * 7 % hints.size(), t);
			if (t.first == 0)
				dealRow(g);
			else
				move(g, t.first, t.second, t.third);
			assertEquals(moves + 1, g.getMoves());
		}
	}

	@Test
	public void oneGameNumberGivesOneDeal() {
		GameState a = game(true, false, 4242), b = game(true, false, 4242), c = game(true, false, 4243);
		assertEquals(table(a), table(b));
		assertNotEquals(table(a), table(c));
		int down = 0;
		for (int i = 12; i < 22; i++)
			down += a.getPiles().get(i).size();
		assertEquals(44, down);
		assertEquals(5, a.getPiles().get(15).size());
		assertEquals(4, a.getPiles().get(16).size());
		assertEquals(60, a.getPiles().get(0).size());
		dealRow(a);
		assertEquals(50, a.getPiles().get(0).size());
		assertEquals(1, a.getState());
		assertNull(a.getLastMove());
		assertEquals(0, a.getMoves());
	}

	@Test
	public void runsMoveOnlyWhereLegalAndDealsFollowTheRules() {
		GameState g = game(true, false, 1);
		g.getPiles().clear();
		put(g, 2, 8, 7); // 9, 8 of suit 0
		put(g, 12, 60);
		put(g, 3, 22); // 10 of suit 1
		put(g, 4, 4); // 5 of suit 0
		put(g, 5, 19, 5); // 7 of suit 1, 6 of suit 0
		for (int i = 6; i < 12; i++)
			put(g, i, 13 * i - 66); // Kings
		put(g, 0, 80, 81, 82, 83, 84, 85, 86, 87, 88, 89);
		g.selectCards(2, false, false, true);
		assertEquals(2, g.getState());
		assertEquals(2, g.getHand().size());
		TripleStack targets = g.getTargetMoves();
		IntTriple t = new IntTriple(0, 0, 0);
		targets.getItem(0, t);
		assertEquals(1, targets.size());
		// Only column 3's 10 is one rank above the 9; the Kings and the 5 are not, and no column
		// is empty.
		assertEquals(3, t.second);
		g.putCards(3, false);
		settle(g, 3, true);
		assertEquals("22,8,7,", table(g).split("\\|")[3]);
		assertEquals(60, g.getPiles().get(2).topCard());
		IntTriple last = g.getLastMove();
		assertEquals(1, g.getMoves());
		// Wrong rank: the 9-8 run does not go on the 5.
		g.selectCards(3, false, false, true);
		g.putCards(4, false);
		assertEquals(1, g.getState());
		assertEquals("22,8,7,", table(g).split("\\|")[3]);
		assertSame(last, g.getLastMove());
		// Mixed suits: the 6 grows to the 7 of another suit only by putting the selection back.
		g.selectCards(5, false, true, true);
		assertEquals(1, g.getHand().size());
		// The 6 is suit 0 and the 7 under it is suit 1, so the second grow puts the selection
		// back.
		g.selectCards(5, false, true, true);
		assertEquals(1, g.getState());
		assertEquals(2, g.getPiles().get(5).size());
		// Emptying column 4 (nothing under it) forbids the deal under classic rules only.
		move(g, 4, 5, 4);
		assertEquals(0, g.getPiles().get(4).size());
		TripleStack hints = g.getHints();
		hints.getItem(hints.size() - 1, t);
		assertNotEquals(0, t.first + t.second);
		g.applyOptions(2, false, false, false);
		hints = g.getHints();
		hints.getItem(hints.size() - 1, t);
		assertEquals(0, t.first + t.second);
		dealRow(g);
		assertEquals(0, g.getPiles().get(0).size());
		assertEquals(1, g.getPiles().get(4).size());
	}

	@Test
	public void completedSuitsLeaveAndAWinOrLossCounts() {
		GameState g = game(true, false, 1);
		g.getPiles().clear();
		put(g, 2, 12, 11, 10, 9, 8, 7, 6, 5, 4, 3, 2, 1); // King to 2 of suit 0
		put(g, 12, 60);
		put(g, 3, 0); // its Ace
		put(g, 13, 61);
		// The Ace completes King to Ace on column 2; settle moves 13 cards to the foundation, then
		// turns 60 and 61, so the last move is the turn on column 3.
		move(g, 3, 2, 0);
		assertEquals(13, g.getPiles().get(1).size());
		assertEquals(60, g.getPiles().get(2).topCard());
		assertEquals(61, g.getPiles().get(3).topCard());
		assertEquals(0, g.getPiles().get(12).size() + g.getPiles().get(13).size());
		IntTriple last = g.getLastMove();
		assertEquals(3, last.first);
		assertEquals(3, last.second);
		assertEquals(1, g.getState());

		g.getPiles().clear();
		// Seven suits, 91 cards, already lie on the foundation, so the eighth makes 104 and wins.
		for (int id = 13; id < 104; id++)
			put(g, 1, id);
		put(g, 2, 12, 11, 10, 9, 8, 7, 6, 5, 4, 3, 2, 1);
		put(g, 3, 0);
		move(g, 3, 2, 0);
		assertEquals(3, g.getState());
		long[] s = g.getStatistics(2);
		assertEquals(1, s[0]);
		assertEquals(1, s[4]);
		// Best moves is 2: both Ace moves count, while the foundation and the turns do not.
		assertEquals(2, s[5]);
		g.newGame(true, 2);
		assertEquals(0, s[1]);
		dealRow(g);
		dealRow(g);
		// The second row counted a move, so abandoning this game records a loss and the streak
		// becomes -1.
		g.newGame(true, 3);
		assertEquals(1, s[1]);
		assertEquals(-1, s[4]);
		assertEquals(2, g.getPlayedCount());
	}

	@Test
	public void undoThenRedoRestoresTheTableAndHintsEndWithTheDeal() {
		GameState g = game(false, false, 7);
		dealRow(g);
		String start = table(g);
		playHints(g, 20);
		String end = table(g);
		IntTriple m;
		while ((m = g.getLastMove()) != null) {
			// Undo lifts the last move's cards off its target and returns them to its source, or
			// to the face-down pile for a turn.
			g.takeCards(m.second, true, false);
			g.putCards(m.first, true);
		}
		assertEquals(start, table(g));
		assertEquals(0, g.getMoves());
		while ((m = g.nextSolutionMove()) != null) {
			do
				g.takeCards(m.first, false, true);
			while (g.getHand().topCard() != m.third);
			g.putCards(m.second, false);
		}
		assertEquals(end, table(g));
		assertEquals(20, g.getMoves());

		g.getPiles().clear();
		put(g, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10);
		for (int i = 0; i < 10; i++)
			put(g, 2 + i, i < 8 ? 12 + 13 * i : 13 * i - 104); // eight Kings, two Aces
		TripleStack hints = g.getHints();
		hints.getItem(0, m = new IntTriple(1, 1, 1));
		assertEquals(1, hints.size());
		assertEquals(0, m.first + m.second);
	}

	@Test
	public void saveThenLoadGivesTheSameGame() throws IOException {
		GameState g = game(true, true, 5);
		dealRow(g);
		dealRow(g);
		g.newGame(true, 6);
		dealRow(g);
		playHints(g, 3);
		g.tick();
		g.tick();
		byte[] bytes = save(g);
		GameState h = new GameState(null);
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes));
		h.load(in, 15);
		assertEquals(99, in.readInt());
		assertEquals(4, h.getState());
		h.prepareDeal();
		assertEquals(1, h.getState());
		assertEquals(table(g), table(h));
		assertEquals(3, h.getMoves());
		assertEquals(2, h.getElapsedTime());
		assertEquals(1, h.getStatistics(2)[1]);
		assertArrayEquals(bytes, save(h));
	}
}

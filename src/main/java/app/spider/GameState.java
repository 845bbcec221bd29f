package app.spider;

import android.content.res.Resources;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Vector;

/**
 * The game model. getState() gives 0 no game, 1 playing, 2 a selection in hand, 3 won, 4 restored
 * until prepareDeal(), 5 a face-down card being turned, 6 dealing, 7 a completed suit going to (or
 * back from) the foundation. Moves are IntTriples (from, to, deepest card id): a deal is (0, column,
 * id), a turned card (column, column, id), a card to the foundation (column, 1, id).
 */
public class GameState {
	private Deck deck;
	private final PileSet piles = new PileSet();
	private final Pile hand = new Pile(3);
	private final Vector<IntTriple> history = new Vector<IntTriple>();
	// Moves applied; the history beyond them is replayed by nextSolutionMove().
	private int historyPos;
	/**
	 * 10 source columns × up to 13 run cards × 9 other columns, plus one deal: 1171 entries.
	 */
	private final TripleStack hints = new TripleStack(10 * 13 * 9 + 1);
	private final TripleStack targets = new TripleStack(10);
	// Per difficulty: won, lost, longest win and loss streaks, current streak, best moves, best
	// time, time sum and count, moves sum and count.
	private final long[][] stats = new long[5][11];
	private final Games games = new Games();
	// 0 no game, 1 playing, 3 won, 4 restored; states 2, 5, 6 and 7 follow from the hand and table.
	private int phase;
	private int handState;
	private int source;
	private int difficulty;
	private boolean classicRules;
	private boolean timed;
	private int moves;
	private int time;
	private int played;
	private int totalMoves;
	private int totalTime;

	/**
	 * The resources would carry solver data; none ships, so they may be null.
	 */
	public GameState(Resources res) {
		this.deck = new Deck(0);
	}

	public class Games {
		public int count() {
			return played;
		}
	}

	public int getState() {
		if (this.phase != 1) {
			return this.phase;
		}
		if (this.hand.size() > 0) {
			return this.handState;
		}
		// A suit has 13 cards, so a foundation count that is not a multiple of 13 means a suit is
		// still moving.
		if (this.piles.get(1).size() % 13 != 0) {
			return 7;
		}
		for (int i = 2; i < 12; i++) {
			Pile p = this.piles.get(i);
			// A countSelected of 12 is a 13-card same-suit run; with an ace on top it is a
			// complete suit waiting to leave.
			if (countSelected(i) == 12 && rank(p.topCard()) == 1) {
				return 7;
			}
		}
		// Each deal puts 10 cards on the columns, so a stock count off a multiple of 10 means a
		// deal is under way.
		return this.piles.get(0).size() % 10 != 0 ? 6 : 1;
	}

	public Deck getDeck() {
		return this.deck;
	}

	public PileSet getPiles() {
		return this.piles;
	}

	public Pile getHand() {
		return this.hand;
	}

	public int getSourcePile() {
		return this.source;
	}

	private int rank(int id) {
		return this.deck.getCard(id).rank;
	}

	// Whether card b lies on card a in a run descending by step (and in a's suit if sameSuit).
	private boolean follows(int a, int b, boolean sameSuit, int step) {
		Card x = this.deck.getCard(a);
		Card y = this.deck.getCard(b);
		return y.rank == x.rank - step && (!sameSuit || y.suit == x.suit);
	}

	// Index of the first card of the movable run: the same-suit descending run on top.
	private int runStart(int pile) {
		Pile p = this.piles.get(pile);
		int k = p.size() - 1;
		while (k > 0 && follows(p.cardAt(k - 1), p.cardAt(k), true, 1)) {
			k--;
		}
		// For an empty pile k is -1, so the result is 0 and countSelected gives -1.
		return Math.max(k, 0);
	}

	/**
	 * Cards of the movable run on top of the column, less one (-1 for an empty column).
	 */
	public int countSelected(int pile) {
		return this.piles.get(pile).size() - 1 - runStart(pile);
	}

	/**
	 * How many cards after index continue a run descending by step from the card at index.
	 */
	public int getRunLength(int pile, int index, boolean sameSuit, int step) {
		Pile p = this.piles.get(pile);
		int k = index;
		while (k + 1 < p.size() && follows(p.cardAt(k), p.cardAt(k + 1), sameSuit, step)) {
			k++;
		}
		return k - index;
	}

	/**
	 * Takes one card into the hand: from the stock (a deal), from an empty column's face-down pile
	 * (it is turned) or from a column. With a selection in hand it grows it by one card, or puts it
	 * back when the run ends; a replay takes the next card whatever it is. An undo takes back the
	 * cards of the last move at once.
	 */
	public void takeCards(int pile, boolean undo, boolean replay) {
		Pile from = this.piles.get(pile);
		if (undo) {
			IntTriple m = getLastMove();
			// The shape of the move gives the state: (0, c, id) is a deal, (c, c, id) a turned
			// card, (c, 1, id) a foundation move.
			this.handState = m.first == 0 ? 6 : m.first == m.second ? 5 : m.second == 1 ? 7 : 2;
			this.source = pile;
			// At least one card is taken, then more until the move's deepest card is back in the
			// hand.
			do {
				this.hand.push(from.pop());
			} while (this.hand.topCard() != m.third);
			return;
		}
		if (this.hand.size() > 0) {
			if (replay || from.size() > 0 && follows(from.topCard(), this.hand.topCard(), true, 1)) {
				this.hand.push(from.pop());
			} else {
				moveHand(this.piles.get(this.source));
			}
			return;
		}
		// With the hand empty, getState() reports 7 only for a foundation move in progress.
		this.handState = pile == 0 ? 6 : getState() == 7 ? 7 : 2;
		this.source = pile;
		// An empty column gives up the top of its face-down pile at pile + 10.
		if (from.getType() == 1 && from.size() == 0) {
			from = this.piles.get(pile + 10);
			this.handState = 5;
		}
		this.hand.push(from.pop());
	}

	private void moveHand(Pile to) {
		while (this.hand.size() > 0) {
			to.push(this.hand.pop());
		}
	}

	private boolean isTarget(int pile) {
		Pile p = this.piles.get(pile);
		return pile != this.source && p.getType() == 1
				&& (p.size() == 0 || rank(p.topCard()) == rank(this.hand.topCard()) + 1);
	}

	// A deal counts as one move, at its first card; turned cards and the foundation do not count.
	private static boolean counts(IntTriple m) {
		// A deal counts only for its card to column 2. A deal is (0, 2..11, id), a turn is (c, c,
		// id) and a foundation move is (c, 1, id).
		return m.second != 1 && m.first != m.second && (m.first != 0 || m.second == 2);
	}

	/**
	 * Puts the whole hand on pile and records the move; a selection dropped on its source or on an
	 * illegal pile goes back. An undo puts the hand back where the last move came from and drops
	 * that move.
	 */
	public void putCards(int pile, boolean undo) {
		if (undo) {
			IntTriple m = getLastMove();
			this.historyPos--;
			if (counts(m)) {
				this.moves--;
			}
			// A turned card goes back face down onto pile + 10.
			moveHand(this.piles.get(m.first == m.second ? pile + 10 : pile));
			return;
		}
		// The foundation, pile 1, is taken without a check.
		if (this.handState == 2 && pile != 1 && !isTarget(pile)) {
			moveHand(this.piles.get(this.source));
			return;
		}
		IntTriple m = new IntTriple(this.source, pile, this.hand.topCard());
		moveHand(this.piles.get(pile));
		// The opening deal from the 60-card stock is not a move.
		if (this.source != 0 || this.piles.get(0).size() < 50) {
			IntTriple next = getNextMove();
			// A move equal to the next stored one keeps the rest of the history for redo, while
			// any other move cuts it off.
			if (next == null || next.first != m.first || next.second != m.second || next.third != m.third) {
				this.history.setSize(this.historyPos);
				this.history.add(m);
			}
			this.historyPos++;
			if (counts(m)) {
				this.moves++;
			}
		}
		if (this.piles.get(1).size() == 104) {
			this.phase = 3;
			finish(true);
		}
	}

	/**
	 * With grow, takes one more card of the column's movable run, and after the whole run puts the
	 * selection back. Without grow, picks up the whole run, or puts a selection back.
	 */
	public void selectCards(int pile, boolean f, boolean grow, boolean byUser) {
		if (this.hand.size() > 0) {
			if (grow) {
				takeCards(this.source, false, false);
			} else {
				moveHand(this.piles.get(this.source));
			}
		} else if (this.piles.get(pile).size() > 0) {
			// A hand of n cards is reached one takeCards() call at a time.
			int n = grow ? 1 : countSelected(pile) + 1;
			while (this.hand.size() < n) {
				takeCards(pile, false, false);
			}
		}
	}

	public IntTriple getLastMove() {
		return this.historyPos > 0 ? this.history.get(this.historyPos - 1) : null;
	}

	public IntTriple getNextMove() {
		return this.historyPos < this.history.size() ? this.history.get(this.historyPos) : null;
	}

	/**
	 * The next move to redo or replay; it is used up when the same move is made.
	 */
	public IntTriple nextSolutionMove() {
		return getNextMove();
	}

	public Vector<IntTriple> getMoveHistory() {
		return this.history;
	}

	// Replays the history from the opening layout.
	public void startSolution() {
		this.historyPos = 0;
	}

	private boolean canDeal() {
		int n = this.piles.get(0).size();
		boolean ok = n > 0;
		// Classic rules forbid a deal while a column is empty, but for the opening deal.
		for (int i = 2; i < 12 && n != 60 && this.classicRules; i++) {
			ok &= this.piles.get(i).size() > 0;
		}
		return ok;
	}

	/**
	 * Legal moves: each part of each movable run onto a card one rank higher, a whole run onto an
	 * empty column when that uncovers a card, then the deal (0, 0, id) when it is allowed.
	 */
	public TripleStack getHints() {
		this.hints.clear();
		// t is reused for every push, so the stack has to keep its values rather than the object.
		IntTriple t = new IntTriple(0, 0, 0);
		for (int from = 2; from < 12; from++) {
			Pile p = this.piles.get(from);
			int start = runStart(from);
			for (int k = start; k < p.size(); k++) {
				for (int to = 2; to < 12; to++) {
					Pile q = this.piles.get(to);
					if (to != from && (q.size() > 0 ? rank(q.topCard()) == rank(p.cardAt(k)) + 1
							: k == start && k + this.piles.get(from + 10).size() > 0)) {
						t.first = from;
						t.second = to;
						t.third = p.cardAt(k);
						this.hints.push(t);
					}
				}
			}
		}
		if (canDeal()) {
			t.first = 0;
			t.second = 0;
			t.third = this.piles.get(0).topCard();
			this.hints.push(t);
		}
		return this.hints;
	}

	/**
	 * The columns the hand may be put on, as moves (source, column, deepest card).
	 */
	public TripleStack getTargetMoves() {
		this.targets.clear();
		IntTriple t = new IntTriple(this.source, 0, 0);
		for (int i = 2; i < 12 && this.hand.size() > 0; i++) {
			if (isTarget(i)) {
				t.second = i;
				t.third = this.hand.topCard();
				this.targets.push(t);
			}
		}
		return this.targets;
	}

	/**
	 * Deals game gameNo (0 a random one; without shuffle the same deal again): 44 face-down cards,
	 * five under each of the first four columns and four under the others, and a 60-card stock.
	 */
	public void newGame(boolean shuffle, int gameNo) {
		resetGame();
		this.deck.deal(shuffle, gameNo);
		for (int i = 0; i < 44; i++) {
			// i % 10 gives 44 = 4 × 5 + 6 × 4: columns 12 to 15 get five cards and columns 16 to
			// 21 get four.
			this.piles.get(12 + i % 10).push(this.deck.popOrder());
		}
		for (int i = 0; i < 60; i++) {
			this.piles.get(0).push(this.deck.popOrder());
		}
		this.phase = 1;
	}

	// Ends the game; a game left with moves made counts as lost.
	public void resetGame() {
		// A restored game (4) that was left with moves made also counts as lost.
		if ((this.phase == 1 || this.phase == 4) && this.moves > 0) {
			finish(false);
		}
		this.phase = 0;
		this.piles.clear();
		this.hand.clear();
		this.history.clear();
		this.historyPos = 0;
		this.moves = 0;
		this.time = 0;
	}

	private void finish(boolean won) {
		long[] s = this.stats[this.difficulty];
		if (won) {
			s[0]++;
			// A positive s[4] is a run of wins and a negative one a run of losses, so a win after
			// losses starts again at 1.
			s[4] = s[4] > 0 ? s[4] + 1 : 1;
			s[2] = Math.max(s[2], s[4]);
			// 0 means there is no best yet. The same holds for s[6].
			s[5] = s[5] == 0 ? this.moves : Math.min(s[5], this.moves);
			if (this.timed) {
				s[6] = s[6] == 0 ? this.time : Math.min(s[6], this.time);
				s[7] += this.time;
				s[8]++;
			}
			s[9] += this.moves;
			s[10]++;
		} else {
			s[1]++;
			s[4] = s[4] < 0 ? s[4] - 1 : -1;
			s[3] = Math.max(s[3], -s[4]);
		}
		this.played++;
		this.totalMoves += this.moves;
		this.totalTime += this.time;
	}

	// Ends the restored state (4) once the view has placed its cursor.
	public void prepareDeal() {
		this.phase = 1;
	}

	public boolean isClassicRules() {
		return this.classicRules;
	}

	public boolean isTimed() {
		return this.timed;
	}

	public void tick() {
		this.time++;
	}

	public int getElapsedTime() {
		return this.time;
	}

	public int getMoves() {
		return this.moves;
	}

	// 500, less one a move, plus 100 a completed suit; a won game keeps its eight after the table is cleared.
	public int getScore() {
		// For example, 30 moves with two suits completed gives 500 - 30 + 200 = 670.
		return 500 - this.moves + 100 * (this.phase == 3 ? 8 : this.piles.get(1).size() / 13);
	}

	public int getDifficulty() {
		return this.difficulty;
	}

	/**
	 * Difficulty 0 deals one suit, 1 two suits, 2 and more four suits. The solvable-only choice is
	 * the view's: every deal counts as solvable.
	 */
	public void applyOptions(int difficulty, boolean classicRules, boolean solvableOnly, boolean timed) {
		this.difficulty = difficulty;
		this.classicRules = classicRules;
		this.timed = timed;
		this.deck.initCards(difficulty);
	}

	// No solver data ships, so every deal counts as solvable.
	public boolean isSolvable(int gameNo, int difficulty) {
		return true;
	}

	public long[] getStatistics(int difficulty) {
		return this.stats[difficulty];
	}

	// The statistics have one mode: per difficulty, with the totals of all games.
	public int getMode() {
		return 0;
	}

	public int getTotalTime() {
		return this.totalTime;
	}

	public int getTotalMoves() {
		return this.totalMoves;
	}

	public int getPlayedCount() {
		return this.played;
	}

	public Games getGames() {
		return this.games;
	}

	public void readStats(DataInputStream in) throws IOException {
		for (long[] s : this.stats) {
			for (int i = 0; i < 11; i++) {
				s[i] = in.readLong();
			}
		}
		this.played = in.readInt();
		this.totalMoves = in.readInt();
		this.totalTime = in.readInt();
	}

	public void writeStats(DataOutputStream out) throws IOException {
		for (long[] s : this.stats) {
			for (int i = 0; i < 11; i++) {
				out.writeLong(s[i]);
			}
		}
		out.writeInt(this.played);
		out.writeInt(this.totalMoves);
		out.writeInt(this.totalTime);
	}

	public void resetStats(int difficulty) {
		Arrays.fill(this.stats[difficulty], 0);
	}

	/**
	 * Writes the statistics, options, game, table and history; load() reads exactly these bytes.
	 * Called only with an empty hand.
	 */
	public void save(DataOutputStream out) throws IOException {
		writeStats(out);
		out.writeInt(this.difficulty);
		out.writeBoolean(this.classicRules);
		out.writeBoolean(this.timed);
		out.writeInt(this.phase);
		out.writeInt(this.moves);
		out.writeInt(this.time);
		this.deck.write(out);
		for (int i = 0; i < 22; i++) {
			this.piles.get(i).write(out);
		}
		out.writeInt(this.history.size());
		out.writeInt(this.historyPos);
		for (IntTriple m : this.history) {
			m.writeTo(out);
		}
	}

	// A game in play comes back in state 4.
	public void load(DataInputStream in, int version) throws IOException {
		readStats(in);
		// Java evaluates the arguments left to right, which matches the write order: difficulty,
		// classicRules, timed.
		applyOptions(in.readInt(), in.readBoolean(), false, in.readBoolean());
		this.phase = in.readInt();
		if (this.phase == 1) {
			this.phase = 4;
		}
		this.moves = in.readInt();
		this.time = in.readInt();
		this.deck.read(in, version);
		for (int i = 0; i < 22; i++) {
			this.piles.get(i).read(in);
		}
		this.hand.clear();
		this.history.clear();
		int n = in.readInt();
		// historyPos is read before the moves, as save() writes it.
		this.historyPos = in.readInt();
		for (int i = 0; i < n; i++) {
			IntTriple m = new IntTriple(0, 0, 0);
			m.readFrom(in);
			this.history.add(m);
		}
	}

	/**
	 * Copies the table, hand and state into the renderer's scratch layer, which shares this deck
	 * and so the Card objects.
	 */
	public void copyTo(GameState target) {
		target.deck = this.deck;
		for (int i = 0; i < 22; i++) {
			this.piles.get(i).copyTo(target.piles.get(i));
		}
		this.hand.copyTo(target.hand);
		target.phase = this.phase;
		target.handState = this.handState;
		target.source = this.source;
		target.difficulty = this.difficulty;
	}
}

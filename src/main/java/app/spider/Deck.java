/*
 * Models a 104-card deck whose deal order comes from a seeded linear congruential generator, so
 * one game number always gives the same shuffle. deal fills order with a permutation of card ids
 * and resets cursor. popOrder then hands ids out from the end of order, and getCard maps an id to
 * the Card built by initCards. read and write persist only the order and the game number;
 * deal(false, ...) keeps a loaded or copied order and only resets cursor.
 */
package app.spider;

import android.util.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

public class Deck {
	private final Card[] cards = new Card[104];
	private final int[] order = new int[104];
	private final Random random;
	private long rngState;
	/**
	 * Count of ids still to hand out. popOrder decrements it first, so after deal the first id
	 * returned is order[103] and the 104th is order[0].
	 */
	private int cursor;
	private int gameNo;

	public Deck(int suitCount) {
		this.rngState = 1L;
		for (int i = 0; i < 104; i++) {
			this.order[i] = i;
		}
		initCards(suitCount);
		// Seeded from the clock and used only to pick a game number when deal is given 0; the
		// shuffle itself uses the LCG.
		this.random = new Random(System.currentTimeMillis());
		this.gameNo = 0;
	}

	// Linear congruential generator yielding 15-bit values, so a game number always deals the same layout.
	private int nextRandom() {
		this.rngState = (214013 * this.rngState) + 2531011;
		// Keeps bits 16 to 30 of the state, so results lie in 0..32767. Example: from state 1 the
		// state becomes 2745024 and the result is 41.
		return (int) ((this.rngState >> 16) & 32767);
	}

	private void setSeed(int seed) {
		this.rngState = seed;
	}

	/**
	 * Copies only the cursor and the deal order; the other deck's cards, gameNo and generator
	 * state stay as they were.
	 */
	public void copyTo(Deck other) {
		other.cursor = this.cursor;
		for (int i = 0; i < 104; i++) {
			other.order[i] = this.order[i];
		}
	}

	public int popOrder() {
		this.cursor--;
		return this.order[this.cursor];
	}

	public int getGameNo() {
		return this.gameNo;
	}

	public Card getCard(int id) {
		return this.cards[id];
	}

	public void read(DataInputStream in, int version) throws IOException {
		for (int i = 0; i < 104; i++) {
			this.order[i] = in.readInt();
		}
		// Streams older than version 6 carry no game number, so gameNo keeps its current value.
		if (version >= 6) {
			this.gameNo = in.readInt();
		}
	}

	public void deal(boolean shuffle, int gameNo) {
		if (shuffle) {
			if (gameNo == 0) {
				// Zero means no number was given, so one is drawn from 1..1000000.
				gameNo = this.random.nextInt(1000000) + 1;
			}
			Log.i("Spider", "gameNo: " + gameNo);
			this.gameNo = gameNo;
			setSeed(gameNo);
			int[] pool = new int[104];
			for (int i = 0; i < 104; i++) {
				pool[i] = i;
			}
			int size = 104;
			// Draws without replacement. Each step takes a random slot of the shrinking pool and
			// refills that slot with the pool's last live entry, so each of the 104 ids appears
			// exactly once.
			for (int i = 0; i < 104; i++) {
				int idx = nextRandom() % size;
				this.order[i] = pool[idx];
				size--;
				pool[idx] = pool[size];
			}
		}
		// Runs even without shuffling, so a restored or copied order is dealt again from the top.
		this.cursor = 104;
	}

	public void initCards(int suitCount) {
		int n = 0;
		// Every branch fills all 104 slots: 8 runs of 13, 4 plus 4 runs of 13, or 2 passes of 4
		// runs of 13.
		switch (suitCount) {
			case 0:
				for (int i = 0; i < 8; i++) {
					for (int rank = 1; rank <= 13; rank++) {
						this.cards[n++] = new Card(rank, 0, 3);
					}
				}
				return;
			case 1:
				for (int i = 0; i < 4; i++) {
					for (int rank = 1; rank <= 13; rank++) {
						this.cards[n++] = new Card(rank, 0, 3);
					}
				}
				for (int i = 0; i < 4; i++) {
					for (int rank = 1; rank <= 13; rank++) {
						this.cards[n++] = new Card(rank, 1, 2);
					}
				}
				return;
			default:
				for (int i = 0; i < 2; i++) {
					for (int rank = 1; rank <= 13; rank++) {
						this.cards[n++] = new Card(rank, 0, 0);
					}
					for (int rank = 1; rank <= 13; rank++) {
						this.cards[n++] = new Card(rank, 1, 1);
					}
					for (int rank = 1; rank <= 13; rank++) {
						this.cards[n++] = new Card(rank, 1, 2);
					}
					for (int rank = 1; rank <= 13; rank++) {
						this.cards[n++] = new Card(rank, 0, 3);
					}
				}
				return;
		}
	}

	public void write(DataOutputStream out) throws IOException {
		for (int i = 0; i < 104; i++) {
			out.writeInt(this.order[i]);
		}
		// The game number is always written, so the output matches the version 6 and later layout
		// that read expects.
		out.writeInt(this.gameNo);
	}
}

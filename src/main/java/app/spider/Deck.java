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
	private int cursor;
	private int gameNo;

	/**
	 * The cards array is filled for the given suit count; the order starts as 0..103 with the
	 * cursor at 0, so deal() must run before popOrder().
	 */
	public Deck(int suitCount) {
		this.rngState = 1L;
		for (int i = 0; i < 104; i++) {
			this.order[i] = i;
		}
		initCards(suitCount);
		this.random = new Random(System.currentTimeMillis());
		this.gameNo = 0;
	}

	// Linear congruential generator yielding 15-bit values, so a game number always deals the same layout.
	private int nextRandom() {
		// Arithmetic is done on a long, so the state is not truncated to 32 bits; values returned
		// are 0..32767.
		this.rngState = (214013 * this.rngState) + 2531011;
		return (int) ((this.rngState >> 16) & 32767);
	}

	private void setSeed(int seed) {
		this.rngState = seed;
	}

	/**
	 * Copies only the deal order and cursor; the cards and game number are not copied.
	 */
	public void copyTo(Deck other) {
		other.cursor = this.cursor;
		for (int i = 0; i < 104; i++) {
			other.order[i] = this.order[i];
		}
	}

	/**
	 * Hands out order entries from the end down; calling it more than the remaining count
	 * underflows the index.
	 */
	public int popOrder() {
		this.cursor--;
		return this.order[this.cursor];
	}

	public int getGameNo() {
		return this.gameNo;
	}

	public Card getCard(int i) {
		return this.cards[i];
	}

	public void read(DataInputStream rdr, int version) throws IOException {
		for (int i = 0; i < 104; i++) {
			this.order[i] = rdr.readInt();
		}
		if (version >= 6) {
			this.gameNo = rdr.readInt();
		}
	}

	/**
	 * A game number of 0 picks a random one in 1..1000000; the same non-zero number always gives
	 * the same order.
	 */
	public void deal(boolean shuffle, int gameNo) {
		if (shuffle) {
			if (gameNo == 0) {
				gameNo = this.random.nextInt(1000000) + 1;
			}
			Log.i("Spider", "gameNo: " + gameNo);
			this.gameNo = gameNo;
			setSeed(gameNo);
			int[] pool = new int[104];
			for (int i2 = 0; i2 < 104; i2++) {
				pool[i2] = i2;
			}
			int size = 104;
			// Draws without replacement: the chosen slot is filled with the last live pool entry
			// and the pool shrinks by one, so each index 0..103 appears exactly once.
			for (int i4 = 0; i4 < 104; i4++) {
				int idx = nextRandom() % size;
				this.order[i4] = pool[idx];
				size--;
				pool[idx] = pool[size];
			}
		}
		// Reset even without shuffling, so a restored or reused order is dealt again from the top.
		this.cursor = 104;
	}

	public void initCards(int suitCount) {
		int n = 0;
		switch (suitCount) {
			// Eight identical runs of 13 ranks fill all 104 cards; case 1 gives two colours of
			// four runs each, others four suits twice.
			case 0:
				for (int i = 0; i < 8; i++) {
					for (int r = 1; r <= 13; r++) {
						int s = n + 1;
						this.cards[n] = new Card(r, 0, 3);
						n = s;
					}
				}
				return;
			case 1:
				for (int i2 = 0; i2 < 4; i2++) {
					for (int r2 = 1; r2 <= 13; r2++) {
						int s2 = n + 1;
						this.cards[n] = new Card(r2, 0, 3);
						n = s2;
					}
				}
				for (int i3 = 0; i3 < 4; i3++) {
					for (int r3 = 1; r3 <= 13; r3++) {
						int s3 = n + 1;
						this.cards[n] = new Card(r3, 1, 2);
						n = s3;
					}
				}
				return;
			default:
				for (int i4 = 0; i4 < 2; i4++) {
					for (int r4 = 1; r4 <= 13; r4++) {
						int s4 = n + 1;
						this.cards[n] = new Card(r4, 0, 0);
						n = s4;
					}
					for (int r5 = 1; r5 <= 13; r5++) {
						int s5 = n + 1;
						this.cards[n] = new Card(r5, 1, 1);
						n = s5;
					}
					for (int r6 = 1; r6 <= 13; r6++) {
						int s6 = n + 1;
						this.cards[n] = new Card(r6, 1, 2);
						n = s6;
					}
					for (int r7 = 1; r7 <= 13; r7++) {
						int s7 = n + 1;
						this.cards[n] = new Card(r7, 0, 3);
						n = s7;
					}
				}
				return;
		}
	}

	public void write(DataOutputStream stream) throws IOException {
		for (int i = 0; i < 104; i++) {
			stream.writeInt(this.order[i]);
		}
		stream.writeInt(this.gameNo);
	}
}

package app.spider;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Card ids in the order they were placed: index 0 lies deepest, topCard() is the last one placed.
 * Type 0 is the stock, 1 a face-up column, 2 the foundation, 3 a face-down pile or the hand.
 */
public class Pile {
	private final int type;
	/**
	 * The array holds 104 entries. Pushing past that, or reading a saved count above 104, throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private final int[] cards = new int[104];
	private int count;

	public Pile(int type) {
		this.type = type;
	}

	public int size() {
		return this.count;
	}

	public int getType() {
		return this.type;
	}

	/**
	 * Throws on an empty pile, because the index would be -1.
	 */
	public int topCard() {
		return this.cards[this.count - 1];
	}

	public int cardAt(int k) {
		return this.cards[k];
	}

	// Places a card on top.
	public void push(int id) {
		this.cards[this.count++] = id;
	}

	/**
	 * Throws on an empty pile.
	 */
	int pop() {
		return this.cards[--this.count];
	}

	/**
	 * Old ids stay in the array, and only the count is reset.
	 */
	void clear() {
		this.count = 0;
	}

	/**
	 * Replaces other's contents. The type is not copied.
	 */
	void copyTo(Pile other) {
		other.count = this.count;
		System.arraycopy(this.cards, 0, other.cards, 0, this.count);
	}

	/**
	 * The format is the count followed by each id, as big-endian 4-byte ints. read must mirror it
	 * exactly.
	 */
	void write(DataOutputStream out) throws IOException {
		out.writeInt(this.count);
		for (int i = 0; i < this.count; i++) {
			out.writeInt(this.cards[i]);
		}
	}

	void read(DataInputStream in) throws IOException {
		this.count = in.readInt();
		for (int i = 0; i < this.count; i++) {
			this.cards[i] = in.readInt();
		}
	}
}

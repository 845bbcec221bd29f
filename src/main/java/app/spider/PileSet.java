package app.spider;

/**
 * The table: 0 stock, 1 foundation, 2..11 the face-up columns, 12..21 the face-down cards under
 * column i - 10.
 */
public class PileSet {
	private final Pile[] piles = new Pile[22];

	public PileSet() {
		for (int i = 0; i < 22; i++) {
			// Maps index to type: 0 gives 0, 1 gives 2, 2 to 11 give 1, and 12 to 21 give 3.
			this.piles[i] = new Pile(i == 0 ? 0 : i == 1 ? 2 : i < 12 ? 1 : 3);
		}
	}

	public Pile get(int i) {
		return this.piles[i];
	}

	public void clear() {
		for (int i = 0; i < 22; i++) {
			this.piles[i].clear();
		}
	}
}

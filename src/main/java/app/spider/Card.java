package app.spider;

/**
 * One of the 104 cards. Cards compare by identity, since the two decks hold equal twins.
 */
public class Card {
	public final int rank;
	public final int color;
	public final int suit;
	// Atlas cell: row = suit, column = rank - 1.
	public final int offset;
	public final int frames;

	public Card(int rank, int color, int suit) {
		this.rank = rank;
		this.color = color;
		this.suit = suit;
		this.offset = suit;
		// So the atlas column is frames - 1, and an ace sits in column 0.
		this.frames = rank;
	}
}

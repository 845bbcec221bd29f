package app.theme;

/**
 * Mutable edge offsets in left, top, right, bottom order.
 */
public class Insets {
    public int left, top, right, bottom;

    public Insets(int Left, int Top, int Right, int Bottom) {
        left = Left;
        top = Top;
        right = Right;
        bottom = Bottom;
    }
}

/*
 * Mutable holder for four edge values: left, top, right and bottom.
 */
package app.theme;

public class Insets {
    public int left, top, right, bottom;

    public Insets(int left, int top, int right, int bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }
}

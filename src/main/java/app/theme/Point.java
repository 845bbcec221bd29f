/*
 * Mutable integer x, y pair; BaseTheme uses it for shadowInsets and paddingBox.
 */
package app.theme;

public class Point {
    public int x, y;

    public Point(int x, int y) {
        this.x = x;
        this.y = y;
    }
}

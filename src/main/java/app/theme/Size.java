/*
 * Mutable width and height pair; BaseTheme swaps and rewrites its fields in place.
 */
package app.theme;

public class Size {
    public int width, height;

    public Size(int width, int height) {
        this.width = width;
        this.height = height;
    }
}

/*
 * Holds one public static int value, set by the static initializer.
 */
package app.res;

public abstract class MenuIds {

    public static int menuId;

    static {
       MenuIds.menuId = 0x7f0c0000;
    }
}

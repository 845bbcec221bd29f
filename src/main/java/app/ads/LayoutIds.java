/*
 * Holds two public static int values, set once by the static initializer.
 */
package app.ads;

public abstract class LayoutIds {

    public static int layoutId1;

    public static int layoutId2;

    static {
       LayoutIds.layoutId1 = 0x7f0c0001;
       LayoutIds.layoutId2 = 0x7f0c0002;
    }
}

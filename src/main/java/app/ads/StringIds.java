package app.ads;

/**
 * Holds string resource ids assigned once at class load.
 */
public abstract class StringIds {
    
    public static int stringId1;
    public static int stringId2;
    public static int stringId3;
     
    static {
        StringIds.stringId1 = 0x7f0d0008;
        StringIds.stringId2 = 0x7f0d0009;
        StringIds.stringId3 = 0x7f0d000a;
    }
}

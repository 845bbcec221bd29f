/*
 * Holds eight public static int values in mutable fields, all assigned once by the static
 * initializer when the class is first initialized, so they read as zero before that point.
 */
package app.ads;

public abstract class StringIds {
    
    public static int stringId1;
    public static int stringId2;
    public static int stringId3;
    public static int helpDialog;
    public static int stats;
    public static int splash;
    public static int appName;
    public static int about;
     
    static {
        StringIds.stringId1 = 0x7f0d0008;
        StringIds.stringId2 = 0x7f0d0009;
        StringIds.stringId3 = 0x7f0d000a;
        StringIds.helpDialog = 0x7f0d000b;
        StringIds.stats = 0x7f0d000c;
        StringIds.splash = 0x7f0d000d;
        StringIds.appName = 0x7f0e0000;
        StringIds.about = 0x7f0e0001;
    }
}

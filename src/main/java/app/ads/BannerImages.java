package app.ads;

/**
 * Holds the house banner image ids (raw resources), continuing ViewIds' block after its last field.
 */
public abstract class BannerImages {
	public static int banner_backgammon1;
	public static int banner_backgammon_med;
	public static int banner_generic_large;
	public static int banner_backgammon_large1;


    static {
        // These are set once at class load. The four ids run consecutively, 0x7f0b0065 to
        // 0x7f0b0068, in field order.
        BannerImages.banner_backgammon1 = 0x7f0b0065;
        BannerImages.banner_backgammon_med = 0x7f0b0066;
        BannerImages.banner_generic_large = 0x7f0b0067;
        BannerImages.banner_backgammon_large1 = 0x7f0b0068;
    }
}

/*
 * Derives screen-dependent metrics, icon and frame bitmaps, theme colors and a tiled background
 * for an activity, and saves the chosen theme and status-bar mode in the activity's private
 * preferences. The constructor sizes everything once: it takes the shorter screen side to pick a
 * size class and a dp bucket, rescales density and scale from that bucket, and derives spacing
 * values and an icon set from the result. It then calls loadTheme and applyStatusBar, which go
 * through setTheme and setStatusBar, the same methods used for later changes. Subclasses supply
 * bitmap decoding, view creation and multi-window detection.
 */
package app.theme;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;

import java.io.InputStream;
import java.util.Timer;

import app.picker.InterceptScrollView;

import app.ads.ViewIds;

/**
 * The base constructor already calls the subclass's decodeStream, createDrawable and
 * isMultiWindow, so these must work before the subclass constructor body runs.
 */
public abstract class BaseTheme {
    /**
     * Three parallel tables indexed by theme number; setTheme reads entry newTheme from each, so
     * valid themes are 0 to 5.
     */
    public static final int[] primaryColors = {0xFF008000, 0xFF808000, 0xFF008080, 0xFF000080, 0xFF800080, 0xFF800000};
    public static final int[] primaryDarkColors = {0xBF006000, 0xBF606000, 0xBF006060, 0xBF101080, 0xBF800080, 0xBF800000};
    public static final int[] accentColors = {0xDF006000, 0xDF505000, 0xDF005050, 0xDF202070, 0xDF700070, 0xDF700000};
    /**
     * Colors are set by setTheme from the tables above; statusBarMode is the last mode given to
     * setStatusBar.
     */
    public int primaryColor, primaryDarkColor, accentColor, statusBarMode;
    public final int lightColor = 0xFFFFFF80, whiteColor = 0xFFFFFFFF, redColor = 0xFFFF0000;

    public final Activity activity;
    /**
     * new Handler() binds to the Looper of the constructing thread, and uiThread records that same
     * thread; constructing on a thread without a Looper makes new Handler() throw.
     */
    public final Handler handler;
    public final Thread uiThread;
    public final Timer timer;
    /**
     * Private copy of the given size; the constructor swaps and restores its fields, and setSize
     * updates them in place.
     */
    public final Size size;
    public final Window window;
    /**
     * Coarse screen class from 0 to 10, chosen in the constructor mainly from the shorter side in
     * pixels.
     */
    public final int sizeClass;
    public final int spacingSmall, spacingLarge, spacingMedium, spacingXLarge, spacingTiny;
    public final int strokeWidth, buttonHeight, buttonWidth, spacing;
    /**
     * Per-icon-set constants; each icon branch in the constructor sets all three together with the
     * frame, corner and edge bitmaps.
     */
    public final int sliceSize, sliceLength, sliceScale;
    public final Point shadowInsets, paddingBox;
    /**
     * Both start as the display density and are rescaled by the dp bucket; scale also carries a
     * per-bucket multiplier of 1, 1.25, 1.5 or 2 that density does not.
     */
    public float density, scale;
    /**
     * Holds DENSITY_DEFAULT during base construction; the subclasses overwrite it with the
     * display's densityDpi afterwards.
     */
    public int dpi;
    /**
     * gapX and gapY are 2.5 percent of the current width and height; themeMode stays -1 until
     * loadTheme runs.
     */
    public int gapX, gapY, themeMode;
    /**
     * Holds the shorter side in dp while the constructor picks a bucket, then the bucket width
     * itself: 320, 480, 600 or 800.
     */
    public int dpWidthBucket;
    public Size iconSize;
    public boolean needsRefresh, isCompact;
    /**
     * texture is the decoded texture of the current theme; setSize treats null here as a reason to
     * load the theme.
     */
    public Bitmap texture, primaryBitmap;
    public final Bitmap shadowBitmap, cornerBitmap, edgeBitmap;
    public Drawable backgroundDrawable;

    /**
     * The first three matrix rows are zero, so every output pixel is black, and the alpha row
     * keeps 0.38 of the source alpha, giving a translucent black silhouette of whatever it
     * filters.
     */
    public static final ColorMatrixColorFilter shadowFilter = new ColorMatrixColorFilter(new float[]{
            0.00f, 0.00f, 0.00f, 0.00f, 0.00f,
            0.00f, 0.00f, 0.00f, 0.00f, 0.00f,
            0.00f, 0.00f, 0.00f, 0.00f, 0.00f,
            0.00f, 0.00f, 0.00f, 0.38f, 0.00f
    });

    public BaseTheme(Activity activity, Timer timer, Size size) {
        this.activity = activity;
        this.handler = new Handler();
        this.uiThread = Thread.currentThread();
        this.timer = timer;
        // Copying keeps the swap below and later setSize calls away from the caller's object.
        this.size = new Size(size.width, size.height);
        window = activity.getWindow();
        scale = density = activity.getResources().getDisplayMetrics().density;
        dpi = DisplayMetrics.DENSITY_DEFAULT;
        texture = null;
        backgroundDrawable = null;
        themeMode = (-1);
        isCompact = needsRefresh = false;
        int longSide, bucketWidth, iconPixSize;
        float bucketRatio;

        // the size class and the dp bucket are taken from the shorter side
        if (this.size.height > this.size.width) {
            longSide = this.size.height;
            this.size.height = this.size.width;
            this.size.width = longSide;
        }
        // Shorter side in dp before any rescaling; e.g. 1080 pixels at density 3 gives 360.
        dpWidthBucket = (int) (this.size.height / density);

        // The shorter side decides the class and the longer side splits some ranges; e.g. 1080
        // exceeds 900 and gives 10, 768 with a longer side of 1280 gives 8, and 300 with 480 gives
        // 1.
        if (this.size.height >= 320) {
            if (this.size.height >= 480) {
                if (this.size.height >= 540) {
                    if (this.size.height >= 600) {
                        if (this.size.height >= 720) {
                            if (this.size.height > 800) {
                                if (this.size.height > 900)
                                    sizeClass = 10;
                                else sizeClass = 9;
                            } else {
                                if (this.size.width > 1024)
                                    sizeClass = 8;
                                else sizeClass = 7;
                            }
                        } else {
                            if (this.size.width > 800)
                                sizeClass = 6;
                            else sizeClass = 4;
                        }
                    } else sizeClass = 5;
                } else sizeClass = 3;
            } else sizeClass = 2;
        } else {
            if (this.size.width > 320)
                sizeClass = 1;
            else sizeClass = 0;
        }

        // Restores the orientation from the caller's size, so size again matches the screen as
        // given.
        this.size.width = size.width;
        this.size.height = size.height;
        // Truncated 2.5 percent of each side; a width of 1080 gives 27.
        gapX = (int) (size.width * 2.5 / 100.0);
        gapY = (int) (size.height * 2.5 / 100.0);

        // Each bucket multiplies density by dp width over bucket width. Example: 360 dp at density
        // 3 falls here, density becomes 3 × 360 / 320 = 3.375, scale equals it, and iconPixSize is
        // (int)(3.375 × 36) = 121.
        if (dpWidthBucket <= 360) {
            bucketWidth = 320;
            scale = density *= dpWidthBucket / 320.0f;
            iconPixSize = (int) (density * 36);
        } else if (dpWidthBucket <= 520) {
            bucketWidth = 480;
            scale = (density *= dpWidthBucket / 480.0f) * 1.25f;
            iconPixSize = (int) (scale * 36);
        } else if (dpWidthBucket <= 660) {
            bucketWidth = 600;
            bucketRatio = dpWidthBucket / 600.0f;
            // Uses density before rescaling; when it is exactly 1 the size stays 54 whatever the
            // ratio, e.g. 640 dp at density 1 gives 54 rather than 57.
            iconPixSize = density != 1 ? (int) (54 * density * bucketRatio) : 54;
            scale = (density *= bucketRatio) * 1.5f;
        } else {
            bucketWidth = 800;
            bucketRatio = dpWidthBucket / 800.0f;
            // Example: 800 dp at density 1 gives iconPixSize 72, density stays 1 and scale becomes
            // 2.
            iconPixSize = density != 1 ? (int) (72 * density * bucketRatio) : 72;
            scale = (density *= bucketRatio) * (2);
        }
        // From here on dpWidthBucket is the bucket width, not the measured dp width.
        dpWidthBucket = bucketWidth;
        // With scale 3.375, 12 becomes 41 and 25 becomes 84 after rounding.
        this.spacingSmall = Math.round(12 * scale);
        this.spacingLarge = Math.round(25 * scale);
        // Dividing by density leaves only the bucket multiplier, so this is 15 in the smallest
        // bucket, then 19, 23 and 30.
        this.spacingMedium = Math.round(15 * scale / density);
        this.spacingXLarge = Math.round(20 * scale);
        this.spacingTiny = Math.round(13 * scale);

        this.strokeWidth = Math.round(2 * scale);

        // Vertical offset of one scaled pixel with no horizontal offset.
        this.shadowInsets = new Point(0, Math.round(1 * scale));

        this.buttonHeight = Math.round(40 * scale);
        this.buttonWidth = Math.round(50 * scale);

        this.spacing = Math.round(10 * scale);

        this.paddingBox = new Point(spacing, spacing);

        // Thresholds 27, 36, 54 and 72 pick the icon set; the three smaller sets keep a fixed icon
        // size, while the two largest use iconPixSize and share the 144 frame pieces.
        if (iconPixSize <= 27) {
            primaryBitmap = decodeStream(activity.getResources().openRawResource(ViewIds.icon24));
            iconSize = new Size(24, 24);
            shadowBitmap = decodeStream(activity.getResources().openRawResource(ViewIds.frame_s24));
            cornerBitmap = decodeStream(activity.getResources().openRawResource(ViewIds.corner_s24));
            edgeBitmap = decodeStream(activity.getResources().openRawResource(ViewIds.edge_s24));
            sliceSize = 3;
            sliceLength = 7;
            sliceScale = 2;
        } else if (iconPixSize <= 36) {
            primaryBitmap = decodeStream(activity.getResources().openRawResource(ViewIds.icon36));
            iconSize = new Size(36, 36);
            shadowBitmap = decodeStream(activity.getResources().openRawResource(ViewIds.frame_s36));
            cornerBitmap = decodeStream(activity.getResources().openRawResource(ViewIds.corner_s36));
            edgeBitmap = decodeStream(activity.getResources().openRawResource(ViewIds.edge_s36));
            sliceSize = 4;
            sliceLength = 10;
            sliceScale = 2;
        } else if (iconPixSize <= 54) {
            primaryBitmap = decodeStream(activity.getResources().openRawResource(ViewIds.icon54));
            iconSize = new Size(54, 54);
            shadowBitmap = decodeStream(activity.getResources().openRawResource(ViewIds.frame_s54));
            cornerBitmap = decodeStream(activity.getResources().openRawResource(ViewIds.corner_s54));
            edgeBitmap = decodeStream(activity.getResources().openRawResource(ViewIds.edge_s54));
            sliceSize = 6;
            sliceLength = 15;
            sliceScale = 3;
        } else if (iconPixSize <= 72) {
            primaryBitmap = decodeStream(activity.getResources().openRawResource(ViewIds.icon72));
            iconSize = new Size(iconPixSize, iconPixSize);
            // For a source 72 pixels wide, the width becomes 72 / 72 × iconPixSize, so e.g. 60
            // gives a 60-pixel icon.
            if (iconPixSize != 72)
                primaryBitmap = Bitmap.createScaledBitmap(primaryBitmap, primaryBitmap.getWidth() / 72 * iconPixSize, primaryBitmap.getHeight() / 72 * iconPixSize, true);
            shadowBitmap = decodeStream(activity.getResources().openRawResource(ViewIds.frame_s144));
            cornerBitmap = decodeStream(activity.getResources().openRawResource(ViewIds.corner_s144));
            edgeBitmap = decodeStream(activity.getResources().openRawResource(ViewIds.edge_s144));
            sliceSize = 7;
            sliceLength = 20;
            sliceScale = 3;
        } else {
            primaryBitmap = decodeStream(activity.getResources().openRawResource(ViewIds.icon));
            iconSize = new Size(iconPixSize, iconPixSize);
            // Same against 144; e.g. the 121 from a 360 dp, density 3 screen gives a 121-pixel
            // icon from a 144-pixel source.
            if (iconPixSize != 144)
                primaryBitmap = Bitmap.createScaledBitmap(primaryBitmap, primaryBitmap.getWidth() / 144 * iconPixSize, primaryBitmap.getHeight() / 144 * iconPixSize, true);
            shadowBitmap = decodeStream(activity.getResources().openRawResource(ViewIds.frame_s144));
            cornerBitmap = decodeStream(activity.getResources().openRawResource(ViewIds.corner_s144));
            edgeBitmap = decodeStream(activity.getResources().openRawResource(ViewIds.edge_s144));
            sliceSize = 7;
            sliceLength = 20;
            sliceScale = 4;
        }

        // loadTheme runs after size is restored because the background shade uses size.height;
        // both calls read and rewrite the activity's preferences.
        loadTheme();
        applyStatusBar();
    }

    /**
     * Builds backgroundDrawable from the texture of themeMode, tiled in both directions, under a
     * radial shade; modes 1 to 5 select their own texture and any other value the default one.
     */
    private void createBackground()
    {
        int textureId;
        switch (themeMode) {
            case 1:
                textureId = ViewIds.texture2;
                break;
            case 2:
                textureId = ViewIds.texture3;
                break;
            case 3:
                textureId = ViewIds.texture4;
                break;
            case 4:
                textureId = ViewIds.texture5;
                break;
            case 5:
                textureId = ViewIds.texture6;
                break;
            default:
                textureId = ViewIds.texture;
                break;
        }

        // Replaces the previous texture each time the theme is loaded.
        texture = decodeStream(activity.getResources().openRawResource(textureId));
        BitmapDrawable tile = createDrawable(activity.getResources(), texture);
        tile.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
        // The shade runs from transparent to partly opaque black around a point centered
        // horizontally and 90 percent down, with radius 1.1 times the current height, so a size
        // change needs a rebuild.
        GradientDrawable shade = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0x00000000, 0x7F000000});
        shade.setGradientType(GradientDrawable.RADIAL_GRADIENT);
        shade.setGradientCenter(0.5f, 0.9f);
        shade.setGradientRadius(size.height * 1.1f);
        backgroundDrawable = new LayerDrawable(new Drawable[]{tile, shade});
    }

    /**
     * Converts a design value with scale, not the raw display density; with scale 3.375, dp(10) is
     * 34.
     */
    public int dp(int value) {
        return Math.round(value * scale);
    }

    /**
     * Joins the VM version, OS release, model, build ID, package name, versionName, manufacturer
     * and brand; any exception, such as an unknown package, returns null, so callers must handle
     * null.
     */
    public String userAgent() {
        try {
            String appVersion = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
            String modelName = Build.MODEL;
            String buildVersion = Build.VERSION.RELEASE;
            String buildId = Build.ID;
            return "Dalvik/" + System.getProperty("java.vm.version") + " (Linux; U; Android " + buildVersion + "; " + modelName + " Build/" + buildId + ") " + activity.getPackageName() + "/" + appVersion + " " + Build.MANUFACTURER + "/" + Build.BRAND;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Subclass factory hooks; the base class itself calls only decodeStream, createDrawable and
     * isMultiWindow.
     */
    public abstract Bitmap createBitmap(int width, int height, Bitmap.Config config);

    public abstract Bitmap decodeResource(Resources res, int id);

    public abstract Bitmap decodeStream(InputStream is);

    public abstract BitmapDrawable createDrawable(Resources res, Bitmap bitmap);

    public abstract InterceptScrollView createScrollView(Context ctx);

    public abstract WebView createWebView(Context ctx);

    public abstract void setupLayer(View view);

    public abstract boolean isMultiWindow();

    /**
     * Reapplies the stored theme, 0 if none is saved; through setTheme this writes the value back
     * and rebuilds the background.
     */
    protected void loadTheme() {
        setTheme(activity.getPreferences(Context.MODE_PRIVATE).getInt("theme", 0));
    }

    /**
     * The stored mode defaults to 1 when nothing is saved.
     */
    protected void applyStatusBar() {
        setStatusBar(statusBarMode = activity.getPreferences(Context.MODE_PRIVATE).getInt("statusbar", 1));
    }

    /**
     * Mode 2 or multi-window shows the status bar, mode 0 hides it, mode 1 shows it only in
     * portrait, any other value hides it; the mode is then saved synchronously with commit.
     */
    public void setStatusBar(int mode) {
        statusBarMode = mode;

        if (mode == 2 || isMultiWindow()) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else if (mode == 0) {
            window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else if (mode == 1) {
            // Portrait means width below height at call time; setSize does not call this method
            // again.
            if (size.width < size.height)
                window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            else
                window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        SharedPreferences.Editor editor = activity.getPreferences(Context.MODE_PRIVATE).edit();
        editor.putInt("statusbar", mode);
        editor.commit();
    }

    /**
     * newTheme must be 0 to 5; other values throw ArrayIndexOutOfBoundsException at the table
     * lookup.
     */
    public void setTheme(int newTheme) {
        themeMode = newTheme;

        SharedPreferences.Editor editor = activity.getPreferences(Context.MODE_PRIVATE).edit();
        editor.putInt("theme", newTheme);
        editor.commit();

        primaryColor = primaryColors[newTheme];
        primaryDarkColor = primaryDarkColors[newTheme];
        accentColor = accentColors[newTheme];

        // Runs last so themeMode is already set when the texture is chosen.
        createBackground();
    }

    /**
     * Updates size and gaps in place and reloads the theme when the size changed or no texture
     * exists, which rebuilds the background for the new height; sizeClass, spacing and icon values
     * stay as the constructor set them.
     */
    public void setSize(int width, int height) {
        boolean changed = !(size.width == width && size.height == height);

        size.width = width;
        size.height = height;
        gapX = (int) (width * 2.5 / 100.0);
        gapY = (int) (height * 2.5 / 100.0);

        if (texture == null || changed)
            loadTheme();
    }
}

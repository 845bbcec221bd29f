/*
 * Implements the BaseTheme hooks with plain framework calls: created and decoded bitmaps are
 * marked DENSITY_NONE so drawing does not rescale them by density, scroll and web views have
 * overscroll disabled, and layers use software rendering with bitmap filtering. Multi-window mode
 * is never reported, so setStatusBar decides from the mode and orientation alone.
 */
package app.theme;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.webkit.WebView;

import java.io.InputStream;
import java.util.Timer;

import app.picker.InterceptScrollView;

public class LegacyTheme extends BaseTheme {
    public LegacyTheme(Activity activity, Timer timer, Size size) {
        super(activity, timer, size);

        // Runs after the base constructor, so during base construction, including the first
        // setStatusBar call, dpi still holds DENSITY_DEFAULT.
        dpi = activity.getResources().getDisplayMetrics().densityDpi;
    }

    @Override
    public Bitmap createBitmap(int width, int height, Bitmap.Config config) {
        Bitmap res = Bitmap.createBitmap(width, height, config);
        res.setDensity(Bitmap.DENSITY_NONE);

        return res;
    }

    @Override
    public Bitmap decodeResource(Resources res, int id) {
        BitmapFactory.Options opts = new BitmapFactory.Options();

        // inScaled false keeps the resource at its stored pixel size instead of scaling it for
        // screen density; ARGB_8888 is only the preferred config.
        opts.inScaled = false;
        opts.inPreferredConfig = Bitmap.Config.ARGB_8888;

        Bitmap bmp = BitmapFactory.decodeResource(res, id, opts);
        // A failed decode returns null, which is passed on unchanged.
        if (bmp != null)
            bmp.setDensity(Bitmap.DENSITY_NONE);

        return bmp;
    }

    @Override
    public Bitmap decodeStream(InputStream is) {
        // decodeStream may return null for an unreadable stream, which is handed on as it is.
        Bitmap res = BitmapFactory.decodeStream(is);
        if (res != null)
            res.setDensity(Bitmap.DENSITY_NONE);

        return res;
    }

    @Override
    public BitmapDrawable createDrawable(Resources res, Bitmap bmp) {
        return new BitmapDrawable(res, bmp);
    }

    @Override
    public InterceptScrollView createScrollView(Context ctx) {
        InterceptScrollView v = new InterceptScrollView(ctx);
        v.setOverScrollMode(View.OVER_SCROLL_NEVER);

        return v;
    }

    @Override
    public WebView createWebView(Context ctx) {
        WebView v = new WebView(ctx);
        v.setOverScrollMode(View.OVER_SCROLL_NEVER);

        return v;
    }

    @Override
    public void setupLayer(View v) {
        Paint paint = new Paint();
        paint.setFilterBitmap(true);
        // The Paint's filtering applies when the software layer is drawn.
        v.setLayerType(View.LAYER_TYPE_SOFTWARE, paint);
    }

    @Override
    public boolean isMultiWindow() {
        return false;
    }
}

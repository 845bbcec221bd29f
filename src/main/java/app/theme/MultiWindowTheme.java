/*
 * Provides the same decoding, view and layer hooks as the legacy variant, but reports multi-window
 * mode from the activity, so setStatusBar keeps the status bar visible while the activity is in
 * multi-window mode. dpi is replaced with the display's densityDpi after the base constructor, so
 * it is DENSITY_DEFAULT during base construction.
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

public class MultiWindowTheme extends BaseTheme {
    public MultiWindowTheme(Activity activity, Timer timer, Size size) {
        super(activity, timer, size);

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

        // inScaled false keeps the stored pixel size; ARGB_8888 is only the preferred config.
        opts.inScaled = false;
        opts.inPreferredConfig = Bitmap.Config.ARGB_8888;

        Bitmap bmp = BitmapFactory.decodeResource(res, id, opts);
        if (bmp != null)
            bmp.setDensity(Bitmap.DENSITY_NONE);

        return bmp;
    }

    @Override
    public Bitmap decodeStream(InputStream is) {
        // A null result from an unreadable stream is returned as is.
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
        // Bitmap filtering applies when the software layer is drawn.
        Paint paint = new Paint();
        paint.setFilterBitmap(true);
        v.setLayerType(View.LAYER_TYPE_SOFTWARE, paint);
    }

    @Override
    public boolean isMultiWindow() {
        // Also called from the base constructor through applyStatusBar; this works because
        // BaseTheme assigns activity before anything else.
        return activity.isInMultiWindowMode();
    }
}

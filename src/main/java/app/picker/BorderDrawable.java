/*
 * Draws a frame around its bounds from the outer band of one bitmap, leaving the middle empty. The
 * constructor cuts the bitmap into four inset-sized corner squares and four edge strips, each
 * wrapped in a BitmapDrawable. onBoundsChange pins the corners at fixed size to the corners of the
 * bounds and stretches the edge strips between them. draw, setAlpha and setColorFilter forward to
 * all eight pieces, which keep their own bounds, so bounds must be set before drawing.
 */
package app.picker;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

public class BorderDrawable extends Drawable {
    /**
     * Corner pieces are inset pixels square; edge pieces span a side of the bitmap minus both
     * corners.
     */
    private final Drawable topLeft, topRight, bottomRight, bottomLeft, top,
            left, bottom, right;
    private final int inset;
    /**
     * Reports no changing configurations, and newDrawable hands back this same instance instead of
     * building a new drawable.
     */
    private final ConstantState constantState = new ConstantState() {
        @Override
        public int getChangingConfigurations() {
            return 0;
        }

        @Override
        public Drawable newDrawable() {
            return BorderDrawable.this;
        }
    };

    public BorderDrawable(final Resources resources, final Bitmap bitmap,
            final int inset) {
        // An inset below one would give empty slices, which Bitmap.createBitmap cannot cut.
        if (inset < 1)
            throw new IllegalArgumentException();

        final int width = bitmap.getWidth(), height = bitmap.getHeight();

        // Both sides must exceed twice the inset so the edge strips keep a positive length; a
        // 10x10 bitmap with inset 5 is rejected, while 11x11 gives 1-pixel strips.
        if (width <= inset * 2 || height <= inset * 2)
            throw new IllegalArgumentException();

        this.inset = inset;

        // Corners are inset-by-inset squares from each bitmap corner; a 20x20 bitmap with inset 5
        // gives squares at (0,0), (15,0), (15,15) and (0,15).
        topLeft = new BitmapDrawable(resources, Bitmap.createBitmap(bitmap,
                0, 0, inset, inset));
        topRight = new BitmapDrawable(resources, Bitmap.createBitmap(bitmap,
                width - inset, 0, inset, inset));
        bottomRight = new BitmapDrawable(resources, Bitmap.createBitmap(
                bitmap, width - inset, height - inset, inset, inset));
        bottomLeft = new BitmapDrawable(resources, Bitmap.createBitmap(bitmap,
                0, height - inset, inset, inset));

        // Edge strips exclude the corners: with the same 20x20 bitmap and inset 5, left and right
        // are 5x10 and top and bottom are 10x5.
        left = new BitmapDrawable(resources, Bitmap.createBitmap(bitmap, 0,
                inset, inset, height - inset * 2));
        top = new BitmapDrawable(resources, Bitmap.createBitmap(bitmap,
                inset, 0, width - inset * 2, inset));
        right = new BitmapDrawable(resources, Bitmap.createBitmap(bitmap,
                width - inset, inset, inset, height - inset * 2));
        bottom = new BitmapDrawable(resources, Bitmap.createBitmap(bitmap,
                inset, height - inset, width - inset * 2, inset));
    }

    @Override
    public void draw(final Canvas canvas) {
        // The order does not matter while the bounds are at least twice the inset each way, since
        // the pieces then do not overlap.
        topLeft.draw(canvas);
        topRight.draw(canvas);
        bottomRight.draw(canvas);
        bottomLeft.draw(canvas);
        left.draw(canvas);
        top.draw(canvas);
        right.draw(canvas);
        bottom.draw(canvas);
    }

    @Override
    public ConstantState getConstantState() {
        return constantState;
    }

    @Override
    public int getOpacity() {
        // Translucent because the middle is left empty and bitmap pixels may carry alpha.
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    protected void onBoundsChange(final Rect bounds) {
        // Corners keep their inset size at any bounds; bounds (0,0,100,60) with inset 5 put them
        // at x 0..5 and 95..100, y 0..5 and 55..60.
        topLeft.setBounds(bounds.left, bounds.top, bounds.left + inset,
                bounds.top + inset);
        topRight.setBounds(bounds.right - inset, bounds.top, bounds.right,
                bounds.top + inset);
        bottomRight.setBounds(bounds.right - inset, bounds.bottom - inset,
                bounds.right, bounds.bottom);
        bottomLeft.setBounds(bounds.left, bounds.bottom - inset, bounds.left
                + inset, bounds.bottom);
        // Edges fill the gaps between corners: in that example top and bottom span x 5..95 and
        // left and right span y 5..55, so the strips are scaled.
        left.setBounds(bounds.left, bounds.top + inset, bounds.left + inset,
                bounds.bottom - inset);
        top.setBounds(bounds.left + inset, bounds.top, bounds.right - inset,
                bounds.top + inset);
        right.setBounds(bounds.right - inset, bounds.top + inset, bounds.right,
                bounds.bottom - inset);
        bottom.setBounds(bounds.left + inset, bounds.bottom - inset,
                bounds.right - inset, bounds.bottom);
        super.onBoundsChange(bounds);
    }

    @Override
    public void setAlpha(final int alpha) {
        // Alpha and color filter go to each piece because this drawable paints nothing itself.
        topLeft.setAlpha(alpha);
        topRight.setAlpha(alpha);
        bottomRight.setAlpha(alpha);
        bottomLeft.setAlpha(alpha);
        left.setAlpha(alpha);
        top.setAlpha(alpha);
        right.setAlpha(alpha);
        bottom.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(final ColorFilter cf) {
        topLeft.setColorFilter(cf);
        topRight.setColorFilter(cf);
        bottomRight.setColorFilter(cf);
        bottomLeft.setColorFilter(cf);
        left.setColorFilter(cf);
        top.setColorFilter(cf);
        right.setColorFilter(cf);
        bottom.setColorFilter(cf);
    }
}

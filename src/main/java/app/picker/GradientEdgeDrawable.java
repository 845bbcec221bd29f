/*
 * Draws a shadow-like fade along one edge of whatever bounds it is given: an opaque black band
 * that fades to transparent over a fixed thickness. The constructor validates the thickness and
 * orientation and builds an inner GradientDrawable. onBoundsChange then sizes that inner drawable
 * to a strip against the edge where the gradient starts. Drawing, alpha and color filter are all
 * passed straight to the inner drawable.
 */
package app.picker;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.GradientDrawable.Orientation;

/**
 * Creates a semi-transparent gradient meant to be overlayed on an edge.
 */
public class GradientEdgeDrawable extends Drawable {
    /**
     * Inner drawable that does all the painting; its bounds are only the edge strip, not the full
     * bounds of this drawable.
     */
    private final GradientDrawable gradient;
    private final int thickness;
    private final Orientation orientation;

    /**
     * newDrawable hands back this same instance, not a copy, so every holder shares its bounds,
     * alpha and filter.
     */
    private final ConstantState constantState = new ConstantState() {
        @Override
        public Drawable newDrawable() {
            return GradientEdgeDrawable.this;
        }

        @Override
        public int getChangingConfigurations() {
            return 0;
        }
    };

    public GradientEdgeDrawable(int thickness, Orientation orientation) {
        // A thickness of zero or less would give an empty or inverted strip, so it is rejected.
        if (thickness <= 0) {
            throw new IllegalArgumentException();
        }
        this.thickness = thickness;

        // Only the four axis-aligned orientations are accepted, because onBoundsChange has a strip
        // placement for each of them and no other; diagonal orientations throw.
        if (orientation != Orientation.TOP_BOTTOM && orientation != Orientation.BOTTOM_TOP
            && orientation != Orientation.LEFT_RIGHT && orientation != Orientation.RIGHT_LEFT)
        {
            throw new IllegalArgumentException();
        }
        this.orientation = orientation;

        // The colors run from opaque black through half alpha to fully transparent, in the
        // direction of the orientation, so the dark end sits on the edge.
        gradient = new GradientDrawable(orientation, new int[] {0xff000000, 0x7f000000, 0x00000000});
        gradient.setShape(GradientDrawable.RECTANGLE);
    }

    @Override
    public void draw(Canvas canvas) {
        gradient.draw(canvas);
    }

    @Override
    public ConstantState getConstantState() {
        return constantState;
    }

    @Override
    public int getOpacity() {
        // Return PixelFormat.OPAQUE for completely opaque.
        // Return PixelFormat.TRANSPARENT for completely transparent.
        // Or something else to signal undefined (meaning, translucency is assumed).
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        // For bounds (0,0,200,100) with thickness 10, TOP_BOTTOM gives the strip (0,0,200,10) and
        // BOTTOM_TOP gives (0,90,200,100).
        if (orientation == Orientation.TOP_BOTTOM) {
            gradient.setBounds(bounds.left, bounds.top, bounds.right, bounds.top + thickness);
        } else if (orientation == Orientation.BOTTOM_TOP) {
            gradient.setBounds(bounds.left, bounds.bottom - thickness, bounds.right, bounds.bottom);
        } else if (orientation == Orientation.LEFT_RIGHT) {
            gradient.setBounds(bounds.left, bounds.top, bounds.left + thickness, bounds.bottom);
        } else if (orientation == Orientation.RIGHT_LEFT) {
            gradient.setBounds(bounds.right - thickness, bounds.top, bounds.right, bounds.bottom);
        }
    }

    @Override
    public void setAlpha(int alpha) {
        gradient.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        gradient.setColorFilter(colorFilter);
    }
}

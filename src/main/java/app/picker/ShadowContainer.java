/*
 * Frame whose background is a rounded rectangle in the theme's primary dark color inside a border
 * cut from the theme's edge bitmap, with padding of twice the slice length so children sit within
 * the border.
 */
package app.picker;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.PaintDrawable;
import android.widget.FrameLayout;
import app.theme.BaseTheme;

public class ShadowContainer extends FrameLayout {
    public ShadowContainer(final Context context, final BaseTheme pickerConfig) {
        super(context);
        final int sliceLength = pickerConfig.sliceLength;
        final int padding = sliceLength * 2;
        // A slice length of 4 gives padding 8 and border inset 9, so the edge bitmap must be wider
        // and taller than 18 pixels or BorderDrawable throws.
        final BorderDrawable border = new BorderDrawable(context
                .getResources(), pickerConfig.edgeBitmap, padding + 1);
        // add the shape of the view
        final PaintDrawable background = new PaintDrawable(
                pickerConfig.primaryDarkColor);
        background.setCornerRadius(sliceLength - 1);
        final LayerDrawable layer = new LayerDrawable(new Drawable[] {
                background, border });
        // The fill is inset by the slice length plus one, 5 pixels in that example, so it sits
        // inside the outer part of the border.
        layer.setLayerInset(0, sliceLength + 1, sliceLength + 1,
                sliceLength + 1, sliceLength + 1);
        // apply the background
        setBackgroundDrawable(layer);
        setPadding(padding, padding, padding, padding);
    }
}

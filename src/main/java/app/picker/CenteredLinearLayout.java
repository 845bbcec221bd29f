/*
 * Centers its content on screens wider than the display is tall by setting equal left and right
 * padding before each measure.
 */
package app.picker;

import android.content.Context;
import android.widget.LinearLayout;

public class CenteredLinearLayout extends LinearLayout {
    public CenteredLinearLayout(final Context context) {
        super(context);
    }

    @Override
    protected void onMeasure(final int widthMeasureSpec,
            final int heightMeasureSpec) {
        final int width = MeasureSpec.getSize(widthMeasureSpec), height = getContext()
                .getResources().getDisplayMetrics().heightPixels;
        // The padding is a third of the excess width: width 1200 and display height 600 give 200
        // pixels per side; portrait gets none.
        final int padding = height < width ? (width - height) / 3 : 0;
        setPadding(padding, 0, padding, 0);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}

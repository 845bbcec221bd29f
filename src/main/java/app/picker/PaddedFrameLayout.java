/*
 * Frame layout that stretches every visible child to fill its padded area, ignoring child sizes
 * and gravity, and ties the first child's enabled and focusable state to its own.
 */
package app.picker;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

public class PaddedFrameLayout extends FrameLayout {
    public PaddedFrameLayout(final Context context) {
        super(context);
    }

    @Override
    protected void onLayout(final boolean changed, final int left,
            final int top, final int right, final int bottom) {
        final int count = getChildCount();
        // get the padded bounds
        final int parentLeft = getPaddingLeft(), parentRight = right - left
                - getPaddingRight(), parentTop = getPaddingTop(), parentBottom = bottom
                - top - getPaddingBottom();
        for (int i = 0; i < count; i++) {
            final View childView = getChildAt(i);
            if (childView.getVisibility() != GONE)
                // layout the child element
                childView.layout(parentLeft, parentTop, parentRight,
                        parentBottom);
        }
    }

    @Override
    public void setEnabled(final boolean enabled) {
        super.setEnabled(enabled);
        if (getChildCount() > 0) {
            final View child = getChildAt(0);
            child.setEnabled(enabled);
            // A focused child stays focusable when disabled, so disabling does not take its focus
            // away; enabling always makes it focusable.
            if (!child.hasFocus() || enabled)
                child.setFocusable(enabled);
        }
    }
}

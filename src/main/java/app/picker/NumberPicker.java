/*
 * Row of digit wheels, one WheelView per digit, that together show and edit a non-negative decimal
 * number with the most significant digit on the left. Changes from any wheel go to one optional
 * listener. Typing a digit moves focus one wheel right and delete moves it one wheel left. Over
 * the wheels it draws shading: fades at top and bottom, tinted bars at both edges and a tinted box
 * with a shadow around the center line, all sized in onSizeChanged from the first wheel's line
 * height.
 */
package app.picker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.PaintDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.view.KeyEvent;
import android.view.View;
import android.widget.LinearLayout;

public class NumberPicker extends LinearLayout {
    /**
     * The fills are the tinted parts recolored by setTint; each layer stacks a fill under a
     * DividerDrawable.
     */
    private final PaintDrawable topFill, bottomFill, centerFill;
    private final Drawable topLayer, bottomLayer, centerLayer;
    private final GradientDrawable topGradient, bottomGradient, middleGradient,
            centerGradient;
    /**
     * Receives changes from every wheel; while null, changes are dropped.
     */
    WheelView.ChangeListener changeListener;

    public NumberPicker(final Context context, final int digits) {
        super(context);
        super.setOrientation(LinearLayout.HORIZONTAL);

        // At most nine digits keeps the largest value, 999999999, inside an int.
        if (digits < 1 || digits > 9)
            throw new IllegalArgumentException();

        // pass through change events
        final WheelView.ChangeListener listener = new WheelView.ChangeListener() {
            @Override
            public void onValueChanged(final WheelView wheel, final int value) {
                if (changeListener != null)
                    changeListener.onValueChanged(wheel, value);
            }
        };

        // create and initialize the wheel views
        for (int i = 0; i < digits; i++) {
            // create the wheel view
            final WheelView next = new WheelView(context);
            next.setChangeListener(listener);
            // focusable by keys only
            next.setFocusable(true);
            // Focus comes from keys only, so touching a wheel does not focus it.
            next.setFocusableInTouchMode(false);
            final StateListDrawable background = new StateListDrawable();
            // focused background
            final ShapeDrawable focused = new PaintDrawable(0xFFAFAFAF);
            focused.setShape(new RectShape());
            // general background
            final ShapeDrawable normal = new PaintDrawable(0xFFFFFFFF);
            normal.setShape(new RectShape());
            // set the background states
            background.addState(new int[] { android.R.attr.state_focused,
                    android.R.attr.state_enabled }, focused);
            background.addState(new int[] {}, normal);
            // apply the background
            next.setBackgroundDrawable(background);
            // layout the picker horizontally
            final LayoutParams layout = new LayoutParams(
                    LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            // Equal weights split the row width evenly among the wheels, with a 1-pixel gap around
            // each.
            layout.setMargins(1, 1, 1, 1);
            layout.weight = 1;
            super.addView(next, layout);
        }
        // ARGB colors: the top fade runs from darkest at the edge to clear, the bottom one mirrors
        // it, and the middle one darkens both ends of the full height.
        final int[] topColors = new int[] { 0x9f000000, 0x5F000000, 0x00000000 };
        topGradient = new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM, topColors);
        final int[] bottomColors = new int[] { 0x00000000, 0x5F000000,
                0x9f000000 };
        bottomGradient = new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM, bottomColors);
        final int[] middleColors = new int[] { 0x9f000000, 0x00000000,
                0x00000000, 0x9f000000 };
        middleGradient = new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM, middleColors);
        topFill = new PaintDrawable();
        topLayer = new LayerDrawable(new Drawable[] { topFill,
                new DividerDrawable(10, true, false) });
        bottomFill = new PaintDrawable();
        bottomLayer = new LayerDrawable(new Drawable[] { bottomFill,
                new DividerDrawable(10, false, true) });
        centerFill = new PaintDrawable();
        centerLayer = new LayerDrawable(new Drawable[] { centerFill,
                new DividerDrawable(10, true, true) });
        centerGradient = new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM,
                new int[] { 0x5F000000, 0x00000000 });
        // Starts with a black tint at the fixed fill alpha.
        setTint(0);
    }

    private void focusNext() {
        final View focused = getFocusedChild();
        if (focused == null)
            return;
        final int count = getChildCount();
        // The last wheel has no next one, so focus stays on it.
        for (int i = 0; i < count - 1; i++)
            if (focused == getChildAt(i)) {
                // focus the next element
                final View next = getChildAt(i + 1);
                if (next != null)
                    next.requestFocus();
                return;
            }
    }

    private void focusPrevious() {
        final View focused = getFocusedChild();
        if (focused == null)
            return;
        final int count = getChildCount();
        // Starts at 1 because the first wheel has no previous one.
        for (int i = 1; i < count; i++)
            if (focused == getChildAt(i)) {
                // focus the previous element
                final View previous = getChildAt(i - 1);
                if (previous != null)
                    previous.requestFocus();
                return;
            }
    }

    public void setDisplayedValue(int value) {
        if (value < 0)
            throw new IllegalArgumentException();
        // Digits are taken from the right: 407 on four wheels gives 7, 0, 4, 0 from right to left,
        // and digits beyond the wheel count are dropped; same split as setValue but through
        // scrollToValue.
        for (int i = getChildCount() - 1; i >= 0; i--, value /= 10)
            ((WheelView) getChildAt(i)).scrollToValue(value % 10);
    }

    @Override
    protected void dispatchDraw(final Canvas canvas) {
        // Shading is drawn after the children so it lies over the wheels.
        super.dispatchDraw(canvas);
        // show fades
        topGradient.draw(canvas);
        bottomGradient.draw(canvas);
        middleGradient.draw(canvas);
        // show lines
        topLayer.draw(canvas);
        bottomLayer.draw(canvas);
        // show highlight
        centerGradient.draw(canvas);
        centerLayer.draw(canvas);
    }

    @Override
    public boolean dispatchKeyEvent(final KeyEvent event) {
        final boolean handled = super.dispatchKeyEvent(event);
        // The focused wheel has already had the key, so focus moves only after the digit or delete
        // has gone to the current wheel.
        if (event.getAction() == KeyEvent.ACTION_DOWN)
            // check if the event must move focus
            if (event.getKeyCode() == KeyEvent.KEYCODE_DEL)
                focusPrevious();
            else {
                final int unicode = event.getUnicodeChar();
                if (unicode >= '0' && unicode <= '9')
                    focusNext();
            }
        return handled;
    }

    public int getValue() {
        int total = 0;
        final int count = getChildCount();
        for (int i = 0; i < count; i++)
            total = total * 10 + ((WheelView) getChildAt(i)).getValue();
        return total;
    }

    @Override
    protected void onSizeChanged(final int w, final int h, final int ow,
            final int oh) {
        // The first wheel always exists since the constructor requires at least one digit.
        final WheelView wheel = ((WheelView) getChildAt(0));
        final int lineHeight = Math.round(wheel.getLineHeight());
        // A line height of 50 gives a gradient height of 20 and a bevel height of 10.
        final int gradientHeight = Math.round(lineHeight * .4f);
        final int bevelHeight = Math.round(lineHeight * .2f);
        // place pure color above and below the wheel
        topLayer.setBounds(0, 0, w, bevelHeight);
        bottomLayer.setBounds(0, h - bevelHeight, w, h);
        // place the gradients
        topGradient.setBounds(0, 0, w, gradientHeight);
        bottomGradient.setBounds(0, h - gradientHeight, w, h);
        middleGradient.setBounds(0, 0, w, h);
        // draw a box around the selected item
        final int top = (h - lineHeight) / 2;
        final int bottom = top + lineHeight;
        centerLayer.setBounds(0, top, w, bottom);
        centerGradient.setBounds(0, bottom - 1, w,
                top + (int) (lineHeight * 1.1f));
    }

    public void setChangeListener(final WheelView.ChangeListener listener) {
        changeListener = listener;
    }

    public void setTextSize(final float textSize) {
        final int count = getChildCount();
        for (int i = 0; i < count; i++)
            ((WheelView) getChildAt(i)).setTextSize(textSize);
    }

    public void setTint(final int tint) {
        // Keeps the tint's RGB and forces alpha to 0x3F; 0xFF336699 becomes 0x3F336699.
        final int color = (tint & 0xFFFFFF) | 0x3F000000;
        topFill.getPaint().setColor(color);
        bottomFill.getPaint().setColor(color);
        centerFill.getPaint().setColor(color);
        invalidate();
    }

    public void setValue(int value) {
        if (value < 0)
            throw new IllegalArgumentException();
        for (int i = getChildCount() - 1; i >= 0; i--, value /= 10)
            ((WheelView) getChildAt(i)).setValue(value % 10);
    }
}

/*
 * Layout that takes focus itself and hands it to a chosen child whenever it or its window gains
 * focus, and ignores key and touch input while disabled. setDefaultView also routes left, right
 * and down focus navigation to that child.
 */
package app.picker;

import android.content.Context;
import android.graphics.Rect;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

public abstract class DefaultFocusLinearLayout extends LinearLayout {
    private int defaultViewId = View.NO_ID;

    public DefaultFocusLinearLayout(final Context context) {
        super(context);
        setFocusable(true);
        setFocusableInTouchMode(true);
    }

    @Override
    public boolean dispatchKeyEvent(final KeyEvent event) {
        // While disabled the key is reported unhandled and never reaches the children.
        return !isEnabled() ? false : super.dispatchKeyEvent(event);
    }

    @Override
    public boolean dispatchTouchEvent(final MotionEvent ev) {
        if (!isEnabled())
            return false;
        // A touch first pulls focus here, which onFocusChanged then passes to the default child.
        if (!hasFocus())
            requestFocus();
        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onFocusChanged(final boolean gainFocus,
            final int direction, final Rect previouslyFocusedRect) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
        // With no children findViewById could only match this layout itself, hence both guards; a
        // default of NO_ID finds no view.
        if (gainFocus && getChildCount() > 0) {
            final View view = findViewById(defaultViewId);
            if (view != null && view != this)
                view.requestFocus();
        }
    }

    @Override
    public void onWindowFocusChanged(final boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Regaining window focus reruns the default-focus logic as if this view had just gained
        // focus.
        if (hasFocus)
            onFocusChanged(true, 0, null);
    }

    public void setDefaultView(final int defaultViewId) {
        this.defaultViewId = defaultViewId;
        setNextFocusLeftId(defaultViewId);
        setNextFocusRightId(defaultViewId);
        setNextFocusDownId(defaultViewId);
    }
}

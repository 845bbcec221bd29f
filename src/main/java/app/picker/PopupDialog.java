/*
 * Dialog whose window sits over an anchor view at the anchor's width, with its bottom edge on the
 * anchor's bottom edge. It closes on up, menu or back when that key did not move focus. The
 * position is computed when the dialog starts and again whenever updatePosition is called. Touches
 * outside the window are passed to the windows behind it.
 */
package app.picker;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import app.theme.BaseTheme;

public class PopupDialog extends Dialog {
    private final View anchorView;
    private View lastFocused;
    private BaseTheme pickerConfig;

    public PopupDialog(final Context context, final View anchorView,
            final int theme, final BaseTheme pickerConfig) {
        super(context, theme);
        this.anchorView = anchorView;
        this.pickerConfig = pickerConfig;
    }

    public void updatePosition() {
        // measure the content at the anchor's width
        final View decorView = getWindow().getDecorView();
        // Measured at exactly the anchor's width and at most its height, so the height is capped
        // by the anchor.
        decorView.measure(
                View.MeasureSpec.makeMeasureSpec(anchorView.getWidth(),
                        View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(anchorView.getHeight(),
                        View.MeasureSpec.AT_MOST));
        final int anchorLocation[] = new int[2];
        // get the location of the anchor
        if (!pickerConfig.isMultiWindow())
            anchorView.getLocationOnScreen(anchorLocation);
        else
            anchorView.getLocationInWindow(anchorLocation);
        // align the window with the bottom edge of the anchor
        final WindowManager.LayoutParams windowparams = getWindow()
                .getAttributes();
        windowparams.width = anchorView.getWidth();
        windowparams.height = decorView.getMeasuredHeight();
        windowparams.x = anchorLocation[0];
        // The bottom edges line up: an anchor at y 100 and 400 high with content 150 high gives y
        // 350.
        windowparams.y = anchorLocation[1] + anchorView.getHeight()
                - windowparams.height;
        windowparams.gravity = Gravity.LEFT | Gravity.TOP;
        windowparams.flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        // update the window
        getWindow().setAttributes(windowparams);
    }

    @Override
    public boolean dispatchKeyEvent(final KeyEvent event) {
        boolean handled = super.dispatchKeyEvent(event);
        if (!handled) {
            final View focus = getWindow().getDecorView() == null ? null
                    : getWindow().getDecorView().findFocus();
            switch (event.getAction()) {
            case KeyEvent.ACTION_DOWN:
                // store which element is focused when the button is pressed
                lastFocused = focus;
                break;
            case KeyEvent.ACTION_UP:
                // Unchanged focus between press and release means the key did not navigate, so up,
                // menu or back closes the dialog, for example up on the topmost item.
                if (lastFocused == focus)
                    switch (event.getKeyCode()) {
                    case KeyEvent.KEYCODE_DPAD_UP:
                    case KeyEvent.KEYCODE_MENU:
                    case KeyEvent.KEYCODE_BACK:
                        // the key did not move focus, so close the drawer
                        dismiss();
                        handled = true;
                    }
                break;
            }
        }
        // Menu and back are always reported handled, even when the dialog stays open.
        return handled
                | (event.getKeyCode() == KeyEvent.KEYCODE_MENU || event
                        .getKeyCode() == KeyEvent.KEYCODE_BACK);
    }

    @Override
    protected void onStart() {
        // Positioned each time it starts, so it follows the anchor even if that moved while
        // hidden.
        updatePosition();
    }

    @Override
    public void onWindowFocusChanged(final boolean isFocused) {
        // render to ensure correct focus is drawn
        getWindow().getDecorView().invalidate();
    }
}

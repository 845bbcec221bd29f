/*
 * Hosts a content view and shows a drawer view in a PopupDialog anchored over it, opened and
 * closed by keys and touches. The drawer counts as open exactly while the dialog is showing.
 * setDrawerOpen shows or dismisses the dialog, then moves focus to the drawer or back to the
 * content. Two touch flags let a touch that closes the drawer block further toggles until that
 * gesture ends. After a size change the dialog is repositioned on a later message.
 */
package app.picker;

import android.content.Context;
import android.graphics.Rect;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import app.theme.BaseTheme;

public class DrawerFrame extends FrameLayout {
    private View contentView, drawerView;
    private final PopupDialog dialog;
    private AnimationDriver animationSequence;
    /**
     * touchHandled records whether the children consumed the current gesture's down event and is
     * cleared on up or cancel; closeOnTouch records whether that gesture began with the drawer
     * open.
     */
    private boolean touchHandled = false, closeOnTouch = false;

    public DrawerFrame(final Context context, final int theme,
            final BaseTheme pickerConfig) {
        super(context);
        setFocusable(true);
        setFocusableInTouchMode(true);
        dialog = new PopupDialog(context, this, theme, pickerConfig);
    }

    private void updateFocus() {
        // Content only takes focus back if this frame holds focus, so closing does not pull focus
        // from elsewhere.
        if (isDrawerOpen()) {
            if (drawerView != null)
                drawerView.requestFocus();
        } else if (hasFocus() && contentView != null)
            contentView.requestFocus();
    }

    public void close() {
        setDrawerOpen(false);
    }

    public boolean isDrawerOpen() {
        return dialog.isShowing();
    }

    public void setDrawerOpenIfAllowed(final boolean opened) {
        // Toggling is blocked only during a consumed gesture that began with the drawer open. On
        // that down event touchHandled is still false from the previous gesture, so the close
        // itself goes through.
        if (!(touchHandled && closeOnTouch))
            setDrawerOpen(opened);
    }

    @Override
    public boolean dispatchKeyEvent(final KeyEvent event) {
        // remove volume keys
        if (event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_UP
                || event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_DOWN
                || event.getKeyCode() == KeyEvent.KEYCODE_VOLUME_MUTE
                || event.getKeyCode() == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD
                || event.getKeyCode() == KeyEvent.KEYCODE_MEDIA_REWIND
                // removed media keys
                || event.getKeyCode() == KeyEvent.KEYCODE_MEDIA_NEXT
                || event.getKeyCode() == KeyEvent.KEYCODE_MEDIA_STOP
                || event.getKeyCode() == KeyEvent.KEYCODE_MEDIA_PREVIOUS
                || event.getKeyCode() == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE
                || event.getKeyCode() == KeyEvent.KEYCODE_MEDIA_PLAY
                || event.getKeyCode() == KeyEvent.KEYCODE_MEDIA_PAUSE
                // removed other keys
                || event.getKeyCode() == KeyEvent.KEYCODE_MEDIA_RECORD
                || event.getKeyCode() == KeyEvent.KEYCODE_MUTE
                || event.getKeyCode() == KeyEvent.KEYCODE_MEDIA_CLOSE
                || event.getKeyCode() == KeyEvent.KEYCODE_MEDIA_EJECT)
            return false;
        // dispatch default key events
        boolean handled = super.dispatchKeyEvent(event);
        // Only releases the children did not handle drive the drawer, so a key acts once per
        // press.
        if (!handled && event.getAction() == KeyEvent.ACTION_UP) {
            // down opens, up and back close, menu toggles the drawer
            switch (event.getKeyCode()) {
            // open drawer
            case KeyEvent.KEYCODE_DPAD_DOWN:
                if (!isDrawerOpen()) {
                    setDrawerOpenIfAllowed(true);
                    handled = true;
                }
                break;
            // close drawer
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_BACK:
                if (isDrawerOpen()) {
                    setDrawerOpenIfAllowed(false);
                    handled = true;
                }
                break;
            // toggle drawer
            case KeyEvent.KEYCODE_MENU:
                setDrawerOpenIfAllowed(!isDrawerOpen());
                handled = true;
                break;
            }
        }
        // always consume menu and back
        handled |= event.getKeyCode() == KeyEvent.KEYCODE_MENU
                || event.getKeyCode() == KeyEvent.KEYCODE_BACK;
        return handled;
    }

    @Override
    public boolean dispatchTouchEvent(final MotionEvent event) {
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            // A touch anywhere while the drawer is open closes it, and the touch still goes on to
            // the children.
            if (isDrawerOpen()) {
                closeOnTouch = true;
                setDrawerOpenIfAllowed(false);
            } else
                closeOnTouch = false;
            // Stored so that, if children took the touch, later toggles in this gesture are
            // blocked.
            touchHandled = super.dispatchTouchEvent(event);
            return touchHandled;
        default:
            final boolean handled = super.dispatchTouchEvent(event);
            if (event.getAction() == MotionEvent.ACTION_UP
                    || event.getAction() == MotionEvent.ACTION_CANCEL)
                touchHandled = false;
            return handled;
        }
    }

    public View getContent() {
        return contentView;
    }

    public View getDrawer() {
        return drawerView;
    }

    @Override
    protected void onFocusChanged(final boolean gainFocus,
            final int direction, final Rect previouslyFocusedRect) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
        if (gainFocus)
            updateFocus();
    }

    @Override
    protected void onSizeChanged(final int w, final int h, final int ow,
            final int oh) {
        super.onSizeChanged(w, h, ow, oh);
        // reposition the drawer after the new size is applied
        post(new Runnable() {
            @Override
            public void run() {
                dialog.updatePosition();
            }
        });
    }

    public void setAnimationSequence(final AnimationDriver s) {
        animationSequence = s;
    }

    public void setContent(final View view) {
        // Setting the same view again does nothing; a different view replaces the old child.
        if (contentView != view) {
            if (contentView != null)
                removeView(contentView);
            contentView = view;
            if (view != null)
                addView(view);
        }
    }

    public void setDrawer(final View view) {
        // The drawer view lives in the dialog's window, not among this frame's children.
        drawerView = view;
        dialog.setContentView(view);
    }

    public void setDrawerOpen(final boolean opened) {
        if (opened)
            dialog.show();
        else
            dialog.dismiss();
        // Focus follows the drawer state on every call, even if the state did not change.
        updateFocus();
    }
}

package app.picker;

import android.content.Context;
import android.view.MotionEvent;
import android.widget.ScrollView;

/**
 * @see SliderRowView
 */
public class InterceptScrollView extends ScrollView {
    /**
     * This flag is set for one gesture only. It is cleared on every ACTION_DOWN, so a block never
     * carries over into the next touch.
     */
    private boolean interceptBlocked;

    public InterceptScrollView(Context context) {
        super(context);
    }

    /**
     * A child calls this during ACTION_DOWN, when it claims a gesture. After that the scroll view
     * no longer takes over the moves that follow.
     */
    public void blockIntercept() {
        interceptBlocked = true;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            interceptBlocked = false;
        } else if (interceptBlocked) {
            // Do not intercept the rest of the gesture, since the slider is handling it.
            return false;
        }

        return super.onInterceptTouchEvent(event);
    }
}

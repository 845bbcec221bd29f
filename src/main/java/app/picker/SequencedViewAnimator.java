package app.picker;

import android.content.Context;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.animation.Animation;
import android.widget.ViewAnimator;
import app.render.FrameTask;

/**
 * A ViewAnimator which blocks interaction while a child switch animation or the current
 * animation sequence is running. The current animation sequence must be respected as an
 * interaction lock by this view.
 */
public class SequencedViewAnimator extends ViewAnimator implements Animation.AnimationListener {
    private FrameTask animationSequence;

    /**
     * When set true, don't allow motion events and always block the back key. The value becomes
     * false when the animation ends and the next view is fully presented.
     */
    private boolean animating = false;

    public SequencedViewAnimator(Context context) {
        super(context);
    }

    public void setAnimationSequence(FrameTask animationSequence) {
        this.animationSequence = animationSequence;
    }

    /**
     * The lock is set only when there is an in-animation. The listener clears it when that
     * animation ends. If the animation never ends, input stays blocked.
     */
    @Override
    public void setDisplayedChild(int whichChild) {
        Animation animation = getInAnimation();
        if (animation != null) {
            animation.setAnimationListener(this);
            animating = true;
        }

        super.setDisplayedChild(whichChild);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Input is blocked while a child switch is animating, and also while the external sequence
        // is running.
        if (!animating && !(animationSequence != null && animationSequence.isRunning())) {
            // Pass down to children if not animating.
            return super.dispatchTouchEvent(event);
        }
        // Consume other events until animation finishes.
        return false;
    }

    /**
     * While input is locked, the back key is reported as handled so it cannot leave in the middle
     * of an animation. Other keys are reported as not handled, so they can go up to the parent.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (!animating && !(animationSequence != null && animationSequence.isRunning())) {
            return super.dispatchKeyEvent(event);
        }
        // Don't let the children handle key events until the animation finishes, just like
        // the motion events. Always block the back key.
        return event.getKeyCode() == KeyEvent.KEYCODE_BACK;
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        animating = false;
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }
}

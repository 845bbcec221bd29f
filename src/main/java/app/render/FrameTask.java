package app.render;

import app.picker.AnimationDriver;

/**
 * Drives the animation by redraw requests on the GL view instead of view invalidation; both
 * immediate and delayed requests redraw at once, ignoring the delay.
 */
public class FrameTask extends AnimationDriver {
    final AnimatedGlView view2;

    public FrameTask(AnimatedGlView view) {
        // No view is passed to the base class; invalidation goes through the overrides below.
        super(null);
        view2 = view;
    }

    @Override
    protected void invalidateView() {
        view2.requestRender();
    }

    @Override
    protected void invalidateDelayed(long delay) {
        view2.requestRender();
    }
}

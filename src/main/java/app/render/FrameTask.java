/*
 * Adapts AnimationDriver to an AnimatedGlView: immediate and delayed invalidations both become a
 * coalesced requestRender, and the delay is unused.
 */
package app.render;

import app.picker.AnimationDriver;

public class FrameTask extends AnimationDriver {
    final AnimatedGlView glView;

    public FrameTask(AnimatedGlView view) {
        super(null);
        glView = view;
    }

    @Override
    protected void invalidateView() {
        glView.requestRender();
    }

    @Override
    protected void invalidateDelayed(long delay) {
        glView.requestRender();
    }
}

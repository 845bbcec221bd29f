/*
 * Runs a set of Android Animation objects by hand on the thread that starts it, instead of through
 * a view's own animation. Callers add animations, call start, and then call step from the view's
 * draw pass; each step evaluates every animation at the current clock time, drops those that have
 * ended and posts a delayed redraw until none remain. The thread field marks both that the driver
 * is running and which thread owns it, so step and finish do nothing on any other thread. The
 * listener hears onStart when a run begins and onEnd when the last animation ends.
 */
package app.picker;

import android.view.View;
import android.view.animation.Animation;

import java.util.Vector;

public class AnimationDriver {
	
	private final View view;
	private final Vector animations;
	private Listener listener;
	private Thread thread;
	/**
	 * Latest end time among the animations added since the vector was last empty; finish evaluates
	 * everything at this time.
	 */
	private long endTime;

	public AnimationDriver(View view) {
		this.view = view;
		this.animations = new Vector();
	}
	
	private void advanceAnimations(long time) {
		// Iterates over a copy so ended animations can be removed from the vector inside the loop.
		Object[] snapshot = animations.toArray();
		for (int i = 0; i < snapshot.length; i++) {
			Animation animation = (Animation) snapshot[i];
			// No Transformation object is passed, so an animation only takes effect through the
			// side effects of its own applyTransformation, as WheelView's ScrollAnimation does.
			animation.getTransformation(time, null);
			if (animation.hasEnded())
				animations.remove(animation);
		}
	}
	
	public void add(Animation animation) {
		// For example, start time 1000, offset 0 and duration 300 give an end of 1300, which
		// raises endTime if it is later.
		long end = animation.getStartTime() + animation.getStartOffset() + animation.getDuration();
		if (animations.size() == 0)
			endTime = end;
		else 
			endTime = Math.max(endTime, end);
		animations.add(animation);
	}
	
	public void finish() {
		if (!isRunning())
			return;
		if (thread != Thread.currentThread())
			return;
		// Repeats until every animation reports that it has ended at endTime.
		while (animations.size() > 0)
			advanceAnimations(endTime);
		if (isRunning()) {
			thread = null;
			if (listener != null)
				listener.onEnd(this);
		}
	}
	
	public boolean isRunning() {
		return thread != null;
	}
	
	protected void invalidateView() {
		view.postInvalidate();
	}
	
	protected void invalidateDelayed(long delay) {
		view.postInvalidateDelayed(delay);
	}
	
	public void cancel() {
		for (int i = 0; i < animations.size(); i++) {
			Animation animation = (Animation) animations.get(i);
			animation.reset();
		}
		animations.clear();
		thread = null;
	}
	
	public void setListener(Listener listener) {
		this.listener = listener;
	}
	
	public void start() {
		if (isRunning())
			throw new IllegalStateException();
		if (animations.size() == 0)
			return;
		if (listener != null)
			listener.onStart(this);
		thread = Thread.currentThread();
		// Evaluates the first frame right away, before the first redraw is requested.
		step();
		invalidateView();
	}
	
	public void step() {
		if (!isRunning())
			return;
		if (thread != Thread.currentThread())
			return;
		advanceAnimations(System.currentTimeMillis());
		// The 10 ms delayed redraw calls step again from the view's onDraw, which keeps the run
		// going.
		if (animations.size() > 0)
			invalidateDelayed(10);
		else if (isRunning()) {
			thread = null;
			if (listener != null)
				listener.onEnd(this);
		}
	}
	
	public static interface Listener {
		
		public void onStart(AnimationDriver driver);
		public void onEnd(AnimationDriver driver);
		
	}

}

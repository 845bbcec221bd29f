/*
 * Abstract base for a renderer tied to a SpiderView. It holds the theme, a root GameState with a
 * scratch copy, an animation queue, a pause flag, a scale and the cached view size. Drawing, GL
 * surface callbacks, layout, input and card animations are left to subclasses. currentLayer starts
 * as root: pushLayer copies root into tempLayer and switches to the copy, and resetLayer switches
 * back. Static helpers format times, test hit rectangles and convert screen points, the last
 * writing into shared static scratch objects.
 */
package app.spider;

import android.graphics.Bitmap;

import app.picker.AnimationDriver;
import app.render.FrameTask;
import app.theme.BaseTheme;
import app.theme.Insets;
import app.theme.Point;
import app.theme.Size;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public abstract class RenderView {
	/**
	 * Scratch GameState that pushLayer overwrites on each call; it is built with a null argument.
	 */
	protected final GameState tempLayer;
	protected GameState currentLayer;
	public final BaseTheme settings;
	protected boolean paused;
	private final Size size;
	protected final SpiderView view;
	private float scale = 1;
	protected final AnimationDriver taskQueue;
	protected final GameState root;

	public RenderView(SpiderView context, GameState layer, BaseTheme settings) {
		super();
		this.view = context;
		this.root = layer;
		this.settings = settings;
		this.tempLayer = new GameState(null);
		this.currentLayer = layer;
		this.size = new Size(0, 0);
		this.taskQueue = new FrameTask(context);
		this.paused = false;
	}

	public static String formatTime(int time, boolean padMinutes) {
		String result = "";
		// Minutes wrap at 1000, so 60000 seconds show as 0:00. Example: 125 gives "2:05", or
		// "02:05" when padMinutes is set.
		int minutes = time / 60 % 1000;
		int seconds = time % 60;
		// Padding applies only below 10 minutes; 10 or more minutes print as they are. Seconds
		// below 10 always get a leading zero.
		if (minutes < 10 && padMinutes) {
			result += "0";
		}
		result += minutes + ":"; // mm:ss
		result += (seconds < 10 ? "0" : "") + seconds;
		return result;
	}

	/**
	 * Shared output of convertPoint for every instance, so a result must be read before the next
	 * convertPoint call overwrites it.
	 */
	public static final Point scratchPoint = new Point(0, 0);
	public static final Size scratchSize = new Size(0, 0);
	protected int index;
	protected int state;
	
	/**
	 * Stores its result in scratchPoint and scratchSize instead of returning it. For example,
	 * point (300, 500) with the view at (0, 80) on screen gives (300, 420). The source size is
	 * copied over unchanged.
	 */
	public void convertPoint(Point point, Size source) {
		int[] location = new int[2];
		view.getLocationOnScreen(location);
		// Converts screen coordinates into coordinates relative to the view
		scratchPoint.x = point.x - location[0];
		scratchPoint.y = point.y - location[1];
		scratchSize.width = source.width;
		scratchSize.height = source.height;
	}

	/**
	 * Treats left and top as the origin and right and bottom as width and height. The far edges
	 * are excluded: with left 10 and right 20, x from 10 to 29 is inside.
	 */
	public static boolean contains(int x, int y, Insets insets) {
		return x >= insets.left && y >= insets.top && x < insets.left + insets.right
				&& y < insets.top + insets.bottom;
	}

	public void requestRender() {
		view.requestRender();
	}

	public void renderFrame() {
		view.renderFrame();
	}

	/**
	 * Calls finish until isRunning reports false, so the method returns only once the queue is
	 * idle.
	 */
	public final void flushQueue() {
		while (taskQueue.isRunning()) {
			taskQueue.finish();
		}
	}

	public final AnimationDriver getTaskQueue() {
		return taskQueue;
	}
	
	/**
	 * Cancels instead of finishing, and does nothing when the queue is idle.
	 */
	public final void flushTasks() {
		if (taskQueue.isRunning()) {
			taskQueue.cancel();
		}
	}

	protected void resetLayer() {
		currentLayer = root;
	}

	// Returns whether the paused flag changed
	public boolean setPaused(boolean paused) {
		boolean equals = (this.paused == paused);
		this.paused = paused;
		return !equals;
	}

	/**
	 * Stores newState only when the current layer's state is 0, 1, 2, 5, 6 or 7. In any other
	 * state the call is ignored and the old value stays.
	 */
	public void setState(int newState) {
		int oldState = currentLayer.getState();
		switch (oldState) {
		case 0:
		case 1:
		case 2:
		case 5:
		case 6:
		case 7:
			this.state = newState;
		}
	}

	public int getState() {
		return state;
	}

	public int getIndex() {
		return index;
	}

	/**
	 * Clamps to the range 0 to 1 and returns the stored value: 1.5 gives 1.0 and -0.2 gives 0.0.
	 */
	public float setScale(float scale) {
		scale = Math.max(0.0f, Math.min(scale, 1.0f));
		this.scale = scale;
		return scale;
	}

	public void matchSize(int width, int height) {
		if (this.size.width != width) {

		} else if (this.size.height != height) {

		}
	}

	public abstract void cancelMoves();

	public int getViewHeight() {
		return view.getHeight();
	}

	public int getViewWidth() {
		return view.getWidth();
	}

	public float getScale() {
		return scale;
	}

	/**
	 * Afterwards currentLayer refers to the copy rather than root; each call overwrites the
	 * previous copy.
	 */
	protected void pushLayer() {
		root.copyTo(tempLayer);
		currentLayer = tempLayer;
	}

	protected void updateSize() {
		size.width = getViewWidth();
		size.height = getViewHeight();
	}

	/**
	 * Both the view's own focus and its window's focus are required.
	 */
	public boolean hasFocus() {
		return view.isFocused() && view.hasWindowFocus();
	}

	public abstract void releaseGl();
	public abstract void onFinish();
	public abstract void onStart();
	public abstract void onStop();
	public abstract void reset();
	public abstract void onDrawFrame(GL10 gl);
	public abstract void onSurfaceChanged(GL10 gl, int width, int height);
	public abstract void onSurfaceCreated(GL10 gl, EGLConfig config);
	public abstract void layout();
	public abstract void endDrag();
	public abstract void rebuildBackground();
	public abstract void runMoveChain(TripleStack stack, int[] delays, AnimationDriver.Listener listener);
	public abstract void runShuffleAnimation(int pile, boolean forward, AnimationDriver.Listener listener);
	public abstract void runDealAnimation(boolean collect, AnimationDriver.Listener listener);
	public abstract void onTouchDown(int x, int y);
	public abstract void onMove(int x, int y);
	public abstract void onScroll(int dx, int dy);
	public abstract void markPileDirty(int pile);
	public abstract void onUpdate();
	public abstract int pickAt(int x, int y, boolean capture);
	public abstract boolean isAnimatingCards();
	public abstract boolean isDragging();
	public abstract void setBackStyle(int style);
	/**
	 * Static, so shared by all instances; nothing in this class assigns them.
	 */
	public static int stockStep;
	public static int stackStep;
	public abstract Bitmap createBitmap(int width, int height, boolean isCentered);
	public abstract void runFlipAnimation(int sourceIndex, int targetIndex, boolean reverse, AnimationDriver.Listener listener);
	public static Size smallSize;
	public static Size mediumSize;
	public static Size largeSize;
	public static int stockAreaWidth;
	public abstract Card getFocusedCard();
	public abstract void runScatterAnimation(AnimationDriver.Listener listener);
}

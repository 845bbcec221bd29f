/*
 * Splits its area between an ad strip and a content view: the strip runs along the top in portrait
 * and down the left edge in landscape, where the banner is turned a quarter turn. onMeasure sizes
 * bannerRect from the banner's natural size, or from the default drawable when no banner is ready,
 * and stretches it into displayRect with a clamped aspect ratio. onLayout builds bannerMatrix from
 * bannerRect to displayRect and places the content beside the strip. A ready banner is painted
 * offscreen into bannerCache and copied to the screen, its invalidations are routed through
 * pollTask, and touches in the strip are mapped back through inverseMatrix.
 */
package ads;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.Button;
import android.widget.FrameLayout;

import app.picker.AnimationDriver;
import app.render.AnimatedGlView;
import app.theme.BaseTheme;

/**
 * Hosts AdMob banner and game content
 */
public class BannerLayout extends ViewGroup {

	/**
	 * Used only to allocate the cache bitmap.
	 */
	private final BaseTheme theme;

	/**
	 * Stands in for the banner while none is ready; it shows the default drawable and receives
	 * this layout's click listener.
	 */
	private final Button placeholderButton;
	private View banner;
	/**
	 * A fresh FrameLayout per banner, created in setBanner; it is laid out at bannerRect and drawn
	 * only into the cache.
	 */
	private ViewGroup bannerWrapper;
	private View content;

	private AnimatedGlView glView;
	/**
	 * Set by markDirty and cleared only by setBanner; while false, onMeasure skips measuring the
	 * banner, so a newly set banner shows as the placeholder until markDirty is called.
	 */
	private boolean layoutDirty = false;
	private boolean bannerVisible = false;
	/**
	 * Recomputed on every measure; true only after the banner measured at least 120x20 in a dirty
	 * pass.
	 */
	private boolean bannerReady = false;
    private Drawable defaultBanner;

	/**
	 * Bounds on the strip's length-to-thickness ratio; setAspectLimits can collapse them to one
	 * value.
	 */
	private float minRatio = 6.0f;
	private float maxRatio = 9.0f;
	private boolean landscape;			// result of last measure pass

	/**
	 * The strip in this layout's coordinates; onMeasure always puts it at the origin.
	 */
	private final android.graphics.Rect displayRect = new android.graphics.Rect();
	/**
	 * The banner's unscaled size, also at the origin.
	 */
	private final android.graphics.Rect bannerRect = new android.graphics.Rect();
	private final Matrix bannerMatrix = new Matrix();
	/**
	 * The matrix baked into cacheCanvas when the bitmap was made; onLayout drops the cache once
	 * this differs from bannerMatrix.
	 */
	private final Matrix cacheMatrix = new Matrix();
	/**
	 * Maps strip coordinates back to banner coordinates when touches are delivered.
	 */
	private final Matrix inverseMatrix = new Matrix();
	private final float[] touchPoint = new float[2];
	private Bitmap bannerCache;
	private long lastRedrawTime = System.currentTimeMillis();
	/**
	 * True while content has accepted a gesture that has not yet ended; pollTask holds off banner
	 * redraws meanwhile.
	 */
	private boolean contentTouched;
	/**
	 * Chosen on ACTION_DOWN and kept for the rest of the gesture.
	 */
	private View touchTarget;
	/**
	 * Banner-space point of the ACTION_DOWN; every later event in the gesture is delivered at this
	 * same point.
	 */
	private int touchX;
	private int touchY;
	/**
	 * Nesting counter for redrawBanner: drawing the wrapper can invalidate it, which runs pollTask
	 * and calls redrawBanner again.
	 */
	private int drawDepth = 0;
	private final Paint bannerPaint = new Paint();
	private Canvas cacheCanvas;
	/**
	 * Redraws the banner cache at most about 15 times a second (67 ms apart), and waits while
	 * content is being touched or the GL view's animation runs.
	 */
	private final Runnable pollTask = new Runnable() {
        @Override
        public void run() {
            // Dropping any pending copy first keeps at most one run queued, however often
            // invalidations arrive.
            BannerLayout.this.removeCallbacks(this);
            if (glView != null) {
                AnimationDriver animationSequence = glView.getAnimationSequence();
                if (contentTouched || (animationSequence != null && animationSequence.isRunning())) {
                    BannerLayout.this.postDelayed(this, 67);
                    return;
                }
            }
            if (banner != null) {
                // limit banner redraws to about 15 FPS
                long now = System.currentTimeMillis();
                if (now - lastRedrawTime < 67) {
                    // Example: 40 ms after the last redraw it retries in 27 ms.
                    BannerLayout.this.postDelayed(this, 67 - (now - lastRedrawTime));
                    return;
                }

                redrawBanner();
                invalidate(displayRect);
                // Three more invalidations follow at 16, 33 and 50 ms (i*67/4 in integer math),
                // spread across the next redraw interval.
                for (int i = 1; i < 4; i++) {
                    BannerLayout.this.postDelayed(invalidateTask, i * 67L / 4);
                }
            }
        }
    };
    private final Runnable invalidateTask = new Runnable() {
        @Override
        public void run() {
            invalidate(displayRect);
        }
    };


	public BannerLayout(Context context, BaseTheme theme) {
		super(context);
		this.theme = theme;

		placeholderButton = new Button(context);
		addView(placeholderButton);

		bannerPaint.setAntiAlias(true);
		bannerPaint.setFilterBitmap(true);
	}

	/**
	 * Walks the whole subtree so that no view inside the banner draws scrollbars.
	 */
	private void disableScrollbars(View target) {
		target.setHorizontalScrollBarEnabled(false);
		target.setVerticalScrollBarEnabled(false);
		if (target instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) target;
			for (int i = 0, count = group.getChildCount(); i < count; i++) {
				disableScrollbars(group.getChildAt(i));
			}
		}
	}

	/**
	 * Paints bannerWrapper through bannerMatrix into a bitmap the size of displayRect, creating
	 * the bitmap and its canvas on first use or after onLayout dropped them.
	 */
	private void redrawBanner() {
		if (banner == null || !bannerReady) {
			return;
		}

		// guard against recursive drawing
		try {
			// Post-increment: only the outermost call sees 0 and draws; nested calls just undo
			// their increment in finally.
			if (drawDepth++ < 1) {
				if (bannerCache == null) {
					bannerCache = theme.createBitmap(
							displayRect.width(),
                            displayRect.height(),
							Bitmap.Config.ARGB_8888);
					cacheCanvas = new Canvas(bannerCache);
					// The cache canvas keeps this transform for its whole life, which is why
					// cacheMatrix records it.
					cacheCanvas.translate(displayRect.left, displayRect.top);
					cacheCanvas.concat(bannerMatrix);
					cacheMatrix.set(bannerMatrix);
				} else {
					// A reused bitmap is cleared to opaque black before it is painted again.
					bannerCache.eraseColor(0xff000000);
				}

				long time = getDrawingTime();
				drawChild(cacheCanvas, bannerWrapper, time);
				lastRedrawTime = System.currentTimeMillis();
			}
		} finally {
			drawDepth--;
		}
	}

	@Override
    protected void dispatchDraw(Canvas canvas) {
		long time = getDrawingTime();

		android.graphics.Rect clip = canvas.getClipBounds();
		// Content is skipped only when the clip lies wholly left of and above its top-left corner.
		if (content != null && (clip.right > content.getLeft() || clip.bottom > content.getTop())) {
			drawChild(canvas, content, time);
		}
		if (bannerVisible && android.graphics.Rect.intersects(clip, displayRect)) {
			// With no ready banner the placeholder is drawn through bannerMatrix, so it gets the
			// same stretch and turn the banner would.
			if (banner == null || !bannerReady) {
				int count = canvas.save();
				try {
					canvas.concat(bannerMatrix);
					drawChild(canvas, placeholderButton, time);
				} finally {
					canvas.restoreToCount(count);
				}
			} else {
				if (bannerCache == null) {
					// Builds the cache on the first draw after it was dropped.
					redrawBanner();
				}
				canvas.drawBitmap(bannerCache, displayRect.left, displayRect.top, bannerPaint);
			}
		}
	}

	@Override
    public boolean dispatchTouchEvent(MotionEvent event) {
		int action = event.getAction();
		if (action == MotionEvent.ACTION_DOWN) {
			// The target is fixed on ACTION_DOWN by whether the point falls inside the visible
			// strip.
			if (bannerVisible && displayRect.contains((int) event.getX(), (int) event.getY())) {
				if (banner == null || !bannerReady) {
					touchTarget = placeholderButton;
				} else {
					touchTarget = bannerWrapper;
				}
			} else {
				touchTarget = content;
			}
		}

		if (touchTarget != null) {
			if (touchTarget == bannerWrapper || touchTarget == placeholderButton) {
				touchPoint[0] = event.getX();
				touchPoint[1] = event.getY();
				// Undoes the strip transform to get the point in banner coordinates; bannerRect's
				// origin is always 0,0 from onMeasure.
				inverseMatrix.mapPoints(touchPoint);

				int x = (int) touchPoint[0] - bannerRect.left;
				int y = (int) touchPoint[1] - bannerRect.top;
				if (action == MotionEvent.ACTION_DOWN) {
					touchX = x;
					touchY = y;
				}
				// The banner always sees the gesture at its down point, so a drag inside it does
				// not move the touch.
				event.setLocation(touchX, touchY);

				if (x >= 0 && x < bannerRect.width() && y >= 0 && y < bannerRect.height()) {
					if (action == MotionEvent.ACTION_MOVE ||
						action == MotionEvent.ACTION_OUTSIDE) {
						// Moves inside the banner are swallowed without reaching it.
						return true;
					}
				} else {
					if (action == MotionEvent.ACTION_DOWN) {
						// A down that maps outside the banner, such as one at the strip's edge, is
						// not handled at all.
						touchTarget = null;
						return false;
					}
					if (action == MotionEvent.ACTION_MOVE ||
						action == MotionEvent.ACTION_OUTSIDE ||
						action == MotionEvent.ACTION_UP) {
						// Leaving the banner mid-gesture sends it a cancel, ends the gesture and
						// queues pollTask to repaint the cache.
						event.setAction(MotionEvent.ACTION_CANCEL);
						touchTarget.dispatchTouchEvent(event);
						touchTarget = null;
						post(pollTask);
						return false;
					}
				}
				return touchTarget.dispatchTouchEvent(event);
			}
			if (touchTarget == content) {
				// Content gets coordinates relative to its own top-left corner, which sits beside
				// the strip.
				event.setLocation((int) event.getX() - content.getLeft(),
									(int) event.getY() - content.getTop());
				boolean touched = content.dispatchTouchEvent(event);
				contentTouched = touched && action != MotionEvent.ACTION_UP && action != MotionEvent.ACTION_CANCEL;
				return touched;
			}
		}
		return false;
	}

	public View getBanner() {
		return banner;
	}

	/**
	 * Repeated calls while already dirty do nothing, because only setBanner clears the flag.
	 */
	public void markDirty() {
		if (!layoutDirty) {
			layoutDirty = true;
			invalidate();
			requestLayout();
		}
	}

	/**
	 * A positive size fixes both bounds to its ratio clamped to 6..9, so 320x50 gives 6.4 and
	 * 1024x100 gives 9; otherwise the default range of 6 to 9 returns.
	 */
	public void setAspectLimits(int minWidth, int minHeight) {
		if (minWidth > 0 && minHeight > 0) {
			minRatio = Math.max(Math.min(minWidth / (float) minHeight, 9.0f), 6.0f);
			maxRatio = minRatio;
		} else {
			minRatio = 6.0f;
			maxRatio = 9.0f;
		}

		invalidate();
		requestLayout();
	}

	@Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
		if (bannerVisible) {
			// The placeholder is laid out at banner size; only its drawing and its touches pass
			// through bannerMatrix.
			placeholderButton.layout(
					bannerRect.left,
                    bannerRect.top,
					bannerRect.right,
                    bannerRect.bottom);

			// Centers the banner on the origin, turns it a quarter turn counterclockwise, scales
			// it, then moves its center to the strip's center; after the turn the banner's height
			// lies along x, hence display width over banner height.
			if (landscape) {
				float scaleX = bannerRect.height() > 0 ?
									displayRect.width() / (float) bannerRect.height() :
									1;
				float scaleY = bannerRect.width() > 0 ?
									displayRect.height() / (float) bannerRect.width() :
									1;
				bannerMatrix.reset();
				bannerMatrix.postTranslate(-(bannerRect.left + bannerRect.right) / 2f,
                                            -(bannerRect.top + bannerRect.bottom) / 2f);
				bannerMatrix.postRotate(-90);
				bannerMatrix.postScale(scaleX, scaleY);
				bannerMatrix.postTranslate((bannerRect.left + bannerRect.right) / 2f,
                                            (bannerRect.top + bannerRect.bottom) / 2f);
				bannerMatrix.postTranslate((displayRect.left + displayRect.right) / 2f - (bannerRect.left + bannerRect.right) / 2f,
                                            (displayRect.top + displayRect.bottom) / 2f - (bannerRect.top + bannerRect.bottom) / 2f);
			} else {
				// Portrait example: a 320x50 banner in a 1080x168 strip scales by 3.375 and 3.36,
				// and its center (160,25) lands on (540,84).
				float scaleX = bannerRect.width() > 0 ?
									displayRect.width() / (float) bannerRect.width() :
									1;
				float scaleY = bannerRect.height() > 0 ?
									displayRect.height() / (float) bannerRect.height() :
									1;
				bannerMatrix.reset();
				bannerMatrix.postTranslate(-(bannerRect.left + bannerRect.right) / 2f,
                                            -(bannerRect.top + bannerRect.bottom) / 2f);
				bannerMatrix.postScale(scaleX, scaleY);
				bannerMatrix.postTranslate((bannerRect.left + bannerRect.right) / 2f,
                                            (bannerRect.top + bannerRect.bottom) / 2f);
				bannerMatrix.postTranslate((displayRect.left + displayRect.right) / 2f - (bannerRect.left + bannerRect.right) / 2f,
                                            (displayRect.top + displayRect.bottom) / 2f - (bannerRect.top + bannerRect.bottom) / 2f);
			}
			// Recomputed on every layout so that touch mapping matches the current matrix.
			bannerMatrix.invert(inverseMatrix);

			if (banner != null) {
				bannerWrapper.layout(bannerRect.left, bannerRect.top,
                                    bannerRect.right, bannerRect.bottom);

				// A cache of the old size or matrix no longer matches the canvas matrix, so it is
				// rebuilt on the next draw.
				if (bannerCache != null && (bannerCache.getWidth() != displayRect.width() ||
											bannerCache.getHeight() != displayRect.height() ||
											!cacheMatrix.equals(bannerMatrix))) {
					bannerCache = null;
				}
			}
		}

		if (content != null) {
			if (landscape) {
				// Content fills what the strip leaves: to its right in landscape and below it in
				// portrait; with the banner hidden the strip is empty and content covers
				// everything.
				int x = displayRect.width();
				content.layout(x, 0, r - l, b - t);
			} else {
				int y = displayRect.height();
				content.layout(0, y, r - l, b - t);
			}
		}
	}

	@Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int height = MeasureSpec.getSize(heightMeasureSpec);
		int width = MeasureSpec.getSize(widthMeasureSpec);
		// Example: 1920x1080 gives 1.78 and is landscape; 1080x1920 gives 0.56 and is portrait.
		landscape = width / (float) height >= 1.33f;

		if (bannerVisible) {
			// Reset on every pass, so readiness must be earned again by measuring the banner.
			bannerReady = false;
			if (banner != null && layoutDirty) {
				// disable scroll bars in the banner's view tree
				disableScrollbars(banner);

				// measure the banner unconstrained; it counts as ready only if it reports
				// at least 120x20
				measureChild(bannerWrapper, 0, 0);
				// A spec of 0 is UNSPECIFIED, so these are the banner's own preferred dimensions.
				int bannerWidth = bannerWrapper.getMeasuredWidth();
				int bannerHeight = bannerWrapper.getMeasuredHeight();

				Log.i("ADMOB VIEW", "width=" + bannerWidth + " height=" + bannerHeight);
				if (bannerWidth >= 120 && bannerHeight >= 20) {
					bannerReady = true;
					bannerRect.left = 0;
					bannerRect.right = bannerWidth;
					bannerRect.top = 0;
					bannerRect.bottom = bannerHeight;
				}
			}

			if (!bannerReady) {
				// The default drawable must be set whenever the strip is visible without a ready
				// banner, since its intrinsic size stands in for the banner's.
				int bannerWidth = defaultBanner.getIntrinsicWidth();
				int bannerHeight = defaultBanner.getIntrinsicHeight();
				bannerRect.left = 0;
				bannerRect.right = bannerWidth;
				bannerRect.top = 0;
				bannerRect.bottom = bannerHeight;
			}

			float imageRatio = bannerRect.width() / (float) bannerRect.height();

			int adPrimary = landscape ? height : width;
            int adSecondary;
			// Example: a portrait width of 1080 with a 320x50 banner (ratio 6.4) gives a 168-pixel
			// strip; a 300x250 banner (ratio 1.2) is below 6, so the strip is 1080/6 = 180.
			adSecondary = (int) (adPrimary / imageRatio);
			if (imageRatio < minRatio) {
				adSecondary = (int) (adPrimary / minRatio);
			} else if (imageRatio > maxRatio) {
				adSecondary = (int) (adPrimary / maxRatio);
			}

			if (landscape) {
				displayRect.left = 0;
				displayRect.right = adSecondary;
				displayRect.top = 0;
				displayRect.bottom = adPrimary;
			} else {
				displayRect.left = 0;
				displayRect.right = adPrimary;
				displayRect.top = 0;
				displayRect.bottom = adSecondary;
			}
		} else {
			// Hidden strip: both rects collapse to zero, so content takes the full area and no
			// touch reaches the banner.
			bannerRect.left = 0;
			bannerRect.right = 0;
			bannerRect.top = 0;
			bannerRect.bottom = 0;

			displayRect.left = 0;
			displayRect.right = 0;
			displayRect.top = 0;
			displayRect.bottom = 0;
		}

		if (content != null) {
			int contentWidthSpec = widthMeasureSpec;
			int contentHeightSpec = heightMeasureSpec;
			// Only a bounded spec is shrunk, and UNSPECIFIED passes through unchanged. Example: a
			// portrait height of 1920 minus a 168 strip leaves 1752 for content, never less than
			// 0.
			if (landscape && MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED) {
				int diff = displayRect.width();
				int maxWidth = MeasureSpec.getSize(widthMeasureSpec) - diff;
				int mode = MeasureSpec.getMode(widthMeasureSpec);
				contentWidthSpec = MeasureSpec.makeMeasureSpec(Math.max(maxWidth, 0), mode);
			} else if (!landscape && MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.UNSPECIFIED) {
				int diff = displayRect.height();
				int maxHeight = MeasureSpec.getSize(heightMeasureSpec) - diff;
				int mode = MeasureSpec.getMode(heightMeasureSpec);
				contentHeightSpec = MeasureSpec.makeMeasureSpec(Math.max(maxHeight, 0), mode);
			}
			measureChild(content, contentWidthSpec, contentHeightSpec);
		}

		int minWidth = getSuggestedMinimumWidth();
		int minHeight = getSuggestedMinimumHeight();

		// This layout's own size comes from the parent's specs through resolveSize, not from its
		// children.
		setMeasuredDimension(
				resolveSize(minWidth, widthMeasureSpec),
                resolveSize(minHeight, heightMeasureSpec));
	}

	/**
	 * Swapping banners detaches the old one from its wrapper and builds a new wrapper; content is
	 * brought to the front again so it stays last in child order.
	 */
	public void setBanner(View banner) {
		if (this.banner != banner) {
			if (this.banner != null) {
				removeView(bannerWrapper);
				bannerWrapper.removeView(this.banner);
			}
			this.banner = banner;
			if (this.banner != null) {
				bannerWrapper = new BannerWrapper();
				bannerWrapper.addView(banner, new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));
				addView(bannerWrapper, new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT));

				if (content != null) {
					bringChildToFront(content);
				}
			}

			layoutDirty = false;
		}
	}

	public void setBannerVisible(boolean visible) {
		this.bannerVisible = visible;
		invalidate();
		requestLayout();
	}

	public void setContent(View content) {
		if (this.content != content) {
			if (this.content != null) {
				removeView(this.content);
			}
			this.content = content;
			if (this.content != null) {
				addView(this.content);
				bringChildToFront(this.content);
			}
		}
    }

    public void setDefaultBanner(Drawable banner) {
        defaultBanner = banner;
        // The same drawable is the placeholder's look and, in onMeasure, the fallback banner size.
        placeholderButton.setBackgroundDrawable(banner);
        invalidate();
    }

    public void setGLView(AnimatedGlView glView) {
		// Read by pollTask to hold off banner redraws while its animation runs.
		this.glView = glView;
	}

	@Override
    public void setOnClickListener(View.OnClickListener l) {
		// Clicks go only to the placeholder; a loaded banner handles its own touches.
		placeholderButton.setOnClickListener(l);
	}

	/**
	 * Keeps focus out of the banner tree and turns every invalidation from it into a pollTask run.
	 */
	private class BannerWrapper extends FrameLayout {

		public BannerWrapper() {
			super(BannerLayout.this.getContext());
			setFocusable(false);
			setFocusableInTouchMode(false);
			setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);
		}

		@Override
        public ViewParent invalidateChildInParent(final int[] location, final Rect dirty) {
			// Runs pollTask at once and returns null so the invalidation goes no further up; the
			// strip is repainted from the cache that pollTask refreshes.
			pollTask.run();
			return null;
		}
	}

}

/*
 * A vertical digit wheel that shows 0–9 repeating. The scroll position is a pixel offset kept in
 * [0, 10 × lineHeight), and the value is that offset rounded to the nearest line, modulo 10. Drags
 * move the offset directly; flings, key presses, scrollToValue and the snap after release animate
 * it. The animation runs through an AnimationDriver whose step is called from onDraw, and a
 * ScrollAnimation writes the offset through setVertPos. The change listener fires when an animated
 * scroll ends and on setValue.
 */
package app.picker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Transformation;

public class WheelView extends View {
	
	private final Paint paint = new Paint();
	private final Rect textBounds = new Rect();
	private final GestureDetector gestureDetector;
	private final AnimationDriver animator;
	private final ScrollAnimation scroller;
	
	private float textHeight;
	/**
	 * Starts at 1 so divisions work before the first measure; onMeasure sets it to three digit
	 * heights.
	 */
	private float lineHeight = 1;
	private ChangeListener changeListener;
	
	private float offset;
	
	private class ScrollAnimation extends Animation {
		
		private float startOffset, targetOffset;

		@Override
		protected void applyTransformation(float interpolatedTime, Transformation t) {
			// Interpolates from the starting offset to the target; the target may lie outside one
			// turn, and setVertPos wraps the result.
			setVertPos(startOffset + (targetOffset - startOffset) * interpolatedTime);
		}
		
		public void prepareScroll(float target) {
			startOffset = offset;
			targetOffset = target;
		}
		
	}
		
	public WheelView(Context context) {
		super(context);
		paint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.NORMAL));
		paint.setAntiAlias(true);

		Animation.AnimationListener listener = new Animation.AnimationListener() {

			@Override
			public void onAnimationEnd(Animation animation) {
				if (changeListener != null)
					changeListener.onValueChanged(WheelView.this, getValue());
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationStart(Animation animation) {
			}

		};

		animator = new AnimationDriver(this);
		scroller = new ScrollAnimation();
		scroller.setInterpolator(new DecelerateInterpolator());
		scroller.setAnimationListener(listener);

		GestureDetector.OnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {
			
			@Override
			public boolean onDown(MotionEvent e) {
				// A new touch stops any running scroll without a change notification, so the
				// finger takes over from the current offset.
				animator.cancel();
				return true;
			}
			
			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
				// Duration in seconds scales with speed in lines per second. For example,
				// lineHeight 30 and velocityY -600 give 20 lines/s, so durn 1.0; the target is
				// offset + 300, ten lines on, rounded to a line and run over 1000 ms.
				float durn = Math.abs(velocityY / lineHeight) * 0.05f;
				float target = offset - 0.5f * durn * velocityY;
				animateOffset(lineHeight * Math.round(target / lineHeight), (long) (durn * 1000));
				return true;
			}
			
			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				// distanceY is positive when the finger moves up, which increases the offset.
				setVertPos(offset + distanceY);
				invalidate();
				return true;
			}

		};

		gestureDetector = new GestureDetector(context, gestureListener);
		gestureDetector.setIsLongpressEnabled(false);
	}
	
	private void animateOffset(float to, long durn) {
		// Callers must cancel or wait for the driver first; scrollToValue cancels, and a fling
		// follows onDown's cancel.
		if (animator.isRunning())
			throw new IllegalStateException();
		if (durn <= 0) {
			setVertPos(to);
			invalidate();
		} else {
			scroller.prepareScroll(to);
			// An explicit start time lets AnimationDriver.add work out the end time.
			scroller.setStartTime(System.currentTimeMillis());
			scroller.setDuration(durn);
			animator.add(scroller);
			animator.start();
		}
	}
	
	private void setVertPos(float pos) {
		// Java's % keeps the sign of the dividend, so negative results are shifted up. For
		// example, lineHeight 30 and pos -45 give -45, which becomes 255.
		offset = pos % (lineHeight * 10);
		if (offset < 0)
			offset += lineHeight * 10;
	}

	public float getLineHeight() {
		return lineHeight;
	}

	public int getValue() {
		// For example, offset 290 with lineHeight 30 rounds to 10, which wraps to 0.
		int value = Math.round(offset / lineHeight) % 10;
		if (value < 0)
			value += 10;
		return value;
	}

	public void scrollToValue(int value) {
		animator.cancel();
		value %= 10;
		if (value < 0)
			value += 10;
		// highest is the height of one full turn of ten lines.
		float start, end, highest = lineHeight * 10;
		start = offset;
		end = value * lineHeight;

		// take the shorter way around the wheel
		if (end - start > highest / 2)
			end -= highest;
		else if (end - start < -highest / 2)
			end += highest;

		// Takes 200 ms per line of travel. For example, lineHeight 30, offset 270 and value 1: end
		// 30 is 240 behind, beyond half a turn, so end becomes 330, a 60-pixel move lasting 400
		// ms.
		animateOffset(end, (long) (Math.abs(end - start) * 200 / lineHeight));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Advancing the driver here ties animation progress to the redraws it posts.
		animator.step();
		// top is the offset at the view's top edge, which puts the current line at mid-height;
		// topLine and bottomLine cover every line that can be visible.
		float top = offset - getHeight() / 2.0f;
		int topLine = (int) Math.floor((0 + top - textHeight / 2) / lineHeight);
		int bottomLine = (int) Math.ceil((getHeight() + top - textHeight / 2) / lineHeight);
		// Centers using the measured width of "0".
		float x = (getWidth() - textBounds.width()) / 2;
		for (int i = topLine; i <= bottomLine; i++) {
			// Baseline at which line i's digit is centered on i × lineHeight - top.
			float y = i * lineHeight + textHeight / 2 - top;
			// i can be negative or above 9, so it is wrapped into a digit.
			int n = i % 10;
			if (n < 0)
				n += 10;
			canvas.drawText(String.valueOf(n), x, y, paint);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER)
			scrollToValue(getValue() + 1);
		else {
			int ucode = event.getUnicodeChar();
			if (ucode >= '0' && ucode <= '9') {
				scrollToValue(ucode - '0');
				return true;
			} else
				return false;
		}
		return true;
	}

	@Override
	protected void onMeasure(int wSpec, int hSpec) {
		paint.getTextBounds("0", 0, 1, textBounds);
		textHeight = textBounds.height();
		// Rescales the offset so the same line stays selected when lineHeight changes. For
		// example, offset 5 at lineHeight 1 becomes 180 at lineHeight 36.
		if (textBounds.height() * 3 != lineHeight) {
			float pos = offset / lineHeight * (textBounds.height() * 3);
			lineHeight = textBounds.height() * 3;
			setVertPos(pos);
		}
		// Minimum size is four digit widths by fourteen digit heights.
		setMinimumWidth(textBounds.width() * 4);
		setMinimumHeight(textBounds.height() * 7 * 2);
		int w = getSuggestedMinimumWidth();
		int h = getSuggestedMinimumHeight();
		setMeasuredDimension(resolveSize(w, wSpec), resolveSize(h, hSpec));
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean result = gestureDetector.onTouchEvent(event);
		if (event.getAction() == MotionEvent.ACTION_UP) {
			// A fling started during this event has already started the driver, so the snap runs
			// only after a plain drag.
			if (!animator.isRunning()) {
				// snap to the nearest line
				float end = lineHeight * Math.round(offset / lineHeight);
				// Snaps at 1000 ms per line of distance; for example, offset 40 with lineHeight 30
				// moves 10 pixels to 30 over 333 ms.
				animateOffset(end, (long) (Math.abs(end - offset) * 1000 / lineHeight));
			}
		}
		return result;
	}
	
	public void setChangeListener(ChangeListener listener) {
		changeListener = listener;
	}

	public void setTextSize(float size) {
		paint.setTextSize(size);
	}
	
	public void setValue(int value) {
		animator.cancel();
		// A negative value gives a negative remainder, which setVertPos wraps; the listener is
		// notified at once, with no animation.
		setVertPos((value % 10) * lineHeight);
		invalidate();
		if (changeListener != null)
			changeListener.onValueChanged(WheelView.this, getValue());
	}

	public static interface ChangeListener {

		public void onValueChanged(WheelView wheel, int value);
		
	}

}

/*
 * Draws a horizontal slider track with a round thumb and maps touch positions and d-pad keys to a
 * value between 0 and 1. onSizeChanged derives the thumb radius, track height and track width from
 * the view size and allocates an offscreen bitmap; onDraw does nothing until that has happened.
 * Each frame is drawn into the bitmap first and then copied to the screen in one pass, so the
 * disabled shadow filter tints the whole composite evenly. A touch that starts near the thumb
 * marks the press target as pressed and tells the scroll parent not to intercept. Every value
 * change goes through setValue, which enforces the range.
 */
package app.picker;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import app.theme.BaseTheme;

/**
 * @see SliderRowView
 */
@SuppressLint("ViewConstructor")
public class SliderTrackView extends View {
    private final View pressTarget;
    private final InterceptScrollView scrollParent;

    private final Paint paint = new Paint();
    private final RectF trackRect = new RectF();
    private int thumbRadius;
    private int trackWidth, trackHeight;
    private Bitmap buffer;
    private Canvas bufferCanvas;
    private float value;

    public SliderTrackView(Context context, View pressTarget, InterceptScrollView scrollParent) {
        super(context);

        this.pressTarget = pressTarget;
        this.scrollParent = scrollParent;

        paint.setFlags(Paint.ANTI_ALIAS_FLAG);
    }

    /**
     * Keeps the RGB bits and scales only the alpha, for example 0xffffffff with 0.75 gives alpha
     * round(191.25) = 191, which is 0xbfffffff.
     */
    private static int scaleColorAlpha(int color, float scalar) {
        int alpha = Math.round(Color.alpha(color) * scalar);
        color &= 0xffffff;
        return color | (alpha << 24);
    }

    /**
     * Inverse of valueToX. With width 300 and height 40, the track is 280 wide, the radius is 10
     * and the track starts at 10, so x = 150 gives (150 - 20) / 260 = 0.5. Values outside the
     * range are returned unclamped.
     */
    private float xToValue(float x) {
        int trackLeft = (getWidth() - trackWidth) / 2;
        return (x - (trackLeft + thumbRadius)) / (trackWidth - thumbRadius * 2);
    }

    /**
     * The thumb centre is kept one radius inside each end of the track, so with the sizes above, 0
     * maps to x = 20 and 1 maps to x = 280.
     */
    private float valueToX(float value) {
        int trackLeft = (getWidth() - trackWidth) / 2;
        return trackLeft + thumbRadius + value * (trackWidth - thumbRadius * 2);
    }

    public float getValue() {
        return value;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Bitmap buffer = this.buffer;
        if (buffer == null) {
            // Not sized yet.
            return;
        }

        int brightColor = scaleColorAlpha(0xffffffff, 0.75f);
        int darkColor = scaleColorAlpha(0xffffffff, 0.25f);

        int left = (getWidth() - trackWidth) / 2;
        int top = (getHeight() - trackHeight) / 2;

        // The thumb centre is truncated to a whole pixel, and the two track halves meet at that
        // same point.
        int centerX = (int) valueToX(value);
        float topY = top;

        float trackRadius = trackHeight / 2.0f;

        // The buffer is reused across frames, so it is cleared to transparent before each redraw.
        buffer.eraseColor(0);

        // Clears any shadow filter left on the paint by an earlier disabled frame, so it does not
        // tint the drawing into the buffer.
        paint.setColorFilter(null);

        {
            paint.setColor(brightColor);
            // The filled part runs from the left end of the track to the thumb; the unfilled part
            // is drawn from the thumb to the right end, and the thumb then covers the rounded ends
            // where the two parts meet.
            trackRect.set(left, topY, centerX, top + trackHeight);
            bufferCanvas.drawRoundRect(trackRect, trackRadius, trackRadius, paint);
        }

        {
            paint.setColor(darkColor);
            trackRect.set(centerX, topY, left + trackWidth, top + trackHeight);
            bufferCanvas.drawRoundRect(trackRect, trackRadius, trackRadius, paint);
        }

        {
            paint.setColor(0xffffffff);
            bufferCanvas.drawCircle(centerX, topY + trackHeight / 2.0f, thumbRadius, paint);
        }

        if (!isEnabled()) {
            paint.setColorFilter(BaseTheme.shadowFilter);
        }

        // The filter is applied only here, so the track and thumb are dimmed together.
        canvas.drawBitmap(buffer, 0, 0, paint);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
        default:
            return false;
        case KeyEvent.KEYCODE_DPAD_RIGHT:
            // The value first snaps to the 0.05 grid, then moves one step: 0.37 rounds to step 7
            // and becomes 8 × 0.05 = 0.4. The result is clamped because setValue throws outside 0
            // to 1.
            float nextValue = (Math.round(value / 0.05f) + 1.0f) * 0.05f;
            if (nextValue > 1.0f) {
                nextValue = 1.0f;
            }
            setValue(nextValue);
            return true;
        case KeyEvent.KEYCODE_DPAD_LEFT:
            nextValue = (Math.round(value / 0.05f) - 1.0f) * 0.05f;
            if (nextValue < 0.0f) {
                nextValue = 0.0f;
            }
            setValue(nextValue);
            return true;
        }
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        // For a height of 40 this gives a thumb radius of 10, a track height of 4 and a track
        // width of width - 20. Each is held at a minimum of 1 for very small views.
        if ((thumbRadius = height / 4) < 1) {
            thumbRadius = 1;
        }
        if ((trackHeight = height / 10) < 1) {
            trackHeight = 1;
        }
        if ((trackWidth = width - height / 2) < 1) {
            trackWidth = 1;
        }
        // The old bitmap is released before a new one is allocated at the full view size.
        if (buffer != null) {
            buffer.recycle();
        }
        buffer = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bufferCanvas = new Canvas(buffer);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false lets the disabled row receive the touch instead.
        if (!isEnabled()) {
            // Do not consume the event, so that it is propagated to the row view, which will also be
            // disabled.
            return false;
        }

        int action = event.getAction();

        if (action == MotionEvent.ACTION_DOWN) {
            // With a height of 40 and the thumb at x = 150, a press at x = 200 is 50 away, so it
            // is ignored and the rest of that gesture goes to the button underneath.
            if (Math.abs(valueToX(value) - event.getX()) > getHeight()) {
                // Only consume the touch event if close to the thumb, in order to benefit
                // from the button's default scrolling behavior.
                return false;
            }
            if (pressTarget != null) {
                pressTarget.setPressed(true);
            }
            if (scrollParent != null) {
                // This holds until the scroll view's next ACTION_DOWN, so vertical movement while
                // dragging does not start a scroll.
                scrollParent.blockIntercept();
            }
        }

        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE ||
            action == MotionEvent.ACTION_UP)
        {
            // Positions past either end of the track give values below 0 or above 1, so the value
            // is clamped before setValue, which would otherwise throw.
            float newValue = xToValue(event.getX());
            if (newValue < 0.0f) {
                newValue = 0.0f;
            }
            setValue((newValue > 1.0f) ? 1.0f : newValue);
        }

        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            if (pressTarget != null) {
                pressTarget.setPressed(false);
            }
        }

        // Every event is consumed while enabled, so a drag that has started keeps receiving move,
        // up and cancel events.
        return true;
    }

    public void setValue(float value) {
        // Every change goes through this check, so the value stays within 0 to 1; invalidate then
        // schedules a redraw at the new thumb position.
        if (value < 0.0f || value > 1.0f) {
            throw new IllegalArgumentException();
        }

        this.value = value;
        invalidate();
    }
}

/*
 * Draws one-pixel divider lines along the top and/or bottom edge of its bounds. onBoundsChange
 * shrinks the area by one pixel on each enabled edge and places the divider gradient drawables
 * inside it, and draw reads their bounds to position the lines. Alpha and colour filter calls are
 * passed on to all the gradient drawables.
 */
package app.picker;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;

public class DividerDrawable extends Drawable {

	private final Paint paint;
	private final int dividerHeight;
	private final GradientDrawable shadow;
	private final GradientDrawable topDivider, bottomDivider;
	
	/**
	 * newDrawable hands back this same instance, so every user of the constant state shares one
	 * drawable and its bounds.
	 */
	private final ConstantState constantState = new ConstantState() {
		
		@Override
		public int getChangingConfigurations() {
			return 0;
		}
		
		@Override
		public Drawable newDrawable() {
			return DividerDrawable.this;
		}
	};
	
	public DividerDrawable(int height, boolean bottom, boolean top) {
		shadow = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] { 0x00000000, 0x7f000000 });
		topDivider = (top) ? new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] { 0x4cffffff, 0x00ffffff }) : null;
		bottomDivider = (bottom) ? new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] { 0x00000000, 0x4c000000 }) : null;
		dividerHeight = height;
		paint = new Paint();
	}
	
	@Override
	public void draw(Canvas canvas) {
		if (topDivider != null) {
			Rect bounds = topDivider.getBounds();
			// Black line one pixel above the top divider's top, which is bounds.top, followed by a
			// faint white highlight just below it. For example, bounds.top 10 puts black on row 10
			// and white on row 11.
			paint.setColor(0xFF000000);
			canvas.drawLine(bounds.left, bounds.top - 1, bounds.right, bounds.top - 1, paint);
			paint.setColor(0x1FFFFFFF);
			canvas.drawLine(bounds.left, bounds.top, bounds.right, bounds.top, paint);
		}
		if (bottomDivider != null) {
			Rect bounds = bottomDivider.getBounds();
			paint.setColor(0xFF000000);
			// bottomDivider's bottom is bounds.bottom - 1, so this black line lies inside the
			// bottom edge of the drawable.
			canvas.drawLine(bounds.left, bounds.bottom, bounds.right, bounds.bottom, paint);
		}
	}

	@Override
	public ConstantState getConstantState() {
		return constantState;
	}

	@Override
	public int getOpacity() {
		return PixelFormat.TRANSLUCENT;
	}

	@Override
	protected void onBoundsChange(Rect bounds) {
		// Reserves one pixel on each edge that has a divider, for the lines that draw paints
		// there.
		int top = (topDivider == null) ? bounds.top : bounds.top + 1;
		int bottom = (bottomDivider == null) ? bounds.bottom : bounds.bottom - 1;
		shadow.setBounds(bounds.left, top, bounds.right, bottom);
		if (topDivider != null)
			topDivider.setBounds(bounds.left, top, bounds.right, top + dividerHeight);
		if (bottomDivider != null)
			bottomDivider.setBounds(bounds.left, bottom - dividerHeight, bounds.right, bottom);
	}

	@Override
	public void setAlpha(int alpha) {
		shadow.setAlpha(alpha);
		if (topDivider != null)
			topDivider.setAlpha(alpha);
		if (bottomDivider != null)
			bottomDivider.setAlpha(alpha);
	}

	@Override
	public void setColorFilter(ColorFilter cFilter) {
		shadow.setColorFilter(cFilter);
		if (topDivider != null)
			topDivider.setColorFilter(cFilter);
		if (bottomDivider != null)
			bottomDivider.setColorFilter(cFilter);
	}

}

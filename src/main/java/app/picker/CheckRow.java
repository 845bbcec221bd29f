/*
 * A checkable row: a transparent CheckBox fills the whole row, and a horizontal LinearLayout on
 * top of it holds an optional name, an optional value and a check-mark icon. The checkbox's
 * drawable state is copied into the icon's StateListDrawable, so the icon shows the checked image
 * whenever the box is checked. Callers must set a TextView as the name before calling setEnabled.
 */
package app.picker;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.PaintDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.theme.BaseTheme;
import app.theme.Size;

public class CheckRow extends PaddedFrameLayout {
	
	private final LinearLayout container;
	private final ImageView icon;
	private final CheckBox checkBox;
	private View nameView, valueView;

	public CheckRow(Context context, BaseTheme theme, boolean top, boolean bottom, float cornerSize) {
		// Default images are the theme sprite tiles at column 1, row 2 (unchecked) and column 2,
		// row 2 (checked).
		this(context, theme, cropBitmap(theme, 1, 2), cropBitmap(theme, 2, 2), top, bottom, cornerSize);
	}
	
	public CheckRow(Context context, BaseTheme theme, Bitmap rest, Bitmap active, boolean top, boolean bottom, float cornerSize) {
		super(context);
		
		StateListDrawable checkMark = new StateListDrawable();
		checkMark.addState(new int[] { android.R.attr.state_checked }, theme.createDrawable(context.getResources(), active));
		checkMark.addState(new int[] { }, theme.createDrawable(context.getResources(), rest));

		// The icon ignores its own state changes, so only the checkbox decides which check-mark
		// image is shown.
		icon = new ImageView(context) {
			
			@Override
			protected void drawableStateChanged() {
				// the check box drives the icon state
			}
			
		};
		icon.setImageDrawable(checkMark);
		
		checkBox = new CheckBox(context) {
			
			@Override
			protected void drawableStateChanged() {
				super.drawableStateChanged();
				// Copies the checkbox's current states, checked included, into the icon's
				// drawable.
				checkMark.setState(getDrawableState());
			}
			
		};
		// A fully transparent button drawable hides the standard check box image.
		checkBox.setButtonDrawable(new PaintDrawable(0x00000000));
		checkBox.setBackgroundDrawable(createBackground(top, bottom, cornerSize));
		
		container = new LinearLayout(context);
		container.setGravity(Gravity.CENTER_VERTICAL);

		// The icon goes in first; setName inserts at index 0 and setValue just after the name, so
		// the icon always stays last.
		container.addView(icon);
		
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		checkBox.setLayoutParams(params);
		// The checkbox is added before the container, so the container's children draw on top of
		// its background.
		addView(checkBox);
		container.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		addView(container);
	}
	
	/**
	 * Builds a pressed/focused highlight whose corner radii are given as x,y pairs for the
	 * top-left, top-right, bottom-right and bottom-left corners. For example, top true, bottom
	 * false and cornerSize 8 give {8,8,8,8,0,0,0,0}.
	 */
	public static StateListDrawable createBackground(boolean top, boolean bottom, float cornerSize) {
		float[] corners = new float[8];
		for (int i = 0; i < 4; i++)
			corners[i] = top ? cornerSize : 0;
		for (int i = 4; i < 8; i++)
			corners[i] = bottom ? cornerSize : 0;
		
		StateListDrawable result = new StateListDrawable();
		PaintDrawable focused = new PaintDrawable(0x5F000000);
		focused.setCornerRadii(corners);
		PaintDrawable pressed = new PaintDrawable(0x7F000000);
		pressed.setCornerRadii(corners);
		
		result.addState(new int[] { android.R.attr.state_pressed }, pressed);
		result.addState(new int[] { android.R.attr.state_focused }, focused);

		// A null drawable for the default state leaves no background when the row is idle.
		result.addState(new int[] { }, null);
		return result;
	}

	public static Bitmap cropBitmap(BaseTheme theme, int x, int y) {
		Bitmap image = theme.primaryBitmap;
		Size size = theme.iconSize;
		// For example, a 32x32 icon size with x=1 and y=2 crops the 32x32 region starting at pixel
		// (32,64).
		return Bitmap.createBitmap(image, x * size.width, y * size.height, size.width, size.height);
	}
	
	public void setContentPadding(int left, int top, int right, int bottom) {
		container.setPadding(left, top, right, bottom);
	}
	
	public CheckBox getCheckBox() {
		return checkBox;
	}
	
	public View getName() {
		return nameView;
	}
	
	public View getValue() {
		return valueView;
	}
	
	@Override
	public void setEnabled(boolean enabled) {
		// Needs nameView to be a TextView; the cast throws otherwise.
		checkBox.setEnabled(enabled);
		if (enabled) {
			((TextView) nameView).setTextColor(0xFFFFFFFF);
			icon.setColorFilter(null);
		} else {
			((TextView) nameView).setTextColor(0x60000000);
			icon.setColorFilter(BaseTheme.shadowFilter);
		}
		super.setEnabled(enabled);
	}
	
	public void setName(View view) {
		if (nameView != null)
			container.removeViewAt(0);
		if (view != null) {
			// A weight of 1 lets the name take the width left over after the value and icon.
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 1);
			view.setLayoutParams(params);
			container.addView(view, 0);
		}
		nameView = view;
	}
	
	public void setValue(View view) {
		// The value sits right after the name: index 0 without a name, index 1 with one.
		int pos = (nameView == null) ? 0 : 1;
		if (valueView != null)
			container.removeViewAt(pos);
		if (view != null) {
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 0);
			view.setLayoutParams(params);
			container.addView(view, pos);
		}
		valueView = view;
	}

}

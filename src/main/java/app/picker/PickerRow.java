/*
 * A picker row: a Button fills the whole row, and a horizontal LinearLayout on top of it holds an
 * optional name, a weighted spacer, an optional value and an icon cropped from the theme sprite.
 * With both labels set, the children are name, spacer, value, icon, so the spacer pushes the value
 * and icon to the right edge. setEnabled needs both the name and the value to be TextViews.
 */
package app.picker;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.theme.BaseTheme;
import app.theme.Size;

public class PickerRow extends FrameLayout {
	
	private final LinearLayout container;
	private final Button button;
	private View nameView;
	private View valueView;
	private ImageView icon;

	public PickerRow(Context context, BaseTheme theme, boolean top, boolean bottom, float cornerSize) {
		super(context);
		
		Bitmap image = theme.primaryBitmap;
		Size size = theme.iconSize;
		
		icon = new ImageView(context);
		// Crops the sprite tile at column 0, row 2; for example, 32x32 icons give the region
		// starting at (0,64).
		icon.setImageBitmap(Bitmap.createBitmap(image, 0, size.height * 2, size.width, size.height));
		
		button = new Button(context);
		// Shares CheckRow's state background, so both kinds of row highlight and round their
		// corners the same way.
		button.setBackgroundDrawable(CheckRow.createBackground(top, bottom, cornerSize));
		
		container = new LinearLayout(context);
		container.setGravity(Gravity.CENTER_VERTICAL);
		// spacer pushes the icon to the right edge
		LinearLayout.LayoutParams spacerParams = new LinearLayout.LayoutParams(0, 0, 1);
		// Before any labels are set, the container holds only the spacer at index 0 and the icon
		// at index 1.
		container.addView(new View(context), spacerParams);

		LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 0);
		icon.setLayoutParams(imageParams);
		container.addView(icon);
		
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		button.setLayoutParams(params);
		addView(button);
		container.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		addView(container);
	}
	
	public void setContentPadding(int left, int top, int right, int bottom) {
		container.setPadding(left, top, right, bottom);
	}
	
	public Button getButton() {
		return button;
	}
	
	public View getName() {
		return nameView;
	}
	
	public View getValue() {
		return valueView;
	}
	
	@Override
	public void setEnabled(boolean enabled) {
		button.setEnabled(enabled);
		// Both casts need a TextView name and value set beforehand.
		if (enabled) {
			((TextView) nameView).setTextColor(0xFFFFFFFF);
			((TextView) valueView).setTextColor(0xFFFFFFFF);
			icon.setColorFilter(null);
		} else {
			((TextView) nameView).setTextColor(0x60000000);
			((TextView) valueView).setTextColor(0x60000000);
			icon.setColorFilter(BaseTheme.shadowFilter);
		}
		super.setEnabled(enabled);
	}
	
	public void setName(View view) {
		if (nameView != null)
			container.removeViewAt(0);
		if (view != null) {
			// Unlike CheckRow, the name has weight 0 here, so the spacer takes the free width.
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 0);
			view.setLayoutParams(params);
			container.addView(view, 0);
		}
		nameView = view;
	}
	
	public void setValue(View view) {
		// The value goes right after the spacer: index 1 without a name, index 2 with one.
		int pos = (nameView == null) ? 1 : 2;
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

/*
 * Shows a dialog for picking a game number: a row with decrement, increment, current value and go
 * buttons above a wheel-based NumberPicker. The picker holds 0..999999, and 0 is shown and
 * returned as 1000000 to match the 1-based game numbers. The step buttons only move the wheel. The
 * go button dismisses the dialog and forwards its id to the controller, and every dismissal also
 * reports id 501 through onDismiss. Releasing the back key, or a touch that nothing inside the
 * panel handles, also dismisses the dialog.
 */
package app.spider;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.PaintDrawable;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import app.ads.StringIds;
import app.picker.ButtonStateDrawable;
import app.picker.NumberPicker;
import app.picker.PaddedFrameLayout;
import app.picker.ShadowContainer;
import app.picker.WheelView;
import app.theme.BaseTheme;
import app.theme.Size;

public class NumberPadDialog extends Dialog implements View.OnClickListener, DialogInterface.OnDismissListener {
	private final BaseTheme theme;
	private final SpiderView controller;
	private final TextView valueView;
	private final NumberPicker numberPicker;

	public NumberPadDialog(Context context, BaseTheme theme, SpiderView controller) {
		// Chooses the dialog style by whether the host window carries flag 1024, the fullscreen
		// window flag, so the dialog opens matching the host.
		super(context, (theme.window.getAttributes().flags & 1024) != 0 ? StringIds.stringId3 : StringIds.stringId2);
		this.theme = theme;
		this.controller = controller;
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(1);
		int spacing = theme.dp(6);
		LinearLayout spinnerLayout = new LinearLayout(context);
		spinnerLayout.setPadding(0, 0, 0, spacing);
		spinnerLayout.setGravity(16);
		spinnerLayout.setBackgroundDrawable(new PaintDrawable(0));
		// The text starts at the saved game number; the picker below is set to the same value.
		String numberText = String.valueOf(controller.getOptions().gameNumber);
		TextView textView = new TextView(context);
		textView.setTextColor(-1);
		textView.setTextSize(0, theme.spacingLarge);
		textView.setText(numberText.subSequence(0, numberText.length()));
		textView.setTypeface(Typeface.DEFAULT);
		textView.setGravity(17);
		this.valueView = textView;
		// All three buttons use base id 500 for the atlas lookup, and this dialog as their click
		// listener.
		ViewGroup buttonGo = buildCell(context, theme.primaryBitmap, theme.iconSize, 502, 500, this);
		ViewGroup buttonDec = buildCell(context, theme.primaryBitmap, theme.iconSize, 518, 500, this);
		ViewGroup buttonInc = buildCell(context, theme.primaryBitmap, theme.iconSize, 519, 500, this);
		LinearLayout.LayoutParams fixedParams = new LinearLayout.LayoutParams(-2, -2, 0.0f);
		spinnerLayout.addView(buttonDec, fixedParams);
		spinnerLayout.addView(buttonInc, fixedParams);
		spinnerLayout.addView(textView, new LinearLayout.LayoutParams(-1, -2, 1.0f));
		spinnerLayout.addView(buttonGo, fixedParams);
		layout.addView(spinnerLayout, new LinearLayout.LayoutParams(-1, -2));
		NumberPicker picker = new NumberPicker(theme.activity, 6);
		this.numberPicker = picker;
		picker.setBackgroundColor(-16777216);
		picker.setTextSize(theme.spacingXLarge);
		picker.setTint(theme.primaryDarkColor);
		picker.setValue(controller.getOptions().gameNumber);
		picker.setId(550);
		picker.setChangeListener(new WheelView.ChangeListener() {
			@Override
			public void onValueChanged(WheelView wheelView, int value) {
				// The callback's value is ignored and the picker is re-read, with 0 shown as
				// 1000000.
				value = NumberPadDialog.this.numberPicker.getValue();
				String actualValue = String.valueOf(value != 0 ? value : 1000000);
				valueView.setText(actualValue.subSequence(0, actualValue.length()));
			}
		});
		layout.addView(picker, new LinearLayout.LayoutParams(-1, -2));
		ShadowContainer shadowLayout = new ShadowContainer(theme.activity, theme) {
			@Override
			public boolean dispatchTouchEvent(MotionEvent event) {
				super.dispatchTouchEvent(event);
				// Always reports the touch as handled, so touches on the panel never reach the
				// dialog's dismiss-on-unhandled-touch below.
				return true;
			}
		};
		shadowLayout.addView(layout);
		shadowLayout.setLayoutParams(new ViewGroup.LayoutParams(-2, -2));
		LinearLayout centeredLayout = new LinearLayout(theme.activity) {
			@Override
			protected void onSizeChanged(int w, int h, int oldw, int oldh) {
				super.onSizeChanged(w, h, oldw, oldh);
				// Re-syncs the dialog window's fullscreen flag with the host window on every size
				// change, so later layouts follow the host's current state.
				if ((NumberPadDialog.this.theme.window.getAttributes().flags & 1024) == 0) {
					NumberPadDialog.this.getWindow().clearFlags(1024);
				} else {
					NumberPadDialog.this.getWindow().setFlags(1024, 1024);
				}
			}
		};
		centeredLayout.setGravity(17);
		centeredLayout.addView(shadowLayout);
		setContentView(centeredLayout);
		// Left and right cycle through the three buttons in visual order (decrement, increment,
		// go). Up stays on the same button, and down moves to the picker with id 550.
		buttonGo.setNextFocusUpId(502);
		buttonGo.setNextFocusLeftId(519);
		buttonGo.setNextFocusRightId(518);
		buttonGo.setNextFocusDownId(550);
		buttonDec.setNextFocusUpId(518);
		buttonDec.setNextFocusLeftId(502);
		buttonDec.setNextFocusRightId(519);
		buttonDec.setNextFocusDownId(550);
		buttonInc.setNextFocusUpId(519);
		buttonInc.setNextFocusLeftId(518);
		buttonInc.setNextFocusRightId(502);
		buttonInc.setNextFocusDownId(550);
		setOnDismissListener(this);
	}

	private ViewGroup buildCell(Context context, Bitmap atlas, Size sourceSize, int buttonId, int baseId, View.OnClickListener listener) {
		ViewGroup container;
		Button button;
		LinearLayout content;
		ImageView image;
		int padding = this.theme.dp(4);
		ButtonStateDrawable drawable = new ButtonStateDrawable(this.theme, 0, 1593835520, 2130706432);
		container = new PaddedFrameLayout(context);
		button = new Button(context);
		{
			button.setFocusable(true);
			// Focusable for key navigation but not in touch mode, so tapping does not leave focus
			// on the button.
			button.setFocusableInTouchMode(false);
			button.setBackgroundDrawable(drawable);
			button.setId(buttonId);
			button.setOnClickListener(listener);
			button.setSingleLine(false);
			content = new LinearLayout(context);
			{
				content.setPadding(padding, padding, padding, padding);
				content.setOrientation(1);
				content.setGravity(1);
				// The icon atlas is laid out six cells per row, indexed by the id offset.
				int relativeId = buttonId - baseId;
				// Example: id 518 with base 500 gives offset 18, which is column 0, row 3. Id 519
				// gives column 1, row 3, and 502 gives column 2, row 0.
				int column = relativeId % 6;
				int row = relativeId / 6;
				image = new ImageView(context);
				image.setLayoutParams(new ViewGroup.LayoutParams(-2, -2));
				int cellWidth = sourceSize.width;
				int cellHeight = sourceSize.height;
				int srcX = column * cellWidth;
				int srcY = row * cellHeight;
				// Bitmap.createBitmap throws if the cell lies outside the atlas.
				Bitmap tile = Bitmap.createBitmap(atlas, srcX, srcY, cellWidth, cellHeight);
				image.setImageBitmap(tile);
				content.addView(image);
			}
			button.setLayoutParams(new FrameLayout.LayoutParams(-1, -1));
			// The button fills the frame and takes clicks and focus; the icon layout is added
			// after it, so it draws on top.
			container.addView(button);
			content.setLayoutParams(new FrameLayout.LayoutParams(-1, -1));
			container.addView(content);
		}
		return container;
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Key code 4 is the back key. It is consumed on both press and release, and it dismisses
		// only on release (action 1); other keys pass through normally.
		if (event.getKeyCode() != 4) {
			return super.dispatchKeyEvent(event);
		}
		if (event.getAction() == 1) {
			dismiss();
		}
		return true;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {
		boolean dispatched = super.dispatchTouchEvent(event);
		// Touches that no child handled, which in practice means touches outside the shadowed
		// panel, close the dialog.
		if (!dispatched) {
			dismiss();
		}
		return dispatched;
	}

	public int getNumber() {
		// Maps 0 to 1000000, so callers get 1..1000000 for picker values 0..999999.
		return this.numberPicker.getValue() == 0 ? 1000000 : this.numberPicker.getValue();
	}

	@Override
	public void onClick(View view) {
		int id = view.getId();
		if (id == 518) {
			int val = this.numberPicker.getValue();
			// Steps down with wrap: 0, shown as 1000000, goes to 999999.
			this.numberPicker.setDisplayedValue(val != 0 ? val - 1 : 999999);
			return;
		}
		if (id == 519) {
			int val = this.numberPicker.getValue();
			// Steps up with wrap: 999999 goes to 0, which is shown as 1000000.
			this.numberPicker.setDisplayedValue(val != 999999 ? val + 1 : 0);
			return;
		}
		// Any other clicked button, here only go, closes the dialog and passes its id and view to
		// the controller.
		dismiss();
		this.controller.onChanged(view.getId(), view);
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		// Runs on every dismissal, including the go path, so after a go click the controller sees
		// id 501 as well as the go id.
		this.controller.onChanged(501, findViewById(501));
	}
}

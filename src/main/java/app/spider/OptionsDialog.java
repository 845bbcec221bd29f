/*
 * Builds a scrolling panel in this order: the difficulty picker, seven check rows, the volume
 * label and slider, then the other six pickers, with a done button in the header. The values array
 * holds each picker's current index. A picker press changes only that array entry and the shown
 * text. onDismiss copies the array, the check boxes and the slider into the settings object.
 * onClick finds the pressed picker by comparing button identity, and any other click dismisses.
 */
package app.spider;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import app.ads.StringIds;
import app.labels.LabelSet;
import app.picker.CheckRow;
import app.picker.InterceptScrollView;
import app.picker.PickerRow;
import app.picker.ShadowContainer;
import app.picker.SliderRowView;
import app.theme.BaseTheme;

/**
 * The settings dialog: one row per setting. A picker row steps to its next value on each press.
 * The rows are written back to GameSettings when the dialog closes, and the view then gets 201;
 * the table theme and the status bar are applied (and stored) by BaseTheme at once.
 */
public class OptionsDialog extends Dialog implements View.OnClickListener, DialogInterface.OnDismissListener {
	// Values per picker row: difficulty, orientation, card style, card size, card back, table theme, status bar.
	private static final int[] COUNTS = { 5, 3, 3, 3, 3, BaseTheme.primaryColors.length, 3 };

	private final SpiderView view;
	private final BaseTheme theme;
	private final GameSettings options;
	private final LabelSet strings;
	private final int[] values;
	/**
	 * Both arrays have seven entries. Index k lines up with values, COUNTS, the label arrays and
	 * checked.
	 */
	private final PickerRow[] pickers = new PickerRow[7];
	private final CheckRow[] checks = new CheckRow[7];
	private final SliderRowView volume;

	public OptionsDialog(Activity activity, SpiderView view) {
		super(activity, (view.host.window.getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) == 0 ? StringIds.stringId2 : StringIds.stringId3);
		this.view = view;
		theme = view.host;
		options = view.getOptions();
		strings = options.strings;
		// Index k seeds picker k. The first five values come from the settings (hintLevel,
		// orientation, drawMode, dealMode, scoreMode), and the last two from the theme (themeMode,
		// statusBarMode).
		values = new int[] { options.hintLevel, options.orientation, options.drawMode, options.dealMode, options.scoreMode, theme.themeMode, theme.statusBarMode };
		String[] pickerLabels = { strings.difficultyLabel(), strings.orientationLabel(), strings.cardStyleLabel(), strings.cardSizeLabel(),
				strings.cardBackLabel(), strings.tableThemeLabel(), strings.statusBarLabel() };
		String[] checkLabels = { strings.classicRulesLabel(), strings.solvableOnlyLabel(), strings.timedLabel(), strings.animateMovesLabel(),
				strings.animateDealLabel(), strings.winAnimationLabel(), strings.soundLabel() };
		// checked[k] seeds check row k, and onDismiss writes row k back to the same field. For
		// example, row 0 maps to autoMove and row 6 to soundEnabled.
		boolean[] checked = { options.autoMove, options.animate, options.showHints, options.confirmMoves, options.dragEnabled, options.highlight, options.soundEnabled };
		float corner = theme.spacing - theme.sliceScale;
		int padding = theme.dp(8);
		InterceptScrollView scroll = theme.createScrollView(activity);
		LinearLayout rows = new LinearLayout(activity);
		rows.setOrientation(LinearLayout.VERTICAL);
		// The minimum width is three quarters of the shorter side of theme.size; for example, 1080
		// x 1920 gives 810.
		rows.setMinimumWidth(Math.min(theme.size.width, theme.size.height) * 3 / 4);
		// Only picker 0 is added here. Pickers 1 to 6 are added after the slider, so the order on
		// screen differs from the index order.
		addPicker(rows, 0, pickerLabels[0], padding, corner);
		for (int k = 0; k < checks.length; k++) {
			checks[k] = new CheckRow(activity, theme, false, false, corner);
			checks[k].getCheckBox().setChecked(checked[k]);
			checks[k].setContentPadding(padding, 0, padding, 0);
			checks[k].setName(createText(checkLabels[k]));
			rows.addView(checks[k], new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, theme.buttonHeight));
		}
		// The volume slider follows the sound switch; its end icons are the sheet's decrease and increase cells (18, 19).
		volume = new SliderRowView(activity, theme, scroll, CheckRow.cropBitmap(theme, 0, 3), CheckRow.cropBitmap(theme, 1, 3), false, false, corner);
		volume.setContentPadding(padding, 0, padding, 0);
		// The slider starts at soundVolume and is read back in onDismiss.
		volume.setValue(options.soundVolume);
		TextView volumeText = createText(strings.volumeLabel());
		volumeText.setPadding(padding, 0, padding, 0);
		rows.addView(volumeText);
		rows.addView(volume, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, theme.buttonHeight));
		for (int k = 1; k < pickers.length; k++) {
			addPicker(rows, k, pickerLabels[k], padding, corner);
		}
		scroll.addView(rows);
		ButtonPanel panel = new ButtonPanel(activity, theme, strings.settingsTitle());
		// The done button leads the header, so BACK presses it.
		panel.addButton(activity, strings.doneButton(), 1, 0, this).setContentDescription(strings.doneButton());
		panel.setContent(scroll);
		ShadowContainer frame = new ShadowContainer(activity, theme);
		frame.addView(panel, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		setContentView(frame);
		setOnDismissListener(this);
	}

	/**
	 * Stores the row in pickers[k] and shows valueName(k, values[k]), so values must be filled
	 * before the first call. The row's button reports to onClick.
	 */
	private void addPicker(LinearLayout rows, int k, String label, int padding, float corner) {
		pickers[k] = new PickerRow(getContext(), theme, false, false, corner);
		pickers[k].setContentPadding(padding, 0, padding, 0);
		pickers[k].setName(createText(label));
		pickers[k].setValue(createText(valueName(k, values[k])));
		pickers[k].getButton().setOnClickListener(this);
		rows.addView(pickers[k], new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, theme.buttonHeight));
	}

	/**
	 * Every label and value text is white, sized spacingXLarge in pixels, and uses the default
	 * typeface.
	 */
	private TextView createText(String text) {
		TextView textView = new TextView(getContext());
		textView.setTextColor(0xFFFFFFFF);
		textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, theme.spacingXLarge);
		textView.setText(text.subSequence(0, text.length()));
		textView.setTypeface(Typeface.DEFAULT);
		return textView;
	}

	/**
	 * Row 0 indexes a five-name array, so its value must be 0 to 4, which COUNTS[0] keeps it
	 * within. Rows 1 to 5 ask LabelSet for the name by value, and any other row falls to the
	 * status bar names.
	 */
	private String valueName(int row, int value) {
		switch (row) {
			case 0:
				return new String[] { strings.levelVeryEasy(), strings.levelEasy(), strings.levelMedium(), strings.levelHard(), strings.levelVeryHard() }[value];
			case 1:
				return strings.orientationName(value);
			case 2:
				return strings.cardStyleName(value);
			case 3:
				return strings.cardSizeName(value);
			case 4:
				return strings.cardBackName(value);
			case 5:
				return strings.tableThemeName(value);
			default:
				return strings.statusBarName(value);
		}
	}

	// Keeps the dialog's fullscreen flag in step with the game window.
	public void relayout() {
		if ((theme.window.getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) == 0) {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		} else {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
	}

	@Override
	public void onClick(View v) {
		for (int i = 0; i < pickers.length; i++) {
			if (pickers[i].getButton() == v) {
				// The value wraps to 0 after the last one; for example, orientation 2 becomes (2 +
				// 1) % 3 = 0.
				values[i] = (values[i] + 1) % COUNTS[i];
				((TextView) pickers[i].getValue()).setText(valueName(i, values[i]));
				// Table theme and status bar take effect while the dialog is still open, with the
				// view restyled and this dialog's fullscreen flag refit. The other pickers take
				// effect only on dismiss.
				if (i == 5) {
					theme.setTheme(values[i]);
					view.applyTheme();
				} else if (i == 6) {
					theme.setStatusBar(values[i]);
					relayout();
				}
				// Returning here means a picker press never dismisses the dialog.
				return;
			}
		}
		// This is reached for any view that is not a picker button, which here is the done button.
		dismiss();
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		// Runs on every dismissal path, so closing by BACK saves the same way as the done button
		// does.
		options.hintLevel = values[0];
		options.orientation = values[1];
		options.drawMode = values[2];
		options.dealMode = values[3];
		options.scoreMode = values[4];
		options.autoMove = checks[0].getCheckBox().isChecked();
		options.animate = checks[1].getCheckBox().isChecked();
		options.showHints = checks[2].getCheckBox().isChecked();
		options.confirmMoves = checks[3].getCheckBox().isChecked();
		options.dragEnabled = checks[4].getCheckBox().isChecked();
		options.highlight = checks[5].getCheckBox().isChecked();
		options.soundEnabled = checks[6].getCheckBox().isChecked();
		options.soundVolume = volume.getValue();
		// The view is notified only after every field is written, so it sees the complete new
		// settings.
		view.onChanged(201, null);
	}
}

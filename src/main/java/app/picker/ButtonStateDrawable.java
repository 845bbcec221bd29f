/*
 * Builds a rounded-corner button background from three solid colours, one per state, each using
 * the theme's sliceSize as its corner radius.
 */
package app.picker;

import android.graphics.drawable.PaintDrawable;
import android.graphics.drawable.StateListDrawable;

import app.theme.BaseTheme;

public class ButtonStateDrawable extends StateListDrawable {

	public ButtonStateDrawable(BaseTheme theme, int colorDefault, int colorFocused, int colorPressed) {
		PaintDrawable pressed = new PaintDrawable(colorPressed);
		pressed.setCornerRadius(theme.sliceSize);
		PaintDrawable focused = new PaintDrawable(colorFocused);
		focused.setCornerRadius(theme.sliceSize);
		PaintDrawable def;
		// A default colour of 0 means no drawable at all in the idle state.
		if (colorDefault != 0) {
			def = new PaintDrawable(colorDefault);
			def.setCornerRadius(theme.sliceSize);
		} else
			def = null;
		// StateListDrawable uses the first entry that matches, so pressed wins over focused and
		// the empty state set must come last.
		addState(new int[] { android.R.attr.state_pressed }, pressed);
		addState(new int[] { android.R.attr.state_focused, android.R.attr.state_enabled }, focused);
		addState(new int[] { }, def);
	}

}

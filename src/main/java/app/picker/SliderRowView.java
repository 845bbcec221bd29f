/*
 * Builds one row holding a horizontal slider between two icons. A full-size Button sits underneath
 * and provides the row background, pressed state and key handling. A LinearLayout on top holds the
 * start icon, the slider and the end icon. The slider receives the button and the scroll parent so
 * that a drag on its thumb highlights the whole row and keeps the scroll view out of the gesture.
 * Key presses that reach the button go to the slider first. The value, in the range 0 to 1, is
 * read and written through the slider.
 */
package app.picker;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import app.theme.BaseTheme;

/**
 * Provides a slider contained within a row, with two icons.
 */
@SuppressLint("ViewConstructor")
public class SliderRowView extends PaddedFrameLayout {
    private final LinearLayout container;
    private final ImageView startIcon, endIcon;
    private final SliderTrackView slider;
    private final Button button;

    public SliderRowView(Context context, BaseTheme theme, InterceptScrollView scrollParent,
                         Bitmap startIcon, Bitmap endIcon, boolean top, boolean bottom, float cornerSize)
    {
        super(context);

        this.startIcon = new ImageView(context);
        this.startIcon.setImageBitmap(startIcon);

        this.endIcon = new ImageView(context);
        this.endIcon.setImageBitmap(endIcon);

        // The slider field is assigned further down in the constructor, but this method runs only
        // when a key arrives, after construction has finished.
        button = new Button(context) {
            @Override
            public boolean onKeyDown(int keyCode, KeyEvent event) {
                // The button receives the key events; let the slider handle them first.
                return SliderRowView.this.slider.onKeyDown(keyCode, event)
                    || super.onKeyDown(keyCode, event);
            }
        };

        // The top and bottom flags choose which corners of the row background are rounded, so rows
        // can be stacked into a group.
        button.setBackgroundDrawable(CheckRow.createBackground(top, bottom, cornerSize));

        // The button is passed as the press target, so touching the thumb shows the entire row as
        // pressed, not only the track.
        slider = new SliderTrackView(context, button, scrollParent);

        {
            container = new LinearLayout(context);
            container.setGravity(Gravity.CENTER_VERTICAL);

            this.startIcon.setLayoutParams(new LinearLayout.LayoutParams
                (ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0));
            container.addView(this.startIcon);

            // Weight 1 lets the slider take all the width the two fixed-size icons leave.
            container.addView(slider, new LinearLayout.LayoutParams
                (ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, 1));

            this.endIcon.setLayoutParams(new LinearLayout.LayoutParams
                (ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0));
            container.addView(this.endIcon);
        }

        // Matches parent.
        button.setLayoutParams(new ViewGroup.LayoutParams
            (ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // The button is added before the container so that it is drawn underneath and receives any
        // touch the container's children do not consume.
        addView(button);

        // Matches parent.
        container.setLayoutParams(new ViewGroup.LayoutParams
            (ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        addView(container);
    }

    /**
     * Padding applies only to the icons and slider, so the button background still fills the row.
     */
    public void setContentPadding(int left, int top, int right, int bottom) {
        container.setPadding(left, top, right, bottom);
    }

    public Button getButton() {
        return button;
    }

    public float getValue() {
        return slider.getValue();
    }

    /**
     * The slider applies its own shadow filter when it is disabled; here only the icons are dimmed
     * to match it.
     */
    @Override
    public void setEnabled(boolean enabled) {
        button.setEnabled(enabled);
        slider.setEnabled(enabled);
        if (enabled) {
            startIcon.setColorFilter(null);
            endIcon.setColorFilter(null);
        } else {
            startIcon.setColorFilter(BaseTheme.shadowFilter);
            endIcon.setColorFilter(BaseTheme.shadowFilter);
        }
        super.setEnabled(enabled);
    }

    /**
     * The value must be between 0 and 1; the slider throws otherwise.
     */
    public void setValue(float value) {
        slider.setValue(value);
    }
}

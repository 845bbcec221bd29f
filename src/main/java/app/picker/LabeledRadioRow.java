package app.picker;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.PaintDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import app.theme.BaseTheme;
import app.theme.Size;

/**
 * A combination icon/RadioButton/text view, with a defined visual style matching other check rows.
 */
public class LabeledRadioRow extends PaddedFrameLayout {
    private final LinearLayout container;
    private final ImageView iconView;
    private final RadioButton radioButton;
    private View nameView;
    private boolean nameAtStart;

    public LabeledRadioRow(Context context, BaseTheme theme, boolean top, boolean bottom, float cornerSize) {
        this(context, theme, top, bottom, cornerSize, true);
    }

    public LabeledRadioRow(Context context, BaseTheme theme, boolean top, boolean bottom,
                           float cornerSize, boolean nameAtStart) {
        super(context);

        this.nameAtStart = nameAtStart;

        // Parent is a frame layout, with the main content provided by a linear layout, and the radio button
        // as a background.

        Bitmap image = theme.primaryBitmap;
        // The checked and unchecked icons are cut from the same sheet, one icon cell wide and
        // tall, in row 2, at columns 4 and 3. With a 32x32 icon size the checked icon starts at
        // pixel (128, 64).
        Size size = theme.iconSize;

        // Create an icon button with states, for checked or unchecked.
        // The background is transparent, so the icon can be layered over the selection button.

        final StateListDrawable stateDrawable = new StateListDrawable();

        {
            // The checked state must be added before the empty state set. A StateListDrawable uses
            // the first state set that matches, and an empty set matches every state.
            stateDrawable.addState(new int[] {android.R.attr.state_checked}, theme.createDrawable(
                context.getResources(), Bitmap.createBitmap(
                    image, size.width * 4, size.height * 2, size.width, size.height)));
        }

        {
            stateDrawable.addState(new int[] {}, theme.createDrawable(
                context.getResources(), Bitmap.createBitmap(
                    image, size.width * 3, size.height * 2, size.width, size.height)));
        }

        // This override stays empty so the view's own state never changes the icon. Only the radio
        // button's state picks which icon is shown.
        iconView = new ImageView(context) {
            @Override
            protected void drawableStateChanged() {
                // The icon state is driven by the radio button, not by this view.
            }

        };
        iconView.setImageDrawable(stateDrawable);

        // The radio button fills the whole row underneath the content. Its drawable state is
        // copied into the icon, so the icon follows the checked state of the button.
        radioButton = new RadioButton(context) {
            @Override
            protected void drawableStateChanged() {
                super.drawableStateChanged();
                stateDrawable.setState(getDrawableState());
            }
        };

        // A transparent button drawable hides the stock radio circle. The themed icon takes its
        // place.
        radioButton.setButtonDrawable(new PaintDrawable(Color.TRANSPARENT));
        radioButton.setBackgroundDrawable(CheckRow.createBackground(top, bottom, cornerSize));

        {
            container = new LinearLayout(context);
            container.setGravity(Gravity.CENTER_VERTICAL);

            // With the name at the start, a weight-1 spacer pushes the icon to the far end of the
            // row. setName() then inserts the name at index 0, in front of the spacer.
            if (nameAtStart) {
                // Insert a spacer that also functions as a target for the caller to eventually
                // replace with a useful view.
                container.addView(new View(context),
                    new LinearLayout.LayoutParams(0, 0, 1.0f));
            }

            iconView.setLayoutParams(new LinearLayout.LayoutParams
                (ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0));
            container.addView(iconView);
        }

        // Matches parent.
        radioButton.setLayoutParams(new ViewGroup.LayoutParams
            (ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // The order of addView decides the z-order. The radio button is added first, so it sits
        // behind the content and still gets the touches the content does not take.
        addView(radioButton);

        // Matches parent.
        container.setLayoutParams(new ViewGroup.LayoutParams
            (ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        addView(container);
    }

    public void setContentPadding(int left, int top, int right, int bottom) {
        container.setPadding(left, top, right, bottom);
    }

    public RadioButton getRadioButton() {
        return radioButton;
    }

    /**
     * setName() must have been given a TextView before this is called. Otherwise the cast fails,
     * or nameView is null.
     */
    @Override
    public void setEnabled(boolean enabled) {
        radioButton.setEnabled(enabled);
        if (enabled) {
            ((TextView) nameView).setTextColor(0xffffffff);
            iconView.setColorFilter(null);
        } else {
            ((TextView) nameView).setTextColor(0x60000000);
            iconView.setColorFilter(BaseTheme.shadowFilter);
        }
        super.setEnabled(enabled);
    }

    /**
     * Passing null only removes the current name. Any view that is passed in gets a weight of
     * zero, so it keeps its natural size.
     */
    public void setName(View view) {
        if (nameView != null) {
            container.removeView(nameView);
        }
        if (view != null) {
            view.setLayoutParams(new LinearLayout.LayoutParams
                (ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0));
            if (nameAtStart) {
                container.addView(view, 0);
            } else {
                container.addView(view);
            }
        }
        nameView = view;
    }
}

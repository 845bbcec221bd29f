/*
 * Builds a vertical panel with a horizontal top row and a frame below it for one content view. The
 * top row holds a centred text label with icon buttons on either side. addButton inserts buttons
 * at the front of the row and addTrailingButton appends them; each cell lays an icon, cut from the
 * theme's icon sheet, over a Button that takes presses. Clicks on buttons added without a listener
 * reach onClick, which passes the button id to the Callback set by setCommandListener. firstButton
 * and lastButton remember the outermost leading and trailing buttons, and the back and menu keys,
 * focus changes and setContent use them to route presses and focus.
 */
package app.spider;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.PaintDrawable;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import app.picker.ButtonStateDrawable;
import app.picker.Callback;
import app.picker.DividerDrawable;
import app.picker.FallbackTextView;
import app.picker.GradientEdgeDrawable;
import app.picker.PaddedFrameLayout;
import app.theme.BaseTheme;
import app.theme.Size;

public class ButtonPanel extends LinearLayout implements View.OnClickListener {
    /**
     * Button from the latest addButton call; because each goes in at index 0 it is the leftmost
     * one. Null until addButton runs.
     */
    private Button firstButton;
    private LinearLayout buttonRow;
    private FrameLayout contentFrame;
    private BaseTheme settings;
    /**
     * Button from the latest addTrailingButton call, the rightmost trailing one, or null if none
     * was added.
     */
    private Button lastButton;
    /**
     * Receives the ids of clicks routed through onClick; while null those clicks are ignored.
     */
    private Callback commandListener;

    public ButtonPanel(Context context, BaseTheme settings, String primaryLabel) {
        // Uses the same string for both texts given to the label.
        this(context, settings, primaryLabel, primaryLabel);
    }
    
    /**
     * Builds an empty cell with the same 4dp outer padding and icon-sized box as a button cell, so
     * a spacer takes exactly the room of one button.
     */
    private ViewGroup createSpacer(Context context, Size iconSize) {
        int outerPadding = this.settings.dp(4);
        int innerPadding = this.settings.dp(4);
        PaddedFrameLayout outerContainer = new PaddedFrameLayout(context);
        outerContainer.setPadding(outerPadding, outerPadding, outerPadding, outerPadding);
        View spacerView = new View(context);
        spacerView.setPadding(innerPadding, innerPadding, innerPadding, innerPadding);
        spacerView.setLayoutParams(new FrameLayout.LayoutParams(iconSize.width, iconSize.height));
        outerContainer.addView(spacerView);
        return outerContainer;
    }
    
    /**
     * Puts a full-size Button and an icon container into a padded frame. The Button is added
     * first, so it is child 0, which addButton and addTrailingButton rely on. The icon container
     * is added second, so it is drawn on top of the button's state background.
     */
    private ViewGroup createButtonCell(Context context, String label, Bitmap iconBitmap,
            Size iconSize, int buttonId, int baseId, OnClickListener clickListener) {
        int outerPadding = this.settings.dp(4);
        int innerPadding = this.settings.dp(4);
        ButtonStateDrawable buttonDrawable = new ButtonStateDrawable(this.settings, 0x00000000,
                0x5F000000, 0x7F000000);
        PaddedFrameLayout outerContainer = new PaddedFrameLayout(context);
        outerContainer.setPadding(outerPadding, outerPadding, outerPadding, outerPadding);
        Button buttonView = new Button(context);
        // Focusable for key navigation, so the menu key and focus links can reach it, but a tap
        // does not give it focus.
        buttonView.setFocusable(true);
        buttonView.setFocusableInTouchMode(false);
        buttonView.setBackgroundDrawable(buttonDrawable);
        // The id is set on the button, so onClick reports it to the listener and focus links
        // in setContent use it.
        buttonView.setId(buttonId);
        buttonView.setOnClickListener(clickListener);
        buttonView.setSingleLine(false);
        LinearLayout iconContainer = new LinearLayout(context);
        iconContainer.setPadding(innerPadding, innerPadding, innerPadding, innerPadding);
        iconContainer.setOrientation(LinearLayout.VERTICAL);
        iconContainer.setGravity(Gravity.CENTER_HORIZONTAL);
        // The icon bitmap is a sheet with six cells per row
        int index = buttonId - baseId;
        // Worked example: buttonId 9 with baseId 1 gives index 8, so row 1, col 2 of the
        // sheet.
        int row = index / 6;
        int col = index % 6;
        ImageView iconView = new ImageView(context);
        iconView.setLayoutParams(new ViewGroup.LayoutParams(-2, -2));
        int cellWidth = iconSize.width;
        int cellHeight = iconSize.height;
        // Cuts one cell out of the sheet. The sheet must be at least (col + 1) cells wide and (row
        // + 1) cells tall, or createBitmap throws IllegalArgumentException. A buttonId below
        // baseId gives a negative col (-1 % 6 is -1) and fails the same way.
        Bitmap croppedBitmap = Bitmap.createBitmap(iconBitmap, col * cellWidth, row * cellHeight, cellWidth, cellHeight);
        iconView.setImageBitmap(croppedBitmap);
        iconContainer.addView(iconView);  
        buttonView.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
        outerContainer.addView(buttonView);
        iconContainer.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
        outerContainer.addView(iconContainer);
        return outerContainer;
    }
    
    /**
     * Inserts the new cell at index 0, before earlier leading buttons and the label, so each call
     * places its button leftmost and makes it firstButton. A null listener makes this panel's
     * onClick handle the clicks. Weight 0 keeps the cell at its own size while the label, weighted
     * 1, takes the rest of the row.
     */
    public Button addButton(Context context, String label, int buttonId, int baseId, OnClickListener clickListener) {
        if (clickListener == null) {
            clickListener = this;
        }
        BaseTheme baseSettings = this.settings;        
        ViewGroup buttonContainer = this.createButtonCell(context, label, baseSettings.primaryBitmap,
                baseSettings.iconSize, buttonId, baseId, clickListener);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 0.0f);
        this.buttonRow.addView(buttonContainer, 0, layoutParams);
        // Child 0 is the Button, because createButtonCell adds it before the icon container.
        this.firstButton = (Button) buttonContainer.getChildAt(0);
        return this.firstButton;
    }
    
    /**
     * Appends the new cell at the end of the row, to the right of the label and of earlier
     * trailing cells, and makes its button lastButton.
     */
    public Button addTrailingButton(Context context, String text, int buttonId, int baseId, OnClickListener listener) {
        if (listener == null) {
            listener = this;
        }
        BaseTheme settings = this.settings;
        ViewGroup buttonView = this.createButtonCell(context, text, settings.primaryBitmap,
                settings.iconSize, buttonId, baseId, listener);
        // After the first trailing cell, the left padding is dropped so neighbours sit one padding
        // apart. For example, with 4dp padding on each side two cells would be 8dp apart; without
        // the left padding they are 4dp apart.
        if (this.lastButton != null) {
            buttonView.setPadding(0, buttonView.getPaddingTop(), buttonView.getPaddingRight(), buttonView.getPaddingBottom());
        }
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-2, -2, 0.0f);
        this.buttonRow.addView(buttonView, params);
        this.lastButton = (Button) buttonView.getChildAt(0);
        return this.lastButton;
    }
    
    /**
     * Appends an icon-sized empty cell at the end of the row, after any trailing buttons added so
     * far.
     */
    public void addSpacer(Context context) {
        View spacer = this.createSpacer(context, this.settings.iconSize);
        spacer.setLayoutParams(new LinearLayout.LayoutParams(-2, -2, 0.0f));
        this.buttonRow.addView(spacer);
    }
    
    /**
     * Sees keys before an input method does. Back is consumed only when firstButton exists: key
     * down shows it pressed, and key up releases it and performs a click, so back acts as a tap on
     * the leftmost leading button. Without a firstButton, back goes on to super. Menu is always
     * consumed on both down and up, even when the panel has no buttons. On key up it focuses
     * firstButton, or lastButton if there is no firstButton. All other keys go to super.
     */
    @Override
    public boolean dispatchKeyEventPreIme(KeyEvent event) {
        int action = event.getAction();
        int keyCode = event.getKeyCode();
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            View target = firstButton;
            if (target != null) { // back presses the first button
                if (action == KeyEvent.ACTION_DOWN) {
                    target.setPressed(true);
                } else if (action == KeyEvent.ACTION_UP) {
                    target.setPressed(false);
                    target.performClick();
                }
                return true;
            }
        }
        if (keyCode == KeyEvent.KEYCODE_MENU) { // menu moves focus to the buttons
            if (action == KeyEvent.ACTION_UP) {
                View target = firstButton;
                if (target != null) {
                    target.requestFocus();
                } else {
                    target = lastButton;
                    if (target != null) {
                        target.requestFocus();
                    }
                }
            }
            return true;
        }
        return super.dispatchKeyEventPreIme(event);
    }
    
    /**
     * Replaces the row background with the given colour under a DividerDrawable, the same layering
     * the constructor builds with the theme's accent colour.
     */
    public void applyBackground(int panelColor) {
        DividerDrawable dividerBg = new DividerDrawable(10, true, false);
        PaintDrawable paintBg = new PaintDrawable(panelColor);
        LayerDrawable backgroundDrawable = new LayerDrawable(new Drawable[]{paintBg, dividerBg});
        this.buttonRow.setBackgroundDrawable(backgroundDrawable);
    }
    
    /**
     * Default listener for buttons added with a null listener. The id passed on is the buttonId
     * that createButtonCell set on the button.
     */
    @Override
    public void onClick(View view) {
        Callback listener = commandListener;
        if (listener != null) {
            listener.onChanged(view.getId(), view);
        }
    }
    
    /**
     * When the panel itself gains focus, it hands focus to the content frame. If that request
     * fails, for example because nothing in the frame is focusable, focus goes to firstButton;
     * when firstButton is also null the panel keeps focus.
     */
    @Override
    protected void onFocusChanged(boolean hasFocus, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(hasFocus, direction, previouslyFocusedRect);
        if (hasFocus) {
            View content = contentFrame;
            if (content == null || !content.requestFocus()) {
                View target = firstButton;
                if (target != null) {
                    target.requestFocus();
                }
            }
        }
    }
    
    /**
     * Replaces any earlier listener; passing null stops click forwarding.
     */
    public void setCommandListener(Callback listener) {
        commandListener = listener;
    }
    
    /**
     * Adds the view to the content frame without removing earlier ones, so a second call stacks
     * two views. Left, right and down point back to the view itself, so the d-pad can leave it
     * only upward: to firstButton, or to lastButton when there is no firstButton. Down from
     * firstButton and from lastButton leads back into the view. If the view has no id
     * (View.NO_ID), these links fall back to the default focus search.
     */
    public void setContent(View view) {
        contentFrame.addView(view);
        int viewId = view.getId();
        view.setNextFocusLeftId(viewId);
        view.setNextFocusRightId(viewId);
        view.setNextFocusDownId(viewId);
        View target = firstButton;
        if (target != null) {
            view.setNextFocusUpId(target.getId());
            firstButton.setNextFocusDownId(viewId);
        } else {
            target = lastButton;
            if (target != null) {
                view.setNextFocusUpId(target.getId());
            }
        }
        target = lastButton;
        if (target != null) {
            target.setNextFocusDownId(viewId);
        }
    }

    /**
     * Stacks the button row, which wraps to its content height, over the content frame, which
     * fills the rest of the panel. The label is added with weight 1 so it stretches across
     * whatever room the buttons leave.
     */
    public ButtonPanel(Context context, BaseTheme baseTheme, String primaryText, String secondaryText) {
        super(context);
        this.settings = baseTheme;
        // The panel takes focus itself so onFocusChanged can pass that focus on to the content or
        // a button.
        this.setFocusable(true);
        this.setFocusableInTouchMode(true);
        this.setOrientation(1);
        this.buttonRow = new LinearLayout(context);
        // Orientation 0 is horizontal and gravity 17 is Gravity.CENTER.
        this.buttonRow.setOrientation(0);
        this.buttonRow.setGravity(17);
        // With needsRefresh set, the row gets gapX padding at the sides and gapY at the top, and
        // the frame below gets gapX at the sides and gapY at the bottom, so together they inset
        // the panel by the gaps on all four sides.
        if (baseTheme.needsRefresh == true) {
            int margin = baseTheme.gapX;
            this.buttonRow.setPadding(margin, baseTheme.gapY, margin, 0);
        }
        DividerDrawable drawable = new DividerDrawable(10, true, false);
        PaintDrawable paintDrawable = new PaintDrawable(baseTheme.accentColor);
        LayerDrawable background = new LayerDrawable(new Drawable[] { paintDrawable, drawable });
        this.buttonRow.setBackgroundDrawable(background);
        FallbackTextView textView = new FallbackTextView(context);
        // -1 is 0xFFFFFFFF, opaque white. Unit 0 on the next line is TypedValue.COMPLEX_UNIT_PX,
        // so spacingLarge is taken as pixels.
        textView.setTextColor(-1);
        textView.setTextSize(0, this.settings.spacingLarge);
        textView.setTexts(primaryText, secondaryText);
        textView.setTypeface(Typeface.DEFAULT);
        textView.setGravity(Gravity.CENTER);
        this.buttonRow.addView(textView, new LinearLayout.LayoutParams(-2, -2, 1.0f));
        this.buttonRow.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));
        this.addView(this.buttonRow);
        this.contentFrame = new FrameLayout(context);
        if (baseTheme.needsRefresh == true) {
            int margin = baseTheme.gapX;
            this.contentFrame.setPadding(margin, 0, margin, baseTheme.gapY);
        }
        // A 4dp gradient edge is drawn as a foreground over the content, at alpha 192 out of 255.
        Drawable edgeDrawable = new GradientEdgeDrawable(this.settings.dp(4),
                GradientDrawable.Orientation.TOP_BOTTOM);
        edgeDrawable.setAlpha(192);
        this.contentFrame.setForeground(edgeDrawable);
        this.addView(this.contentFrame, new ViewGroup.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
    }
}

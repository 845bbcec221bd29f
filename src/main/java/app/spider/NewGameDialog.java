/*
 * A modal menu of five game commands: new game, game number, restart, quit game and exit. Each
 * command is an icon-and-label CardSlot, shown in a shadowed panel centered on screen. A button
 * click sets clicked, dismisses the dialog and then forwards that button's id to the host view.
 * Any other dismissal, such as BACK or a touch outside the panel, instead makes onDismiss report
 * 401. The dialog's fullscreen flag is synced with the game window whenever the root layout's size
 * changes.
 */
package app.spider;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import app.ads.StringIds;
import app.labels.LabelSet;
import app.picker.ButtonStateDrawable;
import app.picker.ShadowContainer;
import app.theme.BaseTheme;
import app.theme.Size;

public class NewGameDialog extends Dialog implements View.OnClickListener, DialogInterface.OnDismissListener {

    private final BaseTheme config;
    private final SpiderView host;
    /**
     * onClick sets this before calling dismiss, so onDismiss can tell a chosen command from a
     * cancel.
     */
    private boolean clicked;

    private final int padding;
    private final int innerPadding;

    /**
     * Uses the same button-under-layout stacking as the drawer slots, but with the icon to the
     * left of the label and larger text. The icon index is id - 400. For example, 405 gives index
     * 5, column 5 of row 0, and 402 gives column 2.
     */
    private View createOptionButton(Context ctx, String text, Bitmap cards, Size dim, int id) {

        final ButtonStateDrawable bg = new ButtonStateDrawable(config, 0, 0x5F000000, 0x7F000000);

        final CardSlot slot = new CardSlot(ctx);
        slot.setPadding(padding, padding, padding, padding);

        slot.button.setFocusable(true);
        slot.button.setFocusableInTouchMode(false);
        slot.button.setBackgroundDrawable(bg);

        slot.button.setId(id);
        slot.button.setOnClickListener(this);
        slot.button.setSingleLine(false);

        final LinearLayout layout = new LinearLayout(ctx);
        layout.setPadding(innerPadding, innerPadding, innerPadding, innerPadding);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        layout.setGravity(Gravity.CENTER_VERTICAL);

        // icons sit six to a row in the sprite sheet
        int index = id - 400;
        int column = index % 6;
        int row = index / 6;

        slot.icon.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        slot.icon.setImageBitmap(Bitmap.createBitmap(cards, column * dim.width, row * dim.height, dim.width, dim.height));

        slot.label.setTextColor(Color.WHITE);
        slot.label.setTextSize(TypedValue.COMPLEX_UNIT_PX, config.spacingXLarge);

        slot.label.setText(text.subSequence(0, text.length()));
        slot.label.setSingleLine();
        slot.label.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        slot.label.setPadding(innerPadding, 0, innerPadding, 0);
        layout.addView(slot.icon);
        layout.addView(slot.label);

        slot.button.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        slot.addView(slot.button);

        layout.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        slot.addView(layout);

        return slot;
    }

    public NewGameDialog(Context ctx, BaseTheme theme, SpiderView game) {

        // a fullscreen game window gets the fullscreen dialog theme
        super(ctx, (theme.window.getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) == 0 ? StringIds.stringId2 : StringIds.stringId3);

        config = theme;
        host = game;

        clicked = false;

        this.padding = theme.dp(4);
        this.innerPadding = theme.dp(4);

        LinearLayout layout = new LinearLayout(ctx);
        layout.setOrientation(LinearLayout.VERTICAL);

        final Bitmap cards = config.primaryBitmap;
        final Size dim = config.iconSize;
        final LabelSet labels = host.getOptions().strings;
        final GameState score = host.game;

        String[] text = new String[]{labels.newGameLabel(), labels.gameNumberLabel(), labels.restartLabel(), labels.quitGameLabel(), labels.exitLabel()};
        int[] ids = new int[]{402, 405, 404, 400, 403};
        // Restart (404) and quit game (400) are disabled while the game state is 0.
        // CardSlot.setEnabled then dims their labels and icons.
        boolean[] enabled = new boolean[]{true, true, score.getState() != 0, score.getState() != 0, true};

        for (int k = 0; k < text.length; k++) {

            View control = createOptionButton(ctx, text[k], cards, dim, ids[k]);
            layout.addView(control, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0.2f));

            if (!enabled[k]) {
                control.setEnabled(false);
            }
        }

        // touches inside the panel are always consumed so they do not dismiss the dialog
        ShadowContainer wrapper = new ShadowContainer(config.activity, config) {

            @Override
            public boolean dispatchTouchEvent(MotionEvent event) {

                super.dispatchTouchEvent(event);
                return true;
            }
        };

        wrapper.addView(layout);
        wrapper.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        final LinearLayout root = new LinearLayout(theme.activity) {

            @Override
            protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {

                super.onSizeChanged(width, height, oldWidth, oldHeight);

                // keep the dialog's fullscreen flag in step with the game window
                if ((getConfig(NewGameDialog.this).window.getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) == 0) {
                    NewGameDialog.this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                } else {
                    NewGameDialog.this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
                }
            }
        };

        root.setGravity(Gravity.CENTER);
        root.addView(wrapper);

        // Focus wraps vertically: up from the first button goes to the last, and down from the
        // last goes to the first.
        CardSlot firstButton = (CardSlot)layout.getChildAt(0);
        CardSlot lastButton = (CardSlot)layout.getChildAt(layout.getChildCount()-1);
        firstButton.button.setNextFocusUpId(lastButton.button.getId());
        lastButton.button.setNextFocusDownId(firstButton.button.getId());

        setContentView(root);

        setOnDismissListener(this);
    }

    /**
     * Lets the anonymous root layout read the dialog's theme inside its size callback.
     */
    static BaseTheme getConfig(NewGameDialog o) {
        return o.config;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {

        // BACK is consumed on both key down and key up, and the dialog is dismissed only on up, so
        // one press dismisses once. onDismiss then reports 401.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (event.getAction() == KeyEvent.ACTION_UP) {
                dismiss();
            }

            return true;
        } else {
            return super.dispatchKeyEvent(event);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {

        // Touches the window leaves unconsumed dismiss the dialog. The panel wrapper consumes
        // every touch it receives, so only a touch outside the panel falls through to here.
        boolean taken = super.dispatchTouchEvent(event);
        if (!taken) {
            dismiss();
        }

        return taken;
    }

    @Override
    public void onClick(View view) {

        // clicked must be set before dismiss, because onDismiss runs inside that call. The host is
        // told about the chosen id only afterwards.
        clicked = true;
        dismiss();

        host.onChanged(view.getId(), view);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {

        if (!clicked) {
            // None of the five buttons uses id 401 (they use 400 and 402 to 405), so the second
            // argument is whatever findViewById returns for 401 in this content.
            host.onChanged(401, findViewById(401));
        }
    }

}

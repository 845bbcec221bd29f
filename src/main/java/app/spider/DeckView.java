/*
 * Builds a drawer of command buttons in three arrangements and shows one of them at a time as its
 * only child. When the board index is 0 it shows the hand row, which also holds the animated draw
 * pile. Otherwise it shows a padded single row if that row's natural width fits, or else a two-row
 * table. onMeasure picks the arrangement and re-points the hint, undo and redo references at the
 * slots inside it. onLayout then calls refreshState, which enables or disables those slots from
 * the game state and swaps the redo slot between its redo and solution faces. Each click is
 * forwarded to the host view by id.
 */
package app.spider;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.PaintDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import app.labels.LabelSet;
import app.picker.ButtonStateDrawable;
import app.picker.DefaultFocusLinearLayout;
import app.picker.DividerDrawable;
import app.picker.DrawerFrame;
import app.theme.BaseTheme;
import app.theme.Point;
import app.theme.Size;

public final class DeckView extends DefaultFocusLinearLayout implements View.OnClickListener {

    private final SpiderView host;
    private final BaseTheme config;
    private final DrawerFrame handler;
    /**
     * Inner padding goes around the icon and label inside each slot. cardPadding goes around the
     * whole slot, and only padded slots get it.
     */
    private final int innerPadding;
    private final int cardPadding;
    /**
     * These slot references are re-pointed on every onMeasure to the slot in the shown
     * arrangement. They are null until the first measure, and refreshState checks for that.
     */
    private View hintSlot;
    private View undoSlot;
    /**
     * This slot's button is either redo (119) or solution (132). updateSlot switches its face in
     * place.
     */
    private CardSlot redoSlot;
    private LinearLayout handRow;
    private LinearLayout bottomRow;
    private TableLayout tableLayout;
    /**
     * The draw pile exists only in the hand row. The constructor sets it, so refreshState and the
     * deck location methods can rely on it.
     */
    private View drawPile;

    /**
     * Builds the draw pile as an animated GL view tied to the host's theme and board. It is
     * registered through the theme's layer setup and routed through this view's click handler,
     * like the buttons.
     */
    private View createSpecialView(Context ctx, int id) {

        final AnimatedGlView view = new AnimatedGlView(ctx, host.host, host.board);
        host.host.setupLayer(view);
        view.setId(id);
        view.setOnClickListener(this);
        return view;
    }

    /**
     * Returns a CardSlot with a full-size button underneath and an icon-over-label layout on top,
     * so the button takes clicks and draws the pressed background for the whole slot. The icon is
     * cropped from the sprite sheet at index id - 100. For example, id 119 gives index 19, column
     * 19 % 6 = 1 and row 19 / 6 = 3, so the crop starts at (1 * width, 3 * height). The id must
     * map to a cell inside the sheet for createBitmap to succeed.
     */
    private View createCardButton(Context ctx, String text, Bitmap cards, Size dim, int id, boolean padded) {

        final BaseTheme c = host.host;

        final ButtonStateDrawable bg = new ButtonStateDrawable(
                c, 0, 0x5F000000, 0x7F000000);

        final Button button = new Button(ctx) {

            @Override
            protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
                super.onFocusChanged(focused, direction, previouslyFocusedRect);

                // When focus leaves a disabled button, the button is also made unfocusable, so
                // directional focus moves past it afterwards.
                if (!focused) {

                    // release the pressed state when focus leaves
                    setPressed(false);
                    if (!this.isEnabled()) {
                        this.setFocusable(false);
                    }
                }
            }

            @Override
            public void setEnabled(boolean enabled) {

                // Disabling cancels any pending long press and clears the pressed state, so a
                // disabled button is not left drawn as pressed.
                if (!enabled) {
                    cancelLongPress();
                    setPressed(false);
                }

                super.setEnabled(enabled);
            }
        };
        button.setFocusable(true);
        // The button takes key and D-pad focus but not focus in touch mode, so a tap clicks at
        // once instead of first taking focus.
        button.setFocusableInTouchMode(false);
        button.setBackgroundDrawable(bg);

        button.setId(id);
        button.setOnClickListener(this);
        button.setSingleLine(false);

        // use [ CardSlot( Button, Layout( ImageView, TextView) ) ]

        final CardSlot slot = new CardSlot(ctx, button);
        // Only the bottom row and the table pad their slots. The hand row packs its slots without
        // cardPadding.
        if (padded) {
            slot.setPadding(cardPadding, cardPadding, cardPadding, cardPadding);
        }

        final LinearLayout layout = new LinearLayout(ctx);
        layout.setPadding(innerPadding, innerPadding, innerPadding, innerPadding);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER_HORIZONTAL);

        // icons sit six to a row in the sprite sheet
        int index = id - 100;
        int column = index % 6;
        int row = index / 6;

        slot.icon.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        slot.icon.setImageBitmap(Bitmap.createBitmap(cards, column * dim.width, row * dim.height, dim.width, dim.height));

        slot.label.setTextColor(Color.WHITE);
        slot.label.setTextSize(TypedValue.COMPLEX_UNIT_PX, c.spacingSmall);

        slot.label.setText(text.subSequence(0, text.length()));
        slot.label.setSingleLine();
        slot.label.setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT));

        layout.addView(slot.icon);
        layout.addView(slot.label);

        // The button is added before the icon-and-label layout, so the layout draws over it. Both
        // match the frame, so the whole slot area acts as the button.
        slot.button.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        slot.addView(slot.button);

        layout.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        slot.addView(layout);

        return slot;
    }

    /**
     * Switches an existing slot to another face in place. It crops a new icon with the same index
     * arithmetic as createCardButton, sets a new label, and gives the button a new id, which
     * onClick then forwards. Each call allocates a cropped bitmap, so refreshState calls it only
     * when the id actually differs.
     */
    private void updateSlot(CardSlot slot, String text, Bitmap cards, Size dim, int id) {

        int index = id - 100;
        int column = index % 6;
        int row = index / 6;

        slot.icon.setImageBitmap(Bitmap.createBitmap(cards, column * dim.width, row * dim.height, dim.width, dim.height));
        slot.label.setText(text.subSequence(0, text.length()));
        slot.button.setId(id);
    }

    public DeckView(Context ctx, BaseTheme c, DrawerFrame handler, SpiderView host) {

        super(ctx);

        this.config = c;
        this.handler = handler;
        this.host = host;

        this.cardPadding = c.dp(3);
        this.innerPadding = c.dp(3);

        setupBackground();
        setGravity(Gravity.CENTER_VERTICAL);

        final Bitmap bitmaps = c.primaryBitmap;
        final Size dim = c.iconSize;
        final LabelSet labels = host.getOptions().strings;

        int[] command;
        String[] text;
        int[] separators = new int[2];

        // Size classes 0 and 2 get shorter rows: class 0 drops hint and redo, class 2 drops redo.
        // Class 1 and class 3 and above get the full row.
        int sizeClass = c.sizeClass;
        // The lists show the actual split: class 2 leaves out only redo (119), while class 0
        // leaves out undo (118) and redo but keeps hint (108). Each list ends with the draw pile
        // (150) paired with a null label, because createSpecialView takes no text.
        if (sizeClass < 3 && sizeClass != 1) {
            if (sizeClass >= 2) {
                command = new int[]{102, 118, 108, 106, 107, 109, 150};
                text = new String[]{labels.menuLabel(), labels.undoLabel(), labels.hintLabel(), labels.settingsLabel(), labels.statsLabel(), labels.helpLabel(), null};
                // Each separator value marks where a wide gap goes; the spacer rule in the loop
                // below uses it.
                separators[0] = 3;
                separators[1] = 7;
            } else {
                command = new int[]{102, 108, 106, 107, 109, 150};
                text = new String[]{labels.menuLabel(), labels.hintLabel(), labels.settingsLabel(), labels.statsLabel(), labels.helpLabel(), null};
                separators[0] = 2;
                separators[1] = 6;
            }
        } else {
            command = new int[]{102, 118, 119, 108, 106, 107, 109, 150};
            text = new String[]{labels.menuLabel(), labels.undoLabel(), labels.redoLabel(), labels.hintLabel(), labels.settingsLabel(), labels.statsLabel(), labels.helpLabel(), null};
            separators[0] = 4;
            separators[1] = 8;
        }

        LinearLayout row = new LinearLayout(ctx);

        row.setGravity(Gravity.CENTER_VERTICAL);

        View pile;

        // A 0.2-weight spacer comes before the first entry.
        pile = new View(ctx);
        pile.setLayoutParams(new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 0.2f));
        row.addView(pile);

        for (int k = 0; k < command.length; k++) {

            int id = command[k];

            if (id == 150) {
                pile = createSpecialView(ctx, id);
                drawPile = pile;
            } else {
                pile = createCardButton(ctx, text[k], bitmaps, dim, id, false);
            }

            // sized to content; the swapping button takes the width of its wider face
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 0.2f);

            // The redo button later swaps to the solution face (id 132). Fixing its width to the wider
            // of the two faces keeps the row from shifting when it swaps.
            if (command[k] == 119) {
                // measure(0, 0) passes UNSPECIFIED specs, which gives each face its natural width.
                // The solution-face slot is built only to be measured and is never added. For
                // example, redo at 80 px and solution at 110 px give a fixed width of 110.
                pile.measure(0, 0);
                int redoWidth = pile.getMeasuredWidth();
                View alternate = createCardButton(ctx, labels.solutionLabel(), bitmaps, dim, 132, false);
                alternate.measure(0, 0);
                int solutionWidth = alternate.getMeasuredWidth();
                int size = Math.max(redoWidth, solutionWidth);

                params = new LinearLayout.LayoutParams(size, LayoutParams.WRAP_CONTENT, 0.2f);
            }

            row.addView(pile, params);

            // findViewById on the row finds the button inside the slot, or the pile itself. Right
            // and left focus wrap at both ends: in the eight-entry row, right from 150 (k = 7)
            // goes to 102, and left from 102 goes to 150. Down focus points back at the same view,
            // and up is set to 65535 for every entry.
            View view = row.findViewById(command[k]);
            int next = k + 1 >= command.length ? 0 : k + 1;
            view.setNextFocusRightId(command[next]);

            int prev = k - 1 < 0 ? command.length - 1 : k - 1;
            view.setNextFocusLeftId(command[prev]);
            view.setNextFocusDownId(command[k]);
            view.setNextFocusUpId(65535);

            // The spacer after entry k has weight 1.0 when separators[0] == k + 1 or separators[1]
            // == k + 2, and 0.2 otherwise. In the full row (4, 8), the wide gaps fall after hint
            // (k = 3) and after help (k = 6). That splits menu/undo/redo/hint from
            // settings/stats/help, and both from the pile. Classes 2 (3, 7) and 0 (2, 6) land at
            // the same boundaries with their shorter lists.
            if (k < command.length - 1) {
                pile = new View(ctx);
                pile.setLayoutParams(separators[0] == next || separators[1] == k + 2 ? new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1.0f) : new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 0.2f));
                row.addView(pile);
            }

        }

        this.handRow = row;

        // The bottom row and the table always carry all seven commands with padded slots, and they
        // have no draw pile.
        command = new int[]{102, 118, 119, 108, 106, 107, 109};
        text = new String[]{labels.menuLabel(), labels.undoLabel(), labels.redoLabel(), labels.hintLabel(), labels.settingsLabel(), labels.statsLabel(), labels.helpLabel()};

        row = new LinearLayout(ctx);
        row.setGravity(Gravity.CENTER_VERTICAL);

        for (int k = 0; k < command.length; k++) {
            pile = createCardButton(ctx, text[k], bitmaps, dim, command[k], true);

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 0.2f);
            // This is the same fixed-width rule for the redo slot as in the hand row, so swapping
            // faces does not shift the row.
            if (command[k] == 119) {
                pile.measure(0, 0);
                int redoWidth = pile.getMeasuredWidth();
                View alternate = createCardButton(ctx, labels.solutionLabel(), bitmaps, dim, 132, true);
                alternate.measure(0, 0);
                int solutionWidth = alternate.getMeasuredWidth();
                int size = Math.max(redoWidth, solutionWidth);

                params = new LinearLayout.LayoutParams(size, LayoutParams.WRAP_CONTENT, 0.2f);
            }

            row.addView(pile, params);

            View view = row.findViewById(command[k]);
            view.setNextFocusRightId(command[(k + 1 >= command.length ? 0 : k + 1)]);
            view.setNextFocusLeftId(command[(k - 1 < 0 ? command.length - 1 : k - 1)]);
            view.setNextFocusDownId(command[k]);
            view.setNextFocusUpId(65535);
        }

        // flexible gap in the middle of the row
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1.0f);
        pile = new View(ctx);
        pile.setLayoutParams(params);
        // The spacer is inserted at index 4, after menu, undo, redo and hint, so it pushes
        // settings, stats and help to the right end.
        row.addView(pile, 4);

        bottomRow = row;

        TableRow row1 = new TableRow(ctx);
        TableRow row2 = new TableRow(ctx);

        TableRow current = row1;

        // The first four slots go into row1 and the remaining three into row2.
        for (int k = 0; k < command.length; k++) {
            pile = createCardButton(ctx, text[k], bitmaps, dim, command[k], true);
            TableRow.LayoutParams cellParams = new TableRow.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            if (command[k] == 119) {
                pile.measure(0, 0);
                int redoWidth = pile.getMeasuredWidth();
                View alternate = createCardButton(ctx, labels.solutionLabel(), bitmaps, dim, 132, true);
                alternate.measure(0, 0);
                int solutionWidth = alternate.getMeasuredWidth();
                int size = Math.max(redoWidth, solutionWidth);

                cellParams = new TableRow.LayoutParams(size, LayoutParams.WRAP_CONTENT);
            }

            current.addView(pile, cellParams);

            // the first four buttons fill the top row
            current = k == 3 ? row2 : current;
        }

        pile = new View(ctx);
        pile.setLayoutParams(new TableRow.LayoutParams(0, 0, 1.0f));
        // The zero-size spacer is inserted at index 2 of the second row, between stats and help.
        // Stretch-all-columns then spreads the cells across the table's width.
        row2.addView(pile, 2);

        TableLayout table = new TableLayout(ctx);
        table.setStretchAllColumns(true);

        table.addView(row1);
        table.addView(row2);

        tableLayout = table;

        // Menu (102) is the default view until refreshState finds the draw pile usable and
        // switches the default to 150.
        setDefaultView(102);

        setLayoutParams(new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        // applyPadding touches all three arrangements, so it must run only after they are all
        // built.
        applyPadding();
    }

    public void setupBackground() {

        // The accent fill is the bottom layer, and the divider is drawn over it.
        final LayerDrawable layers = new LayerDrawable(new Drawable[]{
            new PaintDrawable(host.host.accentColor), // background
            new DividerDrawable(10, false, true)});

        setBackgroundDrawable(layers);
    }

    /**
     * Brings the slots in line with the game. A state of 0 disables hint, undo, redo and the draw
     * pile. Each setEnabled is guarded by an isEnabled comparison, so repeated layout passes do
     * not restyle slots needlessly.
     */
    public void refreshState() {

        final GameState game = host.game;

        final boolean enabled = game.getState() != 0;
        if (hintSlot != null && hintSlot.isEnabled() != enabled) {
            hintSlot.setEnabled(enabled);
        }

        // Undo needs a non-zero state and a recorded last move.
        final boolean undoEnabled = !(game.getState() == 0 || game.getLastMove() == null);
        if (undoSlot != null && undoSlot.isEnabled() != undoEnabled) {
            undoSlot.setEnabled(undoEnabled);
        }

        if (redoSlot != null) {
            final LabelSet labels = host.getOptions().strings;
            // There are three outcomes. State 0 shows a disabled redo face. A pending next move
            // shows an enabled redo face. With no next move, the solvability check decides between
            // the enabled solution face and a disabled redo face.
            if (game.getState() == 0) {
                updateSlot(redoSlot, labels.redoLabel(), config.primaryBitmap, config.iconSize, 119);
                redoSlot.setEnabled(false);
            } else {
                if (game.getNextMove() != null) {
                    if (redoSlot.button.getId() != 119) {
                        updateSlot(redoSlot, labels.redoLabel(), config.primaryBitmap, config.iconSize, 119);
                    }
                    redoSlot.setEnabled(true);
                } else {
                    // With no move to redo, the slot shows the solution button for a solvable
                    // game; otherwise it shows a disabled redo.
                    if (!game.isSolvable(game.getDeck().getGameNo(), game.getDifficulty())) {
                        if (redoSlot.button.getId() != 119) {
                            updateSlot(redoSlot, labels.redoLabel(), config.primaryBitmap, config.iconSize, 119);
                        }
                        redoSlot.setEnabled(false);
                    } else {
                        if (redoSlot.button.getId() != 132) {
                            updateSlot(redoSlot, labels.solutionLabel(), config.primaryBitmap, config.iconSize, 132);
                        }
                        redoSlot.setEnabled(true);
                    }
                }
            }
        }

        // For example, with the table shown the pile stays disabled even when pile 0 still has
        // cards, because the pile can only be enabled while the hand row is the shown child.
        boolean pileEnabled = !(host.game.getState() == 0 || host.game.getPiles().get(0).size() <= 0);

        if (getChildAt(0) != handRow) {
            pileEnabled = false;
        }
        if (drawPile.isEnabled() != pileEnabled) {
            drawPile.setEnabled(pileEnabled);
        }
        // The default view follows the pile: 150 when the pile can be used, and menu (102)
        // otherwise.
        if (pileEnabled) {
            setDefaultView(150);
        } else {
            setDefaultView(102);
        }
        // The pile is invalidated on every refresh, so the GL view redraws even when its enabled
        // state did not change.
        drawPile.invalidate();
    }

    /**
     * Gives all three arrangements the same padding, so whichever one onMeasure swaps in later
     * already matches. With needsRefresh set, that is gapX on the left and right and gapY at the
     * bottom; otherwise the padding is zero.
     */
    public void applyPadding() {

        BaseTheme c = host.host;
        if (c.needsRefresh) {
            handRow.setPadding(c.gapX, 0, c.gapX, c.gapY);
            bottomRow.setPadding(c.gapX, 0, c.gapX, c.gapY);
            tableLayout.setPadding(c.gapX, 0, c.gapX, c.gapY);
        } else {
            handRow.setPadding(0, 0, 0, 0);
            bottomRow.setPadding(0, 0, 0, 0);
            tableLayout.setPadding(0, 0, 0, 0);
        }
    }

    /**
     * Adds the pile's left and top, which are relative to its parent row, to this view's on-screen
     * origin. Before the first layout these offsets, like the size below, are still zero.
     */
    public Point getDeckLocation() {

        final int[] position = new int[2];
        getLocationOnScreen(position);
        final int cardX = position[0] + drawPile.getLeft();
        final int cardY = position[1] + drawPile.getTop();
        return new Point(cardX, cardY);
    }

    public Size getDeckSize() {

        return new Size(drawPile.getWidth(), drawPile.getHeight());
    }

    /**
     * Every button and the draw pile report here. The id and the view go to host.onChanged before
     * the drawer is closed.
     */
    @Override
    public void onClick(View v) {

        int id = v.getId();

        host.onChanged(v.getId(), v);

        // these two buttons leave the drawer open
        if (id != 118 && id != 119) {
            // Solution (132) is not in the exception, so it closes the drawer, unlike redo.
            handler.close();
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {

        // refreshState runs after every layout, by which point onMeasure has re-pointed the slot
        // references at the shown arrangement.
        super.onLayout(changed, left, top, right, bottom);

        refreshState();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // Board index 0 always uses the hand row, whatever the width.
        if (host.board.getIndex() == 0) {

            // find references
            int rows = handRow.getChildCount();
            // findViewById on a child searches that child and its descendants, so a match marks
            // the slot holding the button id. Both 119 and 132 map to redoSlot because that slot's
            // button id alternates.
            for (int k = 0; k < rows; k++) {
                View item = handRow.getChildAt(k);
                View view = item.findViewById(108);
                if (view != null) {
                    hintSlot = item;
                }
                view = item.findViewById(118);
                if (view != null) {
                    undoSlot = item;
                }
                view = item.findViewById(119);
                if (view != null) {
                    redoSlot = (CardSlot)item;
                }
                view = item.findViewById(132);
                if (view != null) {
                    redoSlot = (CardSlot)item;
                }
            }

            if (getChildAt(0) != handRow) {
                // Swapping happens only when a different arrangement is needed.
                // removeAllViewsInLayout drops the old child without requesting a new layout,
                // which suits a call made during measure.
                removeAllViewsInLayout();
                addView(handRow, new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            }

            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else {
            // Measuring with UNSPECIFIED specs gives the row's natural width. For example, a 700
            // px row offered 720 px is shown as the single row, but offered 600 px it gives way to
            // the table.
            bottomRow.measure(0, 0);
            boolean showing;
            if (bottomRow.getMeasuredWidth() <= MeasureSpec.getSize(widthMeasureSpec))
            {
                showing = true;
            } else {
                showing = false;
            }

            if (showing) {
                // find references
                int rows = bottomRow.getChildCount();
                for (int k = 0; k < rows; k++) {
                    View item = bottomRow.getChildAt(k);
                    View view = item.findViewById(108);
                    if (view != null) {
                        hintSlot = item;
                    }
                    view = item.findViewById(118);
                    if (view != null) {
                        undoSlot = item;
                    }
                    view = item.findViewById(119);
                    if (view != null) {
                        redoSlot = (CardSlot)item;
                    }
                    view = item.findViewById(132);
                    if (view != null) {
                        redoSlot = (CardSlot)item;
                    }
                }

                if (getChildAt(0) != bottomRow) {
                    removeAllViewsInLayout();
                    addView(bottomRow, new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
                }
            } else {
                // find references
                int rows = tableLayout.getChildCount();
                for (int k = 0; k < rows; k++) {
                    // The cast holds because the table contains only row1 and row2.
                    TableRow trow = (TableRow) tableLayout.getChildAt(k);
                    final int cols = trow.getChildCount();
                    for (int j = 0; j < cols; j++) {
                        View item = trow.getChildAt(j);
                        View view = item.findViewById(108);
                        if (view != null) {
                            hintSlot = item;
                        }
                        view = item.findViewById(118);
                        if (view != null) {
                            undoSlot = item;
                        }
                        view = item.findViewById(119);
                        if (view != null) {
                            redoSlot = (CardSlot)item;
                        }
                        view = item.findViewById(132);
                        if (view != null) {
                            redoSlot = (CardSlot)item;
                        }
                    }
                }

                if (getChildAt(0) != tableLayout) {
                    removeAllViewsInLayout();
                    addView(tableLayout, new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
                }
            }

            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

}

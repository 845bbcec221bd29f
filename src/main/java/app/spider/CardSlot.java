/*
 * A frame that holds one button, one label and one icon for a menu entry, and dims the label and
 * icon when it is disabled. The views are only created here, and callers add and arrange them.
 */
package app.spider;

import android.content.Context;
import android.graphics.Color;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import app.picker.PaddedFrameLayout;
import app.theme.BaseTheme;

public class CardSlot extends PaddedFrameLayout {

    public final Button button;
    public final TextView label;
    public final ImageView icon;

    public CardSlot(Context ctx) {

        // Builds its own plain Button. Callers that need a subclassed button use the two-argument
        // constructor.
        this(ctx, new Button(ctx));
    }

    @Override
    public void setEnabled(boolean enabled) {

        // Enabled gives a white label and no icon filter; disabled gives a translucent label and
        // the theme's shadow filter. The frame's own state is set last.
        button.setEnabled(enabled);
        if (enabled) {
            label.setTextColor(Color.WHITE);
            icon.setColorFilter(null);
        } else {
            label.setTextColor(0x60000000);
            icon.setColorFilter(BaseTheme.shadowFilter);
        }

        super.setEnabled(enabled);
    }

    public CardSlot(Context ctx, Button button) {

        super(ctx);

        this.button = button;
        this.label = new TextView(ctx);
        this.icon = new ImageView(ctx);
    }

}

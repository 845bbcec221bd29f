package app.picker;

import android.content.Context;
import android.text.Layout;
import android.widget.TextView;

/**
 * A variant of a text view which will display a fallback text with a shorter length, if the
 * primary text overflows. When measuring, it may go over a few more times that is strictly
 * necessary, but all the overflow computation is handled internally.
 */
public class FallbackTextView extends TextView {
    private String primaryText, fallbackText;
    private boolean usingFallback = false;

    public FallbackTextView(Context context) {
        super(context);
    }

    /**
     * Neither text may be null. The primary text is shown until a measure pass finds that it
     * wraps.
     */
    public void setTexts(String primaryText, String fallbackText) {
        this.primaryText = primaryText;
        this.fallbackText = fallbackText;
        setText(primaryText.subSequence(0, primaryText.length()));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Every measure pass starts again from the primary text, so the fallback is only kept
        // while the primary text still does not fit.
        if (usingFallback) {
            // Try measuring the primary text again, in case the view's size changed.
            setText(primaryText.subSequence(0, primaryText.length()));
            usingFallback = false;
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        Layout layout = getLayout();

        // Wrapping onto more than one line counts as overflow. The view is measured once more with
        // the fallback text, and no further check is made.
        if (layout != null && layout.getLineCount() > 1) {
            // Using the fallback text, without a retry limit.
            // If it doesn't fit in the next pass, then that's all it gets.
            setText(fallbackText.subSequence(0, fallbackText.length()));
            usingFallback = true;
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}

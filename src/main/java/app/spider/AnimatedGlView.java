package app.spider;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import app.theme.BaseTheme;

/**
 * The draw pile in the drawer (id 150, set by DeckView). It shows the stock as the renderer draws
 * it and moves the renderer's stock position onto itself, so dealt cards start from here.
 */
public class AnimatedGlView extends View {

    private final TableRenderer board;

    public AnimatedGlView(Context context, BaseTheme theme, TableRenderer board) {
        super(context);
        this.board = board;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The natural size is the stock area of the renderer's layout.
        setMeasuredDimension(board.stockSize.width, board.stockSize.height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        DeckView deck = board.view.gameMenu;
        // The results come back in the shared RenderView.scratchPoint and scratchSize. They are
        // read right after the call, before another call can overwrite them.
        board.convertPoint(deck.getDeckLocation(), deck.getDeckSize());
        board.stockPosition.x = RenderView.scratchPoint.x;
        board.stockPosition.y = RenderView.scratchPoint.y;
        // stockPosition is updated even when the area is empty; only the drawing is skipped.
        if (RenderView.scratchSize.width <= 0 || RenderView.scratchSize.height <= 0) {
            return;
        }
        // createBitmap draws on the GL thread and waits for it; the bitmap's origin is stockPosition.
        Bitmap bitmap = board.createBitmap(RenderView.scratchSize.width, RenderView.scratchSize.height, isFocused());
        if (bitmap != null) {
            canvas.drawBitmap(bitmap, 0, 0, null);
        }
    }
}

/*
 * Draws a ten-column card table with OpenGL ES 2.0 and animates its moves. Piles 2–11 are columns,
 * and their face-down cards sit in piles 12–21; pile 0 is a stock drawn in groups of ten, and pile
 * 1 holds completed blocks of thirteen. updateSize turns the view size and the saved scale into
 * card sizes and offsets, many of them kept in static fields. layout and markPileDirty set flags
 * that onDrawFrame reads: it repaints flagged piles into an offscreen board over a cached
 * background, copies the board to the screen, then draws overlays. Animation callbacks only write
 * shared fields, and GL work started outside onDrawFrame goes through view.queueEvent.
 */
package app.spider;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.util.Log;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.Transformation;

import app.ads.ViewIds;
import app.picker.AnimationDriver;
import app.render.CardRenderer;
import app.render.FrameBuffer;
import app.render.GlProgram;
import app.render.GlTexture;
import app.render.GradientFill;
import app.theme.BaseTheme;
import app.theme.Insets;
import app.theme.Point;
import app.theme.Size;

import java.nio.IntBuffer;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Random;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * index is 0 when the view is wider than tall and 1 otherwise (set in updateSize); stock
 * placement, hints, hit tests and the scale slot all branch on it.
 */
public class TableRenderer extends RenderView {
	/**
	 * Layout metrics written by updateSize for the current layout mode. They are static, so every
	 * instance reads the values from the last call. maxCardWidth and smallestMinWidth are only
	 * written in layout mode 5.
	 */
	public static int minCardWidth;
	public static int maxCardWidth;
	public static int smallestMinWidth;
	/**
	 * -1 until updateSize first runs, then 5, 4 or 3 for settings.sizeClass of at least 5, at
	 * least 3, or lower. A change of mode rebuilds the GL helpers, and reset() picks card textures
	 * by it.
	 */
	public static int layoutMode;
	public static int topRowY;
	public static int topMargin;
	public static int sideMargin;
	public static int firstPileX;
	public static int bottomY;
	public static int stockX;
	/**
	 * Vertical step between face-up cards of a column, about 30% of card height.
	 * computeColumnPositions may shrink this step, and the steps inside runs, but never below
	 * minCardOffsetY (about 3%).
	 */
	public static int cardOffsetY;
	public static int minCardOffsetY;
	/**
	 * Step between face-down cards drawn above a column's face-up cards. Targets above an empty
	 * face-up part are also placed one such step below the last hidden card.
	 */
	public static int hiddenCardOffset;
	/**
	 * Added on both axes to the hand drawn over a column and to some lift start and end points;
	 * about 3.3% of card height, with a floor that depends on the mode.
	 */
	public static int dragTopOffset;
	/**
	 * Extra upward shift of the dragged card relative to the pointer. It is nonzero only when the
	 * card is shorter than 0.8 in units of settings.dpi (see updateSize).
	 */
	public static int dragOffset;
	/**
	 * Unscaled card size of the layout mode. Its aspect ratio turns every width into a height, and
	 * reset() loads textures at this size or at half of it.
	 */
	public static Size baseCardSize;
	public static Size slotSize;
	public static int cardPadding;
	public static Size highlightSize;
	public static Size shadowOffset;
	/**
	 * Largest card width that fits ten columns across the current width (from computeCardSize).
	 * dragBuffer and snapshotBuffer are sized from it, so they fit a card at any scale.
	 */
	public static int cardWidth;

	private static final Random random = new Random();

	/**
	 * Set when a FlipAnimation starts, so that the next drawCards renders the hand into
	 * snapshotBuffer once before blitting it at liftPosition; cleared in drawCards' finally block.
	 */
	private boolean liftDirty;

	/**
	 * Angle in degrees of the card drawn by drawLiftingCard; FlipAnimation writes it on every
	 * step.
	 */
	private float rotation;

	/**
	 * Card chosen by onTouchDown. renderTask copies it into dragBuffer, and drawColumnAt dims it
	 * and the cards after it in phase 1 under control type 1.
	 */
	private Card focusedCard;

	/**
	 * Alpha from 0 to 255 for the snapshot drawn at hintPosition. SlideAnimation and FadeAnimation
	 * reset it to 255, and the fade lowers it to 0.
	 */
	private int fadeAlpha;

	private int cardVariant;

	/**
	 * Card back style passed to blank and rotated card draws. updateSize sets it from
	 * layoutPrefs.scoreMode whenever the layout mode changes.
	 */
	private int backStyle;

	/**
	 * GL helpers created together in updateSize when the layout mode changes, and released in
	 * releaseGl. spriteRenderer does every card, shadow, highlight and texture draw in this class.
	 */
	private GlProgram programLoader;

	private GradientFill effectRenderer;

	/**
	 * Tiled table texture plus gradient at view size. Both full and per-pile board repaints copy
	 * from it, so it must be rebuilt before the board after a size change.
	 */
	private FrameBuffer backgroundBuffer;

	/**
	 * Holds the background with every pile drawn on it. Frames only redraw dirty piles into it,
	 * then copy it to the screen opaque.
	 */
	private FrameBuffer boardBuffer;

	/**
	 * Holds the touched card, with a margin for its shadow, for drawing under the pointer while
	 * dragging. It is built lazily by renderTask and dropped on surface change.
	 */
	private FrameBuffer dragBuffer;

	/**
	 * Holds the cards being lifted (drawCards) or slid (SlideAnimation). It is built by
	 * ensureSnapshotBuffer and drawn at hintPosition or liftPosition.
	 */
	private FrameBuffer snapshotBuffer;

	private CardRenderer spriteRenderer;

	/**
	 * Bitmap returned by createBitmap. The queued render task creates it at the requested size and
	 * fills it from pixelBuffer.
	 */
	private Bitmap sceneBitmap;

	/**
	 * Offscreen target for createBitmap. It is reused while the requested size matches, and
	 * dropped by setScale, onSurfaceChanged and releaseGl.
	 */
	private FrameBuffer tableBuffer;

	/**
	 * glReadPixels output for createBitmap: width*height ints, one RGBA pixel each, rewound before
	 * each reuse.
	 */
	private IntBuffer pixelBuffer;

	/**
	 * Splash image texture. onDrawFrame uploads it lazily while the game phase is 0 and deletes it
	 * once the phase changes.
	 */
	private GlTexture backgroundTexture;

	/**
	 * Set by cancelMoves and cleared when runMoveChain starts; once set, the chain starts no
	 * further slides.
	 */
	private boolean moveCancelled;

	/**
	 * Horizontal gap between adjacent columns in pixels. It may be negative when ten cards do not
	 * fit, and then the columns overlap.
	 */
	public int columnSpacing;

	/**
	 * Set only when the column spacing is negative. The last columnSlack columns each shift one
	 * pixel further right than the one before, which absorbs the remainder of spare % 9 (see
	 * getPileOrigin and updateSize).
	 */
	public int columnSlack;

	/**
	 * Makes the next frame repaint the whole board from backgroundBuffer instead of only the
	 * flagged piles.
	 */
	private boolean layoutDirty;

	/**
	 * Makes the next frame rebuild backgroundBuffer before the board is painted.
	 */
	private boolean backgroundDirty;

	/**
	 * One flag per pile 0–11. onDrawFrame redraws the flagged piles into boardBuffer, and
	 * renderPileLayer clears each flag.
	 */
	private final boolean[] pileDirty = new boolean[12];

	/**
	 * Top-left of the dragged card image, set by onScroll so the card is centred under the pointer
	 * and raised by dragOffset.
	 */
	private final Point dragPosition = new Point(0, 0);

	private boolean dragging = false;

	/**
	 * Opacity of the dragged card. onScroll sets it from 0 at the press point up to 0.5 at one
	 * card width away.
	 */
	private float dragAlpha = 0.5f;

	/**
	 * Where onDrawFrame draws snapshotBuffer while hintVisible is set; SlideAnimation moves it
	 * from the source card to the target.
	 */
	private final Point hintPosition = new Point(0, 0);

	/**
	 * Bottom-right rectangle of the stock area, set at the end of updateSize. In landscape,
	 * getPileOrigin places piles 0 and 1 relative to it.
	 */
	public final Point stockPosition = new Point(0, 0);

	public final Size stockSize = new Size(0, 0);

	/**
	 * Shows snapshotBuffer at hintPosition. SlideAnimation's render task and FadeAnimation's start
	 * set it; their ends clear it.
	 */
	private boolean hintVisible = false;

	/**
	 * True while a DealAnimation runs: drawCards then draws only the ten fan slots, and
	 * computeColumnPositions reserves room for one more card.
	 */
	private boolean fanned = false;

	/**
	 * Set once the last dealt card starts to slide, so the stock is drawn with one group fewer for
	 * the rest of the deal.
	 */
	private boolean reversed = false;

	/**
	 * Set while the dealt cards are committed to the columns, so computeColumnPositions lays out
	 * each column by its own cards only.
	 */
	private boolean animating = false;

	/**
	 * True while a ShuffleAnimation moves a 13-card run between a column and pile 1. drawColumnAt
	 * stops at the run, and drawCards draws the run instead.
	 */
	private boolean inTransition = false;

	private boolean stackForward = false;

	/**
	 * Eight reusable stacks for the scatter effect. Each one links to the other seven in the
	 * constructor, and each end queues its second neighbour.
	 */
	private final ScatterAnimation[] scatterAnimations = new ScatterAnimation[8];

	/**
	 * Scatter stacks drawn each frame, in list order. A stack moves to the end when it starts, so
	 * the latest one is drawn on top.
	 */
	private final LinkedList runningAnimations = new LinkedList();

	// Renders the focused card into the drag buffer
	private final Runnable renderTask = new Runnable() {
		@Override
		public void run() {
			// Built once, for a card at cardWidth plus twice the renderer's largest offset on each
			// axis, so it fits the card at any scale until a surface change or releaseGl drops it.
			if (dragBuffer == null) {
				int width = cardWidth;
				int height = baseCardSize.height * cardWidth / baseCardSize.width;
				spriteRenderer.setCardSize(width, height);
				int maxOffset = spriteRenderer.computeMaxOffset();
				// computeMaxOffset depends on the card size, so the size is set to the drag card,
				// measured, and then reset to the board card size.
				spriteRenderer.setCardSize(largeSize.width, largeSize.height);
				int padding = maxOffset * 2;
				dragBuffer = new FrameBuffer(width + padding, height + padding, GLES20.GL_NEAREST, GLES20.GL_NEAREST);
				dragBuffer.create();
			}
			GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, dragBuffer.getFramebufferId());
			GLES20.glClearColor(0, 0, 0, 0);
			GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
			int i = dragBuffer.getTexture().getWidth();
			int j = dragBuffer.getTexture().getHeight();
			GLES20.glViewport(0, 0, i, j);
			spriteRenderer.setProjection(i, j);
			// smallSize holds the negated largest offset, so drawing at -smallSize puts the card
			// inside the buffer's margin, leaving room for its shadow.
			spriteRenderer.drawCell(-smallSize.width, -smallSize.height, focusedCard.offset, focusedCard.frames - 1, cardVariant, 0, 0.7f, 1f);
			GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);

			// Restores the screen projection and viewport, so later draws target the view again.
			Size size = settings.size;
			int k = size.width;
			int n = size.height;
			spriteRenderer.setProjection(k, n);
			GLES20.glViewport(0, 0, k, n);
		}
	};

	/**
	 * Supplies the saved per-orientation scale (savedX, savedY), the highlight flag, and the
	 * dealMode and drawMode texture selectors.
	 */
	private GameSettings layoutPrefs;

	private Bitmap backgroundImage;

	private Paint textPaint;

	/**
	 * Gates the texture reload in reset(). It is set at construction and by onUpdate, and cleared
	 * once a reload finishes.
	 */
	private boolean needsRedraw;

	/**
	 * True from the first FlipAnimation step until its end. drawCards then blits the hand from
	 * snapshotBuffer at liftPosition, and in phase 5 drawLiftingCard draws the rotating card.
	 */
	private boolean liftingCard;

	private final Point liftPosition = new Point(0, 0);

	/**
	 * State of the ten fanned cards of a DealAnimation, one slot per column: angle, position,
	 * card, deck index, and whether it is drawn.
	 */
	private float[] cardRotations;

	private Point[] cardPositions;

	private Card[] cardsAtPositions;

	private int[] cardIndices;

	private boolean[] cardFaceUp;

	/**
	 * State of the 13-card run of a ShuffleAnimation. Index 0 is the column's top card, and index
	 * 12 is the deepest card of the run.
	 */
	private Point[] stackPositions;

	private Card[] stackCards;

	private boolean[] stackFaceUp;

	private boolean[] stackMoving;

	/**
	 * One slot per column (pile minus 2). computeColumnPositions stores in each one the y of the
	 * column's last card.
	 */
	private ColumnSlot[] columnSlots;

	private FlipAnimation[] flipAnimations;

	/**
	 * Allocates the fixed arrays the animations share; no GL object is created here. updateSize
	 * builds the GL helpers when layoutMode first changes from -1.
	 */
	public TableRenderer(SpiderView gameView, GameState game, BaseTheme theme, GameSettings prefs, Bitmap tableImage)
	{
		super(gameView, game, theme);
		layoutPrefs = prefs;
		backgroundImage = tableImage;
		textPaint = new Paint();
		textPaint.setStyle(Paint.Style.FILL);
		textPaint.setColor(-128);
		textPaint.setTextSize(settings.dp(22));
		textPaint.setAntiAlias(true);
		textPaint.setShadowLayer(settings.strokeWidth, settings.shadowInsets.x, settings.shadowInsets.y, Color.BLACK);
		layoutMode = -1;
		needsRedraw = true;
		liftingCard = false;
		cardRotations = new float[10];
		cardPositions = new Point[10];
		for (int i = 0; i < cardPositions.length; i++) {
			cardPositions[i] = new Point(0, 0);
		}
		cardsAtPositions = new Card[10];
		cardIndices = new int[10];
		cardFaceUp = new boolean[10];
		stackPositions = new Point[13];
		for (int j = 0; j < stackPositions.length; j++) {
			stackPositions[j] = new Point(0, 0);
		}
		stackCards = new Card[13];
		stackFaceUp = new boolean[13];
		stackMoving = new boolean[13];
		columnSlots = new ColumnSlot[10];
		for (int k = 0; k < 10; k++) {
			columnSlots[k] = new ColumnSlot();
		}
		flipAnimations = new FlipAnimation[2];
		flipAnimations[0] = new FlipAnimation();
		flipAnimations[1] = new FlipAnimation();
		// Scatter stacks are reused for every scatter. With fill enabled but not before the start,
		// a queued stack keeps the progress set by reset until its start time.
		for (int i = 0; i < scatterAnimations.length; i++) {
			ScatterAnimation animation = new ScatterAnimation();
			scatterAnimations[i] = animation;
			animation.setInterpolator(new LinearInterpolator());
			animation.setFillEnabled(true);
			animation.setFillBefore(false);
		}
		// Links stacks cyclically: neighbour j-1 of stack i is stack (i+j) % 8. For stack 3,
		// neighbors[0] is stack 4, neighbors[1] is stack 5, and the last neighbour is stack 2.
		for (int i = 0; i < scatterAnimations.length; i++) {
			ScatterAnimation animation = scatterAnimations[i];
			for (int j = 1; j < scatterAnimations.length; j++) {
				animation.linkNeighbor(j - 1, scatterAnimations[((i + j) % scatterAnimations.length)]);
			}
		}
	}

	/**
	 * Queues a slide of the last count cards from pile fromIndex to toIndex, then a fade of the
	 * snapshot they leave, and starts taskQueue with the caller's listener.
	 */
	private void runMoveAnimation(int fromIndex, int toIndex, int count, AnimationDriver.Listener listener) {
		SlideAnimation slide = new SlideAnimation();
		Animation fade = new FadeAnimation();
		Animation.AnimationListener endListener = new Animation.AnimationListener() {
			@Override
			public void onAnimationEnd(Animation animation) {
				animation.setFillAfter(false);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationStart(Animation animation) {
			}
		};
		slide.configure(fromIndex, toIndex, count);
		// The slide starts 100 ms from now and lasts 400 ms, and the fade follows for another 400
		// ms, so one move takes about 900 ms.
		slide.setStartTime(System.currentTimeMillis() + 100L);
		slide.setDuration(400L);
		slide.setFillEnabled(true);
		slide.setFillBefore(false);
		slide.setFillAfter(true);
		slide.setInterpolator(new LinearInterpolator());
		slide.setAnimationListener(endListener);
		taskQueue.add(slide);
		fade.setStartTime(slide.getStartTime() + slide.getDuration());
		fade.setDuration(400L);
		fade.setFillEnabled(true);
		fade.setFillBefore(false);
		fade.setInterpolator(new DecelerateInterpolator());
		taskQueue.add(fade);
		taskQueue.setListener(listener);
		view.setAnimationSequence(taskQueue);
		taskQueue.start();
	}

	// Computes the y position of every card of a column, squeezing runs when the column does not fit
	private int[] computeColumnPositions(int pile) {
		// Columns 2–11 map to slots 0–9. The pile ten above a column holds its face-down cards.
		int column = pile - 2;
		int size = currentLayer.getPiles().get(pile).size();
		int[] positions = new int[size];
		Point origin = getPileOrigin(pile);
		int y = origin.y;
		Pile hiddenPile = currentLayer.getPiles().get(pile + 10);
		// The slot offset always ends as the y of the column's last card, or of its last hidden
		// card. drawMoveHint, FlipAnimation, DealAnimation and pickAt read it.
		columnSlots[column].offset = origin.y;
		int hiddenCount = hiddenPile.size();
		// Face-up cards start below the hidden cards. With 3 hidden cards and a step of 8, y moves
		// down 24 and the slot points at the third hidden card, 16 below the origin.
		if (hiddenCount > 0) {
			int step = hiddenCardOffset;
			y += hiddenCount * step;
			columnSlots[column].offset = y - step;
		}
		// Room left for face-up cards, from the first face-up card down to bottomY.
		int available = bottomY - y;
		int shown;
		// Number of cards the column must fit. For the selected pile it includes the hand; while
		// fanned it includes the card being dealt to it.
		if (!animating) {
			if (state == pile) {
				shown = currentLayer.getHand().size() + size;
			} else if (fanned) {
				shown = size + 1;
			} else {
				shown = size;
			}
		} else {
			shown = size;
		}
		int offset = cardOffsetY;
		// Pixels by which the column would pass bottomY. For example, shown 10, offset 30, card
		// height 100 and room 300 give 9*30+100-300 = 70.
		int overflow = (shown - 1) * offset + largeSize.height - available;
		int placed;
		int count;
		// First pass: estimates how much squeezing the runs reported by getRunLength can absorb.
		// Each pass covers run + 1 cards. When that is not enough, gapCount collects the gaps left
		// at full offset.
		if (overflow > 0) {
			int remaining = overflow;
			int card = 0;
			boolean fits = false;
			int gapCount = 0;
			int last = size - 1;
			while (card < last && !fits) {
				int run = currentLayer.getRunLength(pile, card, false, 1);
				if (run > 1) {
					int base = cardOffsetY;
					int gaps = run - 1;
					int step = base - remaining / gaps;
					int rest = remaining % gaps;
					int min = minCardOffsetY;
					if (step <= min) {
						step = min;
						rest = 0;
					}
					remaining -= gaps * (base - step) + rest;
					if (remaining <= 0) {
						fits = true;
					}
					gapCount += 2;
				} else {
					gapCount += run + 1;
				}
				run++;
				card += run;
			}
			// The remaining overflow is spread over the full-offset gaps, rounding the step down.
			// With 20 pixels over 5 counted gaps, gapCount becomes 4 and the offset drops from 30
			// to 25, but never below minCardOffsetY.
			if (remaining > 0 && gapCount > 0) {
				if (gapCount > 1) {
					gapCount--;
				}
				int reduced = cardOffsetY - remaining / gapCount;
				offset = remaining % gapCount != 0 ? reduced - 1 : reduced;
				int min = minCardOffsetY;
				if (offset < min) {
					offset = min;
				}
			}
			// Second pass: writes the positions, pass by pass, until the overflow is absorbed.
			// Each pass writes run + 1 entries, so count and placed advance together.
			boolean fitted = false;
			placed = 0;
			count = 0;
			int run;
			for (; placed < last && !fitted; placed += run) {
				run = currentLayer.getRunLength(pile, placed, false, 1);
				// A run gets one card at y, the next at y + offset, then its remaining steps
				// squeezed to step, trimming one pixel from each of the first rest steps.
				if (run > 1) {
					int base = cardOffsetY;
					int gaps = run - 1;
					int step = base - overflow / gaps;
					int rest = overflow % gaps;
					int min = minCardOffsetY;
					if (step <= min) {
						step = min;
						rest = 0;
					}
					int next = count + 1;
					positions[count] = y;
					int cardY = y + offset;
					int k = 0;
					while (k < gaps) {
						positions[next++] = cardY;
						cardY += step;
						if (rest > 0 && k < rest) {
							cardY--;
						}
						k++;
					}
					count = next + 1;
					positions[next] = cardY;
					// Moves y to where the next card goes. With offset 30, run 4 and step 20, the
					// cards sit at y, y+30, y+50, y+70 and y+90, and y moves on by 120.
					y += offset * 2 + gaps * step - (rest > 0 ? run <= rest ? run : rest : 0);
					columnSlots[column].offset = y - offset;
					overflow -= gaps * (cardOffsetY - step) + rest;
					if (overflow <= 0) {
						fitted = true;
					}
				} else {
					// Without a squeezable run, one card (run 0) or two cards (run 1) are placed
					// at the possibly reduced offset.
					int next = count + 1;
					positions[count] = y;
					if (run == 1) {
						count += 2;
						positions[next] = y + offset;
						next = count;
					}
					y += (run + 1) * offset;
					columnSlots[column].offset = y - offset;
					count = next;
				}
				run++;
			}
		} else {
			placed = 0;
			count = 0;
		}
		// Cards not placed by the passes, or all cards when nothing overflows, follow at the
		// current offset, and the slot offset moves to the last of them.
		int left = size - placed;
		if (left > 0) {
			int cardY = y;
			for (int k = left; k > 0; k--) {
				positions[count] = cardY;
				cardY += offset;
				count++;
			}
			columnSlots[column].offset = y + left * offset - offset;
		}
		return positions;
	}

	/**
	 * Returns {maxWidth, minWidth}. maxWidth is a tenth of the width inside the side margins, less
	 * padding scaled from cardPadding: width 1000, padding 4 and base width 184 give slot 100 and
	 * 100 - ceil(400/192)*2 = 94. minWidth is the width whose card is a sixth of the height,
	 * capped by a share of maxWidth that depends on orientation and size class.
	 */
	private int[] computeCardSize(int width, int height, int orientation, int sizeClass) {
		int slot = (width - sideMargin * 2) / 10;
		int padding = cardPadding;
		int maxWidth = slot - (int) Math.ceil((float) (slot * padding) / (padding * 2 + baseCardSize.width)) * 2;
		int minWidth;
		if (sizeClass >= 3) {
			int byHeight = (int) (height / 6.0F * ((float) baseCardSize.width / baseCardSize.height));
			if (orientation == 0) {
				minWidth = Math.min(byHeight, maxWidth / 2);
			} else {
				minWidth = Math.min(byHeight, maxWidth * 3 / 4);
			}
		} else {
			minWidth = (int) (height / 6.0F * ((float) baseCardSize.width / baseCardSize.height));
			if (orientation == 1) {
				minWidth = Math.min(minWidth, maxWidth * 4 / 5);
			}
		}
		return new int[]{maxWidth, minWidth};
	}

	private void ensureSnapshotBuffer() {
		if (snapshotBuffer != null) {
			snapshotBuffer.close();
		}
		int width = cardWidth;
		int height = baseCardSize.height * width / baseCardSize.width;
		int smallWidth = minCardWidth;
		int smallHeight = baseCardSize.height * smallWidth / baseCardSize.width;
		spriteRenderer.setCardSize(width, height);
		int maxOffset = spriteRenderer.computeMaxOffset();
		spriteRenderer.setCardSize(smallWidth, smallHeight);
		spriteRenderer.setCardSize(largeSize.width, largeSize.height);
		// The buffer fits a card at cardWidth plus padding and a 10% margin, with room for twelve
		// 30% steps below it (13 cards), capped at the view height. For example, a 100x154 card
		// with offset 4 gives a 118x724 buffer.
		int margin = Math.round(width * 0.1F);
		int padding = maxOffset * 2;
		int bufferHeight = Math.min(getViewHeight(), Math.round(height * 0.3F) * 12 + height + padding + margin);
		snapshotBuffer = new FrameBuffer(width + padding + margin, bufferHeight, GLES20.GL_NEAREST, GLES20.GL_NEAREST);
		snapshotBuffer.create();
	}

	/**
	 * Draws the cursor for the selected pile (state), only in game phase 1 or 2, when not paused
	 * and with an empty hand. It draws a highlight over the stock's leftmost group or the last
	 * hidden card, or over a top card when highlight is on, and redraws the top card with flag 1
	 * when it is off.
	 */
	private void drawMoveHint() {
		int phase = currentLayer.getState();
		if ((phase != 1 && phase != 2) || paused) {
			return;
		}
		if (currentLayer.getHand().size() > 0) {
			return;
		}
		Point origin = getPileOrigin(state);
		Pile pile = currentLayer.getPiles().get(state);
		// Under control type 1 a column gets no cursor here; in phase 1 drawColumnAt dims it from
		// the focused card instead.
		if (view.getControlType() == 1 && pile.getType() == 1) {
			return;
		}
		int size = pile.size();
		int type = pile.getType();
		int mode = 10;
		Card card = null;
		int x = 0;
		int y = 0;
		boolean draw = false;
		if (type == 0) {
			// In landscape the stock gets no cursor.
			if (index == 0) {
				return;
			}
			if (size > 0) {
				// Leftmost stock group. Its 50 cards make 5 groups drawn leftwards from the
				// origin, so this is origin.x minus 4 stockSteps.
				x = origin.x - (pile.size() / 10 - 1) * stockStep;
				y = origin.y;
				if (layoutPrefs.highlight) {
					mode = 11;
				}
				draw = true;
			}
		} else if (size > 0) {
			card = currentLayer.getDeck().getCard(pile.topCard());
			if (pile.getType() == 1) {
				x = origin.x;
				// A column's top card sits at its slot offset, the y of its last card.
				y = columnSlots[state - 2].offset;
			} else {
				x = origin.x;
				y = origin.y;
			}
			mode = !layoutPrefs.highlight ? 1 : 0;
			draw = true;
		} else if (pile.getType() == 1) {
			Pile hiddenPile = currentLayer.getPiles().get(state + 10);
			if (hiddenPile.size() > 0) {
				x = origin.x;
				// For an empty face-up part, the cursor goes on the last hidden card, one step per
				// hidden card below the first.
				y = origin.y + hiddenCardOffset * (hiddenPile.size() - 1);
				if (layoutPrefs.highlight) {
					mode = 11;
				}
				draw = true;
			}
		}
		if (draw) {
			if (mode == 1) {
				spriteRenderer.drawCell(x, y, card.offset, card.frames - 1, cardVariant, 1, 1.0f, 1.0f);
			} else if (mode == 0) {
				spriteRenderer.drawHighlight(x, y, 2, 1.0f);
			} else if (mode == 11) {
				spriteRenderer.drawHighlight(x, y, 2, 1.0f);
			}
		}
	}

	// Restores the background under a pile and redraws it into the board buffer
	private void renderPileLayer(int pile) {
		// In landscape, the stock and pile 1 are not kept in boardBuffer; onDrawFrame draws them
		// directly in the phases that show them.
		if (index == 0 && (pile == 0 || pile == 1)) {
			pileDirty[1] = false;
			pileDirty[0] = false;
			return;
		}
		Point origin = getPileOrigin(pile);
		// The area to restore is the card rectangle grown by the renderer's largest offset on
		// every side: smallSize is that offset negated, and mediumSize is the card plus twice it.
		int left = origin.x + smallSize.width;
		int top = origin.y + smallSize.height;
		int right;
		int bottom;
		if (pile == 0) {
			right = mediumSize.width + left;
			bottom = mediumSize.height + top;
			// The stock area reaches five stockSteps left of the origin, to cover the groups drawn
			// leftwards.
			left -= stockStep * 5;
		} else if (pile == 1) {
			// The dealt pile's area widens by one stackStep per completed stack of 13.
			int stacks = currentLayer.getPiles().get(1).size() / 13;
			right = stacks * stackStep + (mediumSize.width + left);
			bottom = mediumSize.height + top;
		} else {
			right = left + mediumSize.width;
			// A column's area runs down to bottomY, plus the offset margin.
			bottom = bottomY - smallSize.height;
		}
		// With blending off, the background copy replaces the old pixels, alpha included, before
		// the pile is drawn again.
		GLES20.glDisable(GLES20.GL_BLEND);
		spriteRenderer.drawTexture(left, top, backgroundBuffer.getTexture(), left, top, right - left, bottom - top, 1.0f);
		drawColumn(pile);
		pileDirty[pile] = false;
	}

	/**
	 * Draws the cards in motion, in one of three modes. While fanned it draws the dealt fan;
	 * inTransition it draws a 13-card run; otherwise it draws the hand over the selected pile, or
	 * the lifted snapshot. Outside phases 2, 6 and 7 it draws only the fan.
	 */
	private void drawCards() {
		int phase = currentLayer.getState();
		if (phase != 2 && phase != 7 && phase != 6 && !fanned) {
			return;
		}
		if (fanned) {
			GLES20.glEnable(GLES20.GL_BLEND);
			GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
			for (int i = 0; i < cardPositions.length; i++) {
				if (cardFaceUp[i]) {
					// Only a card at exactly 180 degrees gets a shadow. A card at 360 is drawn
					// flat with drawCell, and any other angle goes through drawRotatedCell with
					// the back style.
					if (cardRotations[i] == 180.0f) {
						Point position = cardPositions[i];
						spriteRenderer.drawShadow(position.x + shadowOffset.width, position.y + shadowOffset.height, 0);
					}
					Card card = cardsAtPositions[i];
					float angle = cardRotations[i];
					Point position = cardPositions[i];
					if (angle != 360.0f) {
						spriteRenderer.drawRotatedCell(position.x, position.y, angle, card.offset, card.frames - 1, cardVariant, backStyle, 1.0f, 1.0f);
					} else {
						spriteRenderer.drawCell(position.x, position.y, card.offset, card.frames - 1, cardVariant, 1, 1.0f, 1.0f);
					}
				}
			}
			return;
		}
		if (inTransition) {
			GLES20.glEnable(GLES20.GL_BLEND);
			GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
			int i;
			// Walks down from index 12. The face-up, settled cards at the top of the range are
			// drawn without shadows. The next loop draws the remaining settled face-up cards, with
			// shadows while pile 1 is not empty.
			for (i = stackPositions.length - 1; i >= 0 && !stackMoving[i] && stackFaceUp[i]; i--) {
				Card card = stackCards[i];
				Point position = stackPositions[i];
				spriteRenderer.drawCell(position.x, position.y, card.offset, card.frames - 1, cardVariant, 1, 1.0f, 1.0f);
			}
			for (; i >= 0; i--) {
				if (!stackMoving[i]) {
					Card card = stackCards[i];
					if (stackFaceUp[i]) {
						if (currentLayer.getPiles().get(1).size() > 0) {
							Point position = stackPositions[i];
							spriteRenderer.drawShadow(position.x + shadowOffset.width / 2, position.y + shadowOffset.height, 0);
						}
						Point position = stackPositions[i];
						spriteRenderer.drawCell(position.x, position.y, card.offset, card.frames - 1, cardVariant, 1, 1.0f, 1.0f);
					}
				}
			}
			// Moving cards are drawn last, so they pass over the settled ones at 0.7. A backward
			// move leaves higher indexes on top; a forward move leaves lower ones on top.
			if (!stackForward) {
				for (int k = 0; k < stackPositions.length; k++) {
					if (stackMoving[k]) {
						Card card = stackCards[k];
						Point position = stackPositions[k];
						spriteRenderer.drawShadow(position.x + shadowOffset.width, position.y + shadowOffset.height, 0);
						spriteRenderer.drawCell(position.x, position.y, card.offset, card.frames - 1, cardVariant, 1, 0.7f, 1.0f);
					}
				}
				return;
			}
			for (int k = stackPositions.length - 1; k >= 0; k--) {
				if (stackMoving[k]) {
					Card card = stackCards[k];
					Point position = stackPositions[k];
					spriteRenderer.drawShadow(position.x + shadowOffset.width, position.y + shadowOffset.height, 0);
					spriteRenderer.drawCell(position.x, position.y, card.offset, card.frames - 1, cardVariant, 1, 0.7f, 1.0f);
				}
			}
			return;
		}
		// getPileOrigin returns a fresh Point, so changing origin here touches no shared state.
		Point origin = getPileOrigin(state);
		Pile pile = currentLayer.getPiles().get(state);
		Pile dragPile = currentLayer.getHand();
		if (dragPile.size() == 0) {
			return;
		}
		int size = pile.size();
		int step = cardOffsetY;
		// Over a column, the hand starts one cardOffsetY below the last card, or one hidden step
		// below the last hidden card when no face-up card is left.
		if (pile.getType() == 1) {
			step = cardOffsetY;
			int top = origin.y = columnSlots[state - 2].offset;
			if (size > 0) {
				origin.y = top + step;
			} else if (currentLayer.getPiles().get(state + 10).size() > 0) {
				origin.y += hiddenCardOffset;
			}
		}
		int pad = dragTopOffset;
		origin.x += pad;
		origin.y += pad;
		boolean toBuffer;
		// While lifting, the hand is rendered into snapshotBuffer only when liftDirty is set or
		// the buffer is missing, at -smallSize inside its margin. Otherwise the existing snapshot
		// is blitted at liftPosition.
		if (liftingCard) {
			if (pile.getType() == 1) {
				step = cardOffsetY;
			}
			if (liftDirty || snapshotBuffer == null) {
				origin.x = -smallSize.width;
				origin.y = -smallSize.height;
				toBuffer = true;
			} else {
				origin.x = liftPosition.x + smallSize.width;
				origin.y = liftPosition.y + smallSize.height;
				toBuffer = false;
			}
		} else {
			toBuffer = false;
		}
		// The finally block restores the default framebuffer, the screen projection and the
		// viewport even if drawing throws. It also clears liftDirty and moves origin to the lift
		// position for the blit below.
		try {
			if (toBuffer) {
				if (snapshotBuffer == null) {
					ensureSnapshotBuffer();
				}
				GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, snapshotBuffer.getFramebufferId());
				GLES20.glClearColor(0, 0, 0, 0);
				GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
				GlTexture texture = snapshotBuffer.getTexture();
				int w = texture.getWidth();
				int h = texture.getHeight();
				GLES20.glViewport(0, 0, w, h);
				spriteRenderer.setProjection(w, h);
				GLES20.glDisable(GLES20.GL_BLEND);
			} else {
				GLES20.glEnable(GLES20.GL_BLEND);
				GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
			}
			if (!liftingCard || toBuffer) {
				int count = dragPile.size();
				int shadowHeight;
				// The shadow spans the hand from its first to its last card: 4 cards with step 30
				// give 90.
				if (count > 1) {
					int gaps = count - 1;
					shadowHeight = gaps * step + (gaps >= 0 ? 0 : gaps);
				} else {
					shadowHeight = 0;
				}
				spriteRenderer.drawShadow(origin.x + shadowOffset.width, origin.y + shadowOffset.height, shadowHeight);
				int y = origin.y;
				// Hand cards are drawn from its last index to index 0, going down, so index 0 ends
				// up lowest and on top.
				for (int k = 0; k < count; k++) {
					Card card = currentLayer.getDeck().getCard(dragPile.cardAt(count - 1 - k));
					spriteRenderer.drawCell(origin.x, y, card.offset, card.frames - 1, cardVariant, 0, 0.7f, 1.0f);
					y += step;
				}
			}
		} finally {
			if (toBuffer) {
				GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
				Size viewSize = settings.size;
				int w = viewSize.width;
				int h = viewSize.height;
				spriteRenderer.setProjection(w, h);
				GLES20.glViewport(0, 0, w, h);
				liftDirty = false;
				origin.x = liftPosition.x + smallSize.width;
				origin.y = liftPosition.y + smallSize.height;
			}
		}
		if (liftingCard) {
			GlTexture texture = snapshotBuffer.getTexture();
			int w = texture.getWidth();
			int h = texture.getHeight();
			GLES20.glEnable(GLES20.GL_BLEND);
			// The snapshot is blended with source factor ONE, so its colours are added as stored,
			// not scaled again by their alpha.
			GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
			spriteRenderer.drawTexture(origin.x, origin.y, texture, 0, 0, w, h, 1.0f);
		}
	}

	/**
	 * In phase 5, draws the hand's top card rotating at liftPosition by the angle FlipAnimation
	 * sets.
	 */
	private void drawLiftingCard() {
		if (liftingCard && currentLayer.getState() == 5) {
			Card card = currentLayer.getDeck().getCard(currentLayer.getHand().topCard());
			spriteRenderer.drawRotatedCell(liftPosition.x, liftPosition.y, rotation, card.offset, card.frames - 1, cardVariant, backStyle, 1.0f, 1.0f);
		}
	}

	/**
	 * Scatter stacks draw themselves only in game phase 3, while taskQueue is running.
	 */
	private void updateScatterAnimations() {
		if (currentLayer.getState() == 3 && taskQueue.isRunning()) {
			Iterator iterator = runningAnimations.iterator();
			while (iterator.hasNext()) {
				((ScatterAnimation) iterator.next()).drawScatter();
			}
		}
	}

	/**
	 * Rebuilds backgroundBuffer at view size. It tiles settings.texture over it with blending off,
	 * then blends GradientFill's gradient on top; the temporary tile texture is deleted once
	 * drawn.
	 */
	private void buildBackgroundTexture() {
		if (backgroundBuffer != null) {
			backgroundBuffer.close();
		}
		Size size = settings.size;
		int width = size.width;
		int height = size.height;
		backgroundBuffer = new FrameBuffer(width, height, GLES20.GL_NEAREST, GLES20.GL_NEAREST);
		backgroundBuffer.create();
		GlTexture texture = new GlTexture(settings.texture, GLES20.GL_NEAREST, GLES20.GL_NEAREST);
		texture.upload();
		GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, backgroundBuffer.getFramebufferId());
		GLES20.glClearColor(0, 0, 0, 0);
		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
		GLES20.glDisable(GLES20.GL_BLEND);
		spriteRenderer.drawTextureTiled(texture, 0, 0, width, height, 1.0f);
		GLES20.glEnable(GLES20.GL_BLEND);
		GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
		float fillHeight = height;
		effectRenderer.draw(width, height, width * 0.5f, fillHeight * 0.9f, fillHeight * 1.1f, new float[]{0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.5f});
		GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
		texture.delete();
		Log.i("BACKGROUND", "Created@" + backgroundBuffer.getTexture().getId() + "(" + width + "," + height + ")");
	}

	@Override
	public void onStart() {
	}

	@Override
	public void onStop() {
	}

	/**
	 * Lays out for the new size and drops the size-bound buffers so they are rebuilt on next use.
	 * It then creates boardBuffer at full size and flags the background and all twelve piles for
	 * redraw.
	 */
	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		updateSize();
		GLES20.glViewport(0, 0, width, height);
		spriteRenderer.setProjection(width, height);
		if (snapshotBuffer != null) {
			snapshotBuffer.close();
			snapshotBuffer = null;
		}
		if (dragBuffer != null) {
			dragBuffer.close();
			dragBuffer = null;
		}
		if (tableBuffer != null) {
			tableBuffer.close();
			tableBuffer = null;
		}
		if (boardBuffer != null) {
			boardBuffer.close();
			boardBuffer = null;
		}
		boardBuffer = new FrameBuffer(width, height);
		boardBuffer.create();
		Log.i("FRAME BUFFER", "Created@" + boardBuffer.getFramebufferId() + "(" + width + "," + height + ")");

		rebuildBackground();
		for (int i = 0; i < 12; i++) {
			markPileDirty(i);
		}
	}

	/**
	 * Recreates GL programs and re-uploads the splash texture after a new surface. The null checks
	 * cover a surface made before updateSize has built the helpers.
	 */
	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		if (programLoader != null) {
			programLoader.create();
		}
		if (effectRenderer != null) {
			effectRenderer.init();
		}
		if (spriteRenderer != null) {
			spriteRenderer.initPrograms();
		}
		if (backgroundTexture != null) {
			backgroundTexture.upload();
		}
	}

	/**
	 * Frees GL programs, textures and framebuffers. Buffers that are nulled are rebuilt by their
	 * lazy paths on next use.
	 */
	@Override
	public void releaseGl() {
		programLoader.release();
		effectRenderer.release();
		if (backgroundTexture != null) {
			backgroundTexture.delete();
		}
		if (backgroundBuffer != null) {
			backgroundBuffer.delete();
		}
		spriteRenderer.release();
		if (boardBuffer != null) {
			boardBuffer.close();
			boardBuffer = null;
		}
		if (snapshotBuffer != null) {
			snapshotBuffer.close();
			snapshotBuffer = null;
		}
		if (dragBuffer != null) {
			dragBuffer.close();
			dragBuffer = null;
		}
		if (tableBuffer != null) {
			tableBuffer.close();
			tableBuffer = null;
		}
	}

	/**
	 * Makes the next reset() reload the card textures.
	 */
	@Override
	public void onUpdate() {
		needsRedraw = true;
	}

	/**
	 * Picks the touched pile. On a column it finds the touched card, moved down to the start of
	 * the movable run, then queues the copy of that card into dragBuffer.
	 */
	@Override
	public void onTouchDown(int x, int y) {
		// 100 stands for no pile here and in pickAt's result.
		int i = pickAt(x, y, true);
		if (i == 100) {
			return;
		}

		Pile pile = currentLayer.getPiles().get(i);
		int j = pile.size();
		if ((pile.getType() == 1) && (j > 0)) {
			int[] positions = computeColumnPositions(i);
			int k = 0;
			int m = 0;
			// Finds the first card whose top is below y; the one before it is the touched card.
			// Positions {100,130,160} and y=140 stop at m=2, then m becomes 1. A touch below all
			// cards selects the last card.
			while ((k == 0) && (m < positions.length)) {
				if (y < positions[m]) {
					k = 1;
				} else {
					m++;
				}
			}
			if (m > 0) {
				m--;
			}
			int n = currentLayer.countSelected(i);
			// firstMovable is the index of the first card of the movable run, counted from the top
			// of the pile.
			int firstMovable = j - (n + 1);
			// A touch above the movable run selects the run's first card: 8 cards and a count of 2
			// give firstMovable 5, so a touch on card 3 becomes 5.
			if (m < firstMovable) {
				m = firstMovable;
			}
			focusedCard = currentLayer.getDeck().getCard(pile.cardAt(m));
			markPileDirty(i);
		} else if (j > 0) {
			focusedCard = currentLayer.getDeck().getCard(pile.topCard());
		}
		// The dragBuffer copy needs the GL context, so it is queued rather than drawn here.
		if (focusedCard != null) {
			view.queueEvent(renderTask);
		}
	}

	@Override
	public void setBackStyle(int style) {
		backStyle = style;
	}

	@Override
	public void rebuildBackground()
	{
		// Both flags take effect on the next frame, because layout requests a render.
		backgroundDirty = true;
		layout();
	}

	@Override
	public void layout()
	{
		// Nothing is laid out before the view has a width.
		if (getViewWidth() == 0) {
			return;
		}
		layoutDirty = true;
		// Recomputes the slot offsets of all ten columns, so that hit tests and hints use the new
		// sizes before the next frame.
		for (int i = 0; i < 10; i++) {
			computeColumnPositions(i + 2);
		}
		requestRender();
	}

	@Override
	public void markPileDirty(int pile)
	{
		// Columns also recompute their positions, so their slot offset matches the cards that
		// changed.
		if (pile < 2) {
			pileDirty[pile] = true;
		} else {
			pileDirty[pile] = true;
			computeColumnPositions(pile);
		}
	}

	/**
	 * Stores the applied scale in the slot of the current orientation (savedX for index 0, savedY
	 * for 1); updateSize reads it back. The createBitmap buffer is dropped on the GL side because
	 * its size depends on the layout.
	 */
	@Override
	public float setScale(float scale) {
		float applied = super.setScale(scale);
		if (index == 0) {
			layoutPrefs.savedX = applied;
		} else {
			layoutPrefs.savedY = applied;
		}
		view.queueEvent(new Runnable() {
			@Override
			public void run() {
				if (tableBuffer != null) {
					tableBuffer.close();
					tableBuffer = null;
					pixelBuffer = null;
				}
			}
		});
		updateSize();
		layout();
		return applied;
	}

	/**
	 * Drops the focused card, the drag and any running move chain, and finishes a running
	 * animation queue so nothing keeps animating with old sizes.
	 */
	@Override
	public void matchSize(int x, int y) {
		super.matchSize(x, y);
		focusedCard = null;
		endDrag();
		cancelMoves();
		if (taskQueue.isRunning()) {
			taskQueue.finish();
		}
	}

	@Override
	public void cancelMoves()
	{
		// runMoveChain checks this before each further slide.
		moveCancelled = true;
	}

	@Override
	public void reset() {
		view.queueEvent(new Runnable() {
			@Override
			public void run() {
				// Textures are reloaded only after construction or onUpdate; needsRedraw is
				// cleared below once loading is done.
				if (!needsRedraw) {
					return;
				}
				GlTexture.BitmapSource loader = new GlTexture.BitmapSource() {
					private final Resources resources = settings.activity.getResources();

					@Override
					public Bitmap load(int resId) {
						return settings.decodeResource(resources, resId);
					}
				};
				// Old textures are released before new bitmaps are decoded.
				spriteRenderer.setLargeTextures(null, null);
				spriteRenderer.setTextures(null, null);
				System.gc();
				if (layoutMode == 5) {
					// Variant arrays are indexed by layoutPrefs.drawMode, so drawMode must be 0, 1
					// or 2.
					int[] fullVariants = new int[] { 0, ViewIds.resId01, ViewIds.resId03 };
					int[] fullAltVariants = new int[] { ViewIds.resId11, ViewIds.resId07, ViewIds.resId09 };
					int[] halfVariants = new int[] { 0, ViewIds.resId02, ViewIds.resId04 };
					int[] halfAltVariants = new int[] { ViewIds.resId12, ViewIds.resId08, ViewIds.resId10 };
					int[] maxTextureSize = new int[1];
					GLES20.glGetIntegerv(GLES20.GL_MAX_TEXTURE_SIZE, maxTextureSize, 0);
					// Full-size textures are loaded only when GL_MAX_TEXTURE_SIZE is at least
					// 2048; otherwise only half-size ones are.
					boolean largeTextures = maxTextureSize[0] >= 2048;
					int fullId = 0;
					int fullVariant = 0;
					int halfId = 0;
					int halfVariant = 0;
					int extraHalfId = 0;
					int extraHalfVariant = 0;
					int extraFullId = 0;
					int extraFullVariant = 0;
					if (layoutPrefs.dealMode != 2 && layoutPrefs.drawMode != 0) {
						if (layoutPrefs.dealMode != 1) {
							if (largeTextures) {
								// The renderer's threshold decides the mix. Above maxCardWidth
								// only the alternate pair is used. At half the base width or more,
								// the main full texture is paired with alternate full and half
								// extras. Below that, main full and half go with an alternate half
								// extra. At or below smallestMinWidth, only main full and half are
								// used.
								int threshold = spriteRenderer.getSizeThreshold();
								if (threshold > smallestMinWidth) {
									if (threshold >= maxCardWidth) {
										fullId = ViewIds.resId37;
										fullVariant = fullAltVariants[layoutPrefs.drawMode];
										halfId = ViewIds.resId39;
										halfVariant = halfAltVariants[layoutPrefs.drawMode];
									} else if (threshold >= baseCardSize.width / 2) {
										fullId = ViewIds.resId33;
										fullVariant = fullVariants[layoutPrefs.drawMode];
										extraFullId = ViewIds.resId37;
										extraFullVariant = fullAltVariants[layoutPrefs.drawMode];
										extraHalfId = ViewIds.resId39;
										extraHalfVariant = halfAltVariants[layoutPrefs.drawMode];
									} else {
										fullId = ViewIds.resId33;
										fullVariant = fullVariants[layoutPrefs.drawMode];
										halfId = ViewIds.resId35;
										halfVariant = halfVariants[layoutPrefs.drawMode];
										extraHalfId = ViewIds.resId39;
										extraHalfVariant = halfAltVariants[layoutPrefs.drawMode];
									}
								} else {
									fullId = ViewIds.resId33;
									fullVariant = fullVariants[layoutPrefs.drawMode];
									halfId = ViewIds.resId35;
									halfVariant = halfVariants[layoutPrefs.drawMode];
								}
							} else {
								// Without large-texture support, only half-size main and alternate
								// textures are used.
								halfId = ViewIds.resId35;
								extraHalfId = ViewIds.resId39;
								halfVariant = halfVariants[layoutPrefs.drawMode];
								extraHalfVariant = halfAltVariants[layoutPrefs.drawMode];
							}
						} else {
							if (largeTextures) {
								fullId = ViewIds.resId33;
								fullVariant = fullVariants[layoutPrefs.drawMode];
							}
							halfId = ViewIds.resId35;
							halfVariant = halfVariants[layoutPrefs.drawMode];
						}
					} else {
						// With dealMode 2 or drawMode 0, only the alternate textures are used.
						if (largeTextures) {
							fullId = ViewIds.resId37;
							fullVariant = fullAltVariants[layoutPrefs.drawMode];
						}
						halfId = ViewIds.resId39;
						halfVariant = halfAltVariants[layoutPrefs.drawMode];
					}
					GlTexture halfTexture;
					if (halfId != 0) {
						halfTexture = spriteRenderer.createTextureLevel(halfId, halfVariant, loader, baseCardSize.width / 2, baseCardSize.height / 2, slotSize.width / 2, slotSize.height / 2, highlightSize.width / 2, highlightSize.height / 2);
					} else {
						halfTexture = null;
					}
					GlTexture primary;
					GlTexture secondary;
					// A full texture becomes primary and the half one secondary; without a full
					// texture, the half one is primary alone.
					if (fullId != 0) {
						primary = spriteRenderer.createTextureLevel(fullId, fullVariant, loader, baseCardSize.width, baseCardSize.height, slotSize.width, slotSize.height, highlightSize.width, highlightSize.height);
						secondary = halfTexture;
					} else {
						secondary = null;
						primary = halfTexture;
					}
					spriteRenderer.setTextures(primary, secondary);
					if (extraHalfId != 0) {
						GlTexture extraPrimary = spriteRenderer.createTextureLevel(extraHalfId, extraHalfVariant, loader, baseCardSize.width / 2, baseCardSize.height / 2, slotSize.width / 2, slotSize.height / 2, highlightSize.width / 2, highlightSize.height / 2);
						GlTexture extraSecondary = null;
						// When an extra full texture exists, it becomes the extra primary and the
						// extra half texture the extra secondary.
						if (extraFullId != 0) {
							GlTexture extraFull = spriteRenderer.createTextureLevel(extraFullId, extraFullVariant, loader, baseCardSize.width, baseCardSize.height, slotSize.width, slotSize.height, highlightSize.width, highlightSize.height);
							extraSecondary = extraPrimary;
							extraPrimary = extraFull;
						}
						spriteRenderer.setLargeTextures(extraPrimary, extraSecondary);
					}
				} else if (layoutMode == 4) {
					int[] halfVariants = new int[] { 0, ViewIds.resId02, ViewIds.resId04 };
					int[] halfAltVariants = new int[] { ViewIds.resId12, ViewIds.resId08, ViewIds.resId10 };
					int k;
					int j;
					int n;
					int m;
					if (layoutPrefs.dealMode != 2 && layoutPrefs.drawMode != 0) {
						if (layoutPrefs.dealMode == 1) {
							k = ViewIds.resId35;
							j = halfVariants[layoutPrefs.drawMode];
							n = 0;
							m = 0;
						} else {
							k = ViewIds.resId35;
							n = ViewIds.resId39;
							j = halfVariants[layoutPrefs.drawMode];
							m = halfAltVariants[layoutPrefs.drawMode];
						}
					} else {
						k = ViewIds.resId39;
						j = halfAltVariants[layoutPrefs.drawMode];
						n = 0;
						m = 0;
					}
					spriteRenderer.setTextures(spriteRenderer.createTextureLevel(k, j, loader, baseCardSize.width, baseCardSize.height, slotSize.width, slotSize.height, highlightSize.width, highlightSize.height), null);
					if (m != 0) {
						spriteRenderer.setLargeTextures(spriteRenderer.createTextureLevel(n, m, loader, baseCardSize.width, baseCardSize.height, slotSize.width, slotSize.height, highlightSize.width, highlightSize.height), null);
					}
				} else if (layoutMode == 3) {
					int i = ViewIds.resId31;
					int j = (new int[] { ViewIds.resId75, ViewIds.resId05, ViewIds.resId06 })[layoutPrefs.drawMode];
					spriteRenderer
						.setTextures(spriteRenderer.createTextureLevel(i, j, loader, baseCardSize.width, baseCardSize.height,
							slotSize.width, slotSize.height,
							highlightSize.width, highlightSize.height), null);
				}
				needsRedraw = false;
			}
		});
	}

	/**
	 * Returns a new Point: the top-left of a pile's first card. Columns sit at firstPileX plus one
	 * pitch per column: firstPileX 5, spacing 4 and width 90 put pile 4 at 5 + 94*2 = 193.
	 */
	public Point getPileOrigin(int pile)
	{
		Point localPoint = new Point(0, 0);
		if (pile == 0) {
			// In portrait, the stock and pile 1 share a bottom row, one card (plus the offset
			// margin) above the bottom, less the compact gap.
			if (index == 1) {
				localPoint.x = stockX;
				localPoint.y = (getViewHeight() - (largeSize.height - smallSize.height) - (settings.isCompact ? settings.gapY
						: 0));
			} else {
				// In landscape, the stock's right edge lines up with the right of stockPosition,
				// and pile 1 starts at its left.
				localPoint.x = (stockPosition.x + stockSize.width - (largeSize.width - smallSize.width));
				localPoint.y = (stockPosition.y - smallSize.height);
			}
		} else if (pile == 1) {
			if (index == 1) {
				localPoint.x = firstPileX;
				localPoint.y = (getViewHeight() - (largeSize.height - smallSize.height) - (settings.isCompact ? settings.gapY
						: 0));
			} else {
				localPoint.x = (stockPosition.x - smallSize.width);
				localPoint.y = (stockPosition.y - smallSize.height);
			}
		} else {
			localPoint.x = (firstPileX + (columnSpacing + largeSize.width) * (pile - 2));
			// Column slack adds one pixel per column counted into the last columnSlack columns:
			// slack 2 moves column 8 by 1 and column 9 by 2.
			int i = pile - 2 - (9 - columnSlack);
			if (i > 0) {
				localPoint.x += i;
			}
			localPoint.y = topRowY;
		}
		return localPoint;
	}

	/**
	 * Queues one 800 ms ShuffleAnimation that moves a 13-card run between column pile and pile 1,
	 * then starts taskQueue with the caller's listener.
	 */
	@Override
	public void runShuffleAnimation(int pile, boolean forward, AnimationDriver.Listener listener) {
		Animation a = new ShuffleAnimation(pile, forward);
		a.setStartTime(System.currentTimeMillis());
		a.setFillEnabled(true);
		a.setFillBefore(true);
		a.setInterpolator(new LinearInterpolator());
		taskQueue.add(a);
		taskQueue.setListener(listener);
		view.setAnimationSequence(taskQueue);
		taskQueue.start();
	}

	public void drawColumn(int pile) {
		Point localPoint = getPileOrigin(pile);
		drawColumnAt(pile, localPoint);
	}

	/**
	 * Queues a 1500 ms DealAnimation that either deals one card to each column or collects ten
	 * cards back to the stock. Its end hook settles the state before the caller's listener runs.
	 */
	@Override
	public void runDealAnimation(final boolean collect, final AnimationDriver.Listener listener) {
		Animation deal = new DealAnimation(collect);
		deal.setStartTime(System.currentTimeMillis());
		deal.setFillEnabled(true);
		deal.setFillBefore(true);
		deal.setInterpolator(new LinearInterpolator());
		taskQueue.add(deal);
		taskQueue.setListener(new AnimationDriver.Listener() {
			@Override
			public void onStart(AnimationDriver driver) {
			}

			@Override
			public void onEnd(final AnimationDriver driver) {
				// Collecting needs no commit: the animation has already updated the piles, so the
				// fan is cleared and the layer reset.
				if (collect) {
					fanned = false;
					animating = false;
					resetLayer();
					listener.onEnd(driver);
				} else {
					Runnable finish = new Runnable() {
						@Override
						public void run() {
							// Commits the ten dealt cards to columns 2–11 and renders one frame
							// with animating set, so the columns are laid out without the fan's
							// extra slot. Only then are the fan flags cleared and resetLayer
							// called, which matches the pushLayer in DealAnimation's start.
							animating = true;
							PileSet piles = currentLayer.getPiles();
							for (int i = 0; i < 10; i++) {
								int column = i + 2;
								piles.get(column).push(cardIndices[i]);
								pileDirty[column] = true;
								cardFaceUp[i] = false;
							}
							renderFrame();
							fanned = false;
							animating = false;
							resetLayer();
							listener.onEnd(driver);
						}
					};
					view.post(finish);
				}
			}
		});
		view.setAnimationSequence(taskQueue);
		taskQueue.start();
	}

	/**
	 * Draws a pile with its first card at origin, by pile type. Stock groups step left; a column
	 * draws hidden backs, then face-up cards; pile 1 draws completed blocks. A stock origin is
	 * moved left as it is drawn.
	 */
	public void drawColumnAt(int pile, Point origin)
	{
		Pile cards = currentLayer.getPiles().get(pile);
		int m = cards.size();
		switch (cards.getType()) {
			case 0: {
				// One blank card per group of up to ten, so 23 cards make 3 groups. Every group
				// after the first gets a shadow.
				int stacks = cards.size() / 10;
				if (m % 10 != 0) {
					stacks++;
				}
				// During a deal, once the last card has left, the stock shows one group fewer.
				if (fanned && reversed) {
					stacks--;
				}
				if (stacks > 0) {
					for (int k = 0; k < stacks; k++) {
						if (k == 0) {
							spriteRenderer.drawBlankCell(origin.x, origin.y, backStyle, 1, 1.0f, 1.0f);
						} else {
							spriteRenderer.drawShadow(origin.x + shadowOffset.width / 2, origin.y + shadowOffset.height, 0);
							spriteRenderer.drawBlankCell(origin.x, origin.y, backStyle, 1, 1.0f, 1.0f);
						}
						origin.x -= stockStep;
					}
				}
				break;
			}
			case 1: {
				int n = currentLayer.getPiles().get(pile + 10).size();
				if (n > 0) {
					int y = origin.y;
					for (int k = 0; k < n; k++) {
						spriteRenderer.drawBlankCell(origin.x, y, backStyle, 1, 1.0f, 1.0f);
						y += hiddenCardOffset;
					}
				}
				// Face-up cards use the same positions as hit tests and hints, which also
				// refreshes the column's slot offset.
				int[] positions = computeColumnPositions(pile);
				boolean dim = false;
				for (int i = 0; i < m; i++) {
					Card card = currentLayer.getDeck().getCard(cards.cardAt(i));
					// stackCards[12] is the deepest card of the moving run. Drawing stops there,
					// so the run is drawn only by drawCards.
					if (inTransition && card.equals(stackCards[12])) {
						return;
					}
					// In phase 1 under control type 1, the selected column is dimmed from the
					// focused card down.
					if (!dim && state == pile && !paused && currentLayer.getState() == 1
							&& view.getControlType() == 1 && card.equals(focusedCard)) {
						dim = true;
					}
					if (dim) {
						spriteRenderer.drawCell(origin.x, positions[i], card.offset, card.frames - 1, cardVariant, 1, 0.7f, 1.0f);
					} else {
						spriteRenderer.drawCell(origin.x, positions[i], card.offset, card.frames - 1, cardVariant, 1, 1.0f, 1.0f);
					}
				}
				return;
			}
			case 2: {
				if (m > 0) {
					Point stockOrigin = getPileOrigin(0);
					int stockCount = currentLayer.getPiles().get(0).size();
					int stockStacks = stockCount / 10;
					if (stockCount % 10 != 0) {
						stockStacks++;
					}
					// With an empty stock, pile 1 may extend one card width further right.
					if (stockStacks == 0) {
						stockOrigin.x += largeSize.width;
					}
					// Room runs from pile 1's origin to the stock's leftmost group.
					int room = stockOrigin.x - stockStacks * stockStep - getPileOrigin(1).x;
					int step = stackStep;
					int full = m / 13;
					int gaps;
					// Gaps counts the steps between drawn blocks: 26 cards give 2 blocks and 1
					// gap, and 30 cards give 2 blocks plus a partial one, so 2 gaps. A run on its
					// way adds one more.
					if (full == 0) {
						gaps = 0;
					} else if (m % 13 != 0) {
						gaps = full;
					} else {
						gaps = full - 1;
					}
					if (inTransition && full > 0) {
						gaps++;
					}
					// Each completed stack normally sits stackStep to the left of the previous
					// one. When the stacks would not fit, the step shrinks so they all fit. For
					// example, with room 300, card width 100 and 4 gaps, fit = (300-100)/4 = 50,
					// which replaces any stackStep above 50.
					if (gaps > 0) {
						int fit = (room - largeSize.width) / gaps;
						if (fit <= step) {
							step = fit;
						}
					}
					// Block 0 is drawn rightmost, and each further block sits one step left of it
					// with a shadow, so later blocks overlap earlier ones.
					int x = origin.x + gaps * step;
					for (int k = 0; k < full; k++) {
						// Each full block is shown by its last card, at index 13k+12.
						Card card = currentLayer.getDeck().getCard(cards.cardAt(k * 13 + 12));
						if (k == 0) {
							spriteRenderer.drawCell(x, origin.y, card.offset, card.frames - 1, cardVariant, 1, 1.0f, 1.0f);
						} else {
							spriteRenderer.drawShadow(shadowOffset.width / 2 + x, origin.y + shadowOffset.height, 0);
							spriteRenderer.drawCell(x, origin.y, card.offset, card.frames - 1, cardVariant, 1, 1.0f, 1.0f);
						}
						x -= step;
					}
					// A partial block shows only its top card, one step left of the last full
					// block.
					if (m % 13 != 0) {
						Card card = currentLayer.getDeck().getCard(cards.topCard());
						if (full == 0) {
							spriteRenderer.drawCell(x, origin.y, card.offset, card.frames - 1, cardVariant, 1, 1.0f, 1.0f);
						} else {
							spriteRenderer.drawShadow(shadowOffset.width / 2 + x, origin.y + shadowOffset.height, 0);
							spriteRenderer.drawCell(x, origin.y, card.offset, card.frames - 1, cardVariant, 1, 1.0f, 1.0f);
						}
					}
				}
				break;
			}
		}
	}

	/**
	 * Plays the stack's moves one after another: each slide's end calls chain.onEnd, which starts
	 * the next item with the same listener. The caller's listener runs once, after the last move
	 * or a stop.
	 */
	@Override
	public void runMoveChain(final TripleStack stack, final int[] delays, final AnimationDriver.Listener listener) {
		AnimationDriver.Listener chain = new AnimationDriver.Listener() {
			private int index = -1;
			private IntTriple triple = new IntTriple(0, 0, 0);
			boolean wasPaused = paused;

			@Override
			public void onStart(AnimationDriver driver) {
			}

			@Override
			public void onEnd(AnimationDriver driver) {
				// index starts at -1, so the first call below starts item 0. The chain stops early
				// when cancelMoves has set moveCancelled, and at the deal (no cards to slide).
				if (++index < stack.size() && !moveCancelled && delays[index] > 0) {
					stack.getItem(index, triple);
					if (index == 0) {
						// On the first item setPaused(true) is called and the negation of its
						// result kept. The end of the chain passes that value back to setPaused.
						wasPaused = !setPaused(true);
					}
					runMoveAnimation(triple.first, triple.second, delays[index], this);
					return;
				}
				setPaused(wasPaused);
				requestRender();
				listener.onEnd(driver);
			}
		};
		// The flag is cleared before the first call, so an earlier cancel does not stop this
		// chain. Calling onEnd directly starts item 0 without waiting for an animation.
		moveCancelled = false;
		chain.onEnd(taskQueue);
	}

	/**
	 * Lifts the hand from sourceIndex toward targetIndex using flipAnimations[0], reconfigured on
	 * each call. Duration depends on the game phase: 400 ms in 5, 150 in 6, 120 in 7, and 200
	 * otherwise.
	 */
	@Override
	public void runFlipAnimation(int sourceIndex, int targetIndex, boolean reverse, AnimationDriver.Listener listener)
	{
		int n = currentLayer.getState();
		int i = 200;
		switch (n) {
			case 5:
				i = 400;
				break;
			case 6:
				i = 150;
				break;
			case 7:
				i = 120;
				break;
		}
		FlipAnimation localFlipAnimation = flipAnimations[0];
		localFlipAnimation.configure(sourceIndex, targetIndex, reverse);
		localFlipAnimation.setStartTime(System.currentTimeMillis());
		localFlipAnimation.setDuration(i);
		localFlipAnimation.setFillEnabled(true);
		localFlipAnimation.setFillBefore(false);
		if (n == 5) {
			localFlipAnimation.setInterpolator(new LinearInterpolator());
		} else {
			localFlipAnimation.setInterpolator(new LinearInterpolator());
		}
		taskQueue.add(localFlipAnimation);
		taskQueue.setListener(listener);
		view.setAnimationSequence(taskQueue);
		taskQueue.start();
	}

	/**
	 * Places the eight stacks over pile 1's blocks and queues the first two; each stack's end
	 * queues its second neighbour, so the stacks fly in overlapping pairs. Each stack holds 13
	 * cards and lasts 12*50 + 800 = 1400 ms.
	 */
	@Override
	@SuppressWarnings("unchecked")
	public void runScatterAnimation(AnimationDriver.Listener listener) {
		runningAnimations.clear();
		Point origin = getPileOrigin(1);
		Pile visual = currentLayer.getPiles().get(1);
		int size = visual.size();
		// Room here runs to the stock origin plus a card width, unlike drawColumnAt's pile 1,
		// which measures to the stock's leftmost group.
		int room = getPileOrigin(0).x + largeSize.width - getPileOrigin(1).x;
		int step = stackStep;

		int full = size / 13;
		int gaps;
		if (full == 0) {
			gaps = 0;
		} else if (size % 13 != 0) {
			gaps = full;
		} else {
			gaps = full - 1;
		}
		if (inTransition && full > 0) {
			gaps++;
		}
		if (gaps > 0) {
			int fit = (room - largeSize.width) / gaps;
			if (fit <= step) {
				step = fit;
			}
		}
		int x = origin.x + gaps * step;
		// Stacks are assigned in reverse array order, so stack 7 takes the rightmost block 0 and
		// stack 0 the block furthest left.
		for (int i = 0; i < scatterAnimations.length; i++) {
			ScatterAnimation animation = scatterAnimations[(scatterAnimations.length - 1 - i)];
			// Every ScatterAnimation reads block i*13+12. The pile therefore has to hold eight
			// full blocks of 13, or cardAt is asked for positions past the pile.
			int texture = currentLayer.getDeck().getCard(visual.cardAt(i * 13 + 12)).offset;
			animation.reset(largeSize.width * 0.5f + x, origin.y + largeSize.height * 0.5f,
					texture, cardVariant, backStyle);
			animation.setCardCount(13);
			// The stack over block 0 starts without the shadow drawn under stacks that have not
			// yet moved.
			if (i == 0) {
				animation.markSettled();
			}
			x -= step;
			runningAnimations.add(animation);
		}
		// Stack 0 starts in 100 ms. Stack 1 starts lingerDuration (400 ms) before stack 0 ends,
		// which is 1000 ms later for 13 cards.
		long l = System.currentTimeMillis() + 100L;
		scatterAnimations[0].setStartTime(l);
		scatterAnimations[1].setStartTime(l
				+ scatterAnimations[0].getDuration()
				- scatterAnimations[0].lingerDuration);
		taskQueue.add(scatterAnimations[0]);
		taskQueue.add(scatterAnimations[1]);
		taskQueue.setListener(listener);
		view.setAnimationSequence(taskQueue);
		taskQueue.start();
	}

	/**
	 * A press moving over a column redraws it, so its dim state and positions follow the
	 * selection.
	 */
	@Override
	public void onMove(int x, int y) {
		int i = pickAt(x, y, true);
		if (i == 100) {
			return;
		}
		if (currentLayer.getPiles().get(i).getType() == 1) {
			markPileDirty(i);
		}
	}

	/**
	 * Only in phase 1. The first scroll must start on a pile, and it plays a sound; later calls
	 * move the drag image and render at once.
	 */
	@Override
	public void onScroll(int x, int y) {
		if (currentLayer.getState() == 1) {
			if (!dragging) {
				Point pressed = view.getPointerPressedPoint();
				int i = pickAt(pressed.x, pressed.y, true);
				if (i == 100) {
					return;
				}
				view.getSound().playForMode(3);
			}
			dragPosition.x = (x - largeSize.width / 2);
			dragPosition.y = (y - largeSize.height / 2 - dragOffset);
			dragging = true;
			Point pressed = view.getPointerPressedPoint();
			// Opacity grows with the larger of the x and y distances from the press point: with a
			// card width of 90, a move of 45 gives 0.25, and anything beyond 90 gives 0.5.
			int j = Math.max(Math.abs(pressed.x - x), Math.abs(pressed.y - y));
			dragAlpha = (j > largeSize.width ? 0.5f : (j * 0.5f / largeSize.width));
			renderFrame();
		}
	}

	@Override
	public void endDrag()
	{
		dragging = false;
	}

	/**
	 * Queues an offscreen render of pile 1 and the stock, or four fixed cards in game state 0, and
	 * copies it into sceneBitmap. The method returns sceneBitmap as it is at call time; the queued
	 * task fills it when it runs.
	 */
	@Override
	public Bitmap createBitmap(final int width, final int height, final boolean drawHint)
	{
		Runnable render = new Runnable() {
			@Override
			public void run() {
				// At the same size, the buffers are reused and pixelBuffer is rewound so the read
				// starts at its beginning.
				if ((tableBuffer != null) && (tableBuffer.getTexture().getWidth() == width) && (tableBuffer.getTexture().getHeight() == height)) {
					pixelBuffer.rewind();
				} else {
					if (tableBuffer != null) {
						tableBuffer.close();
					}
					if (sceneBitmap != null) {
						sceneBitmap.recycle();
					}
					tableBuffer = new FrameBuffer(width, height, GLES20.GL_NEAREST, GLES20.GL_NEAREST);
					tableBuffer.create();
					int i = tableBuffer.getTexture().getWidth();
					int j = tableBuffer.getTexture().getHeight();
					sceneBitmap = settings.createBitmap(i, j, Bitmap.Config.ARGB_8888);
					pixelBuffer = IntBuffer.allocate(i * j);
				}
				GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, tableBuffer.getFramebufferId());
				GLES20.glClearColor(0, 0, 0, 0);
				GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
				int i = tableBuffer.getTexture().getWidth();
				int j = tableBuffer.getTexture().getHeight();
				GLES20.glViewport(0, 0, i, j);
				spriteRenderer.setProjection(i, j);
				// In game state 0 it draws four fixed deck cards, by index, stepping left by
				// stackStep, each after the first with a shadow.
				if (view.game.getState() == 0) {
					Deck deck = view.game.getDeck();
					int x = stackStep * 3 - smallSize.width;
					int y = -smallSize.height;
					Card card = deck.getCard(64);
					spriteRenderer.drawCell(x, y, card.offset, card.frames - 1, cardVariant, 1, 1.0f, 1.0f);
					x -= stackStep;

					card = deck.getCard(77);
					spriteRenderer.drawShadow(shadowOffset.width / 2 + x, shadowOffset.height + y, 0);
					spriteRenderer.drawCell(x, y, card.offset, card.frames - 1, cardVariant, 1, 1.0f, 1.0f);
					x -= stackStep;

					card = deck.getCard(38);
					spriteRenderer.drawShadow(shadowOffset.width / 2 + x, shadowOffset.height + y, 0);
					spriteRenderer.drawCell(x, y, card.offset, card.frames - 1, cardVariant, 1, 1.0f, 1.0f);
					x -= stackStep;

					card = deck.getCard(51);
					spriteRenderer.drawShadow(shadowOffset.width / 2 + x, shadowOffset.height + y, 0);
					spriteRenderer.drawCell(x, y, card.offset, card.frames - 1, cardVariant, 1, 1.0f, 1.0f);
				} else {
					// Pile 1 is drawn at -smallSize, inside the margin, and the stock keeps its
					// offset from pile 1.
					Point originDealt = getPileOrigin(1);
					Point originRest = getPileOrigin(0);
					int restX = originRest.x - originDealt.x - smallSize.width;
					int restY = originRest.y - originDealt.y - smallSize.height;
					drawColumnAt(1, new Point(-smallSize.width, -smallSize.height));
					drawColumnAt(0, new Point(restX, restY));
					// The hint highlights the stock's leftmost group: 23 cards make 3 groups, so
					// hintX is restX minus 2 stockSteps.
					if (drawHint) {
						int stockCount = currentLayer.getPiles().get(0).size();
						if (stockCount > 0) {
							int stacks = stockCount / 10 - 1;
							int hintX = restX - stacks * stockStep;
							if (stockCount % 10 != 0) {
								hintX -= stockStep;
							}
							spriteRenderer.drawHighlight(hintX, restY, 2, 1.0f);
						}
					}
				}

				// Reads the whole buffer as RGBA bytes into pixelBuffer, then copies them
				// unchanged into the ARGB_8888 bitmap.
				GLES20.glReadPixels(0, 0, sceneBitmap.getWidth(), sceneBitmap.getHeight(),
						GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixelBuffer);

				sceneBitmap.copyPixelsFromBuffer(pixelBuffer);
				GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
				Size size = settings.size;
				int k = size.width;
				int n = size.height;
				spriteRenderer.setProjection(k, n);
				GLES20.glViewport(0, 0, k, n);
			}
		};
		view.queueEvent(render);
		return sceneBitmap;
	}

	@Override
	public Card getFocusedCard()
	{
		return focusedCard;
	}

	/**
	 * Returns the pile under (x, y), or 100. In portrait, a band below bottomY maps to the stock
	 * when x is right of stockX minus four stockSteps. Otherwise x inside the column area maps to
	 * piles 2–11.
	 */
	@Override
	public int pickAt(int x, int y, boolean checkDepth) {
		Insets localSpacing = new Insets(firstPileX + 2, bottomY + 1,
				getViewWidth() - (firstPileX + 2) * 2, largeSize.height);
		int result = 100;
		if ((index == 1) && (contains(x, y, localSpacing))) {
			localSpacing.left = (stockX - stockStep * 4);
			if (localSpacing.left <= x) {
				result = 0;
			}
		} else {
			localSpacing = new Insets(firstPileX, topRowY, getViewWidth() - firstPileX * 2,
					bottomY - topRowY);
			if (contains(x, y, localSpacing)) {
				// The area moves left half a gap, so each gap is split between its two
				// neighbouring columns.
				if (columnSpacing > 0) {
					localSpacing.left -= columnSpacing / 2;
				}
				int i;
				// Columns before the slack ones use the plain pitch: left 5, pitch 94 and x 300
				// give 295/94 = 3, so pile 5. Slack columns use the pitch plus one, capped at pile
				// 11.
				if (x - localSpacing.left < (9 - columnSlack) * (columnSpacing + largeSize.width)) {
					i = (x - localSpacing.left)
							/ (columnSpacing + largeSize.width) + 2;
				} else {
					localSpacing.left += (9 - columnSlack)
							* (columnSpacing + largeSize.width);
					i = (x - localSpacing.left)
							/ (columnSpacing + largeSize.width + 1)
							+ (11 - columnSlack);
					if (i > 11) {
						i = 11;
					}
				}
				// With checkDepth, a point below the column's last card (slot offset plus card
				// height) gives no pile. An empty column with no hidden cards only accepts its
				// slot offset itself.
				if (checkDepth) {
					int j = columnSlots[(i - 2)].offset;
					if (currentLayer.getPiles().get(i).size() != 0) {
						j += largeSize.height;
					} else if (currentLayer.getPiles().get(i + 10).size() != 0) {
						j += largeSize.height;
					}
					if (j < y) {
						return result;
					}
				}
				result = i;
			}
		}
		return result;
	}

	/**
	 * Recomputes every size and offset for the view. The size class picks mode 5, 4 or 3 with base
	 * cards of 184x284, 92x142 or 46x71. The card width is interpolated between computeCardSize's
	 * minimum and maximum by the saved scale, and the offsets are ratios of the card. A change of
	 * mode rebuilds the GL helpers.
	 */
	@Override
	protected void updateSize()
	{
		super.updateSize();
		index = settings.size.width > settings.size.height ? 0 : 1;
		int oldMode = layoutMode;
		int sizeClass = settings.sizeClass;
		if (sizeClass >= 5)
		{
			float i8;
			layoutMode = 5;
			// The size objects are replaced only on a mode change, because largeSize and
			// shadowOffset are scaled in place below.
			if (oldMode != 5) {
				largeSize = new Size(1472 / 8, 2272 / 8);
				baseCardSize = new Size(1472 / 8, 2272 / 8);
				cardPadding = 32 / 8;
				mediumSize = new Size(1600 / 8, 2400 / 8);
				slotSize = new Size(1600 / 8, 2400 / 8);
				smallSize = new Size(0, 0);
				highlightSize = new Size(1824 / 8, 2624 / 8);
				shadowOffset = new Size(160 / 8, 160 / 8);
			}
			topMargin = 64 / 8;
			sideMargin = 0;
			// In compact mode, margins come from settings' gaps instead of the fixed top margin
			// and zero side margin.
			if (settings.isCompact) {
				topMargin = settings.gapY + 8;
				sideMargin = settings.gapX;
			}
			int[] widths = computeCardSize(settings.size.width,
					settings.size.height, index, settings.sizeClass);
			cardWidth = widths[0];
			minCardWidth = widths[1];
			int[] otherWidths = computeCardSize(
					settings.size.height,
					settings.size.width,
					index == 1 ? 0 : 1,
					settings.sizeClass);
			// maxCardWidth and smallestMinWidth combine both orientations, so texture choice in
			// reset() does not change on rotation. smallestMinWidth holds the smaller of the two
			// minimum widths.
			maxCardWidth = Math.max(cardWidth, otherWidths[0]);
			smallestMinWidth = Math.min(minCardWidth, otherWidths[1]);
			float i5;
			// A negative saved scale means none is stored, so 1 is used (the largest card). The
			// value super.setScale returns is the factor applied below.
			if (index == 0) {
				i8 = layoutPrefs.savedX;
				i5 = i8 < 0.0f ? super.setScale(1f) : super.setScale(i8);
			} else {
				i8 = layoutPrefs.savedY;
				i5 = i8 < 0.0f ? super.setScale(1f) : super.setScale(i8);
			}
			// For example, min 60, max 94 and scale 0.5 give 60 + 17 = 77, and a height of
			// 284*77/184 = 118.
			largeSize.width = (minCardWidth + Math
					.round((cardWidth - minCardWidth) * i5));
			largeSize.height = ((baseCardSize.height * largeSize.width) / baseCardSize.width);
			shadowOffset.width = Math.round(largeSize.width * 0.1f);
			shadowOffset.height = shadowOffset.width;
			cardOffsetY = Math.round(largeSize.height * 0.3f);
			minCardOffsetY = Math.round(largeSize.height * 0.03f);
			// The stock step is 8.7% of card width with a floor of 8, doubled in portrait; the
			// other modes use floors of 4 and 3, and mode 3 uses 10%.
			stockStep = (Math.max(8,
					Math.round(largeSize.width * 0.087f)) * (index == 1 ? 2
					: 1));
			// Blocks on pile 1 step 42% of a card width apart, unless drawColumnAt must squeeze
			// them.
			stackStep = Math.round(largeSize.width * 0.42f);
			hiddenCardOffset = Math.max(8,
					Math.round(largeSize.height * 0.0333f));
			topRowY = Math.max(topMargin,
					Math.round(largeSize.height * 0.036f));
			dragTopOffset = Math.max(4,
					Math.round(largeSize.height * 0.0333f));
			// Cards shorter than 0.8 in settings.dpi units are drawn higher above the pointer by
			// half the shortfall, capped at a third of the card. Height 160 at dpi 320 gives 0.5,
			// so min(53, 48) = 48.
			float i9 = (float) largeSize.height / settings.dpi;
			if (i9 > 0.8f) {
				dragOffset = 0;
			} else {
				dragOffset = Math.min(
						largeSize.height / 3,
						(int) Math.round((0.8 - i9) * settings.dpi) / 2);
			}
		} else if (sizeClass >= 3) {
			float i8;
			layoutMode = 4;
			if (oldMode != 4) {
				largeSize = new Size(736 / 8, 1136 / 8);
				baseCardSize = new Size(736 / 8, 1136 / 8);
				cardPadding = 16 / 8;
				mediumSize = new Size(800 / 8, 1200 / 8);
				slotSize = new Size(800 / 8, 1200 / 8);
				smallSize = new Size(0, 0);
				highlightSize = new Size(912 / 8, 1312 / 8);
				shadowOffset = new Size(80 / 8, 80 / 8);
			}
			topMargin = 32 / 8;
			sideMargin = 0;
			if (settings.isCompact) {
				topMargin = settings.gapY + 4;
				sideMargin = settings.gapX;
			}
			int[] widths = computeCardSize(settings.size.width,
					settings.size.height, index, settings.sizeClass);
			cardWidth = widths[0];
			minCardWidth = widths[1];
			float i5;
			if (index == 0) {
				i8 = layoutPrefs.savedX;
				i5 = i8 < 0.0f ? super.setScale(1f) : super.setScale(i8);
			} else {
				i8 = layoutPrefs.savedY;
				i5 = i8 < 0.0f ? super.setScale(1f) : super.setScale(i8);
			}
			largeSize.width = (minCardWidth + Math
					.round((cardWidth - minCardWidth) * i5));
			largeSize.height = ((baseCardSize.height * largeSize.width) / baseCardSize.width);
			shadowOffset.width = Math.round(largeSize.width * 0.1f);
			shadowOffset.height = shadowOffset.width;
			cardOffsetY = Math.round(largeSize.height * 0.3f);
			minCardOffsetY = Math.round(largeSize.height * 0.03f);
			stockStep = (Math.max(4,
					Math.round(largeSize.width * 0.087f)) * (index == 1 ? 2
					: 1));
			stackStep = Math.round(largeSize.width * 0.42f);
			hiddenCardOffset = Math.max(4,
					Math.round(largeSize.height * 0.0333f));
			topRowY = Math.max(topMargin,
					Math.round(largeSize.height * 0.036f));
			dragTopOffset = Math.max(2,
					Math.round(largeSize.height * 0.0333f));
			float i9 = (float) largeSize.height / settings.dpi;
			if (i9 > 0.8f) {
				dragOffset = 0;
			} else {
				dragOffset = Math.min(
						largeSize.height / 3,
						(int) Math.round((0.8 - i9) * settings.dpi) / 2);
			}
		} else {
			float i8;
			layoutMode = 3;
			if (oldMode != 3) {
				largeSize = new Size(368 / 8, 568 / 8);
				baseCardSize = new Size(368 / 8, 568 / 8);
				cardPadding = 8 / 8;
				mediumSize = new Size(400 / 8, 600 / 8);
				slotSize = new Size(400 / 8, 600 / 8);
				smallSize = new Size(0, 0);
				highlightSize = new Size(448 / 8, 656 / 8);
				shadowOffset = new Size(40 / 8, 40 / 8);
			}
			topMargin = 16 / 8;
			sideMargin = 0;
			if (settings.isCompact) {
				topMargin = settings.gapY + 2;
				sideMargin = settings.gapX;
			}
			int[] widths = computeCardSize(settings.size.width,
					settings.size.height, index, settings.sizeClass);
			cardWidth = widths[0];
			minCardWidth = widths[1];
			float i5;
			if (index == 0) {
				i8 = layoutPrefs.savedX;
				i5 = i8 < 0.0f ? super.setScale(1f) : super.setScale(i8);
			} else {
				i8 = layoutPrefs.savedY;
				i5 = i8 < 0.0f ? super.setScale(1f) : super.setScale(i8);
			}
			largeSize.width = (minCardWidth + Math
					.round((cardWidth - minCardWidth) * i5));
			largeSize.height = ((baseCardSize.height * largeSize.width) / baseCardSize.width);
			shadowOffset.width = Math.round(largeSize.width * 0.1f);
			shadowOffset.height = shadowOffset.width;
			cardOffsetY = Math.round(largeSize.height * 0.31f);
			minCardOffsetY = Math.round(largeSize.height * 0.031f);
			stockStep = (Math.max(3,
					Math.round(largeSize.width * 0.1f)) * (index == 1 ? 2
					: 1));
			stackStep = Math.round(largeSize.width * 0.42f);
			hiddenCardOffset = Math.max(3,
					Math.round(largeSize.height * 0.0333f));
			topRowY = Math.max(topMargin,
					Math.round(largeSize.height * 0.036f));
			dragTopOffset = Math.max(2,
					Math.round(largeSize.height * 0.0333f));
			float i9 = (float) largeSize.height / settings.dpi;
			if (i9 > 0.8f) {
				dragOffset = 0;
			} else {
				dragOffset = Math.min(
						largeSize.height / 3,
						(int) Math.round((0.8 - i9) * settings.dpi) / 2);
			}
		}
		// On a mode change, the old helpers are released and new ones built. reset() is called to
		// queue the texture load for the new mode, and the programs are created.
		if (oldMode != layoutMode) {
			if (programLoader != null) {
				programLoader.release();
			}
			if (effectRenderer != null) {
				effectRenderer.release();
			}
			if (spriteRenderer != null) {
				spriteRenderer.release();
			}
			int mode = layoutMode;
			try {
				if (mode == 5) {
					programLoader = new GlProgram(settings.activity);
					effectRenderer = new GradientFill(settings.activity);
					spriteRenderer = new CardRenderer(settings.activity, settings.dpi);
					reset();
					programLoader.create();
					effectRenderer.init();
					spriteRenderer.initPrograms();
				} else if (mode == 4) {
					programLoader = new GlProgram(settings.activity);
					effectRenderer = new GradientFill(settings.activity);
					spriteRenderer = new CardRenderer(settings.activity, settings.dpi);
					reset();
					programLoader.create();
					effectRenderer.init();
					spriteRenderer.initPrograms();
				} else if (mode == 3) {
					programLoader = new GlProgram(settings.activity);
					effectRenderer = new GradientFill(settings.activity);
					spriteRenderer = new CardRenderer(settings.activity, settings.dpi);
					reset();
					programLoader.create();
					effectRenderer.init();
					spriteRenderer.initPrograms();
				}
			} catch (Exception exc) {
			}
			setBackStyle(layoutPrefs.scoreMode);
		}
		// smallSize becomes the renderer's largest offset for this card size, negated, and
		// mediumSize the card plus that offset on each side: offset 6 on a 90x139 card gives
		// 102x151.
		spriteRenderer.setCardSize(largeSize.width, largeSize.height);
		smallSize.width = (-spriteRenderer.computeMaxOffset());
		smallSize.height = (-spriteRenderer.computeMaxOffset());
		mediumSize.width = (largeSize.width - smallSize.width * 2);
		mediumSize.height = (largeSize.height - smallSize.height * 2);

		int viewWidth = getViewWidth();
		// With more than 10 spare pixels, the gap is spare/10 and the row is centred: spare 60
		// gives spacing 6 and firstPileX 3. Otherwise the spare is split over 9 gaps. A negative
		// spare of -20 gives spacing -3 and slack 7, whose extra pixels restore the total.
		int spare = viewWidth - largeSize.width * 10 - sideMargin * 2;
		if (spare > 10) {
			int spacing = columnSpacing = spare / 10;
			columnSlack = 0;
			firstPileX = sideMargin + (spacing + spare % 10) / 2;
		} else {
			int spacing = columnSpacing = spare / 9;
			int rest = spare % 9;
			if (rest < 0) {
				columnSpacing = spacing - 1;
				rest += 9;
				columnSlack = rest;
				firstPileX = 0;
			} else {
				columnSlack = 0;
				int half = firstPileX = rest / 2;
				if (rest % 2 != 0) {
					firstPileX = half + 1;
				}
			}
		}

		// In portrait, bottomY stops above the bottom stock row; in landscape it is the view
		// bottom, less the compact gap.
		if (index == 1) {
			bottomY = getViewHeight() - mediumSize.height + smallSize.height
					- (settings.isCompact ? settings.gapY : 0);
		} else {
			bottomY = getViewHeight()
					- (settings.isCompact ? settings.gapY : 0);
		}
		stockX = viewWidth - largeSize.width - firstPileX;

		// The stock area is two cards plus eight stockSteps wide and anchored at the bottom-right
		// of the view.
		stockAreaWidth = largeSize.width * 2 + stockStep * 4 + stockStep * 4;
		stockSize.width = stockAreaWidth;
		stockSize.height = mediumSize.height;

		stockPosition.x = getViewWidth() - stockSize.width;
		stockPosition.y = getViewHeight() - mediumSize.height;
	}

	/**
	 * True while a card is lifted or a move snapshot is shown.
	 */
	@Override
	public boolean isAnimatingCards() {
		return liftingCard || hintVisible;
	}

	@Override
	public boolean isDragging()
	{
		return dragging;
	}

	@Override
	public void onFinish()
	{
	}

	/**
	 * Composes a frame in order: background rebuild, board update, board copy, landscape stock or
	 * pile 1, cursor, moving cards, lifted card, scatter, dragged card, move snapshot, then the
	 * splash in phase 0.
	 */
	@Override
	public void onDrawFrame(GL10 gl)
	{
		int phase = currentLayer.getState();
		GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
		GLES20.glClearColor(0, 0, 0, 0);
		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
		int i = settings.size.width;
		int height = settings.size.height;
		// The background is rebuilt before the board, so a repaint copies the new background.
		if (backgroundDirty) {
			backgroundDirty = false;
			buildBackgroundTexture();
		}
		// After a layout change, the whole board is rebuilt from the background. Otherwise only
		// the piles flagged in pileDirty are restored and redrawn.
		if (!layoutDirty) {
			GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, boardBuffer.getFramebufferId());
			for (int c = 0; c < pileDirty.length; c++) {
				if (pileDirty[c]) {
					renderPileLayer(c);
				}
			}
			GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
		} else {
			layoutDirty = false;
			GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, boardBuffer.getFramebufferId());
			GLES20.glDisable(GLES20.GL_BLEND);
			spriteRenderer.drawTexture(0, 0, backgroundBuffer.getTexture(), 0, 0, i, height, 1f);
			for (int c = 0; c < pileDirty.length; c++) {
				renderPileLayer(c);
			}
			GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
		}
		// The board is copied with blending off and replaces the cleared frame.
		GLES20.glDisable(GLES20.GL_BLEND);
		spriteRenderer.drawTexture(0, 0, boardBuffer.getTexture(), 0, 0, i, height, 1f);
		// In landscape, the stock is drawn live in phase 6 or while fanned (not while the dealt
		// cards are committed), and pile 1 in phases 7 and 3.
		if (index == 0) {
			if (((phase == 6) || (fanned)) && (!animating)) {
				drawColumn(0);
			} else if ((phase == 7) || (phase == 3)) {
				drawColumn(1);
			}
		}
		drawMoveHint();
		drawCards();
		drawLiftingCard();
		updateScatterAnimations();
		if (dragging && dragBuffer != null) {
			int c = dragBuffer.getTexture().getWidth();
			int m = dragBuffer.getTexture().getHeight();
			GLES20.glEnable(GLES20.GL_BLEND);
			GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
			spriteRenderer.drawTexture(dragPosition.x, dragPosition.y,
					dragBuffer.getTexture(), 0, 0, c, m, dragAlpha);
		}
		// The snapshot left by a slide is drawn at hintPosition with fadeAlpha scaled to 0–1.
		if (hintVisible && snapshotBuffer != null) {
			GlTexture hintTexture = snapshotBuffer.getTexture();
			int c = hintTexture.getWidth();
			int m = hintTexture.getHeight();
			float f = fadeAlpha / 255f;
			GLES20.glEnable(GLES20.GL_BLEND);
			GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
			spriteRenderer.drawTexture(hintPosition.x, hintPosition.y, hintTexture, 0, 0, c, m, f);
		}
		// The splash image is centred: a 400x200 image in a 1000x600 view is drawn at (300, 200).
		if (phase == 0) {
			if (backgroundTexture == null) {
				backgroundTexture = new GlTexture(backgroundImage, GLES20.GL_NEAREST, GLES20.GL_NEAREST);
				backgroundTexture.upload();
			}
			int k = backgroundTexture.getWidth();
			int c = backgroundTexture.getHeight();
			int m = (i - k) / 2;
			int n = (height - c) / 2;
			GLES20.glEnable(GLES20.GL_BLEND);
			GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
			spriteRenderer.drawTexture(m, n, backgroundTexture, 0, 0, k, c, 1f);
		} else if (backgroundTexture != null) {
			backgroundTexture.delete();
			backgroundTexture = null;
		}
	}

	/**
	 * One stack of up to 13 cards flown one card at a time: cards leave 50 ms apart, and each one
	 * flips along an 800 ms arc to a random target chosen at start. At the end the stack moves to
	 * that target and flips its base matrix; every second landing bakes its last card into the
	 * board and shortens the stack.
	 */
	private class ScatterAnimation extends Animation
		implements Animation.AnimationListener
	{
		/**
		 * Timing in ms. drawScatter and onAnimationEnd use the same numbers as literals, so
		 * changing these fields alone changes no timing.
		 */
		public final float stepDelay = 50;

		public final float arcSpan = 800;

		public final long lingerDuration = 400;

		private float originX;

		private float originY;

		private float velocityX;

		private float velocityY;

		private float axisX;

		private float axisY;

		private int textureId;

		private int spriteFrame;

		private int backStyle;

		private int cardCount;

		// the run index of the card that settleTask bakes, taken before the count drops
		private int settledCard;

		/**
		 * Interpolated time from 0 to 1 over the whole stack's duration, written by
		 * applyTransformation.
		 */
		private float progress;

		/**
		 * Orientation after all finished flights; each landing multiplies in a 180 degree turn
		 * about the flight's axis.
		 */
		private final float[] baseMatrix = new float[16];

		private final float[] resultMatrix = new float[16];

		private final float[] rotationMatrix = new float[16];

		/**
		 * The other seven stacks; neighbors[1] is started when this one ends, and all of them are
		 * checked when a target is chosen.
		 */
		private final ScatterAnimation[] neighbors;

		/**
		 * While false, a shadow is drawn under the resting stack.
		 */
		private boolean settled;

		Animation.AnimationListener listener;

		/**
		 * Float copy of the Animation duration, kept by setCardCount, that drawScatter uses to
		 * turn progress into milliseconds.
		 */
		public float duration;

		/**
		 * Runs through view.queueEvent. It binds boardBuffer and draws card settledCard at the new
		 * origin with the updated base matrix, so the card stays on the board.
		 */
		private final Runnable settleTask = new Runnable() {
			@Override
			public void run() {
				GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
				GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, boardBuffer.getFramebufferId());
				placeArcCard(settledCard, 0.0f);
			}
		};

		public ScatterAnimation() {
			neighbors = new ScatterAnimation[scatterAnimations.length - 1];
			super.setAnimationListener(this);
		}

		/**
		 * The duration must come from setCardCount, which calls super.setDuration directly and
		 * keeps the float field in step; any other call throws.
		 */
		@Override
		public void setDuration(long duration) {
			throw new IllegalArgumentException();
		}

		private float distanceSquared(float x1, float y1, float x2, float y2) {
			float dx = x2 - x1;
			float dy = y2 - y1;
			return dx * dx + dy * dy;
		}

		// Arc trajectory and 3D transform for a card in flight
		private void placeArcCard(int cardIndexInRun, float param) {
			float clamped = 0.0f;
			if (!(param < 0.0f)) {
				clamped = param;
			}
			// param is clamped to 0–1 and mapped to 0–180 degrees.
			float angleDeg = (clamped > 1.0f ? 1.0f : clamped) * 180.0f;
			double angleRad = Math.toRadians(angleDeg);

			// (1-cos)/2 eases the card from origin to origin plus velocity. The height peaks at
			// half the travel distance halfway, and brightness and shadow dip there too: at param
			// 0.5, 0.5 and 0.35.
			float arcFactor = (1.0f - (float) Math.cos(angleRad)) * 0.5f;
			float fx = originX + velocityX * arcFactor;
			float fy = originY + arcFactor * velocityY;
			float fz = largeSize.width * 0.03f
					+ (float) Math.sqrt(velocityX * velocityX + velocityY
					* velocityY) * 0.5f * (float) Math.sin(angleRad);

			float brightness = (float) Math.abs(Math.cos(angleRad)) * 0.5f + 0.5f;
			float shadow = 0.75f - (float) Math.abs(Math.sin(angleRad)) * 0.4f;

			// Picks which of the 13 cards to show by orientation: facing up, flight i shows 12-i;
			// otherwise it shows 12-(cardCount-1)+i, so with 13 cards flight 0 shows 0.
			int cardIndex = isFacingUp() ? 12 - cardIndexInRun : 12
					- (cardCount - 1) + cardIndexInRun;

			// Rotates about the axis set in onAnimationStart, perpendicular to the travel
			// direction.
			Matrix.setIdentityM(rotationMatrix, 0);
			Matrix.rotateM(rotationMatrix, 0, angleDeg, axisX,
					axisY, 0.0f);
			Matrix.multiplyMM(resultMatrix, 0, rotationMatrix, 0,
					baseMatrix, 0);
			spriteRenderer.drawCard3D(fx, fy, fz,
					resultMatrix, textureId, cardIndex, spriteFrame,
					0, backStyle, brightness, shadow);
		}

		/**
		 * True while the z-axis entry of baseMatrix is positive: at identity and after every even
		 * number of 180 degree flips.
		 */
		private boolean isFacingUp() {
			return baseMatrix[10] > 0;
		}

		@Override
		protected void applyTransformation(float interpolatedTime,
				Transformation outTransformation) {
			progress = interpolatedTime;
		}

		public void drawScatter() {
			// i0 is the last card to have left and i1 the first still in flight. With 13 cards at
			// progress 0.5 (700 ms), i0 is capped at 12 and i1 is 0, and card 3 is at param
			// (700-150)/800 = 0.69.
			int i0 = (int) Math.ceil(progress * duration / 50.0f);
			int i1 = (int) Math.floor(
					(progress * duration - 800.0f) / 50.0f);
			if (i1 < 0)
				i1 = 0;
			if (i0 > cardCount - 1)
				i0 = cardCount - 1;

			if (!settled) {
				spriteRenderer.drawShadow(
						(int) (originX - largeSize.width * 0.5f + shadowOffset.width / 2),
						(int) (originY - largeSize.height * 0.5f + shadowOffset.height),
						0);
			}

			// cards past the midpoint are drawn first, those still rising on top of them
			for (int i = i1; i <= i0; i++) {
				float progressNorm = duration;
				float param = (progress - i * 50.0f / progressNorm)
						* progressNorm / 800.0f;
				if (param >= 0.5f)
					placeArcCard(i, param);
			}
			for (; i0 >= i1; i0--) {
				float progressNorm = duration;
				float param = (progress - i0 * 50.0f / progressNorm)
						* progressNorm / 800.0f;
				if (param < 0.5f)
					placeArcCard(i0, param);
			}
		}

		/**
		 * Places the stack at the centre of its block, facing like the identity, with no flight,
		 * and not yet settled.
		 */
		public void reset(float x, float y, int texture, int sprite,
				int backStyle) {
			this.originX = x;
			this.originY = y;
			this.textureId = texture;
			this.spriteFrame = sprite;
			this.backStyle = backStyle;
			this.velocityX = 0;
			this.velocityY = 0;
			this.axisX = 1;
			this.axisY = 0;
			this.progress = 0;

			Matrix.setIdentityM(baseMatrix, 0);
			this.settled = false;
		}

		public void linkNeighbor(int i, ScatterAnimation animation) {
			neighbors[i] = animation;
		}

		/**
		 * Duration is (count-1)*50 + 800 ms: 13 cards give 1400, 1 gives 800, and 0 gives 750.
		 */
		public void setCardCount(int count) {
			this.cardCount = count;
			super.setDuration((long) (duration = (count - 1) * 50.0f
					+ 800.0f));
		}

		public void markSettled() {
			settled = true;
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			// The stack rests at its target with progress reset.
			progress = 0;
			originX += velocityX;
			originY += velocityY;
			velocityX = 0;
			velocityY = 0;

			Matrix.setIdentityM(rotationMatrix, 0);
			Matrix.rotateM(rotationMatrix, 0, 180.0f, axisX, axisY, 0.0f);
			Matrix.multiplyMM(resultMatrix, 0, rotationMatrix, 0,
					baseMatrix, 0);
			System.arraycopy(resultMatrix, 0, baseMatrix, 0,
					baseMatrix.length);

			// On a landing that leaves it facing up, the last card is baked into the board and the
			// count drops by one; a single card drops the count to 0.
			if (isFacingUp()) {
				settledCard = cardCount - 1;
				view.queueEvent(settleTask);
				if (cardCount > 1)
					setCardCount(cardCount - 1);
				else
					setCardCount(0);
			}

			// start the next stack shortly before this one lands
			if (neighbors[1].cardCount > 0) {
				// Starts the second neighbour 400 ms before the first neighbour ends, or now if
				// that time has passed.
				long st = Math.max(neighbors[0].getStartTime()
						+ neighbors[0].getDuration()
						- 400L, System.currentTimeMillis());
				neighbors[1].setStartTime(st);
				taskQueue.add(neighbors[1]);
			}

			if (listener != null)
				listener.onAnimationEnd(animation);
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
			if (listener != null)
				listener.onAnimationRepeat(animation);
		}

		@Override
		@SuppressWarnings("unchecked")
		public void onAnimationStart(Animation animation) {
			// Once flying, it gets no resting shadow, and it moves to the end of the draw list so
			// it is drawn on top.
			settled = true;
			if (runningAnimations.remove(this))
				runningAnimations.addLast(this);

			float w = getViewWidth();
			float h = getViewHeight();
			float cx = w / 2.0f;
			float cy = h / 2.0f;
			int cardHeight = largeSize.height;
			// Targets must be at least two card heights from the origin (squared distance 4h²).
			// They must also be about 1.41 heights from every other stack's current origin plus
			// velocity.
			float min = cardHeight * cardHeight;

			// pick a random target far enough from the origin and from the other stacks' targets
			int attempts = 1;
			// Every 100 failed tries, the sampling area grows by 10% on each axis, so the search
			// finds room even when the view is crowded.
			while (true) {
				if (attempts % 100 == 0) {
					w *= 1.1f;
					h *= 1.1f;
				}
				float ex = (random.nextFloat() - 0.5f) * w + cx;
				float ey = (random.nextFloat() - 0.5f) * h + cy;
				if (!(distanceSquared(originX, originY, ex, ey) < 4.0f * min)) {
					boolean clear = true;
					for (int i = 0; i < neighbors.length; i++) {
						ScatterAnimation neighbor = neighbors[i];
						if (distanceSquared(ex, ey, neighbor.originX + neighbor.velocityX,
								neighbor.originY + neighbor.velocityY) < min * 2.0f) {
							clear = false;
							break;
						}
					}
					if (clear) {
						velocityX = ex - originX;
						velocityY = ey - originY;
						// The flip axis is the travel vector turned 90 degrees in the screen
						// plane.
						axisX = -velocityY;
						axisY = velocityX;
						if (listener != null)
							listener.onAnimationStart(animation);
						// The sound plays only when the start time is within 20 ms from now or
						// already past.
						if (System.currentTimeMillis() + 20L > getStartTime()) {
							view.getSound().playDigit(9, cardCount - 1);
						}
						return;
					}
				}
				attempts++;
			}
		}

		@Override
		public void setAnimationListener(Animation.AnimationListener listener) {
			this.listener = listener;
		}
	}

	/**
	 * Holds the y of a column's last card, or of its last hidden card; computeColumnPositions
	 * keeps it current.
	 */
	private class ColumnSlot {
		public int offset;

		private ColumnSlot() {
			offset = 0;
		}
	}

	/**
	 * Lifts the hand from a source pile to a target pile while turning it. It sets liftingCard and
	 * liftPosition for drawCards and drawLiftingCard, and on its end selects the target pile with
	 * setState.
	 */
	private class FlipAnimation extends Animation
	implements Animation.AnimationListener {
		private boolean reverse;
		private int sourceIndex;
		private int targetIndex;
		Animation.AnimationListener listener;

		private final Point startPoint = new Point(0, 0);
		private final Point endPoint = new Point(0, 0);
		private int phase;

		@Override
		protected void applyTransformation(float interpolatedTime,
				Transformation dest) {
			// The angle runs 180 to 360, or 0 to -180 for a reverse flip in phase 5.
			if (reverse && phase == 5) {
				rotation = -interpolatedTime * 180.0f;
			} else {
				rotation = interpolatedTime * 180.0f + 180.0f;
			}
			liftPosition.x = (int) (startPoint.x + (endPoint.x - startPoint.x)
					* interpolatedTime);
			liftPosition.y = (int) (startPoint.y + (endPoint.y - startPoint.y)
					* interpolatedTime);
			// In phase 5, x eases by (1-cos)/2 at a fixed y. Start and end are both the source
			// column's last card there, so the card turns in place.
			if (phase == 5) {
				liftPosition.x = startPoint.x + (int) ((endPoint.x - startPoint.x)
						/ 2.0f * (1.0 - Math.cos(interpolatedTime * Math.PI)));
				liftPosition.y = startPoint.y;
				if (interpolatedTime >= 1.0f) {
					liftPosition.x = endPoint.x;
				}
			}
			liftingCard = true;
		}

		public void configure(int sourceIndex, int targetIndex, boolean reverse) {
			this.sourceIndex = sourceIndex;
			this.targetIndex = targetIndex;
			this.reverse = reverse;
			super.setAnimationListener(this);
			// In phase 5 the starting angle is set at once, so the first frame does not show an
			// old angle.
			if (currentLayer.getState() == 5) {
				if (reverse) {
					rotation = 0;
				} else {
					rotation = 180;
				}
			}
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			liftingCard = false;
			setState(targetIndex);
			if (listener != null) {
				listener.onAnimationEnd(animation);
			}
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
			if (listener != null) {
				listener.onAnimationRepeat(animation);
			}
		}

		@Override
		public void onAnimationStart(Animation animation) {
			if (listener != null) {
				listener.onAnimationStart(animation);
			}
			// Phases other than 2, 5, 6 and 7, or an empty hand, keep the previous start and end
			// points.
			phase = currentLayer.getState();
			if (phase != 2 && phase != 5 && phase != 6 && phase != 7) {
				return;
			}
			if (currentLayer.getHand().size() == 0) {
				return;
			}
			if (phase == 5) {
				Point pointSource = getPileOrigin(sourceIndex);
				ColumnSlot slotSource = columnSlots[sourceIndex - 2];
				startPoint.x = pointSource.x;
				startPoint.y = slotSource.offset;
				if (currentLayer.getPiles().get(sourceIndex + 10).size() > 0) {
					startPoint.y += hiddenCardOffset;
				}
				endPoint.x = pointSource.x;
				endPoint.y = slotSource.offset;
				if (currentLayer.getPiles().get(sourceIndex + 10).size() > 0) {
					endPoint.y += hiddenCardOffset;
				}
				view.getSound().playForMode(7);
			} else {
				view.getSound().playForMode(4);
				Pile source = currentLayer.getPiles().get(sourceIndex);
				Pile target = currentLayer.getPiles().get(targetIndex);
				Point sourceOrigin = getPileOrigin(sourceIndex);
				// Start points depend on the source type: a column's top card plus dragTopOffset,
				// the stock's group by its size, pile 1's origin, or any other pile's origin plus
				// dragTopOffset.
				if (source.getType() == 1) {
					ColumnSlot sourceSlot = columnSlots[(sourceIndex - 2)];
					startPoint.x = (sourceOrigin.x + dragTopOffset);
					startPoint.y = (sourceSlot.offset + dragTopOffset);
					if (source.size() > 0) {
						startPoint.y += cardOffsetY;
					} else if (currentLayer.getPiles()
							.get(sourceIndex + 10).size() > 0) {
						startPoint.y += hiddenCardOffset;
					}
				} else if (source.getType() == 0) {
					// The stock start moves left one stockStep per full ten cards: 20 cards give 2
					// steps.
					startPoint.x = (sourceOrigin.x - source.size() / 10 * stockStep);
					startPoint.y = sourceOrigin.y;
				} else if (source.getType() == 2) {
					startPoint.x = sourceOrigin.x;
					startPoint.y = sourceOrigin.y;
				} else {
					startPoint.x = (sourceOrigin.x + dragTopOffset);
					startPoint.y = (sourceOrigin.y + dragTopOffset);
				}
				Point targetOrigin = getPileOrigin(targetIndex);
				if (target.getType() == 1) {
					ColumnSlot targetSlot = columnSlots[targetIndex - 2];
					endPoint.x = targetOrigin.x;
					endPoint.y = targetSlot.offset;
					// Only control type 0 adds dragTopOffset to a column target.
					if (view.getControlType() == 0) {
						endPoint.x += dragTopOffset;
						endPoint.y += dragTopOffset;
					}
					if (target.size() > 0) {
						endPoint.y += cardOffsetY;
					} else if (currentLayer.getPiles()
							.get(targetIndex + 10).size() > 0) {
						endPoint.y += hiddenCardOffset;
					}
				} else if (target.getType() == 2) {
					endPoint.x = targetOrigin.x;
					endPoint.y = targetOrigin.y;
				} else if (target.getType() == 0) {
					endPoint.x = (targetOrigin.x - target.size() / 10 * stockStep);
					endPoint.y = targetOrigin.y;
				} else {
					endPoint.x = (targetOrigin.x + dragTopOffset);
					endPoint.y = (targetOrigin.y + dragTopOffset);
				}
			}
			liftPosition.x = startPoint.x;
			liftPosition.y = startPoint.y;
			// Makes drawCards render the hand into snapshotBuffer again before the first blit.
			liftDirty = true;
		}

		@Override
		public void setAnimationListener(Animation.AnimationListener listener) {
			this.listener = listener;
		}
	}

	/**
	 * Slides the last count cards of a column to a target column as a snapshot. The render task
	 * copies the cards and positions; applyTransformation moves hintPosition; the end hides the
	 * snapshot before FadeAnimation starts.
	 */
	private class SlideAnimation extends Animation implements Animation.AnimationListener {
		private int fromIndex;
		private int toIndex;
		private int count;
		Animation.AnimationListener listener;

		private final Point fromPoint = new Point(0, 0);
		private final Point toPoint = new Point(0, 0);
		private int mode;

		// Renders the moved cards into the snapshot buffer
		private final Runnable renderTask = new Runnable() {
			@Override
			public void run() {
				if (snapshotBuffer == null)
					ensureSnapshotBuffer();
				GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, snapshotBuffer.getFramebufferId());
				GLES20.glClearColor(0, 0, 0, 0);
				GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
				int i = snapshotBuffer.getTexture().getWidth();
				int j = snapshotBuffer.getTexture().getHeight();
				GLES20.glViewport(0, 0, i, j);
				spriteRenderer.setProjection(i, j);
				Pile source = currentLayer.getPiles().get(fromIndex);
				Pile target = currentLayer.getPiles().get(toIndex);
				Point origin = getPileOrigin(fromIndex);
				int sourceSize = source.size();
				// The moved cards are the last count entries of the source positions, and the
				// shadow spans from the first moved card to the last.
				int[] positions = computeColumnPositions(fromIndex);
				int x = -smallSize.width;
				int y = -smallSize.height;
				if (count == 1) {
					spriteRenderer.drawShadow(shadowOffset.width + x, shadowOffset.height + y, 0);
				} else if (count > 1) {
					int shadowHeight = positions[(positions.length - 1)] - positions[(positions.length - 1 - (count - 1))];
					spriteRenderer.drawShadow(shadowOffset.width + x, shadowOffset.height + y, shadowHeight);
				}
				// Cards are drawn relative to the first moved card, so the snapshot starts at its
				// margin.
				int n = sourceSize - count;
				fromPoint.x = origin.x;
				fromPoint.y = positions[n];
				for (; n < sourceSize; n++) {
					Card card = currentLayer.getDeck().getCard(source.cardAt(n));
					spriteRenderer.drawCell(x, positions[n] + y - fromPoint.y, card.offset, card.frames - 1, cardVariant, 0, 1.0f, 1.0f);
				}
				GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
				Size size = settings.size;
				int screenWidth = size.width;
				int screenHeight = size.height;
				spriteRenderer.setProjection(screenWidth, screenHeight);
				GLES20.glViewport(0, 0, screenWidth, screenHeight);
				// The target is one cardOffsetY below the target column's last card, or its slot
				// offset when the column has no face-up card; only columns are valid targets.
				ColumnSlot slot = columnSlots[toIndex - 2];
				toPoint.x = getPileOrigin(toIndex).x;
				toPoint.y = slot.offset + (target.size() > 0 ? cardOffsetY : 0);
				hintPosition.x = fromPoint.x;
				hintPosition.y = fromPoint.y;
				fadeAlpha = 255;
				hintVisible = true;
			}
		};

		@Override
		protected void applyTransformation(float interpolatedTime, Transformation dest) {
			// smallSize is added to offset the snapshot's margin, so the cards themselves move
			// from fromPoint to toPoint.
			hintPosition.x = (int) (fromPoint.x + (toPoint.x - fromPoint.x)
					* interpolatedTime) + smallSize.width;
			hintPosition.y = (int) (fromPoint.y + (toPoint.y - fromPoint.y)
					* interpolatedTime) + smallSize.height;
		}

		public void configure(int fromIndex, int toIndex, int count) {
			this.fromIndex = fromIndex;
			this.toIndex = toIndex;
			this.count = count;
			super.setAnimationListener(this);
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			hintVisible = false;
			if (listener != null) {
				listener.onAnimationEnd(animation);
			}
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
			if (listener != null) {
				listener.onAnimationRepeat(animation);
			}
		}

		@Override
		public void onAnimationStart(Animation animation) {
			if (listener != null) {
				listener.onAnimationStart(animation);
			}
			mode = currentLayer.getState();
			// Only in phase 1 is the snapshot rendered and shown.
			if (mode != 1) {
				return;
			}
			view.queueEvent(renderTask);
		}

		@Override
		public void setAnimationListener(Animation.AnimationListener listener) {
			this.listener = listener;
		}
	}

	/**
	 * Fades the move snapshot out after a slide. fadeAlpha goes from 255 to 0, and hintVisible is
	 * cleared at the end.
	 */
	private class FadeAnimation extends Animation
			implements Animation.AnimationListener {
		Animation.AnimationListener listener;

		public FadeAnimation() {
			super.setAnimationListener(this);
		}

		@Override
		protected void applyTransformation(float interpolatedTime,
										   Transformation dest) {
			fadeAlpha = (int) ((1f - interpolatedTime) * 255);
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			hintVisible = false;
			if (listener != null) {
				listener.onAnimationEnd(animation);
			}
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
			if (listener != null) {
				listener.onAnimationRepeat(animation);
			}
		}

		@Override
		public void onAnimationStart(Animation animation) {
			if (listener != null) {
				listener.onAnimationStart(animation);
			}
			fadeAlpha = 255;
			hintVisible = true;
		}

		@Override
		public void setAnimationListener(Animation.AnimationListener listener) {
			this.listener = listener;
		}
	}

	/**
	 * Deals ten cards from the stock, one per column, or collects ten cards back to the stock,
	 * over 1500 ms. Card i moves during its own 600 ms window starting at i*100 ms, so card 9 ends
	 * exactly at the end.
	 */
	private class DealAnimation extends Animation
	implements Animation.AnimationListener {
		Animation.AnimationListener listener;
		private Point[] fromPoints = new Point[10];
		private Point[] toPoints = new Point[10];
		private final int stagger;
		private final int span;
		private final int spanShort;
		private boolean collecting;
		private final int totalDuration;

		public DealAnimation(boolean collect) {
			stagger = 100;
			span = 600;
			spanShort = 200;
			collecting = collect;
			super.setAnimationListener(this);
			totalDuration = 1500;
			setDuration(1500);
			for (int i = 0; i < toPoints.length; i++) {
				fromPoints[i] = new Point(0, 0);
				toPoints[i] = new Point(0, 0);
			}
		}

		@Override
		protected void applyTransformation(float interpolatedTime,
				Transformation dest) {
			for (int i = 0; i < cardPositions.length; i++) {
				if (collecting) {
					// When collecting, card i turns from 360 to 180 in place for 400 ms, then
					// slides 200 ms to the stock's leftmost group, where it stops being drawn.
					int freq = i * 100;
					float startTime = (float) freq / totalDuration;
					float midTime = (float) (freq + 400) / totalDuration;
					float endTime = (float) (freq + 600) / totalDuration;
					if (interpolatedTime > startTime) {
						if (interpolatedTime >= endTime) {
							cardPositions[i].x = toPoints[0].x;
							cardPositions[i].y = toPoints[0].y;
							if (cardFaceUp[i] && i == 0) {
								currentLayer.getPiles().get(0).push(cardIndices[i]);
								pileDirty[0] = true;
							}
							cardFaceUp[i] = false;
						} else {
							if (interpolatedTime > midTime) {
								float k = (interpolatedTime - midTime) / (endTime - midTime);
								cardRotations[i] = 180.0f;
								cardPositions[i].x = (int) (fromPoints[i].x + (toPoints[0].x - fromPoints[i].x) * k);
								cardPositions[i].y = (int) (fromPoints[i].y + (toPoints[0].y - fromPoints[i].y) * k);
							} else {
								cardRotations[i] = -((interpolatedTime - startTime) / (midTime - startTime)) * 180.0f + 360.0f;
							}
							cardFaceUp[i] = true;
						}
					}
				} else {
					// When dealing, card i slides for 200 ms from the stock to its column, then
					// turns from 180 to 360 there for 400 ms. Card 3 runs from 0.2 through 0.33 to
					// 0.6.
					int freq = i * 100;
					float startTime = (float) freq / totalDuration;
					float midTime = (float) (freq + 200) / totalDuration;
					float endTime = (float) (freq + 600) / totalDuration;
					if (interpolatedTime > startTime) {
						if (interpolatedTime >= endTime) {
							cardRotations[i] = 360.0f;
						} else {
							if (interpolatedTime > midTime) {
								cardRotations[i] = (interpolatedTime - midTime) / (endTime - midTime) * 180.0f + 180.0f;
								cardPositions[i].x = toPoints[i].x;
								cardPositions[i].y = toPoints[i].y;
							} else {
								float k = (interpolatedTime - startTime) / (midTime - startTime);
								cardPositions[i].x = (int) (fromPoints[0].x + (toPoints[i].x - fromPoints[0].x) * k);
								cardPositions[i].y = (int) (fromPoints[0].y + (toPoints[i].y - fromPoints[0].y) * k);
								// Once the last card starts to slide, the stock is redrawn with
								// one group fewer.
								if (i == cardPositions.length - 1 && !reversed) {
									reversed = true;
									markPileDirty(0);
								}
							}
							cardFaceUp[i] = true;
						}
					}
				}
			}
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			if (listener != null) {
				listener.onAnimationEnd(animation);
			}
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
			if (listener != null) {
				listener.onAnimationRepeat(animation);
			}
		}

		@Override
		public void onAnimationStart(Animation animation) {
			if (listener != null) {
				listener.onAnimationStart(animation);
			}
			// pushLayer here is matched by resetLayer in runDealAnimation's end hook.
			pushLayer();
			fanned = true;
			animating = false;
			if (collecting) {
				setState(0);
				int pileSize = currentLayer.getPiles().get(0).size();
				// Collect reads the columns from pile 11 down to 2. Fan slot i starts one offset
				// below column 11-i's last card and takes the stock's card pileSize-10+i.
				for (int i = 0; i < 10; i++) {
					int fromTop = 9 - i;
					int pileIndex = 11 - i;
					pileDirty[pileIndex] = true;
					computeColumnPositions(pileIndex);
					Pile pile = currentLayer.getPiles().get(pileIndex);
					Point startPoint = getPileOrigin(pileIndex);
					ColumnSlot slot = columnSlots[9 - i];
					int fromX = startPoint.x;
					int fromY = slot.offset;
					if (pile.size() > 0) {
						fromY += cardOffsetY;
					} else if (currentLayer.getPiles().get(21 - i).size() > 0) {
						fromY += hiddenCardOffset;
					}
					fromPoints[i].x = fromX;
					fromPoints[i].y = fromY;
					cardRotations[i] = 360.0f;
					cardPositions[i].x = fromX;
					cardPositions[i].y = fromY;
					int cardIndex = currentLayer.getPiles().get(0).cardAt(pileSize - 1 - fromTop);
					cardsAtPositions[i] = currentLayer.getDeck().getCard(cardIndex);
					cardIndices[i] = cardIndex;
					cardFaceUp[i] = true;
				}
				Pile pile = currentLayer.getPiles().get(0);
				Point startPoint = getPileOrigin(0);
				// Collected cards land on the stock's leftmost group.
				toPoints[0].x = startPoint.x - (pile.size() / 10 - 1) * stockStep;
				toPoints[0].y = startPoint.y;
				view.getSound().playForMode(0);
			} else {
				// Dealing only sets up in phase 6.
				if (currentLayer.getState() != 6) {
					return;
				}
				Pile pile = currentLayer.getPiles().get(0);
				Point startPoint = getPileOrigin(0);
				// The deal leaves from the stock's leftmost group, one stockStep per full ten
				// cards to the left of the origin.
				fromPoints[0].x = startPoint.x - pile.size() / 10 * stockStep;
				fromPoints[0].y = startPoint.y;
				for (int i = 0; i < 10; i++) {
					int pileIndex = i + 2;
					pileDirty[pileIndex] = true;
					setState(pileIndex);
					computeColumnPositions(pileIndex);
					Pile column = currentLayer.getPiles().get(pileIndex);
					Point columnOrigin = getPileOrigin(pileIndex);
					ColumnSlot slot = columnSlots[i];
					int toX = columnOrigin.x;
					int toY = slot.offset;
					if (column.size() > 0) {
						toY += cardOffsetY;
					} else if (currentLayer.getPiles().get(i + 12).size() > 0) {
						toY += hiddenCardOffset;
					}
					toPoints[i].x = toX;
					toPoints[i].y = toY;
					cardRotations[i] = 180.0f;
					cardPositions[i].x = fromPoints[0].x;
					cardPositions[i].y = fromPoints[0].y;
					cardFaceUp[i] = false;
				}
				// Fan slot 0 holds the hand's first card, and slots 1–9 the stock's top nine
				// cards.
				int cardIndex = currentLayer.getHand().cardAt(0);
				cardsAtPositions[0] = currentLayer.getDeck().getCard(cardIndex);
				cardIndices[0] = cardIndex;
				int pileSize = currentLayer.getPiles().get(0).size();
				for (int i = 1; i < 10; i++) {
					cardIndex = currentLayer.getPiles().get(0).cardAt(pileSize - i);
					cardsAtPositions[i] = currentLayer.getDeck().getCard(cardIndex);
					cardIndices[i] = cardIndex;
				}
				reversed = false;
				view.getSound().playForMode(0);
			}
		}

		@Override
		public void setAnimationListener(Animation.AnimationListener listener) {
			this.listener = listener;
		}
	}

	/**
	 * Moves a 13-card run between a column and pile 1 over 800 ms. Card i moves during its own 200
	 * ms window starting at i*50 ms. Forward moves pile 1 to the column and needs at least 13
	 * cards in the column; backward moves the column to pile 1, only in phase 7.
	 */
	private class ShuffleAnimation extends Animation
	implements Animation.AnimationListener {
		Animation.AnimationListener listener;
		private final Point[] stackFrom = new Point[13];
		private final Point[] stackTo = new Point[13];
		private final int stagger;
		private final int span;
		private int sourceIndex;
		private boolean forward;
		private final int totalDuration;

		public ShuffleAnimation(int sourceIndex, boolean forward) {
			stagger = 50;
			span = 200;
			this.sourceIndex = sourceIndex;
			this.forward = forward;
			super.setAnimationListener(this);
			totalDuration = 800;
			setDuration(800);
			for (int i = 0; i < stackFrom.length; i++) {
				stackFrom[i] = new Point(0, 0);
				stackTo[i] = new Point(0, 0);
			}
		}

		@Override
		protected void applyTransformation(float interpolatedTime,
				Transformation dest) {
			for (int i = 0; i < stackPositions.length; i++) {
				int freq = i * 50;
				float startTime = (float) freq / totalDuration;
				float endTime = (float) (freq + 200) / totalDuration;
				if (interpolatedTime <= startTime)
					continue;
				if (interpolatedTime >= endTime) {
					// Forward moves index 12 first (the run's deepest card) to its column
					// position, and each card that leaves reveals the one below it in the index
					// order.
					if (forward) {
						int target = stackPositions.length - 1 - i;
						stackPositions[target].x = stackTo[target].x;
						stackPositions[target].y = stackTo[target].y;
						stackMoving[target] = false;
					} else {
						stackPositions[i].x = stackTo[0].x;
						stackPositions[i].y = stackTo[0].y;
						stackMoving[i] = false;
						if (i - 1 >= 0)
							stackFaceUp[i - 1] = false;
					}
				} else if (forward) {
					int target = stackPositions.length - 1 - i;
					float k = (interpolatedTime - startTime) / (endTime - startTime);
					stackPositions[target].x = (int) (stackFrom[0].x + (stackTo[target].x - stackFrom[0].x) * k);
					stackPositions[target].y = (int) (stackFrom[0].y + (stackTo[target].y - stackFrom[0].y) * k);
					stackMoving[target] = true;
					if (target - 1 >= 0)
						stackFaceUp[target - 1] = true;
				} else {
					float k = (interpolatedTime - startTime) / (endTime - startTime);
					stackPositions[i].x = (int) (stackFrom[i].x + (stackTo[0].x - stackFrom[i].x) * k);
					stackPositions[i].y = (int) (stackFrom[i].y + (stackTo[0].y - stackFrom[i].y) * k);
					stackMoving[i] = true;
				}
			}
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			inTransition = false;
			if (listener != null) {
				listener.onAnimationEnd(animation);
			}
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
			if (listener != null) {
				listener.onAnimationRepeat(animation);
			}
		}

		@Override
		public void onAnimationStart(Animation animation) {
			if (listener != null) {
				listener.onAnimationStart(animation);
			}
			if (forward) {
				pileDirty[sourceIndex] = true;
				pileDirty[1] = true;
				int[] positions = computeColumnPositions(sourceIndex);
				Pile pile = currentLayer.getPiles().get(sourceIndex);
				Point point0 = getPileOrigin(sourceIndex);
				Point point1 = getPileOrigin(1);
				stackFrom[0].x = point1.x;
				stackFrom[0].y = point1.y;
				// Index i maps to the column's (i+1)-th card from the top, and to its position.
				int pp = positions.length - 1;
				for (int i = 0; i < 13; i++) {
					stackTo[i].x = point0.x;
					stackTo[i].y = positions[pp];
					stackPositions[i].x = point1.x;
					stackPositions[i].y = point1.y;
					stackCards[i] = currentLayer.getDeck().getCard(pile.cardAt(pp));
					stackFaceUp[i] = false;
					stackMoving[i] = false;
					pp--;
				}
				// Only the first card to move starts face up; the others turn face up as earlier
				// ones leave.
				stackFaceUp[stackFaceUp.length - 1] = true;
				view.getSound().playForMode(8);
			} else {
				// Backward setup runs only in phase 7; other phases keep the previous points.
				if (currentLayer.getState() != 7) {
					return;
				}
				int[] positions = computeColumnPositions(sourceIndex);
				Pile pile = currentLayer.getPiles().get(sourceIndex);
				Point localPoint = getPileOrigin(sourceIndex);
				int pp = positions.length - 1;
				for (int i = 0; i < 13; i++) {
					stackFrom[i].x = localPoint.x;
					stackFrom[i].y = positions[pp];
					stackPositions[i].x = stackFrom[i].x;
					stackPositions[i].y = stackFrom[i].y;
					stackCards[i] = currentLayer.getDeck().getCard(pile.cardAt(pp));
					stackFaceUp[i] = true;
					stackMoving[i] = false;
					pp--;
				}
				Point point1 = getPileOrigin(1);
				stackTo[0].x = point1.x;
				stackTo[0].y = point1.y;
				pileDirty[sourceIndex] = true;
				pileDirty[1] = true;
				view.getSound().playForMode(8);
			}
			// stackForward controls the order in which drawCards draws the moving cards:
			// forward draws last to first.
			stackForward = forward;
			inTransition = true;
		}

		@Override
		public void setAnimationListener(Animation.AnimationListener listener) {
			this.listener = listener;
		}
	}
}

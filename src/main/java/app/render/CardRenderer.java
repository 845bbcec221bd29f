package app.render;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.opengl.GLES20;
import android.opengl.Matrix;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Draws cards, card backs, empty slots, highlights and shadows from the card atlases, and blits
 * textures. Positions are pixels from the top-left corner of the target set by setProjection. A
 * card fills the size set by setCardSize at (x, y); the larger sprites are scaled with it and
 * centred on it.
 * <p>
 * An atlas holds cells of the sizes createTextureLevel gets (card cw x ch, slot sw x sh,
 * highlight hw x hh): rows 0..3 are the faces, the row being the suit and the column rank - 1;
 * row 4 holds the backs at x = style * cw; row 5 (y = 5 * ch) holds the empty-slot outline at
 * x = 0, the highlight at x = sw and the shadow, sw x sh, at x = sw + hw.
 * <p>
 * Sprites are premultiplied (as Bitmaps upload) and blend over the target with (ONE,
 * ONE_MINUS_SRC_ALPHA), which is right both on the opaque board and in a buffer cleared to
 * transparent; the blits keep the caller's blending. setCardSize, computeMaxOffset,
 * setProjection and getSizeThreshold do no GL; the other calls must run on the thread whose GL
 * context is current.
 */
public class CardRenderer {
    // The full-size widths of a card cell and a highlight cell; every atlas has their proportions.
    private static final int BASE_CARD_WIDTH = 184;
    /**
     * Only its ratio to BASE_CARD_WIDTH matters: the 44 px difference is split over both sides and
     * scaled to the card.
     */
    private static final int BASE_HIGHLIGHT_WIDTH = 228;

    // How far a flying card's shadow moves away from it per pixel of height.
    private static final float SHADOW_SHIFT = 0.2f;

    /** An atlas texture with the cell sizes it was made for. */
    private static final class Atlas extends GlTexture {
        final int cardWidth;
        final int cardHeight;
        final int slotWidth;
        final int slotHeight;
        final int highlightWidth;
        final int highlightHeight;

        // Texture coordinates are fractions of the layout size: 13 cards wide, 5 cards and the
        // taller of slot and highlight high.
        final float layoutWidth;
        final float layoutHeight;

        Atlas(Bitmap bitmap, int cw, int ch, int sw, int sh, int hw, int hh) {
            // There are no mipmaps. Small cards are served by choosing the half-size atlas in
            // level() instead.
            super(bitmap, GLES20.GL_LINEAR, GLES20.GL_LINEAR);
            cardWidth = cw;
            cardHeight = ch;
            slotWidth = sw;
            slotHeight = sh;
            highlightWidth = hw;
            highlightHeight = hh;
            // cell() divides by these sizes, not by the bitmap's, so the bitmap must be exactly
            // this size. For cw 184 that is 2392 px wide. Row 5 also needs 2 * sw + hw <= 13 * cw.
            layoutWidth = 13 * cw;
            layoutHeight = 5 * ch + Math.max(sh, hh);
        }
    }

    private final GlProgram program;
    private final int dpi;
    private final FloatBuffer quadBuffer;

    /**
     * These scratch matrices are shared by every draw, so calls must not interleave across
     * threads. mvpMatrix holds only until the next place().
     */
    private final float[] orthoMatrix = new float[16];
    private final float[] perspectiveMatrix = new float[16];
    private final float[] rotationMatrix = new float[16];
    private final float[] flatMatrix = new float[16];
    private final float[] modelMatrix = new float[16];
    private final float[] productMatrix = new float[16];
    private final float[] mvpMatrix = new float[16];

    /**
     * This is 0 until setCardSize is called, so earlier draws are zero-sized and level() prefers
     * the half level.
     */
    private int cardWidth;
    private int cardHeight;

    /**
     * This is null until setTextures is called. Every sprite draw returns early until then; the
     * blits don't use atlases.
     */
    private Atlas primary;
    private Atlas secondary;
    private Atlas largePrimary;
    private Atlas largeSecondary;

    public CardRenderer(Context context, int dpi) throws IOException {
        program = new GlProgram(context);
        this.dpi = dpi;
        // One quad holds 4 vertices of x, y, u, v, which is 16 floats or 64 bytes. The buffer is
        // direct and in native order because GL reads it in place.
        quadBuffer = ByteBuffer.allocateDirect(16 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
    }

    /**
     * Compiles the program and uploads again the atlases it holds that have no GL name, as after
     * release() when the GL context was lost.
     */
    public void initPrograms() {
        program.create();
        upload(primary);
        upload(secondary);
        upload(largePrimary);
        upload(largeSecondary);
    }

    /** Frees the program and the atlases' GL names; the atlases keep their Bitmaps. */
    public void release() {
        program.release();
        delete(primary);
        delete(secondary);
        delete(largePrimary);
        delete(largeSecondary);
    }

    private static void upload(GlTexture texture) {
        // A non-zero id counts as uploaded, so initPrograms never uploads a live atlas twice.
        if (texture != null && texture.getId() == 0) {
            texture.upload();
        }
    }

    private static void delete(GlTexture texture) {
        if (texture != null) {
            texture.delete();
        }
    }

    /** The card size drawn from now on. */
    public void setCardSize(int cardWidth, int cardHeight) {
        this.cardWidth = cardWidth;
        this.cardHeight = cardHeight;
    }

    /**
     * The margin around a card that its highlight, the largest sprite, covers at the current card
     * size: 22 px for a 184 px card.
     */
    public int computeMaxOffset() {
        // The product is an int before dividing by 2f. For a 184 px card this gives 22. For a 100
        // px card, 4400 / 2 / 184 = 11.96, which rounds up to 12, so the margin is never smaller
        // than the sprite.
        return (int) Math.ceil(cardWidth * (BASE_HIGHLIGHT_WIDTH - BASE_CARD_WIDTH) / 2f / BASE_CARD_WIDTH);
    }

    /** Sets the pixel projections, flat and 3D, for a target of this size. */
    public void setProjection(int width, int height) {
        FrameBuffer.setOrthoMatrix(orthoMatrix, width, height);
        FrameBuffer.setPerspectiveMatrix(perspectiveMatrix, width, height);
    }

    /** Cards narrower than this, half an inch, use the alternate (large-print) set when loaded. */
    public int getSizeThreshold() {
        // At 320 dpi this is 160 px.
        return dpi / 2;
    }

    /**
     * Decodes an atlas, draws the deck-style image (if variantResId is not 0) over its face rows
     * and uploads it. The result goes to setTextures or setLargeTextures.
     */
    public GlTexture createTextureLevel(int atlasResId, int variantResId, GlTexture.BitmapSource source,
            int cardWidth, int cardHeight, int slotWidth, int slotHeight, int highlightWidth, int highlightHeight) {
        Bitmap bitmap = source.load(atlasResId);
        if (variantResId != 0) {
            // A decoded Bitmap can be immutable, and a Canvas can only draw into a mutable one.
            if (!bitmap.isMutable()) {
                Bitmap copy = bitmap.copy(Bitmap.Config.ARGB_8888, true);
                // The copy holds all the pixels, so the original is freed right away.
                bitmap.recycle();
                bitmap = copy;
            }
            Bitmap variant = source.load(variantResId);
            new Canvas(bitmap).drawBitmap(variant, 0, 0, null);
            // The variant is recycled here, so source.load must return a Bitmap no one else keeps.
            variant.recycle();
        }
        Atlas atlas = new Atlas(bitmap, cardWidth, cardHeight, slotWidth, slotHeight, highlightWidth, highlightHeight);
        // The upload needs the GL context current on this thread.
        atlas.upload();
        return atlas;
    }

    /** The normal set: primary at the larger level, secondary at half of it or null. */
    public void setTextures(GlTexture primary, GlTexture secondary) {
        // The old pair is deleted first, so an atlas already set must not be passed in again.
        delete(this.primary);
        delete(this.secondary);
        // Only atlases from createTextureLevel or null are accepted; any other GlTexture fails
        // this cast.
        this.primary = (Atlas) primary;
        this.secondary = (Atlas) secondary;
    }

    /** The alternate set, for cards under getSizeThreshold(); as setTextures. */
    public void setLargeTextures(GlTexture primary, GlTexture secondary) {
        delete(largePrimary);
        delete(largeSecondary);
        largePrimary = (Atlas) primary;
        largeSecondary = (Atlas) secondary;
    }

    // The atlas for the current card size: the alternate set under the threshold when it is
    // loaded, and its half level when the card is no wider than the half level's cells.
    private Atlas level() {
        Atlas full = primary;
        Atlas half = secondary;
        // A null largePrimary means the normal set serves every size.
        if (largePrimary != null && cardWidth < getSizeThreshold()) {
            full = largePrimary;
            half = largeSecondary;
        }
        // With a 184 px primary and a 92 px secondary, a 92 px card uses the half level and a 93
        // px card the full one. This returns null while no textures are set.
        return half != null && cardWidth <= half.cardWidth ? half : full;
    }

    /**
     * Draws the face of a card. variant is always 0 from TableRenderer: the deck style is drawn
     * into the atlas by createTextureLevel, so a cell has one face. mode is 1 onto the board or
     * screen and 0 into an off-screen buffer; the premultiplied blend suits both.
     */
    public void drawCell(int x, int y, int suit, int rankIdx, int variant, int mode, float alpha, float brightness) {
        Atlas atlas = level();
        if (atlas == null) {
            return;
        }
        useAtlas(atlas, orthoMatrix, brightness, alpha);
        drawFace(atlas, x, y, x + cardWidth, y + cardHeight, suit, rankIdx);
    }

    /** Draws a card back of the style 0..2; mode as for drawCell. */
    public void drawBlankCell(int x, int y, int backStyle, int mode, float alpha, float brightness) {
        Atlas atlas = level();
        if (atlas == null) {
            return;
        }
        useAtlas(atlas, orthoMatrix, brightness, alpha);
        drawBack(atlas, x, y, x + cardWidth, y + cardHeight, backStyle);
    }

    /**
     * Draws a card turned about its vertical centre line by angle degrees, in perspective: 0 and
     * 360 show the face, 180 the back.
     */
    public void drawRotatedCell(int x, int y, float angle, int suit, int rankIdx, int variant, int backStyle,
            float alpha, float brightness) {
        Atlas atlas = level();
        if (atlas == null) {
            return;
        }
        // rotationMatrix[10] is cos(angle). The face shows while the angle is within 90 degrees of
        // 0 (mod 360), and the back shows otherwise.
        Matrix.setRotateM(rotationMatrix, 0, angle, 0, 1, 0);
        // The pivot is the card's centre at z 0, so the card turns in place.
        place(perspectiveMatrix, x + cardWidth / 2f, y + cardHeight / 2f, 0, rotationMatrix, cardWidth, cardHeight);
        useAtlas(atlas, mvpMatrix, brightness, alpha);
        drawSide(atlas, rotationMatrix[10] > 0, suit, rankIdx, backStyle);
    }

    /**
     * Draws a card centred at (x, y), raised by z toward the viewer and turned by rotation, in
     * perspective, over its shadow on the table; the face shows while the card's z axis points to
     * the viewer. mode as for drawCell.
     */
    public void drawCard3D(float x, float y, float z, float[] rotation, int suit, int rankIdx, int variant, int mode,
            int backStyle, float brightness, float shadowAlpha) {
        Atlas atlas = level();
        if (atlas == null) {
            return;
        }
        // The shadow is the card's outline dropped straight onto the table (the rotation without
        // its z row), moved away from the card as it rises.
        System.arraycopy(rotation, 0, flatMatrix, 0, 16);
        // Indices 2, 6, 10 and 14 form row 2 in the column-major layout, so every output z becomes
        // 0.
        flatMatrix[2] = 0;
        flatMatrix[6] = 0;
        flatMatrix[10] = 0;
        flatMatrix[14] = 0;
        // For example, a 200 px slot cell over a 184 px card cell gives a 100 px shadow for a 92
        // px card.
        float w = (float) cardWidth * atlas.slotWidth / atlas.cardWidth;
        float h = (float) cardHeight * atlas.slotHeight / atlas.cardHeight;
        // The shadow is flat, drawn through the orthographic matrix. A card raised 50 px casts its
        // shadow 10 px right and down.
        place(orthoMatrix, x + z * SHADOW_SHIFT, y + z * SHADOW_SHIFT, 0, flatMatrix, w, h);
        // The shadow is drawn before the card so the card covers it. Only its alpha fades.
        useAtlas(atlas, mvpMatrix, 1, shadowAlpha);
        cell(atlas, 0, 0, w, h, atlas.slotWidth + atlas.highlightWidth, 5 * atlas.cardHeight,
                atlas.slotWidth, atlas.slotHeight);

        place(perspectiveMatrix, x, y, z, rotation, cardWidth, cardHeight);
        // The card itself is always opaque, whatever the shadow's alpha is.
        useAtlas(atlas, mvpMatrix, brightness, 1);
        drawSide(atlas, rotation[10] > 0, suit, rankIdx, backStyle);
    }

    /** Draws the highlight frame (kind 2) or else the empty-slot outline, centred on a card at (x, y). */
    public void drawHighlight(int x, int y, int kind, float alpha) {
        Atlas atlas = level();
        if (atlas == null) {
            return;
        }
        useAtlas(atlas, orthoMatrix, 1, alpha);
        // Any kind other than 2 draws the empty-slot outline.
        if (kind == 2) {
            drawCentred(atlas, x, y, 0, atlas.slotWidth, 5 * atlas.cardHeight, atlas.highlightWidth, atlas.highlightHeight);
        } else {
            drawCentred(atlas, x, y, 0, 0, 5 * atlas.cardHeight, atlas.slotWidth, atlas.slotHeight);
        }
    }

    /**
     * Draws the shadow of a card at (x, y), or of a column of cards when extraHeight is the
     * distance from its first card to its last: the middle row of the shadow is stretched.
     */
    public void drawShadow(int x, int y, int extraHeight) {
        Atlas atlas = level();
        if (atlas == null) {
            return;
        }
        useAtlas(atlas, orthoMatrix, 1, 1);
        drawCentred(atlas, x, y, extraHeight, atlas.slotWidth + atlas.highlightWidth, 5 * atlas.cardHeight,
                atlas.slotWidth, atlas.slotHeight);
    }

    /**
     * Copies the w x h area at (srcX, srcY) of a texture to (dstX, dstY) pixel for pixel, with its
     * alpha scaled by alpha, under the caller's blending.
     */
    public void drawTexture(int dstX, int dstY, GlTexture texture, int srcX, int srcY, int w, int h, float alpha) {
        use(texture, orthoMatrix, 1, alpha);
        float tw = texture.getWidth();
        float th = texture.getHeight();
        float v0 = srcY / th;
        float v1 = (srcY + h) / th;
        // A texture rendered into is stored bottom row first, so its v coordinates are flipped.
        if (texture.isRenderTarget()) {
            v0 = 1 - v0;
            v1 = 1 - v1;
        }
        quad(dstX, dstY, dstX + w, dstY + h, srcX / tw, v0, (srcX + w) / tw, v1);
    }

    /**
     * Fills the w x h area at (x, y) with a Bitmap texture repeated at its pixel size from the
     * top-left corner, as the view's tiled background drawable does, under the caller's blending.
     */
    public void drawTextureTiled(GlTexture texture, int x, int y, int w, int h, float alpha) {
        use(texture, orthoMatrix, 1, alpha);
        int tw = texture.getWidth();
        int th = texture.getHeight();
        for (int ty = 0; ty < h; ty += th) {
            for (int tx = 0; tx < w; tx += tw) {
                int cw = Math.min(tw, w - tx);
                int ch = Math.min(th, h - ty);
                // v 0 is the top row for a Bitmap texture. The last column and row are cut: a 1000
                // px area with 256 px tiles ends with a 232 px tile up to u 0.906, so no GL_REPEAT
                // is needed.
                quad(x + tx, y + ty, x + tx + cw, y + ty + ch, 0, 0, (float) cw / tw, (float) ch / th);
            }
        }
    }

    // mvpMatrix = projection * translate(x, y, z) * rotation * translate(-w / 2, -h / 2, 0): a
    // w x h quad drawn from (0, 0) is centred on (x, y, z).
    private void place(float[] projection, float x, float y, float z, float[] rotation, float w, float h) {
        Matrix.setIdentityM(modelMatrix, 0);
        Matrix.translateM(modelMatrix, 0, x, y, z);
        Matrix.multiplyMM(productMatrix, 0, modelMatrix, 0, rotation, 0);
        // translateM post-multiplies, so this offset applies before the rotation and puts the
        // quad's centre on the pivot.
        Matrix.translateM(productMatrix, 0, -w / 2, -h / 2, 0);
        Matrix.multiplyMM(mvpMatrix, 0, projection, 0, productMatrix, 0);
    }

    // The card quad from (0, 0) as placed: its face, or its back mirrored, as seen from behind,
    // so it does not read reversed.
    private void drawSide(Atlas atlas, boolean front, int suit, int rankIdx, int backStyle) {
        if (front) {
            drawFace(atlas, 0, 0, cardWidth, cardHeight, suit, rankIdx);
        } else {
            drawBack(atlas, cardWidth, 0, 0, cardHeight, backStyle);
        }
    }

    private void drawFace(Atlas atlas, float x0, float y0, float x1, float y1, int suit, int rankIdx) {
        // rankIdx is the 0-based column, rank - 1. suit is a row from 0 to 3.
        cell(atlas, x0, y0, x1, y1, rankIdx * atlas.cardWidth, suit * atlas.cardHeight, atlas.cardWidth, atlas.cardHeight);
    }

    private void drawBack(Atlas atlas, float x0, float y0, float x1, float y1, int backStyle) {
        cell(atlas, x0, y0, x1, y1, backStyle * atlas.cardWidth, 4 * atlas.cardHeight, atlas.cardWidth, atlas.cardHeight);
    }

    // Draws a row-5 sprite scaled as the card and centred on the card at (x, y). A positive
    // extraHeight stretches the sprite's middle row over that many pixels.
    private void drawCentred(Atlas atlas, int x, int y, int extraHeight, int sx, int sy, int sw, int sh) {
        // For example, a 228 px highlight cell on a 184 px card cell gives 114 px for a 92 px
        // card, which starts 11 px left of it.
        float w = (float) cardWidth * sw / atlas.cardWidth;
        float h = (float) cardHeight * sh / atlas.cardHeight;
        float left = x - (w - cardWidth) / 2;
        float top = y - (h - cardHeight) / 2;
        // Integer halving means the lower part takes the extra row when sh is odd: 261 splits into
        // 130 and 131.
        int half = sh / 2;
        float middle = top + h * half / sh;
        cell(atlas, left, top, left + w, middle, sx, sy, sw, half);
        if (extraHeight > 0) {
            // A zero-high source repeats the colours along the sprite's middle line, so only the
            // middle stretches and the ends keep their shape.
            cell(atlas, left, middle, left + w, middle + extraHeight, sx, sy + half, sw, 0);
        }
        // The lower half moves down by extraHeight, making the total height h + extraHeight.
        cell(atlas, left, middle + extraHeight, left + w, top + h + extraHeight, sx, sy + half, sw, sh - half);
    }

    // Blends premultiplied sprites over the target: brightness darkens, alpha fades.
    private void useAtlas(Atlas atlas, float[] matrix, float brightness, float alpha) {
        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
        // Premultiplied colour must fade with alpha, so rgb gets alpha as well as brightness.
        // Brightness 0.5 and alpha 0.8 give rgb 0.4 and a 0.8.
        use(atlas, matrix, brightness * alpha, alpha);
    }

    private void use(GlTexture texture, float[] matrix, float rgb, float alpha) {
        GLES20.glUseProgram(program.getProgram());
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture.getId());
        // Unit 0 matches the glActiveTexture call above.
        GLES20.glUniform1i(program.textureLocation, 0);
        // android.opengl.Matrix arrays are already column-major, as GL expects, so no transpose is
        // needed.
        GLES20.glUniformMatrix4fv(program.matrixLocation, 1, false, matrix, 0);
        GLES20.glUniform4f(program.colorLocation, rgb, rgb, rgb, alpha);
    }

    // Draws the atlas area (sx, sy, sw, sh), in cell pixels, over (x0, y0)-(x1, y1).
    private void cell(Atlas atlas, float x0, float y0, float x1, float y1, int sx, int sy, int sw, int sh) {
        quad(x0, y0, x1, y1, sx / atlas.layoutWidth, sy / atlas.layoutHeight,
                (sx + sw) / atlas.layoutWidth, (sy + sh) / atlas.layoutHeight);
    }

    // Draws the rectangle (x0, y0)-(x1, y1) with texture coordinates (u0, v0)-(u1, v1).
    private void quad(float x0, float y0, float x1, float y1, float u0, float v0, float u1, float v1) {
        ((Buffer) quadBuffer).position(0);
        // Each vertex is x, y, u, v, which is 16 bytes and matches the stride below.
        quadBuffer.put(x0).put(y0).put(u0).put(v0);
        quadBuffer.put(x0).put(y1).put(u0).put(v1);
        // This is triangle-strip order: corners taken around the rectangle would draw a bow tie
        // instead of filling it.
        quadBuffer.put(x1).put(y0).put(u1).put(v0);
        quadBuffer.put(x1).put(y1).put(u1).put(v1);

        ((Buffer) quadBuffer).position(0);
        GLES20.glVertexAttribPointer(program.positionLocation, 2, GLES20.GL_FLOAT, false, 16, quadBuffer);
        GLES20.glEnableVertexAttribArray(program.positionLocation);
        ((Buffer) quadBuffer).position(2);
        // The position set to 2 above makes this pointer start at u, 8 bytes into the first
        // vertex.
        GLES20.glVertexAttribPointer(program.texCoordLocation, 2, GLES20.GL_FLOAT, false, 16, quadBuffer);
        GLES20.glEnableVertexAttribArray(program.texCoordLocation);

        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
    }
}

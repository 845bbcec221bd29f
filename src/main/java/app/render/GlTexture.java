package app.render;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLUtils;

/**
 * A GL texture: either an empty render target of a given size or the copy of a Bitmap. Deleting
 * frees only the GL name; the Bitmap is kept, so upload() can run again after the GL context is
 * lost. create(), upload() and delete() must run on the thread whose GL context is current.
 */
public class GlTexture {

    /** Decodes the image behind a resource id, as the atlas loader needs it. */
    public interface BitmapSource {
        Bitmap load(int resId);
    }

    /**
     * This is a one-element array because glGenTextures and glDeleteTextures take an array and
     * offset. 0 means no texture is held.
     */
    private final int[] textureIds = {0};

    private final Bitmap bitmap;

    private final int width;
    private final int height;

    private final int minFilter;
    private final int magFilter;

    public GlTexture(int width, int height, int minFilter, int magFilter) {
        // A null bitmap marks a render target (see isRenderTarget()), so only create() suits this
        // constructor.
        this.bitmap = null;
        this.width = width;
        this.height = height;
        this.minFilter = minFilter;
        this.magFilter = magFilter;
    }

    public GlTexture(Bitmap bitmap, int minFilter, int magFilter) {
        this.bitmap = bitmap;
        this.width = bitmap.getWidth();
        this.height = bitmap.getHeight();
        this.minFilter = minFilter;
        this.magFilter = magFilter;
    }

    /**
     * Allocates an empty RGBA texture of the given size; the texture stays bound.
     */
    public void create() {
        generate();
        // A null pixel pointer allocates storage without filling it. The contents are undefined
        // until something is rendered into them.
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0,
                GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
    }

    /**
     * Copies the Bitmap into a new texture; the texture stays bound.
     */
    public void upload() {
        generate();
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
    }

    // Sizes need not be powers of two, which ES 2.0 allows only with clamped edges.
    private void generate() {
        // This overwrites the stored id with a fresh name, so a texture still held must be deleted
        // before create() or upload() runs again.
        GLES20.glGenTextures(1, textureIds, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureIds[0]);
        // Only level 0 is ever specified, so minFilter must be GL_NEAREST or GL_LINEAR. A mipmap
        // filter would leave the texture incomplete.
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, minFilter);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, magFilter);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
    }

    public int getId() {
        return textureIds[0];
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /**
     * A render target is filled through a framebuffer, so its first row is the bottom of the
     * picture under the y-down projection; a Bitmap's first row is the top.
     */
    boolean isRenderTarget() {
        return bitmap == null;
    }

    public void delete() {
        // A zero id means never created or already deleted, so calling delete twice is harmless.
        if (textureIds[0] != 0) {
            GLES20.glDeleteTextures(1, textureIds, 0);
            textureIds[0] = 0;
        }
    }
}

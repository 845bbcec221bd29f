/*
 * Pairs a GL texture with a framebuffer object so rendering can target the texture, and provides
 * two projection helpers with y running down from the top-left corner. create and delete issue GL
 * calls and need a current context.
 */
package app.render;

import android.opengl.GLES20;
import android.opengl.Matrix;

public class FrameBuffer {
    private final int[] frameBufferIds = {0};

    private final GlTexture texture;

    public FrameBuffer(int textureWidth, int textureHeight) {
        this(textureWidth, textureHeight, GLES20.GL_NEAREST, GLES20.GL_NEAREST);
    }

    /**
     * Flips y and shifts it by viewHeight, so y = 0 lands on the top edge and y = viewHeight on
     * the bottom.
     */
    public static void setOrthoMatrix(float[] matrix4x4, float viewWidth, float viewHeight) {
        Matrix.orthoM(matrix4x4, 0, 0, viewWidth, 0, viewHeight, -1, 1);
        Matrix.translateM(matrix4x4, 0, 0, viewHeight, 0);
        Matrix.scaleM(matrix4x4, 0, 1, -1, 1);
    }

    /**
     * The camera sits 3 × min(width, height) from the z = 0 plane, and the near plane is at a
     * fifth of that distance. The frustum's 0.2 × view extent at near therefore widens to exactly
     * the view at z = 0, so pixels map one to one. Example, 1000 × 500: distance 1500, near 300,
     * half-width 100 at near and 500 at z = 0.
     */
    public static void setPerspectiveMatrix(float[] matrix4x4, float viewWidth, float viewHeight) {
        final float dim = Math.min(viewWidth, viewHeight);
        final float cameraDistance = 3 * dim;

        final float nearZ = 0.2f * cameraDistance;
        final float farZ = 4 * dim;

        final float halfWidth = 0.2f * viewWidth / 2;
        final float halfHeight = 0.2f * viewHeight / 2;

        Matrix.frustumM(matrix4x4, 0, -halfWidth, halfWidth, -halfHeight, halfHeight, nearZ, farZ);
        Matrix.scaleM(matrix4x4, 0, 1, -1, 1);
        Matrix.translateM(matrix4x4, 0, -viewWidth / 2f, -viewHeight / 2f, -cameraDistance);
    }

    public int getFramebufferId() {
        return frameBufferIds[0];
    }

    public GlTexture getTexture() {
        return texture;
    }

    public void create() {
        texture.create();
        GLES20.glGenFramebuffers(1, frameBufferIds, 0);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBufferIds[0]);
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
                GLES20.GL_TEXTURE_2D, texture.getId(), 0);
    }

    /**
     * The framebuffer id is zeroed after deletion, so a repeat call skips it.
     */
    public void delete() {
        if (frameBufferIds[0] != 0) {
            GLES20.glDeleteFramebuffers(1, frameBufferIds, 0);
            frameBufferIds[0] = 0;
        }
        texture.delete();
    }

    public void close() {
        delete();
    }

    public FrameBuffer(int textureWidth, int textureHeight, int minFilter, int magFilter) {
        // Traced: width 100 gives 96, an odd step count, so 100 is kept; 70 gives 64, even, so 64
        // + 32 + 1 = 97; 64 gives 32, odd, so 64 is kept.
        int w32 = 32 * ((textureWidth % 32 != 0) ? (textureWidth / 32) : ((textureWidth / 32) - 1));
        if ((w32 / 32) % 2 == 0) {
            w32 += 32;
            w32++;
        } else {
            w32 = textureWidth;
        }
        texture = new GlTexture(w32, textureHeight, minFilter, magFilter);
    }
}

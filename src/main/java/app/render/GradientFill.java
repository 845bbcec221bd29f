/*
 * Fills the viewport with one quad drawn by a shader that receives a center, a radius and two
 * colors, all sized relative to the view. The constructor only reads the shader sources and
 * allocates the vertex buffer. init must run with a current GL context before draw, to create the
 * program and look up its locations, and release deletes it.
 */
package app.render;

import android.content.Context;
import android.opengl.GLES20;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;

public class GradientFill {

    private final ShaderProgram shader;
    private final ShortBuffer quadBuffer;

    private int positionLocation;
    private int viewSizeLocation;
    private int centerLocation;
    private int radiusLocation;
    private int colorLocation;

    public GradientFill(Context context) throws IOException {
        final String vs = ShaderProgram.readAsset(context, "gls/Fill.vs");
        final String fs = ShaderProgram.readAsset(context, "gls/GradientFill.fs");
        shader = new ShaderProgram(vs, fs);
        // 4 vertices × 2 coordinates × 2-byte shorts = 16 bytes, direct and in native order, as
        // client-side vertex arrays require.
        quadBuffer = ByteBuffer.allocateDirect(4 * 4).order(ByteOrder.nativeOrder()).asShortBuffer();
    }

    public void draw(int viewWidth, int viewHeight, float centerX, float centerY, float radius, float[] colors) {
        // Depth testing and dithering stay off after this draw returns.
        GLES20.glDisable(GLES20.GL_DEPTH_TEST);
        GLES20.glDisable(GLES20.GL_DITHER);

        ((Buffer) quadBuffer).position(0);
        // Clip-space corners in triangle-strip order, so the two triangles cover the whole
        // viewport.
        quadBuffer.put((short) -1).put((short) -1);
        quadBuffer.put((short) -1).put((short) 1);
        quadBuffer.put((short) 1).put((short) -1);
        quadBuffer.put((short) 1).put((short) 1);

        ((Buffer) quadBuffer).position(0);

        GLES20.glVertexAttribPointer(positionLocation, 2, GLES20.GL_SHORT, false, 0, quadBuffer);
        GLES20.glEnableVertexAttribArray(positionLocation);

        GLES20.glUseProgram(shader.getProgram());

        // Scales by the longer side so that side becomes 1. A 1080 × 1920 view gives scale 1/1920
        // and view size (0.5625, 1), and center and radius shrink the same way.
        float scale = 1f / Math.max(viewWidth, viewHeight);

        GLES20.glUniform2f(viewSizeLocation, viewWidth * scale, viewHeight * scale);

        GLES20.glUniform2f(centerLocation, centerX * scale, centerY * scale);

        GLES20.glUniform1f(radiusLocation, radius * scale);

        // Uploads two vec4 colors, so colors needs at least 8 floats.
        GLES20.glUniform4fv(colorLocation, 2, colors, 0);

        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
    }

    public void init() {
        shader.create();
        positionLocation = GLES20.glGetAttribLocation(shader.getProgram(), "attrPosition");
        viewSizeLocation = GLES20.glGetUniformLocation(shader.getProgram(), "unifViewSize");
        centerLocation = GLES20.glGetUniformLocation(shader.getProgram(), "unifCenter");
        radiusLocation = GLES20.glGetUniformLocation(shader.getProgram(), "unifRadius");
        colorLocation = GLES20.glGetUniformLocation(shader.getProgram(), "unifColor");
    }

    public void release() {
        shader.delete();
    }
}

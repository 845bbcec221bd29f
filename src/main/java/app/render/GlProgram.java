package app.render;

import android.content.Context;
import android.opengl.GLES20;

import java.io.IOException;

/**
 * The renderer's sprite program (assets gls/Sprite.vs and gls/Sprite.fs): textured quads placed
 * by one matrix and tinted by one colour. It holds the attribute and uniform locations that
 * CardRenderer draws with; create() and release() must run on the thread whose GL context is
 * current.
 */
public class GlProgram {
    private final ShaderProgram shader;

    int positionLocation;
    int texCoordLocation;
    int matrixLocation;
    int colorLocation;
    int textureLocation;

    public GlProgram(Context context) throws IOException {
        final String vs = ShaderProgram.readAsset(context, "gls/Sprite.vs");
        final String fs = ShaderProgram.readAsset(context, "gls/Sprite.fs");
        // The sources are read once here, so create() can build the program again on a new GL
        // context without needing the Context.
        shader = new ShaderProgram(vs, fs);
    }

    int getProgram() {
        return shader.getProgram();
    }

    /**
     * Compiles and links the program; the locations are valid only for this program.
     */
    public void create() {
        shader.create();
        int program = shader.getProgram();
        // A name the linked program does not use gives -1. Every create() fetches the locations
        // again, since a newly linked program may place them differently.
        positionLocation = GLES20.glGetAttribLocation(program, "attrPosition");
        texCoordLocation = GLES20.glGetAttribLocation(program, "attrTexCoord");
        matrixLocation = GLES20.glGetUniformLocation(program, "unifMatrix");
        colorLocation = GLES20.glGetUniformLocation(program, "unifColor");
        textureLocation = GLES20.glGetUniformLocation(program, "unifTexture");
    }

    public void release() {
        shader.delete();
    }
}

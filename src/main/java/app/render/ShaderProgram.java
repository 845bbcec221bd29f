package app.render;

import android.content.Context;
import android.opengl.GLES20;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A GL program built from a vertex and a fragment shader source; create() and delete() must run
 * on the thread whose GL context is current.
 */
public class ShaderProgram {
    private final String vertexSource;
    private final String fragmentSource;

    private int program;
    private int vertexShader;
    private int fragmentShader;

    public ShaderProgram(String vertexSource, String fragmentSource) {
        this.vertexSource = vertexSource;
        this.fragmentSource = fragmentSource;
    }

    /** Reads a text file from the assets, such as "gls/Fill.vs". */
    public static String readAsset(Context context, String path) throws IOException {
        try (InputStream in = context.getAssets().open(path)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            // read() into a non-empty buffer returns at least one byte or -1, so the loop ends
            // only at the end of the stream.
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        }
    }

    /**
     * Compiles both shaders and links them; a shader that does not compile or a program that
     * does not link throws with the driver's log.
     */
    public void create() {
        vertexShader = compile(GLES20.GL_VERTEX_SHADER, vertexSource);
        fragmentShader = compile(GLES20.GL_FRAGMENT_SHADER, fragmentSource);
        program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, vertexShader);
        GLES20.glAttachShader(program, fragmentShader);
        GLES20.glLinkProgram(program);
        int[] status = {0};
        // Linking can fail even when both shaders compile, for instance when the two stages
        // disagree on a varying.
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0);
        if (status[0] == 0) {
            throw new RuntimeException(GLES20.glGetProgramInfoLog(program));
        }
    }

    private static int compile(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] status = {0};
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
        if (status[0] == 0) {
            // The info log holds the driver's messages, and their wording varies from driver to
            // driver.
            throw new RuntimeException(GLES20.glGetShaderInfoLog(shader));
        }
        return shader;
    }

    public int getProgram() {
        return program;
    }

    public void delete() {
        // A zero id means never created or already deleted, so calling delete twice is harmless.
        if (program != 0) {
            GLES20.glDeleteProgram(program);
            // Deleting the program first detaches its shaders, so these calls free them rather
            // than only flagging them.
            GLES20.glDeleteShader(vertexShader);
            GLES20.glDeleteShader(fragmentShader);
            // Only program is reset, and it alone marks the state. The next create() overwrites
            // the shader ids.
            program = 0;
        }
    }
}

package javax.microedition.khronos.egl;

import javax.microedition.khronos.opengles.GL;

/**
 * Stand-in for the device's EGL (the GPU driver), on the test class path only. Under Robolectric
 * the platform's EGLContext.getEGL() fails to load its native library; this one hands out a plain
 * EGL10 that succeeds with dummy handles, so AnimatedGlView's own render thread runs and the
 * renderer's GLES20 calls reach Robolectric's no-op shadows.
 */
public abstract class EGLContext {
    private static final EGL EGL_INSTANCE = new PlainEgl();

    public static EGL getEGL() {
        return EGL_INSTANCE;
    }

    public abstract GL getGL();
}

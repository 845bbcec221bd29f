/*
 * eglMakeCurrent stores the context and surfaces that the eglGetCurrent methods return, and
 * contexts get rising numbers from a shared counter.
 */
package javax.microedition.khronos.egl;

import com.google.android.gles_jni.EGLContextImpl;

/**
 * Stand-in EGL10 for the device's driver (see EGLContext here): every call succeeds, display,
 * config, surface and context are dummy handles, and the current ones are remembered.
 */
class PlainEgl implements EGL10 {
    private long nextHandle = 1;
    private EGLDisplay display;
    private EGLContext current = EGL_NO_CONTEXT;
    private EGLSurface draw = EGL_NO_SURFACE;
    private EGLSurface read = EGL_NO_SURFACE;

    private synchronized EGLContext newContext() {
        return new EGLContextImpl(nextHandle++);
    }

    /**
     * The attribute list is ignored, unlike a real driver, which reports only matching configs;
     * one config is reported.
     */
    public boolean eglChooseConfig(EGLDisplay d, int[] attribs, EGLConfig[] configs, int size, int[] count) {
        return eglGetConfigs(d, configs, size, count);
    }

    public boolean eglCopyBuffers(EGLDisplay d, EGLSurface s, Object pixmap) {
        return true;
    }

    public EGLContext eglCreateContext(EGLDisplay d, EGLConfig c, EGLContext share, int[] attribs) {
        return newContext();
    }

    public EGLSurface eglCreatePbufferSurface(EGLDisplay d, EGLConfig c, int[] attribs) {
        return new EGLSurface() { };
    }

    public EGLSurface eglCreatePixmapSurface(EGLDisplay d, EGLConfig c, Object pixmap, int[] attribs) {
        return new EGLSurface() { };
    }

    public EGLSurface eglCreateWindowSurface(EGLDisplay d, EGLConfig c, Object window, int[] attribs) {
        return new EGLSurface() { };
    }

    public synchronized boolean eglDestroyContext(EGLDisplay d, EGLContext c) {
        if (current == c) {
            current = EGL_NO_CONTEXT;
        }
        return true;
    }

    public boolean eglDestroySurface(EGLDisplay d, EGLSurface s) {
        return true;
    }

    public boolean eglGetConfigAttrib(EGLDisplay d, EGLConfig c, int attribute, int[] value) {
        // A real driver reports the config's own sizes; this stub gives 8 for red, green and blue
        // and 0 otherwise, depth and alpha included.
        value[0] = attribute == EGL_RED_SIZE || attribute == EGL_GREEN_SIZE || attribute == EGL_BLUE_SIZE ? 8 : 0;
        return true;
    }

    public boolean eglGetConfigs(EGLDisplay d, EGLConfig[] configs, int size, int[] count) {
        if (configs != null && size > 0) {
            configs[0] = new EGLConfig() { };
        }
        if (count != null) {
            count[0] = 1;
        }
        return true;
    }

    public synchronized EGLContext eglGetCurrentContext() {
        return current;
    }

    public synchronized EGLDisplay eglGetCurrentDisplay() {
        return current == EGL_NO_CONTEXT ? EGL_NO_DISPLAY : display;
    }

    public synchronized EGLSurface eglGetCurrentSurface(int which) {
        return which == EGL_READ ? read : draw;
    }

    public synchronized EGLDisplay eglGetDisplay(Object nativeDisplay) {
        if (display == null) {
            display = new EGLDisplay() { };
        }
        return display;
    }

    public int eglGetError() {
        return EGL_SUCCESS;
    }

    public boolean eglInitialize(EGLDisplay d, int[] version) {
        if (version != null) {
            version[0] = 1;
            version[1] = 4;
        }
        return true;
    }

    public synchronized boolean eglMakeCurrent(EGLDisplay d, EGLSurface drawSurface, EGLSurface readSurface, EGLContext c) {
        current = c;
        draw = drawSurface;
        read = readSurface;
        return true;
    }

    public boolean eglQueryContext(EGLDisplay d, EGLContext c, int attribute, int[] value) {
        return true;
    }

    public String eglQueryString(EGLDisplay d, int name) {
        return "";
    }

    public boolean eglQuerySurface(EGLDisplay d, EGLSurface s, int attribute, int[] value) {
        return true;
    }

    public boolean eglReleaseThread() {
        return true;
    }

    public boolean eglSwapBuffers(EGLDisplay d, EGLSurface s) {
        return true;
    }

    public boolean eglTerminate(EGLDisplay d) {
        return true;
    }

    public boolean eglWaitGL() {
        return true;
    }

    public boolean eglWaitNative(int engine, Object bindTarget) {
        return true;
    }
}

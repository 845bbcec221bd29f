/*
 * Drives an OpenGL ES 2.0 renderer on a SurfaceView through a private render thread that owns
 * every EGL object, so subclasses implement only the GLSurfaceView.Renderer callbacks plus
 * onDestroyGl. Surface holder callbacks and onPause/onResume are forwarded to RenderThread. It
 * hands each one as a task to its loop and blocks the calling thread until the task finishes,
 * rethrowing any failure. Frames start on the UI thread: requestRender posts one coalesced
 * callback, and that callback and dispatchDraw call renderFrame, which steps the optional
 * AnimationDriver and then draws synchronously. Tearing EGL down clears renderThread, which ends
 * the loop, and the next surfaceCreated or onResume starts a fresh thread.
 */
package app.render;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.opengl.EGL14;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import app.picker.AnimationDriver;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL10;

public abstract class AnimatedGlView extends SurfaceView implements GLSurfaceView.Renderer {

    /**
     * Runs tasks one at a time in a loop that holds this object's monitor, and keeps the EGL
     * display, config, context and window surface. Surface and context are created independently,
     * and whichever of createSurface or createContext completes the pair binds them and calls
     * onSurfaceCreated.
     */
    private class RenderThread extends Thread {

        /**
         * 0 after surfaceDestroyed, 1 after surfaceCreated, 2 once surfaceChanged has delivered a
         * size. Only at 2 do the create paths follow onSurfaceCreated with onSurfaceChanged,
         * because width and height are unset before that.
         */
        private int state = 0;

        private EGL10 egl;
        private EGLDisplay eglDisplay;
        private EGLSurface eglSurface;
        private EGLContext eglContext;
        private EGLConfig eglConfig;
        /**
         * Single hand-off slot: the caller sets it under the monitor, and the loop clears it once
         * the task has finished.
         */
        private Runnable pendingTask;
        /**
         * What the last task threw, kept so runOnRenderThread can rethrow it on the caller's
         * thread.
         */
        private Throwable error;
        /**
         * Written on the caller's thread before the synchronized hand-off, so the render thread
         * reads the current size.
         */
        private int width;
        private int height;

        private GL10 gl;

        private boolean resumed;
        /**
         * True from when onSurfaceCreated ran on the current context until releaseContext; it
         * decides whether onDestroyGl or onGlLost runs before the context is destroyed.
         */
        private boolean glReady;

        /**
         * Renders one last frame. With no window surface it then tears all EGL down, which also
         * stops this thread. Otherwise it rebinds and reapplies the stored size, so the context
         * survives the pause.
         */
        private final Runnable pauseTask = new Runnable() {
            @Override
            public void run() {
                drawCurrentFrame();
                if (eglSurface == null || eglSurface == EGL10.EGL_NO_SURFACE) {
                    terminateEgl();
                } else {
                    if (makeCurrent()) {
                        outerView().onSurfaceChanged(gl, width, height);
                    }
                }
            }
        };

        /**
         * Rebinds the existing surface and context, and returns true only when display, surface
         * and context are all valid. It never creates anything, so callers fall back to
         * createContext or createSurface when it fails.
         */
        private boolean makeCurrent() {
            if (eglDisplay != null && eglDisplay != EGL10.EGL_NO_DISPLAY) {
                if (eglSurface != null && eglSurface != EGL10.EGL_NO_SURFACE) {
                    if (eglContext != null && eglContext != EGL10.EGL_NO_CONTEXT) {
                        return makeEglCurrent(eglDisplay, eglSurface, eglSurface, eglContext);
                    }
                }
            }
            return false;
        }

        /**
         * Calls eglChooseConfig twice, first without an output array to count the matches, then to
         * fetch them, and returns the first one. It requires 8-bit red, green and blue with ES 2
         * rendering and leaves depth, stencil and alpha open; an EGL failure or zero matches gives
         * null.
         */
        private EGLConfig chooseConfig(EGL10 egl, EGLDisplay display) {
            final int[] attributes = new int[] {
                    EGL10.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                    EGL10.EGL_DEPTH_SIZE, EGL10.EGL_DONT_CARE,
                    EGL10.EGL_STENCIL_SIZE, EGL10.EGL_DONT_CARE,
                    EGL10.EGL_RED_SIZE, 8,
                    EGL10.EGL_GREEN_SIZE, 8,
                    EGL10.EGL_BLUE_SIZE, 8,
                    EGL10.EGL_ALPHA_SIZE, EGL10.EGL_DONT_CARE,
                    EGL10.EGL_NONE
            };
            int[] configCount = new int[]{0};
            if (!egl.eglChooseConfig(display, attributes, null, 0, configCount)) {
                return null;
            }
            if (configCount[0] < 1) {
                return null;
            }
            EGLConfig[] configs = new EGLConfig[configCount[0]];
            return egl.eglChooseConfig(display, attributes, configs, configCount[0], configCount) ? configs[0] : null;
        }

        /**
         * With no context, it creates an ES 2 context and, if a window surface already exists,
         * binds it and runs the surface callbacks. With an existing context it only rebinds. If
         * that fails, releaseContext nulls eglContext, so the recursive call takes the creation
         * branch and the recursion goes only one level deep. Failure while creating or first
         * binding tears down all EGL state.
         */
        private boolean createContext() {
            if ((eglDisplay == null || eglDisplay == EGL10.EGL_NO_DISPLAY) && !initDisplay()) {
                return false;
            }
            // Clears any stale EGL error so the eglGetError calls below report only this method's
            // failures.
            egl.eglGetError();
            if (eglContext == null || eglContext == EGL10.EGL_NO_CONTEXT) {
                int[] contextAttributes = {
                        EGL14.EGL_CONTEXT_CLIENT_VERSION,
                        2,
                        EGL14.EGL_NONE
                };
                eglContext = egl.eglCreateContext(eglDisplay, eglConfig, EGL10.EGL_NO_CONTEXT, contextAttributes);
                if (eglContext == null || eglContext == EGL10.EGL_NO_CONTEXT) {
                    Log.e("EGL", "eglCreateContext: " + eglErrorName(egl.eglGetError()));
                    terminateEgl();
                    return false;
                }
                // Without a surface the context stays unbound; createSurface binds it once the
                // window arrives.
                if (eglSurface != null && eglSurface != EGL10.EGL_NO_SURFACE) {
                    if (makeEglCurrent(eglDisplay, eglSurface, eglSurface, eglContext)) {
                        gl = (GL10) eglContext.getGL();
                        AnimatedGlView.this.onSurfaceCreated(gl, eglConfig);
                        glReady = true;
                        // With a known size the renderer gets it at once. postInvalidate makes the
                        // UI thread redraw the view, whose dispatchDraw renders the first frame.
                        if (state == 2) {
                            AnimatedGlView.this.onSurfaceChanged(gl, width, height);
                            postInvalidate();
                        }
                    } else {
                        Log.e("EGL", "eglMakeCurrent: " + eglErrorName(egl.eglGetError()));
                        terminateEgl();
                        return false;
                    }
                }
                return true;
            }
            if (makeEglCurrent(eglDisplay, eglSurface, eglSurface, eglContext)) {
                return true;
            }
            Log.e("EGL", "eglMakeCurrent: " + eglErrorName(egl.eglGetError()));
            releaseContext();
            return createContext();
        }

        /**
         * Gets the default display, initializes it and picks a config, once per EGL lifetime. Any
         * failure tears everything down, which also ends the render loop.
         */
        private boolean initDisplay() {
            if (eglDisplay != null && eglDisplay != EGL10.EGL_NO_DISPLAY) {
                Log.i("EGL", "Display already initialized");
                return true;
            }
            egl = (EGL10) EGLContext.getEGL();
            eglDisplay = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
            if (eglDisplay == null || eglDisplay == EGL10.EGL_NO_DISPLAY) {
                Log.e("EGL", "eglGetDisplay: EGL_NO_DISPLAY");
                terminateEgl();
                return false;
            }
            egl.eglGetError();
            int[] version = new int[2];
            if (!egl.eglInitialize(eglDisplay, version)) {
                Log.e("EGL", "eglInitialize: " + eglErrorName(egl.eglGetError()));
                terminateEgl();
                return false;
            }
            eglConfig = chooseConfig(egl, eglDisplay);
            if (eglConfig == null) {
                Log.e("EGL", "eglChooseConfig: " + eglErrorName(egl.eglGetError()));
                terminateEgl();
                return false;
            }
            return true;
        }

        /**
         * Creates a window surface for the holder only if none exists. If a context exists it is
         * bound to the new surface and the renderer callbacks run. Otherwise true is returned, and
         * resumeTask makes the context later. A null surface and a thrown exception are both
         * treated as failure and tear down all EGL state.
         */
        private boolean createSurface(Object nativeHandle) {
            if ((eglDisplay == null || eglDisplay == EGL10.EGL_NO_DISPLAY) && !initDisplay()) {
                return false;
            }
            if (eglSurface == null || eglSurface == EGL10.EGL_NO_SURFACE) {
                egl.eglGetError();
                try {
                    eglSurface = egl.eglCreateWindowSurface(eglDisplay, eglConfig, nativeHandle, null);
                    if (eglSurface == null || eglSurface == EGL10.EGL_NO_SURFACE) {
                        Log.e("EGL", "eglCreateWindowSurface: " + eglErrorName(egl.eglGetError()));
                        terminateEgl();
                        return false;
                    }
                } catch (Exception e) {
                    Log.e("EGL", "eglCreateWindowSurface: " + e.toString());
                    terminateEgl();
                    return false;
                }

                if (eglContext == null || eglContext == EGL10.EGL_NO_CONTEXT) {
                    return true;
                }
                if (makeEglCurrent(eglDisplay, eglSurface, eglSurface, eglContext)) {
                    gl = (GL10) eglContext.getGL();
                    AnimatedGlView.this.onSurfaceCreated(gl, eglConfig);
                    glReady = true;
                    if (state == 2) {
                        AnimatedGlView.this.onSurfaceChanged(gl, width, height);
                        postInvalidate();
                    }
                } else {
                    Log.e("EGL", "eglMakeCurrent: " + eglErrorName(egl.eglGetError()));
                    terminateEgl();
                    return false;
                }
            }
            return true;
        }

        /**
         * Lets the subclass free GL objects first: onDestroyGl while the context can still be
         * bound, onGlLost when it cannot. Only the context is destroyed; the display and surface
         * stay, so createContext can build a new context on them.
         */
        private void releaseContext() {
            if (eglDisplay != null && eglDisplay != EGL10.EGL_NO_DISPLAY) {
                if (eglContext != null && eglContext != EGL10.EGL_NO_CONTEXT && glReady) {
                    if (makeCurrent()) {
                        onDestroyGl();
                    } else {
                        onGlLost();
                    }
                }
                makeEglCurrent(eglDisplay, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
                if (eglContext != null && eglContext != EGL10.EGL_NO_CONTEXT) {
                    egl.eglDestroyContext(eglDisplay, eglContext);
                }
            }
            eglContext = null;
            glReady = false;
            gl = null;
        }

        /**
         * Destroys the surface and display as well. Nulling renderThread is what ends run: after
         * the current task returns and its caller is notified, the loop condition fails.
         */
        private void terminateEgl() {
            releaseContext();
            if (eglDisplay != null && eglDisplay != EGL10.EGL_NO_DISPLAY) {
                if (eglSurface != null && eglSurface != EGL10.EGL_NO_SURFACE) {
                    egl.eglDestroySurface(eglDisplay, eglSurface);
                }
                egl.eglTerminate(eglDisplay);
            }
            eglSurface = null;
            eglDisplay = null;
            eglConfig = null;
            egl = null;
            renderThread = null;
        }

        /**
         * If everything is still bound after a pause, only the size is reapplied and a redraw
         * requested. Otherwise a context is created; this is the first creation when onResume
         * started this thread.
         */
        private final Runnable resumeTask = new Runnable() {
            @Override
            public void run() {
                if (makeCurrent()) {
                    outerView().onSurfaceChanged(gl, width, height);
                    postInvalidate();
                } else {
                    createContext();
                }
            }
        };

        private final Runnable surfaceCreatedTask = new Runnable() {
            @Override
            public void run() {
                createSurface(outerView().getHolder());
            }
        };

        /**
         * A missing surface is created, and since state is already 2, createSurface also reports
         * the size. Otherwise the new size is applied to the bound context.
         */
        private final Runnable surfaceChangedTask = new Runnable() {
            @Override
            public void run() {
                if (eglSurface == null || eglSurface == EGL10.EGL_NO_SURFACE) {
                    createSurface(outerView().getHolder());
                } else if (makeCurrent()) {
                    outerView().onSurfaceChanged(gl, width, height);
                    postInvalidate();
                }
            }
        };

        /**
         * Full teardown; the next surfaceCreated starts a new thread.
         */
        private final Runnable surfaceDestroyedTask = new Runnable() {
            @Override
            public void run() {
                terminateEgl();
            }
        };

        private final Runnable drawTask = new Runnable() {
            @Override
            public void run() {
                drawCurrentFrame();
            }
        };

        /**
         * Clears old GL errors before onDrawFrame so glGetError afterwards blames only this frame.
         * A GL error or a failed eglSwapBuffers releases the context and retries the frame once on
         * a new one, and the retried swap is not checked. Nothing is drawn when the context cannot
         * be bound.
         */
        private void drawCurrentFrame() {
            if (makeCurrent()) {
                int drawError;
                GLES20.glGetError();
                onDrawFrame(gl);
                if ((drawError = GLES20.glGetError()) != GLES20.GL_NO_ERROR) {
                    Log.e("EGL", "drawFrame: " + glErrorName(drawError));
                    releaseContext();
                    // On a GL error, the frame is redrawn on a new context only while resumed is
                    // true, which onResume sets; otherwise the frame is dropped.
                    if (!resumed || !createContext()) {
                        return;
                    }
                    onDrawFrame(gl);
                }
                // Clears the EGL error state so the log after a failed swap names the swap's own
                // error.
                egl.eglGetError();
                if (!egl.eglSwapBuffers(eglDisplay, eglSurface)) {
                    Log.e("EGL", "drawFrame: " + eglErrorName(egl.eglGetError()));
                    releaseContext();
                    if (resumed && createContext()) {
                        onDrawFrame(gl);
                        egl.eglSwapBuffers(eglDisplay, eglSurface);
                    }
                }
            } else {
                Log.i("EGL", "drawFrame: Cannot set current context");
            }
        }

        /**
         * Maps EGL error codes to their constant names for logs; codes not listed give
         * UNKNOWN_EGL_ERROR.
         */
        private String eglErrorName(int error) {
            switch (error) {
                case EGL10.EGL_SUCCESS:
                    return "EGL_SUCCESS";
                case EGL10.EGL_NOT_INITIALIZED:
                    return "EGL_NOT_INITIALIZED";
                case EGL10.EGL_BAD_ACCESS:
                    return "EGL_BAD_ACCESS";
                case EGL10.EGL_BAD_ALLOC:
                    return "EGL_BAD_ALLOC";
                case EGL10.EGL_BAD_ATTRIBUTE:
                    return "EGL_BAD_ATTRIBUTE";
                case EGL10.EGL_BAD_CONFIG:
                    return "EGL_BAD_CONFIG";
                case EGL10.EGL_BAD_CONTEXT:
                    return "EGL_BAD_CONTEXT";
                case EGL10.EGL_BAD_CURRENT_SURFACE:
                    return "EGL_BAD_CURRENT_SURFACE";
                case EGL10.EGL_BAD_DISPLAY:
                    return "EGL_BAD_DISPLAY";
                case EGL10.EGL_BAD_MATCH:
                    return "EGL_BAD_MATCH";
                case EGL10.EGL_BAD_NATIVE_PIXMAP:
                    return "EGL_BAD_NATIVE_PIXMAP";
                case EGL10.EGL_BAD_NATIVE_WINDOW:
                    return "EGL_BAD_NATIVE_WINDOW";
                case EGL10.EGL_BAD_PARAMETER:
                    return "EGL_BAD_PARAMETER";
                case EGL10.EGL_BAD_SURFACE:
                    return "EGL_BAD_SURFACE";
            }
            return "UNKNOWN_EGL_ERROR";
        }

        private String glErrorName(int error) {
            switch (error) {
                case GL10.GL_NO_ERROR:
                    return "GL_NO_ERROR";
                case GL10.GL_INVALID_ENUM:
                    return "GL_INVALID_ENUM";
                case GL10.GL_INVALID_VALUE /* 1281 */:
                    return "GL_INVALID_VALUE";
                case GL10.GL_INVALID_OPERATION:
                    return "GL_INVALID_OPERATION";
                case GL10.GL_OUT_OF_MEMORY /* 1285 */:
                    return "GL_OUT_OF_MEMORY";
                case GLES20.GL_INVALID_FRAMEBUFFER_OPERATION:
                    return "GL_INVALID_FRAMEBUFFER_OPERATION";
            }
            return "UNKNOWN_GL_ERROR";
        }

        /**
         * Turns exceptions from eglMakeCurrent into false, so every binding path handles them like
         * an EGL failure.
         */
        private boolean makeEglCurrent(EGLDisplay display, EGLSurface draw, EGLSurface read, EGLContext context) {
            try {
                return egl.eglMakeCurrent(display, draw, read, context);
            } catch (Exception e) {
                return false;
            }
        }

        /**
         * On the render thread itself the task runs inline, since waiting there would never be
         * answered. From another thread, notify wakes the loop, and wait releases the monitor so
         * run can take it, execute the task and notify back. Nothing is lost if the loop has not
         * yet reached its wait, because run checks pendingTask before waiting. A throwable from
         * the task comes back wrapped in a RuntimeException.
         */
        public void runOnRenderThread(Runnable task) {
            if (Thread.currentThread() == this) {
                task.run();
                return;
            }
            synchronized (this) {
                pendingTask = task;
                error = null;
                notify();
                try {
                    wait();
                } catch (InterruptedException e) {
                }
                if (error != null) {
                    throw new RuntimeException(error);
                }
            }
        }

        /**
         * Synchronous: the UI-thread caller waits until the buffers are swapped.
         */
        public void requestDraw() {
            runOnRenderThread(drawTask);
        }

        /**
         * Holds the monitor for the whole loop and gives it up only inside wait, which is when
         * callers can place a task. The loop runs while the outer view's renderThread still refers
         * to this thread.
         */
        @Override // java.lang.Thread, java.lang.Runnable
        public synchronized void run() {
            Log.i("EGL", toString() + ":start");
            while (renderThread == this) {
                if (pendingTask == null) {
                    try {
                        wait();
                    } catch (InterruptedException e) {
                    }
                } else {
                    try {
                        pendingTask.run();
                    } catch (Throwable th) {
                        error = th;
                    }
                    pendingTask = null;
                    notify();
                }
            }
            Log.i("EGL", toString() + ":stop");
        }

        public void onPause() {
            Log.i("EGL", "onPause");
            // resumed is false after onPause and true after onResume, and drawCurrentFrame relies
            // on this to decide whether to retry.
            resumed = false;
            runOnRenderThread(pauseTask);
        }

        public void onResume() {
            Log.i("EGL", "onResume");
            resumed = true;
            runOnRenderThread(resumeTask);
        }

        /**
         * State and size are stored before the hand-off because the create paths read them on the
         * render thread.
         */
        public void onSurfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
            Log.i("EGL", "onSurfaceChanged(" + width + ", " + height + ")");
            state = 2;
            this.width = width;
            this.height = height;
            runOnRenderThread(surfaceChangedTask);
        }

        public void onSurfaceCreated(SurfaceHolder surfaceHolder) {
            Log.i("EGL", "onSurfaceCreated");
            state = 1;
            runOnRenderThread(surfaceCreatedTask);
        }

        public void onSurfaceDestroyed(SurfaceHolder surfaceHolder) {
            Log.i("EGL", "onSurfaceDestroyed");
            state = 0;
            runOnRenderThread(surfaceDestroyedTask);
        }

        final AnimatedGlView outerView() {
            return AnimatedGlView.this;
        }
    }

    /**
     * Only surfaceCreated starts a render thread when none runs, so resize and destroy events that
     * arrive without one are dropped.
     */
    public AnimatedGlView(Context context) {
        super(context);

        getHolder().addCallback(new SurfaceHolder.Callback() {

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                if (renderThread != null) {
                    renderThread.onSurfaceChanged(holder, format, width, height);
                }
            }

            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                // Clears both frame flags so a leftover value cannot block renderFrame or
                // requestRender on the new surface.
                drawing = false;
                postPending = false;
                if (renderThread == null) {
                    renderThread = new RenderThread();
                    renderThread.start();
                }
                renderThread.onSurfaceCreated(holder);
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                if (renderThread != null) {
                    renderThread.onSurfaceDestroyed(holder);
                }
            }
        });
        // Keeps the window format in line with the 8-bit colour channels that chooseConfig
        // requires.
        getHolder().setFormat(PixelFormat.RGBA_8888);
    }

    private RenderThread renderThread;

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        renderFrame();
    }

    /**
     * Runs the task on the render thread and waits for it; with no thread the task is dropped.
     */
    public void queueEvent(Runnable task) {
        if (renderThread != null) {
            renderThread.runOnRenderThread(task);
        }
    }

    /**
     * Re-entrancy guard: a renderFrame call made while one is running returns at once.
     */
    private boolean drawing;

    /**
     * Steps the animation, then draws synchronously. The finally block clears the guard even when
     * requestDraw rethrows a task error.
     */
    public void renderFrame() {
        if (renderThread == null || drawing)
            return;

        drawing = true;
        try {
            if (animation != null)
                animation.step();
            renderThread.requestDraw();
        }
        finally {
            drawing = false;
        }
    }

    private AnimationDriver animation;

    public AnimationDriver getAnimationSequence() {
        return animation;
    }

    public void onPause() {
        if (renderThread != null)
            renderThread.onPause();
    }

    /**
     * Resets both frame flags, starts a render thread if none exists, and has it rebind or create
     * the context.
     */
    public void onResume() {
        drawing = false;
        postPending = false;

        if (renderThread == null) {
            renderThread = new RenderThread();
            renderThread.start();
        }
        renderThread.onResume();
    }

    /**
     * Called on the render thread when the context is released but can no longer be made current,
     * so GL objects cannot be deleted; does nothing by default.
     */
    public void onGlLost() {}

    /**
     * Called on the render thread with the context current, just before it is destroyed, and only
     * after onSurfaceCreated ran on it; subclasses free their GL objects here.
     */
    public abstract void onDestroyGl();

    /**
     * True while frameCallback is posted and has not yet run, so at most one callback is posted at
     * a time.
     */
    private boolean postPending;

    /**
     * Clears the flag before rendering so a requestRender made during this frame schedules the
     * next one.
     */
    private final Runnable frameCallback = new Runnable() {
        @Override
        public void run() {
            postPending = false;
            renderFrame();
        }
    };

    /**
     * Coalesces requests: three calls before the UI thread runs the callback produce one post and
     * one frame.
     */
    public void requestRender() {
        if (!postPending) {
            post(frameCallback);
            postPending = true;
        }
    }

    /**
     * Throws IllegalStateException rather than replace a driver that is still running. Null is
     * accepted and stops renderFrame from stepping.
     */
    public void setAnimationSequence(AnimationDriver animation) {
        if (this.animation != null && this.animation.isRunning()) {
            throw new IllegalStateException();
        }
        this.animation = animation;
    }
}

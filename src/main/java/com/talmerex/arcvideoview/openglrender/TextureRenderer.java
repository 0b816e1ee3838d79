/*
 * Runs its own thread, which makes an EGL context drawing into output and an external OES texture
 * wrapped in a SurfaceTexture, then publishes that texture through setTexture. onFrameAvailable
 * and resize set redraw under this object's lock and notify. The thread waits on that lock and
 * copies the size, then outside the lock it latches the newest frame and draws a full-viewport
 * quad through the frame's texture matrix before swapping. release clears running and joins for up
 * to one second. The thread then releases its SurfaceTexture and, if GL came up, the program,
 * texture and EGL objects.
 */
package com.talmerex.arcvideoview.openglrender;

import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Copies each video frame from its own texture (getTextures()[0]) onto the view's SurfaceTexture,
 * on its own EGL thread. Mode 2 filters smoothly (high quality), mode 1 takes the nearest texel.
 */
public class TextureRenderer extends RenderTarget implements Runnable,
        SurfaceTexture.OnFrameAvailableListener {
    private static final String TAG = "TextureRenderer";

    /**
     * Positions pass through unchanged; texture coordinates go through the SurfaceTexture's
     * matrix, so the frame's own crop and flip are applied.
     */
    private static final String VERTEX_SHADER = "attribute vec4 aPosition;\n"
            + "attribute vec4 aTexCoord;\n"
            + "uniform mat4 uTexMatrix;\n"
            + "varying vec2 vTexCoord;\n"
            + "void main() {\n"
            + "    gl_Position = aPosition;\n"
            + "    vTexCoord = (uTexMatrix * aTexCoord).xy;\n"
            + "}";
    /**
     * Frames in a SurfaceTexture's texture can only be read through samplerExternalOES, which
     * needs this extension directive.
     */
    private static final String FRAGMENT_SHADER = "#extension GL_OES_EGL_image_external : require\n"
            + "precision mediump float;\n"
            + "uniform samplerExternalOES sTexture;\n"
            + "varying vec2 vTexCoord;\n"
            + "void main() {\n"
            + "    gl_FragColor = texture2D(sTexture, vTexCoord);\n"
            + "}";
    /** A strip over the whole viewport: x, y, then u, v. */
    private static final float[] QUAD = {
            -1f, -1f, 0f, 0f,
            1f, -1f, 1f, 0f,
            -1f, 1f, 0f, 1f,
            1f, 1f, 1f, 1f};

    /**
     * The view's SurfaceTexture, used as the EGL window surface that shows the result.
     */
    private final SurfaceTexture output;
    private final int mode;
    private final Thread thread;
    private int width;
    private int height;
    /**
     * running and redraw are read and written only under this object's lock. Several signals that
     * arrive before the thread wakes collapse into one draw.
     */
    private boolean running = true;
    private boolean redraw = false;

    public TextureRenderer(SurfaceTexture output, int mode, int width, int height) {
        this.output = output;
        this.mode = mode;
        this.width = width;
        this.height = height;
        // The thread starts here, so getTextures()[0] can still be null right after construction.
        thread = new Thread(this, TAG);
        thread.start();
    }

    @Override
    public synchronized void resize(int width, int height) {
        this.width = width;
        this.height = height;
        redraw = true;
        notifyAll();
    }

    /** Stops the GL thread, which frees the texture and its GL objects. */
    @Override
    public void release() {
        synchronized (this) {
            running = false;
            notifyAll();
        }
        // A thread cannot join itself, so the join is skipped when release runs on the render
        // thread. The 1000 ms limit means release can return before GL cleanup has finished.
        if (thread != Thread.currentThread()) {
            try {
                thread.join(1000);
            } catch (InterruptedException e) {
                // Restores the interrupt flag that catching the exception cleared.
                Thread.currentThread().interrupt();
            }
        }
    }

    @Override
    public synchronized void onFrameAvailable(SurfaceTexture surfaceTexture) {
        // May run on a thread other than the render thread, so it only flags the redraw and wakes
        // the render thread.
        redraw = true;
        notifyAll();
    }

    @Override
    public void run() {
        EGLDisplay display = EGL14.EGL_NO_DISPLAY;
        EGLContext context = EGL14.EGL_NO_CONTEXT;
        EGLSurface surface = EGL14.EGL_NO_SURFACE;
        boolean glReady = false;
        try {
            display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
            int[] version = new int[2];
            EGLConfig[] configs = new EGLConfig[1];
            int[] count = new int[1];
            // && short-circuits: a failed eglInitialize skips choosing a config. The config must
            // be 8-bit RGB and renderable with ES 2.
            if (EGL14.eglInitialize(display, version, 0, version, 1)
                    && EGL14.eglChooseConfig(display, new int[] {EGL14.EGL_RED_SIZE, 8,
                            EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8,
                            EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT, EGL14.EGL_NONE}, 0,
                    configs, 0, 1, count, 0) && count[0] > 0) {
                context = EGL14.eglCreateContext(display, configs[0], EGL14.EGL_NO_CONTEXT,
                        new int[] {EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE}, 0);
                surface = EGL14.eglCreateWindowSurface(display, configs[0], output,
                        new int[] {EGL14.EGL_NONE}, 0);
                // The context must be current on this thread for every later GL call and for
                // updateTexImage. glReady is true only if this last step succeeds.
                glReady = EGL14.eglMakeCurrent(display, surface, surface, context);
            }
        } catch (RuntimeException e) {
            // On an exception the thread keeps going without GL rather than ending.
            Log.e(TAG, "no GL surface: " + e);
        }

        // Runs whether or not GL came up, so a SurfaceTexture is still made and published below.
        int[] texture = new int[1];
        GLES20.glGenTextures(1, texture, 0);
        // Mode 2 gives linear filtering; any other mode gives nearest.
        int filter = (mode == 2) ? GLES20.GL_LINEAR : GLES20.GL_NEAREST;
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, texture[0]);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, filter);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, filter);
        // External OES textures allow only CLAMP_TO_EDGE wrapping.
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        // Without GL the program stays 0; the loop never reaches it because it skips drawing.
        int program = glReady ? buildProgram() : 0;
        // glVertexAttribPointer needs a direct buffer in native order: 16 floats at 4 bytes each
        // is 64 bytes.
        FloatBuffer quad = ByteBuffer.allocateDirect(QUAD.length * 4)
                .order(ByteOrder.nativeOrder()).asFloatBuffer();
        quad.put(QUAD).position(0);
        float[] texMatrix = new float[16];
        // Identity until the first frame's matrix is read.
        android.opengl.Matrix.setIdentityM(texMatrix, 0);

        SurfaceTexture input = new SurfaceTexture(texture[0]);
        input.setOnFrameAvailableListener(this);
        // Published only after the listener is set, so any frame queued into this texture wakes
        // the thread.
        setTexture(input);

        while (true) {
            int w;
            int h;
            synchronized (this) {
                // A loop rather than a single wait, so a wakeup with nothing to do waits again.
                while (running && !redraw) {
                    try {
                        wait();
                    } catch (InterruptedException e) {
                        // An interrupt is handled like release and ends the loop.
                        running = false;
                    }
                }
                if (!running) {
                    break;
                }
                // Cleared inside the lock, so a frame signalled after this point causes another
                // pass.
                redraw = false;
                // The size is copied under the lock; a resize between passes takes effect at the
                // next draw.
                w = width;
                h = height;
            }
            if (!glReady) {
                // Without GL the thread still wakes and waits for release, but draws nothing.
                continue;
            }
            // Latches the newest queued frame into the texture; the matrix read next belongs to
            // that frame.
            input.updateTexImage();
            input.getTransformMatrix(texMatrix);
            GLES20.glViewport(0, 0, w, h);
            GLES20.glClearColor(0f, 0f, 0f, 1f);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
            GLES20.glUseProgram(program);
            int position = GLES20.glGetAttribLocation(program, "aPosition");
            int texCoord = GLES20.glGetAttribLocation(program, "aTexCoord");
            GLES20.glUniformMatrix4fv(GLES20.glGetUniformLocation(program, "uTexMatrix"), 1, false, texMatrix, 0);
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, texture[0]);
            quad.position(0);
            // The stride of 16 bytes is the 4 floats of each vertex. Position reads 2 floats from
            // offset 0; the texture coordinate, below, reads 2 floats from float 2.
            GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 16, quad);
            GLES20.glEnableVertexAttribArray(position);
            quad.position(2);
            GLES20.glVertexAttribPointer(texCoord, 2, GLES20.GL_FLOAT, false, 16, quad);
            GLES20.glEnableVertexAttribArray(texCoord);
            // Four strip vertices make two triangles, (-1,-1),(1,-1),(-1,1) and
            // (1,-1),(-1,1),(1,1), which together cover the viewport.
            GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
            EGL14.eglSwapBuffers(display, surface);
        }

        // Released on exit whether or not GL was ready.
        input.release();
        if (glReady) {
            GLES20.glDeleteProgram(program);
            GLES20.glDeleteTextures(1, texture, 0);
            // The context is unbound from this thread before its surface and context are
            // destroyed.
            EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
            EGL14.eglDestroySurface(display, surface);
            EGL14.eglDestroyContext(display, context);
            EGL14.eglTerminate(display);
        }
    }

    private static int buildProgram() {
        int vertex = compile(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER);
        int fragment = compile(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER);
        int program = GLES20.glCreateProgram();
        GLES20.glAttachShader(program, vertex);
        GLES20.glAttachShader(program, fragment);
        GLES20.glLinkProgram(program);
        int[] linked = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linked, 0);
        if (linked[0] != GLES20.GL_TRUE) {
            Log.e(TAG, "link: " + GLES20.glGetProgramInfoLog(program));
        }
        // Shaders attached to a program are only flagged for deletion, so the linked program keeps
        // working.
        GLES20.glDeleteShader(vertex);
        GLES20.glDeleteShader(fragment);
        return program;
    }

    /**
     * A compile failure is only logged; the handle is returned either way, and the error shows up
     * again at link time.
     */
    private static int compile(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] compiled = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);
        if (compiled[0] == 0) {
            Log.e(TAG, "compile: " + GLES20.glGetShaderInfoLog(shader));
        }
        return shader;
    }
}

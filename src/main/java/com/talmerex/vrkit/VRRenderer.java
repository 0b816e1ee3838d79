/*
 * Shows decoded video through lens, stereo or post-processing passes on a dedicated GL thread.
 * Setters on any thread write shared fields under one lock, raise dirty flags and wake that
 * thread. run() owns the EGL context, the external video texture and the drawables; each pass of
 * its loop latches the newest video image and calls drawFrame, which copies the shared state under
 * the lock and rebuilds or reconfigures the drawable when flagged. Eye viewports come from
 * updateViews, which builds nothing until both the surface size and the screen size from
 * setVRParams are non-zero, so nothing is drawn before then. Call start before
 * getOutputSurfaceTexture, and release to end the loop.
 */
package com.talmerex.vrkit;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.hardware.SensorManager;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.os.SystemClock;
import android.util.Log;
import android.view.Surface;
import android.view.WindowManager;

import com.motion.sensor.tracking.core.MotionSensor;
import com.talmerex.vrkit.VRConst.ControlMode;
import com.talmerex.vrkit.VRConst.RenderMode;
import com.talmerex.vrkit.VRConst.Video3DMode;
import com.talmerex.vrkit.ViewState.ViewMode;

/**
 * Draws the video frames that arrive on getOutputSurfaceTexture() into the view's SurfaceTexture
 * on its own EGL thread. Setters may be called from any thread: they store the value under a lock
 * and the GL thread applies it at the next frame. Rendering is on until setRendering(false).
 */
public class VRRenderer implements Runnable, SurfaceTexture.OnFrameAvailableListener {
    private static final String TAG = "VRRenderer";

    /** Zoom limits: 1 is the whole field of view of the screen. */
    static final float MIN_SCALE = 1.0f;
    static final float MAX_SCALE = 4.0f;
    /** The camera tilts at most straight up or straight down. */
    static final float MAX_PITCH = 90.0f;
    /** VR glasses used until setVRParams gives others: lens spacing and lens-screen distance, m. */
    static final float DEFAULT_LENS_SPACING = 0.063f;
    static final float DEFAULT_LENS_DISTANCE = 0.045f;

    /** Called with each eye's viewport centre (pixels) whenever the views change. */
    public interface CenterPointCallback {
        /**
         * The array has one entry per eye from eyeModes. It is called on the thread whose setter
         * triggered updateViews, after the lock is released.
         */
        void onCenterPointChanged(Point[] centerPoint);
    }

    /**
     * Used only by resize to read the display rotation; when null, displayRotation keeps its
     * default.
     */
    private final Context context;
    /**
     * The window surface EGL draws into; setupEgl wraps it in an EGL window surface.
     */
    private final SurfaceTexture outputTarget;
    /**
     * Guards every field in the block below and is also the monitor for the wait and notify
     * handshakes between setters, start() and the GL loop.
     */
    private final Object lock = new Object();

    // State set by the UI thread and read by the GL thread, both under lock.
    private int width;
    private int height;
    private RenderMode renderMode = VRConst.DEFAULT_FULL_SIGHT_RENDER_MODE;
    private ControlMode controlMode = VRConst.DEFAULT_FULL_SIGHT_CONTROL_MODE;
    private Video3DMode video3DMode = VRConst.DEFAULT_3D_MODE;
    /**
     * Pitch, clamped to +-MAX_PITCH. rotationY is yaw, wrapped into [-180, 180).
     */
    private float rotationX = 0f;
    private float rotationY = 0f;
    private float zoomHorizontal = 1f;
    private float zoomVertical = 1f;
    private float viewCenterX = 0.5f;
    private float viewCenterY = 0.5f;
    /**
     * When true, setRenderMode zeroes both rotations.
     */
    private boolean clearRotation = true;
    /**
     * While false, drawFrame returns without drawing and nothing is swapped, but incoming video
     * frames are still latched.
     */
    private boolean rendering = true;
    private boolean polarization = false;
    private float lensSpacing = DEFAULT_LENS_SPACING;
    private float lensDistance = DEFAULT_LENS_DISTANCE;
    /**
     * 0 means newView uses half the screen height instead.
     */
    private float lensHeight = 0f;
    /**
     * Both stay 0 until setVRParams supplies them, and updateViews builds no views while either is
     * 0.
     */
    private float screenWidth = 0f;
    private float screenHeight = 0f;
    /**
     * When both are 0 and polarization is off, no distortion pass runs.
     */
    private float distortionX = 0f;
    private float distortionY = 0f;
    /**
     * Stored as r, cx, cy, sy; applyParams passes them to SphereMesh.setParams in the order r, sy,
     * cx, cy.
     */
    private final float[] fishEye = {180f, 0.5f, 0.5f, 0.5f};
    private Bitmap backgroundImage = null;
    private float[] videoCoords = null;
    private MotionSensor motionSensor = null;
    /**
     * Set by resize from the default display; computeWorld uses it to pick the sensor axis remap.
     */
    private int displayRotation = Surface.ROTATION_90;
    private CenterPointCallback centerPointCallback = null;
    /** Screen views (viewport in the surface) and target views (viewport in an eye framebuffer). */
    ViewState[] views = new ViewState[0];
    ViewState[] targetViews = new ViewState[0];
    /**
     * Both flags start true, so the first drawn frame creates the drawable and hands it the
     * settings.
     */
    private boolean sceneChanged = true;
    private boolean paramsChanged = true;
    private boolean running = true;
    /**
     * Set by onFrameAvailable; redraw is set by changed(). The loop sleeps only while both are
     * false.
     */
    private boolean frameAvailable = false;
    private boolean redraw = true;

    // GL thread only.
    private Thread thread;
    /**
     * Written under the lock in run() but read without it in getOutputSurfaceTexture, hence
     * volatile.
     */
    private volatile SurfaceTexture videoTexture;
    private int videoTextureId;
    private EGLDisplay eglDisplay = EGL14.EGL_NO_DISPLAY;
    private EGLContext eglContext = EGL14.EGL_NO_CONTEXT;
    private EGLSurface eglSurface = EGL14.EGL_NO_SURFACE;
    /**
     * The drawable for the current render mode, replaced whenever sceneChanged is seen.
     */
    private GlDrawable scene;
    private DistortionProgram distortion;
    private InterlaceRenderer interlace;
    /**
     * The post pass currently wired as the scene's render target: interlace, distortion or null.
     */
    private Renderer post;
    /**
     * The latest video image's texture matrix; identity until the first frame arrives.
     */
    private final float[] stMatrix = new float[16];
    private final float[] world = new float[16];
    private final float[] textureTransform = new float[16];
    private final float[] head = new float[16];
    /**
     * Passed as the texture matrix to the post passes, which read their own framebuffers.
     */
    private final float[] identity = new float[16];
    /**
     * Frames per second, measured over windows of at least one second. frameTime is a running
     * average of milliseconds per drawn frame.
     */
    private volatile float displayRate = 0f;
    private volatile float frameTime = 0f;

    /**
     * Only stores the arguments; no thread and no GL objects exist until start().
     */
    public VRRenderer(Context context, SurfaceTexture output, int width, int height) {
        this.context = context;
        this.outputTarget = output;
        this.width = width;
        this.height = height;
        Matrix.setIdentityM(stMatrix, 0);
        Matrix.setIdentityM(identity, 0);
    }

    /** Starts the GL thread; the input texture exists when this returns. */
    public void start() {
        // run() creates the video SurfaceTexture even when EGL setup fails, so this wait still
        // ends in that case.
        thread = new Thread(this, TAG);
        thread.start();
        synchronized (lock) {
            while (videoTexture == null) {
                try {
                    lock.wait();
                } catch (InterruptedException e) {
                    // When interrupted, start returns early and getOutputSurfaceTexture may still
                    // return null.
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }

    /** The texture the player draws into. */
    public SurfaceTexture getOutputSurfaceTexture() {
        // Null until start has returned.
        return videoTexture;
    }

    /** Stops the GL thread, which frees its GL objects and the input texture. */
    public void release() {
        synchronized (lock) {
            // notifyAll wakes the loop if it is waiting, so it sees running == false and cleans
            // up.
            running = false;
            lock.notifyAll();
        }
        // Skips the join when called on the GL thread itself. The 1 s timeout means release can
        // return before cleanup has finished.
        if (thread != null && thread != Thread.currentThread()) {
            try {
                thread.join(1000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        synchronized (lock) {
            // updateTexImage must run on the GL thread, so this only flags the frame for the loop.
            frameAvailable = true;
            changed();
        }
    }

    /** Wakes the GL thread to draw a frame with the new state (lock held). */
    private void changed() {
        // Makes the loop draw again even when no new video frame has arrived.
        redraw = true;
        lock.notifyAll();
    }

    // ----------------------------------------------------------------- setters (any thread)

    public void setRenderMode(RenderMode mode) {
        synchronized (lock) {
            // An unchanged mode returns here, so neither the drawable nor the rotation is reset.
            if (renderMode == mode) {
                return;
            }
            renderMode = mode;
            sceneChanged = true;
            if (clearRotation) {
                rotationX = 0f;
                rotationY = 0f;
            }
        }
        // Called outside the lock because modes differ in eye count and the views must be rebuilt;
        // updateViews takes the lock itself and wakes the loop.
        updateViews();
    }

    public void setControlMode(ControlMode mode) {
        synchronized (lock) {
            // Decides whether computeWorld reads the motion sensor and whether the loop polls
            // every 16 ms.
            controlMode = mode;
            changed();
        }
    }

    public ControlMode getControlMode() {
        synchronized (lock) {
            return controlMode;
        }
    }

    public void setVideo3DMode(Video3DMode mode) {
        synchronized (lock) {
            video3DMode = mode;
            // Makes drawFrame call applyParams so the current drawable receives the new mode.
            paramsChanged = true;
            changed();
        }
    }

    /** Pitch in degrees, kept within +-MAX_PITCH. */
    public void setRotationX(float degrees) {
        synchronized (lock) {
            // For example, 120 becomes 90 and -95 becomes -90.
            rotationX = Math.max(-MAX_PITCH, Math.min(MAX_PITCH, degrees));
            changed();
        }
    }

    public float getRotationX() {
        synchronized (lock) {
            return rotationX;
        }
    }

    /** Yaw in degrees, kept within [-180, 180). */
    public void setRotationY(float degrees) {
        synchronized (lock) {
            // Shifting by 180 before the modulo wraps the value: 190 gives 370 % 360 = 10, so
            // -170; -190 gives -10, plus 360 is 350, so 170; 180 gives 0, so -180.
            float yaw = (degrees + 180f) % 360f;
            rotationY = (yaw < 0 ? yaw + 360f : yaw) - 180f;
            changed();
        }
    }

    public float getRotationY() {
        synchronized (lock) {
            return rotationY;
        }
    }

    public void resetRotation() {
        synchronized (lock) {
            rotationX = 0f;
            rotationY = 0f;
            changed();
        }
    }

    /** With the flag set, a new render mode starts from the initial view. */
    public void setClearRotation(boolean flag) {
        synchronized (lock) {
            // Wakes nothing; it only takes effect at the next setRenderMode.
            clearRotation = flag;
        }
    }

    /** Multiplies the horizontal zoom by factor, within MIN_SCALE..MAX_SCALE. */
    public void setZoomHorizontal(float factor) {
        synchronized (lock) {
            // The factor is relative: a zoom of 3 times 2 gives 6, which is clamped to 4, and a
            // factor of 0 gives 1.
            zoomHorizontal = clampScale(zoomHorizontal * factor);
        }
        // Rebuilds the views so every ViewState receives the new scale.
        updateViews();
    }

    public void setZoomVertical(float factor) {
        synchronized (lock) {
            zoomVertical = clampScale(zoomVertical * factor);
        }
        updateViews();
    }

    private static float clampScale(float scale) {
        return Math.max(MIN_SCALE, Math.min(MAX_SCALE, scale));
    }

    public float getScale() {
        synchronized (lock) {
            // Only the smaller of the two zooms is ever used, both for the views and for the
            // flat-video window.
            return Math.min(zoomHorizontal, zoomVertical);
        }
    }

    /** Centre (0..1 of the surface) of the part of a flat video shown; the zoom is getScale(). */
    public void setViewCenter(float x, float y, float scale) {
        // The centre is not clamped here; computeTextureTransform keeps the window inside the
        // frame.
        synchronized (lock) {
            viewCenterX = x;
            viewCenterY = y;
            changed();
        }
    }

    public void setRendering(boolean on) {
        synchronized (lock) {
            rendering = on;
            changed();
        }
    }

    public void setPolarization(boolean enable) {
        synchronized (lock) {
            // Polarization changes the widths of the target views, so the views are rebuilt.
            polarization = enable;
        }
        updateViews();
    }

    public void setBackgroundImage(Bitmap image) {
        synchronized (lock) {
            // Only the reference is kept; applyParams passes it to CinemaRenderer when it differs
            // from the one already set.
            backgroundImage = image;
            paramsChanged = true;
            changed();
        }
    }

    public void setVideoCoords(float[] coords) {
        synchronized (lock) {
            // The array is copied, so later changes by the caller don't reach the renderer; a null
            // array throws NullPointerException.
            videoCoords = coords.clone();
            paramsChanged = true;
            changed();
        }
    }

    public void setDistortionCoefficients(float x, float y) {
        synchronized (lock) {
            distortionX = x;
            distortionY = y;
            // Any non-zero coefficient enables the distortion pass for two-eye modes without
            // polarization.
            paramsChanged = true;
            changed();
        }
    }

    public void setFishEyeParams(float r, float cx, float cy, float sy) {
        synchronized (lock) {
            fishEye[0] = r;
            fishEye[1] = cx;
            fishEye[2] = cy;
            fishEye[3] = sy;
            paramsChanged = true;
            changed();
        }
    }

    /**
     * Lens spacing, lens-to-screen distance and lens height above the screen's lower edge, then the
     * screen's width and height, all in metres. A value of 0 keeps the one set before; a lens
     * height of 0 puts the lenses at half the screen height.
     */
    public void setVRParams(float spacing, float distance, float lensY, float w, float h) {
        synchronized (lock) {
            // A 0 can never clear a value once set, so the screen size stays known after the first
            // call that gives it.
            if (spacing != 0) lensSpacing = spacing;
            if (distance != 0) lensDistance = distance;
            if (lensY != 0) lensHeight = lensY;
            if (w != 0) screenWidth = w;
            if (h != 0) screenHeight = h;
        }
        updateViews();
    }

    public void resize(int w, int h) {
        synchronized (lock) {
            width = w;
            height = h;
            // A new size recreates the drawable and resizes the post pass targets at the next
            // frame.
            sceneChanged = true;
        }
        if (context != null) {
            // Read outside the lock; computeWorld sees the new rotation at the next frame.
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            if (wm != null) {
                displayRotation = wm.getDefaultDisplay().getRotation();
            }
        }
        updateViews();
    }

    public void setCenterPointCallback(CenterPointCallback callback) {
        synchronized (lock) {
            centerPointCallback = callback;
        }
    }

    public void setMotionSensor(MotionSensor sensor) {
        synchronized (lock) {
            // Read on the GL thread under the lock, both in the wait decision and in computeWorld.
            motionSensor = sensor;
        }
    }

    public float getDisplayRate() {
        return displayRate;
    }

    public String getProfilingInfo() {
        // Locale.US keeps a dot as the decimal separator.
        return String.format(java.util.Locale.US, "%.1f fps, %.1f ms per frame", displayRate, frameTime);
    }

    // ----------------------------------------------------------------- views

    /** The eyes a render mode draws, left to right across the surface. */
    static ViewMode[] eyeModes(RenderMode mode) {
        // Two entries split the surface into side-by-side halves, left to right; every mode not
        // listed gets a single FullSight view.
        switch (mode) {
            case VR3DVIEW:
            case VR3DVIEWLEFTONLY:
            case VR3DVIEW180:
            case CINEMAVIEW3D:
            case CINEMAVIEW3DREAL:
            case ARCMAPVIEWDUAL:
            case FULLVIEW180TWOEYE:
                return new ViewMode[] {ViewMode.LeftHalf, ViewMode.RightHalf};
            case FULLVIEW3DCLONE:
            case CINEMAVIEW3DCLONE:
                return new ViewMode[] {ViewMode.CloneHalf, ViewMode.CloneHalf};
            default:
                return new ViewMode[] {ViewMode.FullSight};
        }
    }

    /** Rebuilds the eye views from size, glasses and zoom, then reports their centres. */
    private void updateViews() {
        CenterPointCallback callback;
        Point[] centers;
        synchronized (lock) {
            // Leaves the previous views in place; at first they are empty, so drawFrame draws
            // nothing.
            if (width == 0 || height == 0 || screenWidth == 0 || screenHeight == 0) {
                return;
            }
            ViewMode[] modes = eyeModes(renderMode);
            views = new ViewState[modes.length];
            targetViews = new ViewState[modes.length];
            centers = new Point[modes.length];
            // Integer division: a surface 1921 pixels wide with two eyes gives 960 per eye, and
            // the last column stays unused.
            int eyeWidth = width / modes.length;
            for (int i = 0; i < modes.length; i++) {
                views[i] = newView(modes[i], i * eyeWidth, eyeWidth);
                // Target views start at x = 0 in their own framebuffer. They are one eye wide for
                // side-by-side drawing, but the full surface wide with polarization or a single
                // eye.
                targetViews[i] = newView(modes[i], 0, modes.length > 1 && !polarization ? eyeWidth : width);
                centers[i] = new Point(views[i].getViewportCenter());
            }
            // Flags the settings as changed because CinemaRenderer.setRenderMode receives the
            // first eye's view.
            paramsChanged = true;
            // Copied under the lock and called after releasing it, so the lock is not held while
            // the callback runs.
            callback = centerPointCallback;
            changed();
        }
        if (callback != null) {
            callback.onCenterPointChanged(centers);
        }
    }

    private ViewState newView(ViewMode mode, int x, int w) {
        ViewState view = new ViewState();
        view.setViewport(x, 0, w, height);
        view.setCamera(0f, 0f, 0f, 0f, 0f, 0f, 1f, mode);
        // A lens height of 0 falls back to half the screen height: a 0.07 m tall screen gives
        // 0.035 m.
        view.setSource(lensSpacing, lensDistance, lensHeight != 0 ? lensHeight : screenHeight / 2f,
                screenWidth, screenHeight);
        view.setScale(Math.min(zoomHorizontal, zoomVertical));
        return view;
    }

    // ----------------------------------------------------------------- GL thread

    @Override
    public void run() {
        // If EGL fails, the loop still runs and consumes wakeups without drawing, so start and
        // release keep working.
        boolean glReady = setupEgl();
        int[] tex = new int[1];
        // Names the external OES texture that the input SurfaceTexture fills.
        GLES20.glGenTextures(1, tex, 0);
        videoTextureId = tex[0];
        if (glReady) {
            // The texture uses linear filtering and is clamped at its edges.
            GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, videoTextureId);
            GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        }
        SurfaceTexture input = new SurfaceTexture(videoTextureId);
        input.setOnFrameAvailableListener(this);
        // Publishes the texture and wakes start().
        synchronized (lock) {
            videoTexture = input;
            lock.notifyAll();
        }
        // Start of the current window for the frame-rate measurement.
        long second = SystemClock.elapsedRealtime();
        int frames = 0;
        while (true) {
            boolean newFrame;
            synchronized (lock) {
                if (!running) {
                    break;
                }
                // Head tracking needs a sensor that reports itself present and a control mode
                // other than TOUCH.
                boolean tracking = motionSensor != null && motionSensor.isPresent()
                        && controlMode != ControlMode.TOUCH;
                try {
                    // Head tracking redraws at about 60 frames a second; otherwise only on a new
                    // frame or a new setting.
                    if (!frameAvailable && !redraw) {
                        // A timeout of 0 means waiting until notified.
                        lock.wait(tracking ? 16 : 0);
                    }
                } catch (InterruptedException e) {
                    break;
                }
                // release() may have been called during the wait.
                if (!running) {
                    break;
                }
                // The flags are cleared under the lock, so a frame arriving while this pass draws
                // sets them again and triggers another pass.
                newFrame = frameAvailable;
                frameAvailable = false;
                redraw = false;
            }
            if (!glReady) {
                continue;
            }
            long start = SystemClock.elapsedRealtime();
            if (newFrame) {
                // Latches only the newest image, so several onFrameAvailable calls between passes
                // produce a single update.
                input.updateTexImage();
                input.getTransformMatrix(stMatrix);
            }
            // When drawFrame returns false, nothing is swapped or counted.
            if (drawFrame()) {
                EGL14.eglSwapBuffers(eglDisplay, eglSurface);
                frames++;
                long now = SystemClock.elapsedRealtime();
                // Running average that gives each new frame a weight of 1/10: an average of 10 ms
                // and a 20 ms frame give 11 ms.
                frameTime = (frameTime * 9f + (now - start)) / 10f;
                if (now - second >= 1000) {
                    // For example, 58 frames in 1015 ms give 57.1 fps.
                    displayRate = frames * 1000f / (now - second);
                    frames = 0;
                    second = now;
                }
            }
        }
        // GL objects are deleted only when the context was made current; the SurfaceTexture and
        // EGL are released in every case.
        if (glReady) {
            releaseScene();
            if (distortion != null) distortion.release();
            if (interlace != null) interlace.releaseFramebuffers();
            GLES20.glDeleteTextures(1, tex, 0);
        }
        input.release();
        releaseEgl();
    }

    private boolean setupEgl() {
        try {
            eglDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
            int[] version = new int[2];
            if (!EGL14.eglInitialize(eglDisplay, version, 0, version, 1)) {
                return false;
            }
            // Requests RGBA 8-8-8-8 with ES 2 rendering on a window surface.
            int[] attributes = {EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8,
                    EGL14.EGL_ALPHA_SIZE, 8, EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                    EGL14.EGL_SURFACE_TYPE, EGL14.EGL_WINDOW_BIT, EGL14.EGL_NONE};
            EGLConfig[] configs = new EGLConfig[1];
            int[] count = new int[1];
            if (!EGL14.eglChooseConfig(eglDisplay, attributes, 0, configs, 0, 1, count, 0) || count[0] == 0) {
                return false;
            }
            eglContext = EGL14.eglCreateContext(eglDisplay, configs[0], EGL14.EGL_NO_CONTEXT,
                    new int[] {EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE}, 0);
            eglSurface = EGL14.eglCreateWindowSurface(eglDisplay, configs[0], outputTarget,
                    new int[] {EGL14.EGL_NONE}, 0);
            // Its result becomes glReady in run().
            return EGL14.eglMakeCurrent(eglDisplay, eglSurface, eglSurface, eglContext);
        } catch (RuntimeException e) {
            Log.e(TAG, "no GL surface: " + e);
            return false;
        }
    }

    private void releaseEgl() {
        // Nothing to tear down when setupEgl never obtained a display.
        if (eglDisplay == null || eglDisplay == EGL14.EGL_NO_DISPLAY) {
            return;
        }
        // The context is unbound before the surface and context are destroyed.
        EGL14.eglMakeCurrent(eglDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
        if (eglSurface != null && eglSurface != EGL14.EGL_NO_SURFACE) {
            EGL14.eglDestroySurface(eglDisplay, eglSurface);
        }
        if (eglContext != null && eglContext != EGL14.EGL_NO_CONTEXT) {
            EGL14.eglDestroyContext(eglDisplay, eglContext);
        }
        EGL14.eglTerminate(eglDisplay);
    }

    /** The drawable that shows the video in a render mode. */
    private static GlDrawable newScene(RenderMode mode) {
        // Maps render modes to the drawable that shows them; every mode not listed gets
        // Pano3DBaseRenderer.
        switch (mode) {
            case FULLVIEW3D:
            case VR3DVIEW:
                return new Pano3DSubRenderer();
            case NORMALVIEW:
                return new StereoMesh(StereoMesh.MODE_FULL);
            case NORMALVIEW3DHALF:
                return new StereoMesh(StereoMesh.MODE_HALF);
            case CINEMAVIEW:
            case CINEMAVIEW3D:
            case CINEMAVIEW3DCLONE:
            case CINEMAVIEW3DREAL:
                return new CinemaRenderer();
            case VR3DVIEW180:
            case FULLVIEW180:
            case FULLVIEW180TWOEYE:
                return new Pano180SubRenderer();
            case FISHEYEVIEW:
                return new SphereMesh();
            case ARCMAPVIEW:
            case ARCMAPVIEWDUAL:
                return new PanoramaRenderer();
            default:
                return new Pano3DBaseRenderer();
        }
    }

    private static boolean isFlat(RenderMode mode) {
        // Flat modes are drawn without a model matrix and zoom through the texture window.
        return mode == RenderMode.NORMALVIEW || mode == RenderMode.NORMALVIEW3DHALF;
    }

    private void releaseScene() {
        if (scene != null) {
            // The render target is detached before the drawable is released.
            scene.setRenderTarget(null, 0, 0, 0);
            scene.release();
            scene = null;
        }
        // Clearing post makes drawFrame wire the post pass onto the next drawable.
        post = null;
    }

    /** Applies what the setters stored and draws one frame; false when nothing was drawn. */
    private boolean drawFrame() {
        RenderMode mode;
        ViewState[] screen;
        ViewState[] eyes;
        boolean newScene;
        boolean newParams;
        boolean polarize;
        float coefficientX;
        float coefficientY;
        int w;
        int h;
        synchronized (lock) {
            // No frame while rendering is off or before updateViews has built any views.
            if (!rendering || views.length == 0) {
                return false;
            }
            mode = renderMode;
            screen = views;
            eyes = targetViews;
            newScene = sceneChanged;
            // A new drawable always receives the settings as well.
            newParams = paramsChanged || newScene;
            sceneChanged = false;
            paramsChanged = false;
            polarize = polarization;
            coefficientX = distortionX;
            coefficientY = distortionY;
            w = width;
            h = height;
            // Both matrices are computed under the lock because they read rotation, zoom, view
            // centre and sensor state.
            computeWorld(mode);
            computeTextureTransform(mode);
            if (newScene) {
                releaseScene();
                scene = newScene(mode);
                // Mesh drawables are told to sample the external OES video texture.
                if (scene instanceof MeshRenderer) {
                    ((MeshRenderer) scene).setTextureTarget(Renderer.TextureType.ST_OES);
                }
                scene.create();
            }
            if (newParams) {
                applyParams(screen[0]);
            }
        }

        Renderer wantedPost = null;
        // Post passes apply only to two-eye modes, and polarization takes precedence over lens
        // distortion.
        if (screen.length > 1 && polarize) {
            if (interlace == null) {
                interlace = new InterlaceRenderer();
                interlace.create();
            }
            wantedPost = interlace;
        } else if (screen.length > 1 && (coefficientX != 0 || coefficientY != 0)) {
            if (distortion == null) {
                distortion = new DistortionProgram();
                distortion.create();
            }
            distortion.setCoefficients(coefficientX, coefficientY);
            wantedPost = distortion;
        }
        // The pass is rewired when it changes or when the drawable is new.
        if (wantedPost != post || newScene) {
            scene.setRenderTarget(null, 0, 0, 0);
            if (wantedPost != null) {
                GlDrawable pass = (GlDrawable) wantedPost;
                int count = Math.max(1, pass.inputFrameCount);
                // A pass with several inputs gets targets the full surface width, one per input;
                // otherwise there is one target of one eye's width, reused for each eye.
                scene.setRenderTarget(wantedPost, count > 1 ? w : w / screen.length, h, count);
            }
            post = wantedPost;
        }

        // Draws into the window's default framebuffer, cleared to opaque black.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        GLES20.glViewport(0, 0, w, h);
        GLES20.glClearColor(0f, 0f, 0f, 1f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        float[] model = isFlat(mode) ? null : world;
        if (post == null) {
            // Without a post pass, each eye is drawn straight into its own viewport on the
            // surface.
            for (ViewState view : screen) {
                drawScene(view, model);
            }
        } else if (post == interlace) {
            for (int i = 0; i < eyes.length; i++) {
                // framebufferIndex selects which interlace input this eye goes to; afterwards
                // interlace combines all the inputs across the whole surface.
                scene.framebufferIndex = i;
                drawScene(eyes[i], model);
            }
            ViewState whole = new ViewState();
            whole.setViewport(0, 0, w, h);
            interlace.render(whole, null, identity);
        } else {
            // The distortion target is shared, so each eye is drawn and then warped into its
            // screen viewport before the next eye overwrites the target.
            for (int i = 0; i < eyes.length; i++) {
                drawScene(eyes[i], model);
                distortion.selectTexCoords(ViewMode.FullSight);
                distortion.beginDraw();
                distortion.render(screen[i], null, identity);
                distortion.endDraw();
            }
        }
        return true;
    }

    private void drawScene(ViewState view, float[] model) {
        // Every draw samples texture unit 0 with the video texture bound.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, videoTextureId);
        if (scene instanceof StereoMesh) {
            ((StereoMesh) scene).selectTexCoords(view.mode);
        }
        scene.beginDraw();
        scene.render(view, model, textureTransform);
        scene.endDraw();
    }

    /** Hands the stored settings to the current drawable (lock held). */
    private void applyParams(ViewState firstEye) {
        // Only these four drawable types take settings; any other drawable ignores them.
        if (scene instanceof Pano3DSubRenderer) {
            ((Pano3DSubRenderer) scene).setVideoMode(video3DMode);
        } else if (scene instanceof StereoMesh) {
            ((StereoMesh) scene).setStereoMode(video3DMode);
        } else if (scene instanceof SphereMesh) {
            ((SphereMesh) scene).setParams(fishEye[0], fishEye[3], fishEye[1], fishEye[2]);
        } else if (scene instanceof CinemaRenderer) {
            CinemaRenderer cinema = (CinemaRenderer) scene;
            cinema.setVideo3DMode(video3DMode);
            cinema.setRenderMode(renderMode, firstEye);
            // setBitmap is called only when the stored bitmap is a different object.
            if (backgroundImage != null && cinema.bitmap != backgroundImage) {
                cinema.setBitmap(backgroundImage);
            }
            if (videoCoords != null) {
                cinema.setTransform(videoCoords);
            }
        }
    }

    /**
     * The model matrix (lock held): the head pose from the motion sensor when the control mode
     * uses it, then the touch rotation, then the sphere turned to face its middle and scaled inside
     * the far plane.
     */
    private void computeWorld(RenderMode mode) {
        // The model matrix is rebuilt from identity on every frame.
        Matrix.setIdentityM(world, 0);
        // When getRotationMatrix returns false, only the touch rotation is applied.
        if (controlMode != ControlMode.TOUCH && motionSensor != null
                && motionSensor.getRotationMatrix(head)) {
            // The copy stands unchanged for ROTATION_0; ROTATION_270 has its own remap, and both
            // 90 and 180 use the other.
            float[] remapped = head.clone();
            if (displayRotation == Surface.ROTATION_270) {
                SensorManager.remapCoordinateSystem(head, SensorManager.AXIS_MINUS_Y, SensorManager.AXIS_X, remapped);
            } else if (displayRotation != Surface.ROTATION_0) {
                SensorManager.remapCoordinateSystem(head, SensorManager.AXIS_Y, SensorManager.AXIS_MINUS_X, remapped);
            }
            // The sensor's matrix is row-major device-to-world, so read column-major it is
            // world-to-device. Turned about y the device's -z (out of the back) becomes the
            // camera's +z; the sphere's y-up turns into the sensor world's z-up.
            Matrix.rotateM(world, 0, 180f, 0f, 1f, 0f);
            // The product is written back into world, so world is copied first to keep the left
            // operand intact.
            Matrix.multiplyMM(world, 0, world.clone(), 0, remapped, 0);
            Matrix.rotateM(world, 0, 90f, 1f, 0f, 0f);
        }
        // The touch pitch and yaw are applied after the head pose.
        Matrix.rotateM(world, 0, rotationX, 1f, 0f, 0f);
        Matrix.rotateM(world, 0, rotationY, 0f, 1f, 0f);
        // Cinema modes skip the extra 180-degree turn.
        if (mode != RenderMode.CINEMAVIEW && mode != RenderMode.CINEMAVIEW3D
                && mode != RenderMode.CINEMAVIEW3DCLONE && mode != RenderMode.CINEMAVIEW3DREAL) {
            Matrix.rotateM(world, 0, 180f, 0f, 1f, 0f);
        }
        Matrix.scaleM(world, 0, 0.5f, 0.5f, 0.5f);
    }

    /**
     * The texture matrix (lock held): the video frame's own matrix, and for flat video a window of
     * 1/zoom of the frame around the view centre, kept inside the frame.
     */
    private void computeTextureTransform(RenderMode mode) {
        // Starts each frame from the video image's own matrix.
        System.arraycopy(stMatrix, 0, textureTransform, 0, 16);
        if (!isFlat(mode)) {
            return;
        }
        // With a zoom of 2 and a centre of (0.9, 0.5): size 0.5, left = min(0.5, 0.65) = 0.5 and
        // bottom = 0.25, so the window spans u 0.5..1 and v 0.25..0.75.
        float size = 1f / Math.min(zoomHorizontal, zoomVertical);
        float left = Math.max(0f, Math.min(1f - size, viewCenterX - size / 2f));
        // viewCenterY counts from the top while texture v counts from the bottom, hence 1 - y.
        float bottom = Math.max(0f, Math.min(1f - size, (1f - viewCenterY) - size / 2f));
        // Translating and then scaling maps each coordinate t to left + size * t.
        Matrix.translateM(textureTransform, 0, left, bottom, 0f);
        Matrix.scaleM(textureTransform, 0, size, size, 1f);
    }
}

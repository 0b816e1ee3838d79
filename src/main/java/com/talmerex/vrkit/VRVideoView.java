/*
 * Shows VR video in a TextureView. Once the view's SurfaceTexture is available, it builds a
 * VRRenderer on it, wraps the renderer's output texture in a Surface and gives that Surface to the
 * ArcMediaPlayer, so decoded frames pass through the renderer to the screen. Setters forward to
 * the renderer when one exists. Touch drags, pinches and D-pad keys turn or zoom its camera, and
 * the motion sensor is started when the view becomes visible and stopped otherwise. The
 * SurfaceTexture is cached and kept across surface destruction, so a later
 * onSurfaceTextureAvailable reattaches it to the same renderer; releaseView drops texture, Surface
 * and renderer so the next availability starts over.
 */
package com.talmerex.vrkit;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.FloatMath;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.WindowManager;

import com.motion.sensor.tracking.core.MotionSensor;
import com.talmerex.MediaPlayer.ArcMediaPlayer;
import com.talmerex.vrkit.VRConst.ControlMode;
import com.talmerex.vrkit.VRConst.RenderMode;
import com.talmerex.vrkit.VRConst.Video3DMode;

/**
 * VRVideoView是VR全景视频播放View。
 */
public class VRVideoView extends TextureView implements
        TextureView.SurfaceTextureListener {
    /**
     * VRVideoView keeps every setting in its own fields and replays them all into each new renderer
     * in onSurfaceTextureAvailable, so a setter called before the surface is ready still takes
     * effect.
     */
    Context context = null;

    /**
     * Created in onSurfaceTextureAvailable and set back to null by releaseView; every public
     * setter checks it for null before calling it.
     */
    VRRenderer renderer = null;

    /**
     * Fetched in the constructors, handed to each new renderer, and started or stopped in
     * onVisibilityChanged.
     */
    MotionSensor motionSensor = null;

    /**
     * Wraps the renderer's output texture; it is the Surface the media player draws into, created
     * at most once until releaseView releases it.
     */
    Surface mSurface = null;

    /**
     * True while the screen size comes from the display. setScreenSize clears it,
     * onSurfaceTextureAvailable sets it again only when no explicit size is stored, and
     * onConfigurationChanged recomputes the size only while it is true.
     */
    boolean mAutoAdjustEnabled = true;

    public VRVideoView(Context context) {
        super(context);
        this.context = context;
        // 初始化陀螺仪组件
        motionSensor = MotionSensor.getInstance(context);
        // The view is its own listener, so the surface callbacks below are where the renderer is
        // created and sized.
        super.setSurfaceTextureListener(this);
    }

    public VRVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        // 初始化陀螺仪组件
        motionSensor = MotionSensor.getInstance(context);
        super.setSurfaceTextureListener(this);
    }

    /**
     * 设置渲染模式
     * @param renderMode - 渲染模式
     */
    public void setRenderMode(RenderMode renderMode) {
        // The renderer is only told about a real change, but the field is stored in every case so
        // that a renderer created later gets the mode too.
        if (this.renderMode != renderMode) {
            if (this.renderer != null) {
                this.renderer.setRenderMode(renderMode);
            }
        }

        this.renderMode = renderMode;
    }

    /**
     * 设置控制模式
     * @param controlMode 控制模式
     */
    public void setControlMode(ControlMode controlMode) {
        if (this.controlMode != controlMode) {
            if (this.renderer != null) {
                this.renderer.setControlMode(controlMode);
            }
        }

        this.controlMode = controlMode;
    }

    /**
     * 设置绘制尺寸变化时中心位置变化回调函数
     * @param listener 回调函数
     */
    public void setOnCenterPointChangeListener(OnCenterPointChangeListener listener) {
        this.centerPointListener = listener;
    }

    /**
     * 设置缩放变化回调函数
     * @param listener 回调函数
     */
    public void setOnScaleChangedListener(OnScaleChangedListener listener) {
        scaleListener = listener;
        // The new listener receives the current scale at once when a renderer exists; null clears
        // the listener.
        if (renderer != null && scaleListener != null) {
            scaleListener.onScaleChanged(renderer.getScale());
        }
    }

    /**
     * 设置相机绕X轴的角度
     * @param rx 角度
     */
    @Override
    public void setRotationX(float rx) {
        // Unlike most setters here, the angle is not stored: without a renderer it is dropped, and
        // a later renderer does not receive it.
        if (renderer != null) {
            renderer.setRotationX(rx);
        }
    }

    /**
     * 返回当前相机绕X轴的角度
     * @return 角度
     */
    @Override
    public float getRotationX() {
        // Reports 0 when there is no renderer to ask.
        if (renderer == null) {
            return 0f;
        }
        return renderer.getRotationX();
    }

    /**
     * 设置相机绕Y轴的角度
     * @param ry 角度
     */
    @Override
    public void setRotationY(float ry) {
        if (renderer != null) {
            renderer.setRotationY(ry);
        }
    }

    /**
     * 设置相机焦距缩放比例
     * @param scale 缩放比例
     */
    public void setScale(float scale) {
        // The renderer's zoom takes a factor relative to the current scale, so the target is
        // divided by it: current 2 and target 3 give 1.5 on each axis. Without a renderer the call
        // does nothing.
        if (renderer != null) {
            float currentScale = renderer.getScale();
            renderer.setZoomHorizontal(scale / currentScale);
            renderer.setZoomVertical(scale / currentScale);
        }
    }

    /**
     * 返回相机焦距缩放比例
     * @return 缩放比例
     */
    public float getScale() {
        if (renderer == null) {
            return 0f;
        }
        return renderer.getScale();
    }

    /**
     * 返回相机绕Y轴的角度
     * @return 角度
     */
    @Override
    public float getRotationY() {
        if (renderer == null) {
            return 0f;
        }
        return renderer.getRotationY();
    }

    /**
     * 设置video播放组件
     * @param mediaPlayer - 用于播放video的播放器
     */
    public void setMediaPlayer(ArcMediaPlayer mediaPlayer) {
        Log.i("VRVideoView", "setMediaPlayer ");

        // A null player only detaches the player held so far and stops rendering; a null player
        // when none was held changes nothing but the field.
        if (mediaPlayer == null && this.mediaPlayer != null) {
            this.mediaPlayer.setSurface(null);
            mSurfaceSet = false;

            if (renderer != null) {
                renderer.setRendering(false);
            }
        } else if (renderer != null && mediaPlayer != null) {
            Log.i("VRVideoView", "setMediaPlayer mSurface = "
                    + mSurface);
            // One Surface wraps the renderer's output texture and is reused across player changes;
            // releaseView releases it.
            if (mSurface == null) {
                mSurface = new Surface(
                        renderer.getOutputSurfaceTexture());
            }
            // The Surface takes one player at a time, so the player it had lets it go first.
            if (this.mediaPlayer != null && this.mediaPlayer != mediaPlayer) {
                this.mediaPlayer.setSurface(null);
            }
            mediaPlayer.setSurface(mSurface);
            // Records that the current player already has the Surface, so
            // onSurfaceTextureAvailable does not attach it a second time.
            mSurfaceSet = true;

            Log.i("VRVideoView", "setMediaPlayer mRenderer = "
                    + renderer);
            if (renderer != null) {
                renderer.setRendering(true);
            }
        }

        // Stored even when no renderer exists yet; onSurfaceTextureAvailable then attaches the
        // Surface to this player, using mSurfaceSet to see whether it still has to.
        this.mediaPlayer = mediaPlayer;
    }

    /**
     * 返回当前GL显示帧率
     * @return GL显示帧率
     */
    public float getDisplayRate() {
        // 0 when there is no renderer.
        return renderer != null ? renderer.getDisplayRate() : 0;
    }

    /**
     * 返回渲染性能数据
     * @return 渲染数据
     */
    public String getProfilingInfo() {
        // The text N/A stands in when there is no renderer.
        return renderer != null ? renderer.getProfilingInfo() : "N/A";
    }

    /**
     * 设置背景图
     * @param image 背景图数据
     */
    public void setBackgroundImage(Bitmap image) {
        // Stored first, so a renderer created later receives the image in
        // onSurfaceTextureAvailable.
        backgroundImage = image;
        if (renderer != null) {
            renderer.setBackgroundImage(image);
        }
    }

    /**
     * 设置全景VR视频绘制区域的坐标。
     *
     * @param coords 坐标数据
     * @throws IllegalArgumentException 如果大小不为12
     */
    public void setVideoCoords(float[] coords) throws IllegalArgumentException {
        // Exactly 12 floats are required; a copy is kept for the next renderer, so that later
        // changes to the caller's array have no effect.
        if (coords == null || coords.length != 12) {
            throw new IllegalArgumentException("");
        }

        videoCoords = coords.clone();
        if (renderer != null) {
            // The current renderer gets the caller's array itself, while later renderers get the
            // stored copy.
            renderer.setVideoCoords(coords);
        }
    }

    /**
     * 设置清除旋转标志
     */
    boolean clearRotation = true;

    /**
     * The flag defaults to true and is passed to each new renderer.
     */
    public void setClearRotationFlag(boolean flag) {
        clearRotation = flag;
        if (renderer != null) {
            renderer.setClearRotation(flag);
        }
    }

    /**
     * 设置VR眼镜的参数。
     */
    float lensSpacing = 0.0f;

    float lensDistance = 0.0f;

    float lensHeight = 0.0f;

    /**
     * Lens spacing, lens-to-screen distance and lens height above the screen's lower edge, in
     * metres. The screen size passed along here is 0, 0.
     */
    public void setVRDeviceParams(float spacing, float distance, float height) {
        // Stored for later renderers and for the display-derived size updates in
        // onConfigurationChanged and onSurfaceTextureAvailable, which pass these lens values along
        // with the screen size.
        lensSpacing = spacing;
        lensDistance = distance;
        lensHeight = height;
        if (renderer != null) {
            renderer.setVRParams(lensSpacing, lensDistance,
                    lensHeight, 0, 0);
        }
    }

    /**
     *
     * 设置畸变矫正参数
     *
     * @param coeffx 第一系数
     * @param coeffy 第二系数
     */
    float distortionCoefficientX = 0.0f;

    float distortionCoefficientY = 0.0f;

    /**
     * Both coefficients default to 0 and are passed to each new renderer.
     */
    public void setDistortionCoefficients(float coeffx, float coeffy) {
        distortionCoefficientX = coeffx;
        distortionCoefficientY = coeffy;
        if (renderer != null) {
            renderer.setDistortionCoefficients(coeffx, coeffy);
        }
    }

    /**
     * 设置屏幕尺寸（默认是根据设备Display信息设置）。
     *
     * @param w 设备屏幕宽
     * @param h 设备屏幕高
     */

    float screenWidth = 0.0f;

    float screenHeight = 0.0f;

    public void setScreenSize(float w, float h) {
        // Turning auto adjustment off keeps orientation changes from replacing the size given here
        // with the display's size.
        mAutoAdjustEnabled = false;
        screenWidth = w;
        screenHeight = h;
        if (renderer != null) {
            // The device parameters are passed as 0 in this call, while the stored lens
            // values are used at the next surface creation.
            renderer.setVRParams(0, 0, 0, screenWidth,
                    screenHeight);
        }
    }

    /**
     * 设置3D模式
     *
     * @param video3DMode 3D模式
     */
    Video3DMode video3DMode = VRConst.DEFAULT_3D_MODE;

    /**
     * Like the render mode, the renderer is only told on a change, and the field keeps the value
     * for later renderers.
     */
    public void setVideo3DMode(Video3DMode video3DMode) {
        if (this.video3DMode != video3DMode) {
            if (this.renderer != null) {
                this.renderer.setVideo3DMode(video3DMode);
            }
        }

        this.video3DMode = video3DMode;
    }

    /**
     * Relies on the sensor fetched in the constructors.
     */
    public boolean isMotionSensorPresent() {
        return motionSensor.isPresent();
    }

    /**
     * Outside callers get null here; the view's own code reaches the real texture through
     * super.getSurfaceTexture() in onSurfaceTextureAvailable.
     */
    @Override
	public final SurfaceTexture getSurfaceTexture() {
		return null;
	}
    
    boolean polarization = false;

    public void enablePolarization( boolean enable ) {
        // Kept like the other settings, for a renderer that does not exist yet or comes later.
        polarization = enable;
        if (renderer != null) {
            renderer.setPolarization( enable );
        }
    }

    /**
     * 释放View，清空相关资源。
     */
    public void releaseView() {
        Log.i("VRVideoView", "releaseView()");
        // The player lets go of the Surface before that Surface is released below.
        if (mediaPlayer != null) {
            mediaPlayer.setSurface(null);
        }
        // The Surface is released and the cached texture cleared, so the next
        // onSurfaceTextureAvailable creates a new renderer and a new Surface for the player.
        mSurfaceSet = false;
        if (mSurface != null) {
            mSurface.release();
        }
        mSurface = null;
        surfaceTexture = null;
        if (renderer != null) {
            renderer.release();
        }
        renderer = null;
    }

    /**
     * 重置VR视角为初始视角。
     */
    public void resetRotationMatrix() {
        if (renderer != null) {
            renderer.resetRotation();
        }
    }

    /**
     * 设置鱼眼视频参数。
     */
    float fisheye_r = 180.0f;

    float fisheye_cx = 0.5f;

    float fisheye_cy = 0.5f;

    float fisheye_sy = 0.5f;

    /**
     * Defaults are 180 for r and 0.5 for cx, cy and sy; the values are kept and passed to each new
     * renderer.
     */
    public void setFishEyeVideoParam(float r, float cx, float cy, float sy) {
        fisheye_r = r;
        fisheye_cx = cx;
        fisheye_cy = cy;
        fisheye_sy = sy;
        if (renderer != null) {
            renderer.setFishEyeParams(r, cx, cy, sy);
        }
    }

    /**
     * Set from the current configuration in onSurfaceTextureAvailable and compared here, so only a
     * real change of orientation triggers a new size.
     */
    int lastOrientation;

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        // Skipped when an explicit screen size was set with setScreenSize.
        if (mAutoAdjustEnabled) {
            if (lastOrientation != newConfig.orientation) {
                lastOrientation = newConfig.orientation;
                if (renderer != null) {
                    final DisplayMetrics metrics = getResources()
                            .getDisplayMetrics();
                    Point realSize = new Point();
                    // The context must be an Activity here, or the cast throws.
                    Display display = ((Activity) context)
                            .getWindowManager().getDefaultDisplay();
                    // getRealSize gives the full display, system bars included, rather than only
                    // the area left for apps.
                    display.getRealSize(realSize);

                    // 像素尺寸换算为米
                    float w = realSize.x / metrics.xdpi * 0.0254f;
                    float h = realSize.y / metrics.ydpi * 0.0254f;
                    renderer.setVRParams(lensSpacing, lensDistance,
                            lensHeight, w, h);
                }
            }
        }
        // The superclass handles the change after the renderer has been updated.
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Each D-pad press turns the camera by 5 degrees: up and down change the X angle, left and
     * right the Y angle.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // 方向键旋转视角
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP:
                renderer.setRotationX(renderer.getRotationX() - 5.0f);
                return true;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                renderer.setRotationX(renderer.getRotationX() + 5.0f);
                return true;
            case KeyEvent.KEYCODE_DPAD_LEFT:
                renderer.setRotationY(renderer.getRotationY() - 5.0f);
                return true;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                renderer.setRotationY(renderer.getRotationY() + 5.0f);
                return true;
            default:
                // Every other key goes to the default handling.
                return super.onKeyDown(keyCode, event);
        }

    }

    /**
     * The last player passed to setMediaPlayer, or null.
     */
    ArcMediaPlayer mediaPlayer = null;

    /**
     * The texture from the first onSurfaceTextureAvailable. Later calls reattach it with
     * setSurfaceTexture, so the renderer built on it keeps drawing to the same texture;
     * releaseView clears it.
     */
    SurfaceTexture surfaceTexture = null;

    boolean mSurfaceSet = false;

    Bitmap backgroundImage = null;

    /**
     * The view's own copy of the last coordinates given, or null if none were set.
     */
    float[] videoCoords = null;

    OnScaleChangedListener scaleListener = null;

    RenderMode renderMode = VRConst.DEFAULT_FULL_SIGHT_RENDER_MODE;

    ControlMode controlMode = VRConst.DEFAULT_FULL_SIGHT_CONTROL_MODE;


    /**
     * One relay is created per view and given to each renderer. It forwards to whichever listener
     * is set at the time of the call, so the listener can change without registering again with
     * the renderer.
     */
    CenterPointRelay centerPointCallback = new CenterPointRelay();

    OnCenterPointChangeListener centerPointListener = null;

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width,
                                          int height) {
        Log.e("VRVideoView", "c width = " + width
                + ", height = " + height);
        // Starting orientation for the comparison in onConfigurationChanged.
        lastOrientation = getResources().getConfiguration().orientation;
        //获取系统当前取向

        if (surfaceTexture == null) {
            // The first time, the texture the view created is cached; afterwards the cached one
            // replaces the new one, which is what onSurfaceTextureDestroyed keeps alive for this
            // step.
            surfaceTexture = super.getSurfaceTexture();
        } else {
            super.setSurfaceTexture(surfaceTexture);
        }

        // A renderer survives surface loss and is only rebuilt after releaseView has set it to
        // null.
        if (renderer == null) {
            renderer = new VRRenderer(this.getContext(),
                    surfaceTexture, width, height);
            renderer.start();
        }

        if (mSurface == null) {
            mSurface = new Surface(renderer.getOutputSurfaceTexture());
        }

        // Covers a player set before the surface existed, or one that lost the Surface through
        // releaseView.
        if (mediaPlayer != null) {
            if (!mSurfaceSet ) {
                mediaPlayer.setSurface(mSurface);
                mSurfaceSet = true;
            }
        }

        if (backgroundImage != null) {
            renderer.setBackgroundImage(backgroundImage);
        }

        if (videoCoords != null) {
            renderer.setVideoCoords(videoCoords);
        }

        // These settings are applied on every availability, using the stored values or their
        // defaults.
        renderer.setClearRotation(clearRotation);
        renderer.setPolarization(polarization);
        renderer.setDistortionCoefficients(distortionCoefficientX,
                distortionCoefficientY);
        renderer.setCenterPointCallback(centerPointCallback);
        // An explicit size is used only when both sides are non-zero; otherwise the size comes
        // from the display and auto adjustment is turned back on.
        if (screenWidth != 0 && screenHeight != 0) {
            renderer.setVRParams(lensSpacing, lensDistance,
                    lensHeight, screenWidth, screenHeight);
        } else {
            mAutoAdjustEnabled = true;
            final DisplayMetrics metrics = getResources()
                    .getDisplayMetrics();
            Point realSize = new Point();
            Display display = ((Activity) context).getWindowManager()
                    .getDefaultDisplay();
            display.getRealSize(realSize);

            // 像素尺寸换算为米
            float w = realSize.x / metrics.xdpi * 0.0254f;
            // Inches times 0.0254 gives metres: 1080 px at 420 dpi is about 2.571 in, or about
            // 0.0653 m.
            float h = realSize.y / metrics.ydpi * 0.0254f;
            renderer.setVRParams(lensSpacing, lensDistance,
                    lensHeight, w, h);
        }
        renderer.setFishEyeParams(fisheye_r, fisheye_cx, fisheye_cy,
                fisheye_sy);
        // A listener set before the surface existed receives the new renderer's starting scale
        // here.
        if (scaleListener != null) {
            scaleListener.onScaleChanged(renderer.getScale());
        }
        renderer.resize(width, height);
        renderer.setRenderMode(renderMode);
        renderer.setControlMode(controlMode);
        renderer.setVideo3DMode(video3DMode);
        renderer.setMotionSensor(motionSensor);

        // Integer division puts the center at the middle, 1081 giving 540; touch dragging moves it
        // from there.
        surfaceWidth = width;
        surfaceHeight = height;
        centerX = width / 2;
        centerY = height / 2;
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width,
                                            int height) {
        Log.e("VRVideoView", "onSurfaceTextureSizeChanged " + width + "x" + height);
        // A size change also moves the view center back to the middle, dropping any center set by
        // dragging or pinching.
        renderer.resize(width, height);

        surfaceWidth = width;
        surfaceHeight = height;
        centerX = width / 2;
        centerY = height / 2;
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        Log.i("VRVideoView", "onSurfaceTextureDestroyed ");
        // Returning false for the cached texture means the view does not release it, so the next
        // onSurfaceTextureAvailable can reattach it; any other texture returns true and is left to
        // the view to release.
        if (surfaceTexture != null) {
            if (surfaceTexture == surface) {
                return false;
            }
        }
        Log.i("VRVideoView", "onSurfaceTextureDestroyed return true");
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {

    }

    /**
     * Finger position at the previous event, used for the drag delta.
     */
    float lastTouchX = 0;

    float lastTouchY = 0;

    float touchX = 0;

    float touchY = 0;

    /**
     * Finger distance at the previous pinch event; each move is zoomed by the ratio against it.
     */
    float lastPinchDistance = 0;

    float pinchDistance = 0;

    float surfaceHeight = 0;

    float surfaceWidth = 0;

    float centerX = 0;

    float centerY = 0;

    /**
     * Renderer scale after the last pinch, sent with every setViewCenter call.
     */
    float zoomScale = 1.0f;

    static final int TOUCH_STATE_NORMAL = 0;

    static final int TOUCH_STATE_DRAG = 1;

    static final int TOUCH_STATE_PINCH = 2;

    /**
     * DRAG after one finger goes down, PINCH while two fingers are down, NORMAL otherwise.
     */
    int touchState = TOUCH_STATE_NORMAL;

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches are ignored without a renderer but still passed to the superclass.
        if (renderer != null) {
            // ACTION_MASK strips the pointer-index bits, so the POINTER_DOWN and POINTER_UP cases
            // match whichever finger caused them.
            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                    touchState = TOUCH_STATE_DRAG;
                    lastTouchX = event.getX();
                    lastTouchY = event.getY();
                    break;
                case MotionEvent.ACTION_UP:
                    touchState = TOUCH_STATE_NORMAL;
                    break;
                case MotionEvent.ACTION_POINTER_DOWN:
                case MotionEvent.ACTION_POINTER_UP:
                    // On POINTER_UP the count still includes the finger being lifted, so lifting
                    // one of three fingers lands here as well and sets a new baseline distance.
                    if (event.getPointerCount() == 2) {
                        touchState = TOUCH_STATE_PINCH;
                        float x = Math.abs(event.getX(0) - event.getX(1));
                        float y = Math.abs(event.getY(0) - event.getY(1));
                        lastPinchDistance = FloatMath.sqrt(x * x + y * y);

                        if (scaleListener != null) {
                            scaleListener.onScaleChanged(renderer.getScale());
                        }
                    } else {
                        touchState = TOUCH_STATE_NORMAL;
                    }
                    break;
                case MotionEvent.ACTION_MOVE:
                    if (TOUCH_STATE_DRAG == touchState) {
                        // 触屏移动
                        touchX = event.getX();
                        touchY = event.getY();

                        // Dragging turns the camera only in the touch modes; in gyroscope-only
                        // mode the view center stays put too.
                        if (renderer.getControlMode() == ControlMode.TOUCH
                                || renderer.getControlMode() == ControlMode.TOUCH_AND_GYROSCOPE) {
                            Point point = new Point();
                            WindowManager wm = (WindowManager) context
                                    .getSystemService(Context.WINDOW_SERVICE);
                            wm.getDefaultDisplay().getSize(point);

                            // A drag across the full display width is 180 degrees: 540 px on a
                            // 1080 px wide display gives 90 degrees.
                            float dx = (touchX - lastTouchX)
                                    * 180.f / point.x;
                            float dy = (touchY - lastTouchY)
                                    * 180.f / point.y;
                            // Both angles are reduced by the drag, so the picture follows the
                            // finger.
                            renderer.setRotationX(renderer.getRotationX() - dy);
                            renderer.setRotationY(renderer.getRotationY() - dx);
                            // The center moves against the finger, is clamped to the surface and
                            // then scaled to 0..1: a width of 1000 with the center at 500 and a
                            // 100 px move to the right gives 400, sent as 0.4.
                            centerX += lastTouchX - touchX;
                            centerY += lastTouchY - touchY;
                            centerX = Math.max(0,
                                    Math.min(surfaceWidth,
                                            centerX));
                            centerY = Math
                                    .max(0,
                                            Math.min(
                                                    surfaceHeight,
                                                    centerY));
                            renderer.setViewCenter(centerX
                                    / surfaceWidth, centerY
                                    / surfaceHeight, zoomScale);
                        }

                        // Updated even outside the touch modes, so switching to touch control
                        // later does not apply one large stale delta.
                        lastTouchX = touchX;
                        lastTouchY = touchY;
                    } else if (TOUCH_STATE_PINCH == touchState) {
                        //两指移动
                        if (event.getPointerCount() == 2) {
                            // x轴 和 y轴 同时乘一个比例，维持图像比例不变
                            float x = Math.abs(event.getX(0) - event.getX(1));
                            float y = Math.abs(event.getY(0) - event.getY(1));
                            pinchDistance = FloatMath.sqrt(x * x + y * y);
                            Point point = new Point();
                            WindowManager wm = (WindowManager) context
                                    .getSystemService(Context.WINDOW_SERVICE);
                            wm.getDefaultDisplay().getSize(point);

                            // The ratio is applied to both axes: fingers moving from 200 px to 300
                            // px apart zoom by 1.5. lastPinchDistance is updated below, so each
                            // move adds only its own step.
                            renderer.setZoomHorizontal(pinchDistance / lastPinchDistance);
                            renderer.setZoomVertical(pinchDistance / lastPinchDistance);
                            zoomScale = renderer.getScale();
                            // The center is the midpoint of the two fingers, clamped to the
                            // surface and then sent scaled to 0..1.
                            centerX = (event.getX(0) + event.getX(1)) / 2;
                            centerY = (event.getY(0) + event.getY(1)) / 2;
                            centerX = Math.max(0, Math.min(surfaceWidth, centerX));
                            centerY = Math.max(0, Math.min(surfaceHeight, centerY));
                            renderer.setViewCenter(centerX / surfaceWidth, centerY / surfaceHeight, zoomScale);

                            if (scaleListener != null) {
                                scaleListener.onScaleChanged(renderer.getScale());
                            }

                            lastPinchDistance = pinchDistance;
                        }

                    }
                    break;
            }
        }

        // The superclass decides the return value whether or not a renderer handled the touch.
        return super.onTouchEvent(event);
    }

    /**
     * 中心点变化回调
     */
    public interface OnCenterPointChangeListener {
        void onCenterPointChanged(Point[] centerPoint);
    }

    /**
     * 缩放变化回调
     */
    public interface OnScaleChangedListener {
        void onScaleChanged(float scale);
    }

    /**
     * Inner class, so it reads the view's current centerPointListener each time the renderer calls
     * it.
     */
    class CenterPointRelay implements VRRenderer.CenterPointCallback {

        @Override
        public void onCenterPointChanged(Point[] centerPoint) {
            if (centerPointListener != null) {
                centerPointListener.onCenterPointChanged(centerPoint);
            }
        }
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {

        // Fetches the sensor again if it is missing and a context is known.
        if (motionSensor == null && context != null) {
            motionSensor = MotionSensor.getInstance(context);
        }

        if (motionSensor != null) {
            // The sensor runs only for the VISIBLE state; any other visibility stops it.
            if (visibility == VISIBLE) {
                motionSensor.start();
            } else {
                motionSensor.stop();
            }
        }
        super.onVisibilityChanged(changedView, visibility);
    }


}

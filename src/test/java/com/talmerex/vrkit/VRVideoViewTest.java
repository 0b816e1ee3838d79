package com.talmerex.vrkit;

import static com.talmerex.arcvideoview.TalmeRexViewTest.touch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;

import com.talmerex.MediaPlayer.ArcMediaPlayer;
import com.talmerex.vrkit.VRConst.ControlMode;
import com.talmerex.vrkit.VRConst.RenderMode;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, qualifiers = "w640dp-h360dp-land")
public class VRVideoViewTest {
    private Activity activity;
    private VRVideoView view;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        view = new VRVideoView(activity);
        activity.setContentView(view);
        view.layout(0, 0, 1280, 720);
    }

    @After
    public void tearDown() {
        view.releaseView();
    }

    private void surface() {
        view.onSurfaceTextureAvailable(new SurfaceTexture(0), 1280, 720);
    }

    /** Job: a host hands its player to the view; the player's licence refusal reaches the host. */
    @Test
    public void setMediaPlayerAttachesTheCallersPlayer() throws Exception {
        final int[] error = new int[2];
        ArcMediaPlayer player = new ArcMediaPlayer();
        player.validate(activity, "account", "key", "token");
        player.setOnErrorListener(new ArcMediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(ArcMediaPlayer mp, int what, int extra) {
                error[0] = what;
                error[1] = extra;
                return true;
            }
        });
        view.setRenderMode(RenderMode.FULLVIEW);
        surface();
        view.setMediaPlayer(player);
        assertTrue(view.mSurfaceSet);
        player.setDataSource(activity, Uri.parse("http://127.0.0.1:8090/pano.mp4"));
        player.prepareAsync();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(8000, error[0]);
        assertEquals(2, error[1]);
    }

    /** Settings made with no surface, or between surfaces, reach each new renderer. */
    @Test
    public void modesAreKeptAndReplayedOnANewSurface() {
        view.setRenderMode(RenderMode.CINEMAVIEW3D);
        view.setControlMode(ControlMode.GYROSCOPE);
        surface();
        VRRenderer first = view.renderer;
        assertEquals(ControlMode.GYROSCOPE, first.getControlMode());
        assertEquals(2, first.views.length);
        assertEquals(ViewState.ViewMode.LeftHalf, first.views[0].mode);

        view.releaseView();
        assertNull(view.renderer);
        view.setRenderMode(RenderMode.FULLVIEW);
        surface();
        assertNotSame(first, view.renderer);
        assertEquals(ControlMode.GYROSCOPE, view.renderer.getControlMode());
        assertEquals(1, view.renderer.views.length);
        assertEquals(ViewState.ViewMode.FullSight, view.renderer.views[0].mode);
    }

    /**
     * A drag across the whole screen width turns the view 180 degrees; the camera tilts no further
     * than straight up; a pinch zooms by the span ratio within 1..4, reported to the listener.
     */
    @Test
    public void touchTurnsAndZoomsWithinLimits() {
        surface();
        Point screen = new Point();
        activity.getWindowManager().getDefaultDisplay().getSize(screen);
        final float[] reported = {0f};
        view.setOnScaleChangedListener(new VRVideoView.OnScaleChangedListener() {
            @Override
            public void onScaleChanged(float scale) {
                reported[0] = scale;
            }
        });

        view.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 0, 0));
        view.onTouchEvent(touch(MotionEvent.ACTION_MOVE, screen.x / 4f, 0));
        assertEquals(-45f, view.getRotationY(), 1e-3);
        view.onTouchEvent(touch(MotionEvent.ACTION_MOVE, screen.x / 4f, -screen.y));
        view.onTouchEvent(touch(MotionEvent.ACTION_MOVE, screen.x / 4f, -2 * screen.y));
        assertEquals(90f, view.getRotationX(), 1e-3);
        view.onTouchEvent(touch(MotionEvent.ACTION_UP, 0, 0));

        view.onTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN, 500, 300, 600, 300));
        view.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 450, 300, 650, 300));
        assertEquals(2f, view.getScale(), 1e-4);
        assertEquals(2f, reported[0], 1e-4);
        view.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 0, 300, 1000, 300));
        assertEquals(VRRenderer.MAX_SCALE, view.getScale(), 1e-4);
        view.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 495, 300, 505, 300));
        assertEquals(VRRenderer.MIN_SCALE, view.getScale(), 1e-4);

        // Gyroscope control: a drag no longer turns the view.
        view.setControlMode(ControlMode.GYROSCOPE);
        view.onTouchEvent(touch(MotionEvent.ACTION_UP, 0, 0));
        view.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 0, 0));
        view.onTouchEvent(touch(MotionEvent.ACTION_MOVE, screen.x / 2f, 0));
        assertEquals(-45f, view.getRotationY(), 1e-3);
    }

    /**
     * In a two-eye mode the eye centres are one lens spacing apart; turning the device recomputes
     * the screen size from the display, unless the host has set one.
     */
    @Test
    public void eyeViewsFollowTheDeviceRotation() {
        final Point[][] centers = {null};
        view.setOnCenterPointChangeListener(new VRVideoView.OnCenterPointChangeListener() {
            @Override
            public void onCenterPointChanged(Point[] centerPoint) {
                centers[0] = centerPoint;
            }
        });
        view.setRenderMode(RenderMode.VR3DVIEW);
        surface();
        assertEquals(2, centers[0].length);
        assertEquals(1280, centers[0][0].x + centers[0][1].x, 1);
        int landSpacing = centers[0][1].x - centers[0][0].x;

        RuntimeEnvironment.setQualifiers("w360dp-h640dp-port");
        Configuration portrait = activity.getResources().getConfiguration();
        view.onConfigurationChanged(portrait);
        int portSpacing = centers[0][1].x - centers[0][0].x;
        assertTrue(portSpacing > landSpacing);

        view.setScreenSize(0.2f, 0.1f);
        int hostSpacing = centers[0][1].x - centers[0][0].x;
        assertEquals(Math.round(1280 * VRRenderer.DEFAULT_LENS_SPACING / 0.2f), hostSpacing, 1);
        Configuration landscape = new Configuration(portrait);
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        view.onConfigurationChanged(landscape);
        assertEquals(hostSpacing, centers[0][1].x - centers[0][0].x);
    }
}

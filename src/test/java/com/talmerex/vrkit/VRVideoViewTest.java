package com.talmerex.vrkit;

import static com.talmerex.arcvideoview.TalmeRexViewTest.touch;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.opengl.Matrix;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.Surface;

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

/**
 * Robolectric starts each test on a landscape 640x360 dp display; the eye-view test switches it to
 * portrait partway through.
 */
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
        // The view is laid out at 1280x720, the same size surface() hands over, so the pixel
        // widths and eye centres asserted below are in this 1280-wide frame.
        view.layout(0, 0, 1280, 720);
    }

    @After
    public void tearDown() {
        // This also runs in tests that never create a surface or that already released it, so
        // releaseView must cope with either.
        view.releaseView();
    }

    private void surface() {
        // Tests call this only after the settings they want replayed have been made.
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
        // The surface already exists here, so attaching the player must hand it over at once.
        view.setMediaPlayer(player);
        assertTrue(view.mSurfaceSet);
        player.setDataSource(activity, Uri.parse("http://127.0.0.1:8090/pano.mp4"));
        player.prepareAsync();
        // The error arrives asynchronously; idling the main looper delivers it before the asserts.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(8000, error[0]);
        assertEquals(2, error[1]);
    }

    /** A second player takes the surface over: the first one lets it go. */
    @Test
    public void aNewPlayerTakesTheSurfaceFromTheOld() {
        final Surface[] held = new Surface[2];
        surface();
        view.setMediaPlayer(new ArcMediaPlayer() {
            @Override
            public void setSurface(Surface surface) {
                held[0] = surface;
            }
        });
        view.setMediaPlayer(new ArcMediaPlayer() {
            @Override
            public void setSurface(Surface surface) {
                held[1] = surface;
            }
        });
        // The overrides keep only the last surface each player was given, so null here means the
        // first player's last call released it.
        assertNull(held[0]);
        assertSame(view.mSurface, held[1]);
    }

    /** Settings made with no surface, or between surfaces, reach each new renderer. */
    @Test
    public void modesAreKeptAndReplayedOnANewSurface() {
        view.setRenderMode(RenderMode.CINEMAVIEW3D);
        view.setControlMode(ControlMode.GYROSCOPE);
        surface();
        VRRenderer first = view.renderer;
        assertEquals(ControlMode.GYROSCOPE, first.getControlMode());
        // A 3D cinema mode gives two eye views, with the left half first.
        assertEquals(2, first.views.length);
        assertEquals(ViewState.ViewMode.LeftHalf, first.views[0].mode);

        // The renderer is dropped, but the control mode set earlier must outlive it.
        view.releaseView();
        assertNull(view.renderer);
        view.setRenderMode(RenderMode.FULLVIEW);
        surface();
        assertNotSame(first, view.renderer);
        assertEquals(ControlMode.GYROSCOPE, view.renderer.getControlMode());
        assertEquals(1, view.renderer.views.length);
        assertEquals(ViewState.ViewMode.FullSight, view.renderer.views[0].mode);
    }

    /** Polarization asked for before the surface exists draws each eye at the full width. */
    @Test
    public void polarizationSetBeforeTheSurfaceIsApplied() {
        view.setRenderMode(RenderMode.VR3DVIEW);
        view.enablePolarization(true);
        surface();
        // With polarization on, the second eye spans the full 1280 px instead of half of it.
        assertEquals(1280, view.renderer.targetViews[1].viewportWidth);
    }

    /** Settings made while a renderer exists are kept for the next one too. */
    @Test
    public void settingsMadeWithARendererReachTheNext() {
        Bitmap image = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        float[] coords = new float[12];
        surface();
        view.setBackgroundImage(image);
        view.setVideoCoords(coords);
        view.setClearRotationFlag(false);
        view.releaseView();
        surface();
        // The clear-rotation flag was set on the first renderer, so the rotation surviving the
        // mode change below shows the flag reached the second renderer.
        view.setRotationY(30f);
        view.setRenderMode(RenderMode.CINEMAVIEW);
        assertEquals(30f, view.getRotationY(), 1e-3);
        assertSame(image, view.backgroundImage);
        assertArrayEquals(coords, view.videoCoords, 0f);
    }

    /**
     * A drag across the whole screen width turns the view 180 degrees; the camera tilts no further
     * than straight up; a pinch zooms by the span ratio within 1..4, reported to the listener.
     */
    @Test
    public void touchTurnsAndZoomsWithinLimits() {
        surface();
        Point screen = new Point();
        // Drag distances come from the display size given by the qualifiers, not from the 1280x720
        // layout.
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
        // A full-width drag is 180 degrees, so a quarter width is 45 degrees; a rightward drag
        // gives a negative value.
        assertEquals(-45f, view.getRotationY(), 1e-3);
        view.onTouchEvent(touch(MotionEvent.ACTION_MOVE, screen.x / 4f, -screen.y));
        view.onTouchEvent(touch(MotionEvent.ACTION_MOVE, screen.x / 4f, -2 * screen.y));
        // Dragging up by one and then two screen heights stops at 90 degrees instead of going past
        // straight up.
        assertEquals(90f, view.getRotationX(), 1e-3);
        view.onTouchEvent(touch(MotionEvent.ACTION_UP, 0, 0));

        view.onTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN, 500, 300, 600, 300));
        view.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 450, 300, 650, 300));
        // The finger span goes from 100 to 200 px, a ratio of 2.
        assertEquals(2f, view.getScale(), 1e-4);
        assertEquals(2f, reported[0], 1e-4);
        view.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 0, 300, 1000, 300));
        // A span of 1000 px is ten times the starting 100, well past the upper limit.
        assertEquals(VRRenderer.MAX_SCALE, view.getScale(), 1e-4);
        view.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 495, 300, 505, 300));
        // A span of 10 px is a tenth of the start, below the lower limit.
        assertEquals(VRRenderer.MIN_SCALE, view.getScale(), 1e-4);

        // Gyroscope control: a drag no longer turns the view.
        view.setControlMode(ControlMode.GYROSCOPE);
        // Lifting ends the pinch, so the next down starts a plain drag.
        view.onTouchEvent(touch(MotionEvent.ACTION_UP, 0, 0));
        view.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 0, 0));
        // Under touch control, a half-width drag would add 90 degrees.
        view.onTouchEvent(touch(MotionEvent.ACTION_MOVE, screen.x / 2f, 0));
        assertEquals(-45f, view.getRotationY(), 1e-3);

        // A cleared listener hears no more pinches.
        view.setOnScaleChangedListener(null);
        view.onTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN, 500, 300, 600, 300));
        view.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 450, 300, 650, 300));
        // The last pinch heard is still reported; the new pinch to 2 reached no listener.
        assertEquals(VRRenderer.MIN_SCALE, reported[0], 1e-4);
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
        // The two centres lie symmetrically about x = 640 in the 1280-wide frame, within 1 px.
        assertEquals(1280, centers[0][0].x + centers[0][1].x, 1);
        int landSpacing = centers[0][1].x - centers[0][0].x;

        RuntimeEnvironment.setQualifiers("w360dp-h640dp-port");
        Configuration portrait = activity.getResources().getConfiguration();
        view.onConfigurationChanged(portrait);
        int portSpacing = centers[0][1].x - centers[0][0].x;
        // The portrait display is physically narrower, so the same lens spacing covers more
        // pixels.
        assertTrue(portSpacing > landSpacing);

        view.setScreenSize(0.2f, 0.1f);
        int hostSpacing = centers[0][1].x - centers[0][0].x;
        // Spacing in pixels is the width times the lens spacing over the screen width in metres;
        // for example, a 0.05 spacing gives 1280 * 0.05 / 0.2 = 320 px.
        assertEquals(Math.round(1280 * VRRenderer.DEFAULT_LENS_SPACING / 0.2f), hostSpacing, 1);
        Configuration landscape = new Configuration(portrait);
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        view.onConfigurationChanged(landscape);
        // A size the host set is kept through orientation changes.
        assertEquals(hostSpacing, centers[0][1].x - centers[0][0].x);
    }

    /** An eye moved sideways and looking straight ahead sees the point ahead of it in the middle. */
    @Test
    public void anEyeOffsetLooksStraightAhead() {
        ViewState eye = new ViewState();
        eye.setCamera(0f, 0.03f, 0f, 0f, 0.03f, 0f, 1f, ViewState.ViewMode.FullSight);
        eye.setSource(0.063f, 0.045f, 0.05f, 0.12f, 0.07f);
        float[] ahead = new float[4];
        // The point lies at x = 0.03, one unit ahead with w = 1. Clip x over w must be 0, the
        // centre of the eye's view.
        Matrix.multiplyMV(ahead, 0, eye.getEyeMatrix(true), 0, new float[] {0.03f, 0f, 1f, 1f}, 0);
        assertEquals(0f, ahead[0] / ahead[3], 1e-5);
    }

    /** The 180-degree renderer turns the sphere by the model matrix, as the others do. */
    @Test
    public void pano180TurnsTheSphereByTheModel() {
        Pano180SubRenderer pano = new Pano180SubRenderer();
        pano.buildBuffers();
        float[] world = new float[16];
        Matrix.setRotateM(world, 0, 30f, 0f, 1f, 0f);
        pano.draw(new ViewState(), world, new float[16]);
        // vertexMatrix must equal the model matrix exactly, so draw adds no turn of its own.
        assertArrayEquals(world, pano.vertexMatrix, 1e-6f);
    }

    /** A half-mode quad has coordinates for each eye without a stereo mode change. */
    @Test
    public void halfModeMeshHasEyeCoordinates() {
        StereoMesh mesh = new StereoMesh(StereoMesh.MODE_HALF);
        mesh.buildBuffers();
        mesh.selectTexCoords(ViewState.ViewMode.RightHalf);
        // The right eye's first u starts at the middle of the frame.
        assertEquals(0.5f, mesh.activeTexCoords.get(0), 0f);
    }

    /** Below 180 degrees each fisheye ring still goes all the way round the image centre. */
    @Test
    public void narrowFisheyeRingsGoAllRound() {
        // Generation and readback are static, so the coordinates read are those this call left
        // behind.
        SphereMesh.SphereData.generateSphere(90f, 0.5f, 0.5f, 0.5f);
        float[] tex = SphereMesh.SphereData.getTextureCoords();
        int first = 1 + 49 * 50; // the outer ring's first vertex; first + 25 is half a turn on
        // Opposite points on a ring centred at v = 0.5 have v values of 0.5 + r and 0.5 - r, which
        // sum to 1.
        assertEquals(1f, tex[2 * first + 1] + tex[2 * (first + 25) + 1], 1e-5);
    }

    /** The cinema background passed again, after it was redrawn, is kept and not recycled. */
    @Test
    public void cinemaKeepsABackgroundPassedAgain() {
        CinemaRenderer cinema = new CinemaRenderer();
        Bitmap image = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        cinema.setBitmap(image);
        // Passing the same bitmap a second time must not recycle it as if it were an old one.
        cinema.setBitmap(image);
        assertFalse(image.isRecycled());
    }
}

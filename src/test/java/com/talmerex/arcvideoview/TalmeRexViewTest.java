package com.talmerex.arcvideoview;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TalmeRexViewTest {
    private TalmeRexView view;

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        view = new TalmeRexView(activity);
        activity.setContentView(view);
        // All the fit and zoom numbers in this class rest on this 1080x1920 size.
        view.layout(0, 0, 1080, 1920);
    }

    /** Job: a host sets a source with its listeners; the player's licence refusal reaches it. */
    @Test
    public void setVideoUriEndsAtTheLicenceRefusal() {
        final int[] error = new int[2];
        final boolean[] prepared = {false};
        view.setOnErrorListener(new TalmeRexView.OnErrorListener() {
            @Override
            public boolean onError(int what, int extra) {
                error[0] = what;
                error[1] = extra;
                return true;
            }
        });
        view.setOnPreparedListener(new TalmeRexView.OnPreparedListener() {
            @Override
            public boolean onPrepared() {
                prepared[0] = true;
                return true;
            }
        });
        // The view is on screen first, so the player gets the GL renderer's texture.
        view.onSurfaceTextureAvailable(new SurfaceTexture(0), 1080, 1920);
        view.setVideoURI(Uri.parse("http://127.0.0.1:8090/video.mp4"), "account", "key", "token");
        // The texture exists as soon as a source is set, before the looper runs.
        assertNotNull(view.glRender.getTextures()[0]);
        // The refusal is posted, so it reaches the listener only when the looper runs.
        shadowOf(Looper.getMainLooper()).idle();

        assertArrayEquals(new int[] {8000, 2}, error);
        assertFalse(prepared[0]);
        assertFalse(view.isPlaying());
        assertEquals(0, view.getDuration());
        view.stopPlayback();
        // Stopping playback also drops the GL renderer.
        assertNull(view.glRender);
    }

    /** Records the what of each error the view reports. */
    private List<Integer> errors() {
        final List<Integer> errors = new ArrayList<>();
        view.setOnErrorListener(new TalmeRexView.OnErrorListener() {
            @Override
            public boolean onError(int what, int extra) {
                errors.add(what);
                return true;
            }
        });
        return errors;
    }

    /** A new source stops and releases the earlier player, so only the last one reports. */
    @Test
    public void aNewSourceReleasesTheEarlierPlayer() {
        List<Integer> errors = errors();
        view.setVideoPath("http://127.0.0.1:8090/a.mp4", "account", "key", "token");
        view.setVideoURI(Uri.parse("http://127.0.0.1:8090/b.mp4"), "account", "key", "token");
        view.setVideoPath("http://127.0.0.1:8090/c.mp4", "account", "key", "token");
        shadowOf(Looper.getMainLooper()).idle();
        // The first two players are released before they report, so only the third one's refusal
        // arrives.
        assertEquals(Arrays.asList(8000), errors);
    }

    /** A source that cannot be opened is reported at once and not prepared. */
    @Test
    public void aSourceThatCannotBeOpenedIsReported() {
        List<Integer> errors = errors();
        view.setVideoPath("/no/such/video.mp4", "account", "key", "token");
        view.setVideoURI(Uri.parse("file:///no/such/video.mp4"), "account", "key", "token");
        shadowOf(Looper.getMainLooper()).idle();
        int unknown = TalmeRexView.MEDIA_ERROR_UNKNOWN;
        // Both a missing path and a missing file URI are reported right away, before any licence
        // check.
        assertEquals(Arrays.asList(unknown, unknown), errors);
        assertEquals(TalmeRexView.PlayerState.ERROR, view.state);
    }

    /** A touch event with a pointer at each (x, y) pair. */
    public static MotionEvent touch(int action, float... xy) {
        // An odd count drops the last value.
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xy[2 * i];
            coords[i].y = xy[2 * i + 1];
        }
        // The action carries no pointer index, so ACTION_POINTER_DOWN refers to pointer 0.
        return MotionEvent.obtain(0, 0, action, n, props, coords, 0, 0, 1f, 1f, 0, 0, 0, 0);
    }

    private float[] transform() {
        float[] v = new float[9];
        view.getTransform(null).getValues(v);
        return v;
    }

    /**
     * The fit of a 1280x720 frame in a 1080x1920 view is 1080x604 (rounded down to 4); pinching
     * zooms about the fingers' midpoint, pinching below the fit snaps back to it, and a drag only
     * moves while the zoomed video still covers the view.
     */
    @Test
    public void zoomStopsAtTheFitAndDragStaysInsideTheVideo() {
        view.enableMoveZoom(true);
        view.onSurfaceTextureAvailable(new SurfaceTexture(0), 1080, 1920);
        view.setVideoSize(1280, 720);
        float[] fit = transform();
        assertEquals(1f, fit[Matrix.MSCALE_X], 1e-4);
        // The frame is scaled to the 1080 width: 720 * 1080 / 1280 = 607.5, rounded down to a
        // multiple of 4 gives 604, stretched against the 1920 height.
        assertEquals(604f / 1920f, fit[Matrix.MSCALE_Y], 1e-4);

        // Drag at the fit does nothing.
        view.onTouch(view, touch(MotionEvent.ACTION_DOWN, 500, 900));
        view.onTouch(view, touch(MotionEvent.ACTION_MOVE, 700, 900));
        // At the fit the video is no wider than the view, so a move has nowhere to go.
        assertArrayEquals(fit, transform(), 1e-4f);

        // Pinch out: the span doubles about the midpoint (540, 960).
        view.onTouch(view, touch(MotionEvent.ACTION_POINTER_DOWN, 440, 960, 640, 960));
        view.onTouch(view, touch(MotionEvent.ACTION_MOVE, 340, 960, 740, 960));
        assertTrue(view.isInZoomingStatus());
        float[] zoomed = transform();
        assertEquals(2f, zoomed[Matrix.MSCALE_X], 1e-4);
        // The span goes from 200 to 400, a factor of 2 about x = 540: 540 - 2 * 540 = -540.
        assertEquals(-540f, zoomed[Matrix.MTRANS_X], 1e-3);
        view.onTouch(view, touch(MotionEvent.ACTION_UP, 740, 960));

        // One finger: right by 300 is allowed (x stays within [-1080, 0]), then 400 more is not.
        view.onTouch(view, touch(MotionEvent.ACTION_DOWN, 100, 960));
        view.onTouch(view, touch(MotionEvent.ACTION_MOVE, 400, 960));
        // -540 + 300 = -240, still inside [-1080, 0] for a 2160-wide video in a 1080 view.
        assertEquals(-240f, transform()[Matrix.MTRANS_X], 1e-3);
        view.onTouch(view, touch(MotionEvent.ACTION_MOVE, 800, 960));
        // A further 400 would give +160; the move is refused whole rather than clamped to 0.
        assertEquals(-240f, transform()[Matrix.MTRANS_X], 1e-3);
        view.onTouch(view, touch(MotionEvent.ACTION_UP, 800, 960));

        // Pinch in past the fit: back to the saved fit.
        view.onTouch(view, touch(MotionEvent.ACTION_POINTER_DOWN, 140, 960, 940, 960));
        // The span falls from 800 to 80, a factor of 0.1, so the scale would go to 0.2, below the
        // fit.
        view.onTouch(view, touch(MotionEvent.ACTION_MOVE, 500, 960, 580, 960));
        assertFalse(view.isInZoomingStatus());
        assertArrayEquals(fit, transform(), 1e-4f);

        // While move and zoom is on, callers cannot set the transform.
        view.setTransform(new Matrix());
        assertArrayEquals(fit, transform(), 1e-4f);
    }

    /** Parsing an ad list closes its file. */
    @Test
    public void parseAdXmlClosesItsFile() throws Exception {
        File xml = File.createTempFile("ads", ".xml");
        xml.deleteOnExit();
        Files.write(xml.toPath(), "<Ads><Ad><URL>ad.mp4</URL></Ad></Ads>".getBytes("UTF-8"));
        AdXmlParser parser = new AdXmlParser();
        AdXmlParser.AdList ads = parser.newAdList();
        // The warm-up parse loads classes first, so descriptors they open are counted in both
        // readings below.
        parser.parseAdXml(xml.getPath(), parser.newAdList()); // loads the parser's classes first
        // Counts the process's open file descriptors on Linux; an unclosed file would leave one
        // more after parsing.
        int open = new File("/proc/self/fd").list().length;
        assertEquals(parser.RESULT_OK, parser.parseAdXml(xml.getPath(), ads));
        assertEquals(1, ads.ads.size());
        assertEquals(open, new File("/proc/self/fd").list().length);
    }
}

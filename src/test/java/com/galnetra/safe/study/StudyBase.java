package com.galnetra.safe.study;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.galnetra.safe.R;
import com.galnetra.safe.ServerTest;
import com.galnetra.safe.activity.MainActivity;
import com.galnetra.safe.util.SPUtil;
import com.galnetra.safe.util.UrlUtil;
import com.zhy.http.okhttp.callback.StringCallback;

import org.json.JSONObject;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import cn.dranora.commonlibrary.utils.NetUtils;
import okhttp3.Call;

import static org.robolectric.Shadows.shadowOf;

/**
 * Study-flow tests: seed accounts of SafeServer, logged in as the app does, a camera that gives a
 * real JPEG frame (Robolectric's camera gives an empty one), sounds known to the media player.
 */
@Config(shadows = StudyBase.PhotoCamera.class)
public abstract class StudyBase extends ServerTest {
    /**
     * Seed account used for the login and as the key of every server query in the tests.
     */
    static final String A = "420102199001011234";
    Application app;

    @Implements(Camera.class)
    public static class PhotoCamera extends ShadowCamera {
        @Implementation
        protected void takePicture(Camera.ShutterCallback s, Camera.PictureCallback raw, Camera.PictureCallback jpeg) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // A blank 64x48 bitmap as JPEG at quality 80 gives a non-empty frame the app can save
            // and upload.
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, out);
            // Only the JPEG callback is called; the shutter and raw callbacks and the camera
            // argument are left out.
            jpeg.onPictureTaken(out.toByteArray(), null);
        }
    }

    @Before
    public void arrange() {
        // Clears what earlier tests left on the server, so counts such as photos(A) start from
        // nothing.
        server.reset();
        app = RuntimeEnvironment.getApplication();
        // Every source reports a 1000 ms duration and is prepared with no delay.
        ShadowMediaPlayer.setMediaInfoProvider(d -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // With the camera feature and these permissions granted, the photo screens go straight to
        // the camera instead of stopping at a request.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** Logs in (seed account A) as LoginActivity does and keeps what the study screens read. */
    void login() throws Exception {
        final String[] resp = {null};
        Map<String, String> map = new HashMap<>();
        map.put("strIdCard", A);
        map.put("strPwd", "123456");
        NetUtils.getDataFromServerByJson(app, UrlUtil.Login, map, new StringCallback() {
            @Override
            public void onError(Call call, Exception e, int id) {
                // An error ends the wait too; the "data" lookup on "{}" then throws, so a failed
                // login fails the test instead of hanging it.
                resp[0] = "{}";
            }

            @Override
            public void onResponse(String response, int id) {
                resp[0] = response;
            }
        });
        waitFor(() -> resp[0] != null);
        JSONObject data = new JSONObject(resp[0]).getJSONObject("data");
        SPUtil.putString(app, "token", data.getString("Token"));
        SPUtil.putString(app, "CheckTimeLen", data.getString("CheckTimeLen"));
        // Set as the login screen sets it, so the study screens find it.
        SPUtil.putString(app, "main_flag", "1");
    }

    static void idle(int seconds) {
        // Advances the looper's fake clock by the given seconds and runs every task that falls
        // due; 0 runs only what is already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** The folder on shared storage where the photo checks save their shots. */
    static java.io.File photoFolder() {
        return new java.io.File(android.os.Environment.getExternalStorageDirectory(), "MyEducation");
    }

    /** Waits for the next screen that the app starts, and checks which one it is. */
    Intent next(Class<? extends Activity> cls) throws Exception {
        final Intent[] next = {null};
        // (the permission request goes out as a screen of the system's, without a component)
        waitFor(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null && next[0].getComponent() != null);
        org.junit.Assert.assertEquals(cls.getName(), next[0].getComponent().getClassName());
        return next[0];
    }

    <T extends Activity> T open(Class<T> cls, Intent intent) {
        // setClass replaces any component already on the intent.
        return launch(cls, intent.setClass(app, cls));
    }

    /** The home screen with the course plan (Main2) loaded. */
    MainActivity home() throws Exception {
        MainActivity home = open(MainActivity.class, new Intent());
        final ListView list = home.findViewById(R.id.list);
        // More than one row, because row 0 is the pull-to-refresh header.
        waitFor(() -> list.getAdapter().getCount() > 1);
        return home;
    }

    /** Taps row i of the plan list (row 0 of the ListView is its pull-to-refresh header). */
    static void tap(MainActivity home, int i) {
        ((ListView) home.findViewById(R.id.list)).performItemClick(null, i + 1, 0);
    }

    /** Opens the 安全培训 tab (a chapter list) and taps its row i; returns the list. */
    static RecyclerView tapChapterRow(MainActivity home, int i) throws Exception {
        ((TextView) ((ViewGroup) home.findViewById(R.id.tabs)).getChildAt(1)).performClick();
        final RecyclerView rv = home.findViewById(R.id.recyclerView);
        waitFor(() -> rv.getAdapter().getItemCount() > 0);
        // Scrolls, then idles so the row is laid out; without that,
        // findViewHolderForAdapterPosition can return null for a row off screen.
        rv.scrollToPosition(i);
        idle(0);
        rv.findViewHolderForAdapterPosition(i).itemView.performClick();
        return rv;
    }

    static AlertDialog dialog() throws Exception {
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Keys are the upload's fileType codes; the key type is Object so a value read from a photo
     * map can be looked up directly.
     */
    static final java.util.Map<Object, String> PROMPTS = new java.util.HashMap<>();
    static {
        PROMPTS.put("31", "请向上抬头");
        PROMPTS.put("32", "请向下低头");
        PROMPTS.put("34", "请向右转脸");
        PROMPTS.put("33", "请向左转脸");
    }
}

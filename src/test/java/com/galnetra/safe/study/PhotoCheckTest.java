/*
 * Drives the photo-check screens end to end against the test server: the check before the player,
 * the sign-out check that follows leaving the player, and uploads that fail. Each test logs in
 * first, then sets server behaviour and shared preferences, opens screens from the intents the app
 * starts, and advances the main looper so the camera timers fire. Assertions read the started
 * intents, toasts, view text and what the server recorded.
 */
package com.galnetra.safe.study;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.galnetra.safe.R;
import com.galnetra.safe.activity.MainActivity;
import com.galnetra.safe.activity.MyHuoActivity;
import com.galnetra.safe.activity.MyHuoBackActivity;
import com.galnetra.safe.activity.MyHuoCActivity;
import com.galnetra.safe.activity.v2.DHPlay0Activity;
import com.galnetra.safe.util.CodeUtil;
import com.galnetra.safe.util.SPUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 11: the photo check before the player, the sign-out photo after it, and failed uploads. */
@RunWith(RobolectricTestRunner.class)
public class PhotoCheckTest extends StudyBase {

    /** Both shots of a photo check: front face after 6 s, the head movement after 8 more. */
    static void capture() {
        // The first shot, six seconds of looper time after the screen opens.
        idle(6);
        // The second shot comes eight seconds after the first, so a whole check takes fourteen
        // seconds of looper time.
        idle(8);
    }

    @Test
    public void photoBeforePlayerThenCaptchaStartSubmitsWithoutSignOutPhoto() throws Exception {
        login();
        // Check method 2 routes this video through the photo check instead of the captcha.
        server.setCheckMethod("SP01", 2);
        server.setCheckPos("SP01", 2); // this photo check asks for a sign-out photo too
        MainActivity home = home();
        // The returned list is kept so that the same row can be tapped again later in the test.
        final RecyclerView rv = tapChapterRow(home, 2); // V1012, 300 of 900 s watched
        // Opens the check screen with the exact intent the app started, so it sees the same
        // extras.
        open(MyHuoCActivity.class, next(MyHuoCActivity.class));
        capture();
        Intent play = next(DHPlay0Activity.class);
        assertFalse(photoFolder().exists()); // the shots went up: none stays on shared storage
        Map<String, Object> photo = server.photos(A).get(0);
        assertEquals("V1012", photo.get("vid"));
        // The uploaded file type must be one of the four head-movement codes in PROMPTS, which is
        // the second shot of the check.
        assertTrue(PROMPTS.containsKey(photo.get("fileType")));
        assertTrue(play.getStringExtra("DHUrl").endsWith("/video/V1012.mp4"));
        assertEquals(300, play.getIntExtra("looked", -1));
        // The check position set on the server is stored locally, where the player reads it when
        // it is left.
        assertEquals(2, SPUtil.getInt(app, "CheckPos"));
        DHPlay0Activity player = open(DHPlay0Activity.class, play);
        assertEquals("从业人员的权利和义务", ((TextView) player.findViewById(R.id.name)).getText().toString());

        server.setCheckMethod("SP01", 1); // the same video, now with the captcha
        // The row is tapped again on the list kept from the first pass, so the home screen is not
        // reloaded.
        rv.findViewHolderForAdapterPosition(2).itemView.performClick();
        AlertDialog captcha = StudyBase.dialog();
        ((TextView) captcha.findViewById(R.id.et)).setText(CodeUtil.getInstance().getCode());
        captcha.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        play = next(DHPlay0Activity.class);
        assertEquals("V1012", play.getStringExtra("vid"));
        assertEquals(300, play.getIntExtra("looked", -1));
        assertEquals("SafeTrain", play.getStringExtra("vtype"));
        assertTrue(play.getStringExtra("DHUrl").endsWith("/video/V1012.mp4"));
        player = open(DHPlay0Activity.class, play);
        assertEquals("从业人员的权利和义务", ((TextView) player.findViewById(R.id.name)).getText().toString());
        // Simulates the player's progress broadcast: 420 s on row 2, which started at 300 s.
        app.sendBroadcast(new Intent("安全培训").putExtra("progress", 420).putExtra("p_position", 2));
        // Runs the broadcast receivers before the back button is pressed.
        idle(0);
        player.findViewById(R.id.back).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // 420 − 300 = 120 seconds counted, even though CheckPos is 2.
        waitFor(() -> "提交成功，本次计入学时120秒".equals(toast()));
        assertNull(shadowOf(app).getNextStartedActivity()); // no sign-out photo (MyHuoBackActivity)
        final TextView learned = rv.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.time1);
        // 420 seconds shown as minutes and seconds gives 07:00.
        waitFor(() -> "07:00".equals(learned.getText().toString()));
    }

    @Test
    public void signOutPhotoSubmitsPeriod() throws Exception {
        login();
        // Presets what the player reads on leaving: the check position, the start point (300) and
        // the current point (400).
        SPUtil.putInt(app, "CheckPos", 2);
        SPUtil.putInt(app, "lookedstart", 300);
        SPUtil.putInt(app, "now_length", 400);
        DHPlay0Activity player = open(DHPlay0Activity.class, new Intent().putExtra("vid", "V1012")
                .putExtra("flag", "1").putExtra("DHUrl", "http://127.0.0.1/v.mp4").putExtra("vtype", "SafeTrain"));
        player.findViewById(R.id.back).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the confirmed leave run before the next started screen is looked for.
        idle(0);
        Intent back = next(MyHuoBackActivity.class);
        // The period is now_length minus lookedstart: 400 − 300 = 100.
        assertEquals("100", back.getStringExtra("period"));
        assertEquals("安全培训", back.getStringExtra("action"));
        MyHuoBackActivity check = open(MyHuoBackActivity.class, back);
        capture();
        waitFor(() -> "签退成功，本次计入学时100秒".equals(toast()));
        assertTrue(check.isFinishing());
        assertFalse(photoFolder().exists());
        assertEquals("signout", server.photos(A).get(0).get("kind"));
        // After sign-out the server holds the current point, 400, for this video.
        assertEquals(400, server.watched(A, "V1012"));
    }

    @Test
    public void failedUploadsAskAgainOrRollBack() throws Exception {
        login();
        // With sessions expired, each upload fails with the expired-login message asserted below.
        server.expireSessions();
        MyHuoCActivity check = open(MyHuoCActivity.class, new Intent().putExtra("vid", "V1012").putExtra("flag", "1"));
        capture();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog failed = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("登录已过期，请重新登录", shadowOf(failed).getMessage().toString());
        // The positive button retries the check on the same screen.
        failed.getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // 重新识别
        idle(0);
        // A retry restarts at the front-face prompt.
        assertEquals("请正面对准手机屏幕拍照", ((TextView) check.findViewById(R.id.ttt)).getText().toString());

        // An array, so the anonymous receiver can write the value the wait condition reads.
        final int[] progress = {-1};
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                progress[0] = intent.getIntExtra("progress", -1);
            }
        }, new IntentFilter("安全培训"));
        SPUtil.putInt(app, "lookedstart", 300);
        MyHuoBackActivity back = open(MyHuoBackActivity.class, new Intent().putExtra("vid", "V1012")
                .putExtra("period", "100").putExtra("action", "安全培训").putExtra("p_position", 2));
        capture();
        // The failed sign-out broadcasts the start point, 300, back, so the 100-second period is
        // not counted.
        waitFor(() -> progress[0] == 300);
        assertTrue(back.isFinishing());
        // Neither failed upload left a photo on the server.
        assertTrue(server.photos(A).isEmpty());
    }

    @Test
    public void failedCheckAfterLeavingTheScreenAsksAgain() throws Exception {
        login();
        server.expireSessions();
        // Both check screens must recover the same way.
        for (Class<? extends Activity> cls : Arrays.asList(MyHuoActivity.class, MyHuoCActivity.class)) {
            Activity check = open(cls, new Intent().putExtra("vid", "V1012").putExtra("flag", "1"));
            // Keeping the earlier dialog lets the wait below detect a new one instead of the
            // dialog from the first loop pass.
            final AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
            synchronized (server) { // the server answers the upload only once the screen is left
                capture();
                stop(check);
            }
            waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != before);
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick(); // 重新识别
            idle(0);
            // The retry works even though the screen had been stopped when the failure arrived.
            assertEquals("请正面对准手机屏幕拍照", ((TextView) check.findViewById(R.id.ttt)).getText().toString());
        }
    }

    @Test
    public void photoThatCannotBeSavedEndsTheCheck() throws Exception {
        login();
        assertTrue(photoFolder().createNewFile()); // a file where the photo folder goes: no photo can be saved
        MyHuoActivity check = open(MyHuoActivity.class, new Intent().putExtra("vid", "V1012").putExtra("flag", "1"));
        // Only the first shot is reached; saving it fails.
        idle(6);
        assertEquals("保存照片失败，请在手机应用权限管理软件中打开存储权限。", toast());
        assertTrue(check.isFinishing());
        // The sign-out check ends in the same way when its shot cannot be saved.
        MyHuoBackActivity back = open(MyHuoBackActivity.class, new Intent().putExtra("vid", "V1012")
                .putExtra("period", "100").putExtra("action", "安全培训"));
        idle(6);
        assertTrue(back.isFinishing());
    }
}

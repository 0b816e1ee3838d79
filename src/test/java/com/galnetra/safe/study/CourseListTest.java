/*
 * Taps courses in the home's plan list, chapter list and FrontActivity list, and checks what each
 * tap leads to. These include a daily-limit or finished toast, a purchase offer, a captcha dialog,
 * the photo check MyHuoCActivity, or the liveness check MyHuoActivity. The checks then lead on to
 * DHPlay0Activity. Each test logs in first, changes server or SharedPreferences state before the
 * tap it affects, and then checks the extras of the intent that was started. The shared helpers
 * are login, home, tap, tapChapterRow, dialog, next, idle and toast.
 */
package com.galnetra.safe.study;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.galnetra.safe.R;
import com.galnetra.safe.activity.FrontActivity;
import com.galnetra.safe.activity.MainActivity;
import com.galnetra.safe.activity.MyHuoActivity;
import com.galnetra.safe.activity.MyHuoCActivity;
import com.galnetra.safe.activity.PayActivity;
import com.galnetra.safe.activity.v2.DHPlay0Activity;
import com.galnetra.safe.adapter.VideoListAdapter;
import com.galnetra.safe.util.CodeUtil;
import com.galnetra.safe.util.SPUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 9 (and 12) from the home screen's lists: GetPeriod, then the identity check by CheckMethod. */
@RunWith(RobolectricTestRunner.class)
public class CourseListTest extends StudyBase {

    @Test
    public void captchaOpensPlayer() throws Exception {
        login();
        SPUtil.putString(app, "CheckTimeLen", "2-5"); // a random check between 2 and 5 minutes
        // The stale videotitle must be replaced: the player intent below carries the tapped
        // course's own title.
        SPUtil.putString(app, "videotitle", "危险货物运输安全"); // left by an earlier course
        MainActivity home = home();
        tap(home, 0); // SP01, CheckMethod 1
        AlertDialog dialog = dialog();
        EditText et = dialog.findViewById(R.id.et);
        // A wrong code leaves the dialog open, shows 验证码错误, and starts no activity. The code from
        // CodeUtil is then accepted.
        et.setText("0000");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        assertEquals("验证码错误", toast());
        assertNull(shadowOf(app).getNextStartedActivity());
        et.setText(CodeUtil.getInstance().getCode());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent play = next(DHPlay0Activity.class);
        assertEquals("SP01", play.getStringExtra("vid"));
        assertEquals("2", play.getStringExtra("flag")); // the video ends before today's limit: no limit close
        // The watched position of 900 goes both into the "looked" extra and into the lookedstart
        // preference.
        assertEquals(900, play.getIntExtra("looked", -1));
        assertEquals(900, SPUtil.getInt(app, "lookedstart"));
        assertEquals("安全生产法律法规", play.getStringExtra("videotitle"));
    }

    @Test
    public void periodStopsAtLimitAndFinished() throws Exception {
        login();
        MainActivity home = home();
        // With V1012 fully watched, the tap reports that the video is finished. Once the day's
        // learned time is also set to 7200, the same tap reports the daily limit instead. Neither
        // tap starts a screen.
        server.setWatched(A, "V1012", 900);
        tap(home, 0);
        waitFor(() -> "该视频已经学完".equals(toast()));
        server.setDayLearned(A, 7200);
        tap(home, 0);
        waitFor(() -> "今天学习达到上限".equals(toast()));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void unpaidCourseOffersPurchase() throws Exception {
        login();
        MainActivity home = home();
        tap(home, 3); // SP04, not bought
        // Confirming the purchase offer for the unbought SP04 opens PayActivity. Its first content
        // view reports that the payment is not complete.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        PayActivity pay = open(PayActivity.class, next(PayActivity.class));
        TextView text = (TextView) ((ViewGroup) pay.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("支付未完成，课程尚未购买", text.getText().toString());
    }

    @Test
    public void livenessAsksForCameraThenUploads() throws Exception {
        // The camera starts out denied, so the liveness check must first request the permission
        // from the home.
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        login();
        MainActivity home = home();
        tap(home, 2); // SP03, CheckMethod 3
        waitFor(() -> shadowOf(home).getLastRequestedPermission() != null);
        ShadowActivity.PermissionsRequest asked = shadowOf(home).getLastRequestedPermission();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // A new int array holds only 0, which is PERMISSION_GRANTED, so every requested permission
        // is reported as granted.
        int[] granted = new int[asked.requestedPermissions.length];
        home.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, granted);
        MyHuoActivity check = open(MyHuoActivity.class, next(MyHuoActivity.class));
        TextView prompt = check.findViewById(R.id.ttt);
        assertEquals("请正面对准手机屏幕拍照", prompt.getText().toString());
        idle(6);
        // Reads the prompt after the first step. The single uploaded photo's fileType must map
        // through PROMPTS to this same prompt.
        String turn = prompt.getText().toString();
        idle(8);
        Intent play = next(DHPlay0Activity.class);
        assertEquals("SP03", play.getStringExtra("vid"));
        assertEquals(1, server.photos(A).size());
        assertEquals(turn, PROMPTS.get(server.photos(A).get(0).get("fileType")));
        // After upload, no photo folder remains, and the check position is stored as 120.
        assertFalse(photoFolder().exists()); // the shots went up: none stays on shared storage
        assertEquals(120, SPUtil.getInt(app, "CheckPos"));
    }

    @Test
    public void chapterListLivenessAsksForCameraThenPlaysThatVideo() throws Exception {
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        login();
        MainActivity home = home();
        tapChapterRow(home, 7); // chapter SP03 (CheckMethod 3), video V1031
        waitFor(() -> shadowOf(home).getLastRequestedPermission() != null);
        ShadowActivity.PermissionsRequest asked = shadowOf(home).getLastRequestedPermission();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        home.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[asked.requestedPermissions.length]);
        open(MyHuoActivity.class, next(MyHuoActivity.class));
        idle(6);
        idle(8);
        Intent play = next(DHPlay0Activity.class);
        assertEquals("V1031", play.getStringExtra("vid"));
        assertEquals("SafeTrain", play.getStringExtra("vtype"));
        assertTrue(play.getStringExtra("DHUrl").endsWith("/video/V1031.mp4"));
        DHPlay0Activity player = open(DHPlay0Activity.class, play);
        // Before playing, the player shows the chapter video's name, and MoreReceiver holds the
        // chapter list's label.
        assertEquals("事故现场处置", ((TextView) player.findViewById(R.id.name)).getText().toString());
        assertEquals("安全培训", SPUtil.getString(app, "MoreReceiver"));
    }

    @Test
    public void reopenedVideosKeepOneProgressReceiverEachTillTheHomeCloses() throws Exception {
        login();
        server.setCheckMethod("SP01", 2); // the photo check, started at once
        MainActivity home = home();
        // Opens the same course twice from each list. There must still be one progress receiver
        // per list rather than one per opening, and closing the home must remove both.
        for (int i = 0; i < 2; i++) {
            tap(home, 0);
            next(MyHuoCActivity.class);
            tapChapterRow(home, 2);
            next(MyHuoCActivity.class);
        }
        Intent progress = new Intent("安全培训");
        assertEquals(2, shadowOf(app).getReceiversForIntent(progress).size()); // the plan list's, the chapter list's
        closeScreens();
        assertEquals(0, shadowOf(app).getReceiversForIntent(progress).size());
    }

    @Test
    public void chapterListAndFrontListOpenPhotoCheck() throws Exception {
        login();
        server.setCheckMethod("SP01", 2);
        MainActivity home = home();
        RecyclerView chapters = tapChapterRow(home, 2); // chapter SP01, video V1012
        Intent photo = next(MyHuoCActivity.class);
        assertEquals("V1012", photo.getStringExtra("vid"));
        // The photo check receives the chapter video's id, a watched position of 300, and its type
        // and name.
        assertEquals(300, photo.getIntExtra("looked", -1));
        assertEquals("2", photo.getStringExtra("flag")); // the video ends before today's limit
        assertEquals("SafeTrain", photo.getStringExtra("vtype"));
        assertEquals("从业人员的权利和义务", photo.getStringExtra("videoName"));
        // a chapter sent without its total length shows its number of videos
        ((VideoListAdapter) chapters.getAdapter()).mItems.get(0).setChapterTotalTL("");
        chapters.getAdapter().notifyItemChanged(0);
        chapters.scrollToPosition(0);
        idle(1);
        View title = chapters.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("2节", ((TextView) title.findViewById(R.id.subTitle)).getText().toString());

        FrontActivity front = open(FrontActivity.class, new Intent().putExtra("flags", "岗前"));
        RecyclerView frontList = front.findViewById(R.id.moreone);
        waitFor(() -> frontList.getAdapter().getItemCount() > 1);
        idle(0);
        // Row 0 of the 岗前 list is PP01. Its CheckMethod 2 opens the photo check with a watched
        // position of 120.
        frontList.findViewHolderForAdapterPosition(0).itemView.performClick(); // PP01, CheckMethod 2
        photo = next(MyHuoCActivity.class);
        assertEquals("PP01", photo.getStringExtra("vid"));
        assertEquals(120, photo.getIntExtra("looked", -1));
    }
}

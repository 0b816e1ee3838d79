/*
 * Tests the video player opened from the home course plan while the player's licence check is
 * refused. Leaving with nothing watched shows a plain confirm. Leaving after a progress broadcast
 * submits the difference as watched time. A player error must stop the playback timer. Each test
 * logs in first, and the helpers from StudyBase open screens and advance the main looper.
 */
package com.galnetra.safe.study;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.galnetra.safe.R;
import com.galnetra.safe.activity.MainActivity;
import com.galnetra.safe.activity.v2.DHPlay0Activity;
import com.galnetra.safe.model.SafeList;
import com.galnetra.safe.util.CodeUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 10: the player from the course plan; its licence is refused, leaving submits the watched time. */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest extends StudyBase {

    @Test
    public void licenceRefusedThenWatchedTimeSubmitted() throws Exception {
        login();
        MainActivity home = home();
        // The helper adds one to the index because of the list header, so index 0 is the first
        // plan row.
        tap(home, 0); // SP01, captcha
        AlertDialog captcha = dialog();
        ((TextView) captcha.findViewById(R.id.et)).setText(CodeUtil.getInstance().getCode());
        captcha.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent play = next(DHPlay0Activity.class);

        DHPlay0Activity player = open(DHPlay0Activity.class, play);
        // The refusal leaves the loading view on screen, as the asserts below show.
        waitFor(() -> "验证不通过，禁止".equals(toast()));
        assertEquals("安全生产法律法规", ((TextView) player.findViewById(R.id.name)).getText().toString());
        assertEquals(View.VISIBLE, player.findViewById(R.id.loadingView).getVisibility());
        player.findViewById(R.id.back).performClick(); // nothing watched: below MinTimeLen
        AlertDialog leave = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("培训时长不能低于1分钟，你确定退出吗", shadowOf(leave).getMessage().toString());
        leave.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(0);
        assertTrue(player.isFinishing());

        // The same intent opens a fresh player at the same start point.
        player = open(DHPlay0Activity.class, play);
        // what the player broadcasts each second while it plays: 100 s past where it started
        app.sendBroadcast(new Intent("安全培训").putExtra("progress", 1000).putExtra("p_position", 0));
        idle(0);
        ListView list = home.findViewById(R.id.list);
        // Item 1 is plan row 0 because item 0 is the header, so the broadcast for position 0
        // updated its learned time to 1000.
        assertEquals("1000", ((SafeList) list.getItemAtPosition(1)).getLearnTimeLen());
        player.findViewById(R.id.back).performClick();
        AlertDialog signOut = ShadowAlertDialog.getLatestAlertDialog();
        // Enough time has been watched now, so leaving asks for sign-out verification instead of
        // the short-time warning.
        assertEquals("签退需要验证，点击确认进行验证", shadowOf(signOut).getMessage().toString());
        signOut.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // 1000 minus a start of 900 gives the 100 seconds counted.
        waitFor(() -> "提交成功，本次计入学时100秒".equals(toast()));
        assertTrue(player.isFinishing());
        assertEquals(400, server.watched(A, "V1012"));
        // The day's total grows by the submitted 100 seconds only.
        assertEquals(100, server.dayLearned(A));
    }

    @Test
    public void playerErrorStopsTheTimer() throws Exception {
        login();
        DHPlay0Activity player = open(DHPlay0Activity.class, new Intent().putExtra("vid", "V1012").putExtra("flag", "1")
                .putExtra("order", 20).putExtra("DHUrl", "http://127.0.0.1/v.mp4"));
        waitFor(() -> "验证不通过，禁止".equals(toast()));
        final TextView time = player.findViewById(R.id.tvCurrentTime);
        // Clearing the text makes the next tick detectable.
        time.setText("");
        player.findViewById(R.id.pause).performClick(); // play: the timer ticks
        waitFor(() -> time.getText().length() > 0);
        player.onError(null, 100002, 0); // then the connection fails, which stops playback
        time.setText("");
        // Real time passes, so a timer still running would have ticked at least once by the
        // following idle.
        Thread.sleep(1500);
        idle(0);
        assertEquals("", time.getText().toString()); // no tick since, so no daily-limit close either
    }
}

/*
 * Runs the home screen against the stub server. Each test opens MainActivity through home(),
 * homeOfB(...) or a login intent, and uses waitFor until network answers have filled the lists. It
 * then taps menu entries and checks the intents they start or the screens they open. Calls such as
 * server.setWatched, setPaid and expireSessions change what the server answers next, so each one
 * must come before the action whose answer it should shape. Results from ChooseTypeActivity are
 * handed back to the home with receiveResult, using the code and intent that the closed screen
 * left.
 */
package com.galnetra.safe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.webkit.WebView;
import android.widget.ListView;

import com.galnetra.safe.activity.AboutMeActivity;
import com.galnetra.safe.activity.ChooseTypeActivity;
import com.galnetra.safe.activity.FrontActivity;
import com.galnetra.safe.activity.HistoryActivity;
import com.galnetra.safe.activity.LoginActivity;
import com.galnetra.safe.activity.MainActivity;
import com.galnetra.safe.model.SafeList;
import com.galnetra.safe.util.SPUtil;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;

/** Jobs 3 (home), 4 (switch category), 13 (settings, log out) and 15 (session expiry). */
public class HomeTest extends HomeBase {

    /**
     * Follows a login into the home. It covers the plan list and its pull-to-refresh, the chapter
     * tab, a rotation, and the intents each menu entry starts.
     */
    @Test
    public void loginOpensTheHomeWithItsListsAndEntries() throws Exception {
        MainActivity main = home();
        assertEquals("道路旅客运输驾驶员", text(main, R.id.type_name));
        ListView plans = main.findViewById(R.id.list);
        // The row count can reach 5 before the row views are bound, so it also waits for at least
        // two titles before reading them.
        waitFor(() -> plans.getCount() == 5 && texts(main, R.id.title).size() >= 2); // a header, 4 SafeTrain plans
        assertEquals(Arrays.asList("安全生产法律法规", "消防安全知识"), texts(main, R.id.title).subList(0, 2));
        assertEquals(Arrays.asList("未完成", "已完成"), texts(main, R.id.plan).subList(0, 2));

        // pulled down at its top, the plan list loads again and shows what was watched since
        server.setWatched(A, "V1012", 900);
        // The three events build one pull-down gesture, because they share the down time t. The
        // touch starts at y=10 near the list's top and drags 390 px down before lifting.
        long t = SystemClock.uptimeMillis();
        plans.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
        plans.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 100, 400, 0));
        plans.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, 100, 400, 0));
        // The assertion runs inside the block, while the refresh is still pending. The wait for
        // the refreshed rows comes only after the block ends.
        synchronized (server) { // while the server has not answered yet, the rows are still there to tap
            // Moves the main looper's clock on by 2 s so that delayed UI work from the pull runs.
            // Position 1 is read because position 0 is the header.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
            assertEquals("安全生产法律法规", ((SafeList) plans.getItemAtPosition(1)).getCourseName());
        }
        // The first plan turns 已完成 only after the reload, since its V1012 progress of 900 was set
        // after the first load.
        waitFor(() -> plans.getCount() == 5 && texts(main, R.id.plan).get(0).equals("已完成"));

        menu(main, "违章培训");
        waitFor(() -> texts(main, R.id.videoName).size() >= 2);
        // On the chapter tab the first R.id.text is a chapter title, and the R.id.videoName rows
        // are that chapter's videos.
        assertEquals("道路交通违法案例警示", texts(main, R.id.text).get(0));
        assertEquals(Arrays.asList("超速驾驶案例", "疲劳驾驶案例"), texts(main, R.id.videoName).subList(0, 2));
        // back on the plan tab, and in the home made again as a rotation makes it: still the
        // plans, not the chapter list cached since
        menu(main, "我的课程");
        assertEquals("安全生产法律法规", texts(main, R.id.title).get(0));
        menu(main, "违章培训");
        // Leaves the chapter tab selected before recreating, so the check below shows that the
        // recreated home still lists plans at position 1.
        MainActivity again = recreate(main);
        ListView restored = again.findViewById(R.id.list);
        assertEquals("安全生产法律法规", ((SafeList) restored.getItemAtPosition(1)).getCourseName());

        // Five labels all start FrontActivity. Only the "flags" extra, which equals the label,
        // tells the lists apart.
        for (String flags : new String[] {"岗前", "违章", "安全记录", "岗前记录", "违章记录"}) {
            Intent front = menu(again, flags);
            assertEquals(FrontActivity.class.getName(), front.getComponent().getClassName());
            assertEquals(flags, front.getStringExtra("flags"));
        }
        assertEquals(HistoryActivity.class.getName(), menu(again, "培训历史").getComponent().getClassName());
        assertEquals(AboutMeActivity.class.getName(), menu(again, "设置").getComponent().getClassName());
        Intent choose = menu(again, "切换类别");
        assertEquals(ChooseTypeActivity.class.getName(), choose.getComponent().getClassName());
        // ChooseTypeActivity gets the categories as a JSON array of Key/Value objects. For this
        // user the array holds one entry.
        assertEquals("[{\"Key\":\"K1\",\"Value\":\"道路旅客运输驾驶员\"}]", choose.getStringExtra("json"));
    }

    @Test
    public void switchingCategoryGetsANewTokenAndShowsTheName() throws Exception {
        MainActivity main = homeOfB(0);
        assertEquals("道路旅客运输驾驶员", text(main, R.id.type_name));
        ListView plans = main.findViewById(R.id.list);
        // Both lists must be loaded before the switch, so that their growth afterwards proves they
        // reloaded for the new category.
        waitFor(() -> plans.getCount() == 5); // a header, SP01-SP04
        menu(main, "安全培训");
        RecyclerView chapters = main.findViewById(R.id.recyclerView);
        waitFor(() -> chapters.getAdapter().getItemCount() == 12);
        Intent intent = menu(main, "切换类别");

        // cancelled with the back button: no result, the name stays
        ChooseTypeActivity cancelled = open(intent);
        cancelled.findViewById(R.id.title_back).performClick();
        shadowOf(main).receiveResult(intent, shadowOf(cancelled).getResultCode(), shadowOf(cancelled).getResultIntent());
        assertEquals("道路旅客运输驾驶员", text(main, R.id.type_name));

        ChooseTypeActivity choose = open(intent);
        RecyclerView types = choose.findViewById(R.id.choose);
        assertEquals(3, types.getAdapter().getItemCount());
        // Reads the token before the tap, so the new token issued for the switch can be told apart
        // from it.
        String token = SPUtil.getString(main, "token");
        tap(types, 2);
        waitFor(() -> choose.isFinishing());
        assertEquals(3, shadowOf(choose).getResultCode());
        assertEquals("危险货物运输驾驶员", shadowOf(choose).getResultIntent().getStringExtra("result"));
        assertNotEquals(token, SPUtil.getString(main, "token"));
        shadowOf(main).receiveResult(intent, 3, shadowOf(choose).getResultIntent());
        assertEquals("危险货物运输驾驶员", text(main, R.id.type_name));
        // both lists are the new category's at once: SP05 is for 危险货物运输驾驶员 only
        waitFor(() -> plans.getCount() == 6 && chapters.getAdapter().getItemCount() == 15);
        // Position 5 is the last plan: the header is at 0 and SP01–SP04 are at 1–4.
        assertEquals("危险货物运输安全", ((SafeList) plans.getItemAtPosition(5)).getCourseName());

        // a list longer than the screen, scrolled: each row shows its own category
        StringBuilder json = new StringBuilder("[{\"Key\":\"K0\",\"Value\":\"类别0\"}");
        // Builds twelve categories, 类别0 to 类别11, which is more rows than fit the 800 px window
        // laid out below.
        for (int i = 1; i < 12; i++) json.append(",{\"Key\":\"K" + i + "\",\"Value\":\"类别" + i + "\"}");
        ChooseTypeActivity many = open(new Intent(intent).putExtra("json", json + "]"));
        RecyclerView rows = many.findViewById(R.id.choose);
        // The explicit measure and layout make the RecyclerView create child views. Scrolling 600
        // px then makes it recycle and rebind some of them.
        rows.measure(0, 0);
        rows.layout(0, 0, 480, 800);
        rows.scrollBy(0, 600);
        // Each visible child must show the category at its own adapter position. A recycled holder
        // still showing its old text would fail here.
        for (int i = 0; i < rows.getChildCount(); i++) {
            assertEquals("类别" + rows.getChildAdapterPosition(rows.getChildAt(i)), texts(rows.getChildAt(i), R.id.text).get(0));
        }
    }

    @Test
    public void settingsShowVersionAndAgreementsAndLogOutEvenWhenExpired() throws Exception {
        MainActivity main = home();
        AboutMeActivity about = open(menu(main, "设置"));
        assertEquals("1.0", text(about, R.id.v));
        String[][] pages = {{"服务协议", "user.html"}, {"隐私协议", "privacy.html"}};
        int[] entries = {R.id.menu2, R.id.menu3};
        // Each of the two agreement entries opens a web screen. The screen's title names the
        // agreement and its WebView loads a bundled asset page.
        for (int i = 0; i < 2; i++) {
            about.findViewById(entries[i]).performClick();
            Activity web = open(started(about));
            assertEquals(pages[i][0], text(web, R.id.title_name));
            assertEquals("file:///android_asset/" + pages[i][1],
                    shadowOf((WebView) web.findViewById(R.id.webView)).getLastLoadedUrl());
        }

        server.expireSessions(); // OUTLOGIN then answers -2: the app logs out all the same
        about.findViewById(R.id.exit).performClick();
        // Confirms the logout dialog. The app must still go to LoginActivity, clear the token to
        // "" and finish the home behind the settings screen.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> about.isFinishing());
        assertEquals(LoginActivity.class.getName(), started(about).getComponent().getClassName());
        assertEquals("", SPUtil.getString(about, "token"));
        assertTrue(main.isFinishing());
    }

    @Test
    public void expiredSessionOnAListLeadsBackToLogin() throws Exception {
        // the plan list of the home (a fragment) ...
        Intent intent = loginIntent(A, "123456");
        server.expireSessions();
        MainActivity main = open(intent);
        waitFor(() -> main.isFinishing());
        assertEquals("登录已过期，请重新登录", ShadowToast.getTextOfLatestToast());
        Intent login = started(main);
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        // LoginActivity is started with FLAG_ACTIVITY_NEW_TASK.
        assertTrue((login.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        // ... and the notices embedded in it (a child activity)
        MainActivity again = home();
        ListView plans = again.findViewById(R.id.list);
        // Waits for the plan list first, so that only the notices' request meets the expired
        // session.
        waitFor(() -> plans.getCount() == 5);
        server.expireSessions();
        menu(again, "公告");
        waitFor(() -> again.isFinishing());
        assertEquals(LoginActivity.class.getName(), started(again).getComponent().getClassName());
    }
}

/*
 * Tests LoginActivity against the shared stub server. Before each test the server is reset and a
 * fresh login screen is launched. logIn fills in both fields, taps login and waits for either a
 * finished screen or a toast. It returns the started intent, or null when nothing was started. The
 * tests cover: an account with one category going straight to the home; one with several going
 * through ChooseType; empty or wrong input; and the privacy notice's link.
 */
package com.galnetra.safe.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.galnetra.safe.R;
import com.galnetra.safe.ServerTest;
import com.galnetra.safe.util.SPUtil;
import com.galnetra.safe.util.UrlUtil;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

public class LoginActivityTest extends ServerTest {
    /**
     * ONE leads straight to MainActivity, while MANY leads to ChooseType first.
     */
    static final String ONE = "420102199001011234";
    static final String MANY = "420102198505052345";
    LoginActivity login;

    @Before
    public void open() {
        // The server is static and shared by the whole class, so a reset stops one test's server
        // changes from leaking into the next.
        server.reset();
        login = launch(LoginActivity.class, new Intent());
    }

    private Intent logIn(String id, String pw) throws Exception {
        ((EditText) login.findViewById(R.id.name)).setText(id);
        ((EditText) login.findViewById(R.id.password)).setText(pw);
        login.findViewById(R.id.login).performClick();
        waitFor(() -> login.isFinishing() || ShadowToast.getTextOfLatestToast() != null);
        return shadowOf(login).getNextStartedActivity();
    }

    @Test
    public void rightPasswordStoresTheSessionAndOpensHome() throws Exception {
        Intent next = logIn(ONE, "123456");
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // A successful login stores the token, CheckTimeLen and the user name. No log message may
        // contain the password.
        assertFalse(SPUtil.getString(login, "token").isEmpty());
        assertEquals("0", SPUtil.getString(login, "CheckTimeLen"));
        assertEquals("张伟", SPUtil.getString(login, "user_name"));
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) assertFalse(item.msg, item.msg.contains("123456"));

        final MainActivity home = launch(MainActivity.class, next);
        final ListView plans = (ListView) home.findViewById(R.id.list);
        waitFor(() -> plans.getAdapter().getCount() > 2);
        assertEquals("道路旅客运输驾驶员", ((TextView) home.findViewById(R.id.type_name)).getText().toString());
    }

    @Test
    public void emptyFieldOrWrongPasswordStaysOnLogin() throws Exception {
        // The privacy dialog is the latest dialog at launch. If it is still the latest after the
        // tap, no loading dialog was shown, and so no request was sent.
        Dialog privacy = ShadowDialog.getLatestDialog();
        ((EditText) login.findViewById(R.id.name)).setText(ONE);
        login.findViewById(R.id.login).performClick();
        assertEquals("请输入账号或密码", ShadowToast.getTextOfLatestToast());
        assertSame("no request, so no loading dialog", privacy, ShadowDialog.getLatestDialog());

        // Clears the empty-field toast. Otherwise logIn's wait would end at once on that old
        // toast.
        ShadowToast.reset();
        assertNull(logIn(ONE, "wrong"));
        assertEquals("身份证号或密码错误", ShadowToast.getTextOfLatestToast());
        assertTrue(SPUtil.getString(login, "token").isEmpty());
    }

    @Test
    public void severalCategoriesArePickedOnChooseTypeThenHome() throws Exception {
        Intent next = logIn(MANY, "abc12345");
        assertEquals(ChooseType.class.getName(), next.getComponent().getClassName());
        // ChooseType receives the account and the password in the "name" and "pw" extras.
        assertEquals(MANY, next.getStringExtra("name"));
        assertEquals("abc12345", next.getStringExtra("pw"));

        final ChooseType choose = launch(ChooseType.class, next);
        RecyclerView types = (RecyclerView) choose.findViewById(R.id.choose);
        assertEquals(3, types.getAdapter().getItemCount());
        // Measuring and laying out the list creates its row views, so getChildAt(1) can be tapped.
        types.measure(0, 0);
        types.layout(0, 0, 480, 800);
        String token = SPUtil.getString(choose, "token");
        types.getChildAt(1).performClick();
        waitFor(() -> choose.isFinishing());
        assertEquals(MainActivity.class.getName(),
                shadowOf(choose).getNextStartedActivity().getComponent().getClassName());
        // Picking a category gives a new token, so the stored value differs from the one read
        // before the tap.
        assertNotEquals(token, SPUtil.getString(choose, "token"));
    }

    @Test
    public void privacyNoticeLinksToTheServersPage() throws Exception {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        TextView link = (TextView) dialog.findViewById(R.id.tmoney);
        // Clicks the first clickable span in the privacy dialog's text. The screen it starts loads
        // UrlUtil.Invisible in its WebView.
        ClickableSpan[] spans = ((Spannable) link.getText()).getSpans(0, link.length(), ClickableSpan.class);
        spans[0].onClick(link);
        Intent next = shadowOf(login).getNextStartedActivity();
        Activity page = launch(InvisibleActivity.class, next);
        View web = page.findViewById(R.id.webView);
        assertEquals(UrlUtil.Invisible, shadowOf((android.webkit.WebView) web).getLastLoadedUrl());
    }
}

/*
 * Starts the app in Robolectric for a person to look at, rather than asserting anything. It builds
 * LoginActivity and prints the visible text of any showing dialog and of the screen. When the
 * safe.id property is set, it fills in the credentials (safe.pw, or "" when absent) and taps
 * login. It then prints either the toast or the text of the screen that the login started.
 */
package com.galnetra.safe;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.galnetra.safe.activity.LoginActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/**
 * The app's start here: the stub server on loopback and the launcher, LoginActivity, run in
 * Robolectric, printing what the screen shows. With -Dsafe.id and -Dsafe.pw it logs in and prints
 * the screen that follows. Not part of the test run (see the README's start command).
 */
public class StartApp extends ServerTest {
    @Test
    public void start() throws Exception {
        final Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Only a dialog that is still showing is printed. A dialog that was already dismissed is
        // left out.
        if (dialog != null && dialog.isShowing()) {
            print("dialog", dialog.getWindow().getDecorView());
        }
        print(login.getClass().getSimpleName(), login.getWindow().getDecorView());
        String id = System.getProperty("safe.id");
        if (id == null) {
            return;
        }
        ((EditText) login.findViewById(R.id.name)).setText(id);
        ((EditText) login.findViewById(R.id.password)).setText(System.getProperty("safe.pw", ""));
        login.findViewById(R.id.login).performClick();
        // Either a finished login screen or any toast ends the wait.
        waitFor(() -> login.isFinishing() || latestToast() != null);
        Intent next = shadowOf(login).getNextStartedActivity();
        // When no activity was started, the login failed. The toast is then the only result to
        // report.
        if (next == null) {
            System.out.println("toast: " + latestToast());
            return;
        }
        // Builds whatever screen the login chose, found by the class name in the started intent,
        // and passes that intent to it.
        Activity home = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                .asSubclass(Activity.class), next).setup().get();
        waitFor(() -> true);
        Thread.sleep(500);
        waitFor(() -> true);
        print(home.getClass().getSimpleName(), home.getWindow().getDecorView());
    }

    private static String latestToast() {
        return org.robolectric.shadows.ShadowToast.getTextOfLatestToast();
    }

    private static void print(String screen, View root) {
        System.out.println("== " + screen);
        walk(root, "");
    }

    /**
     * Depth-first walk that indents two spaces per level. An invisible view is skipped together
     * with its whole subtree, and TextViews with empty text print nothing.
     */
    private static void walk(View v, String indent) {
        if (v.getVisibility() != View.VISIBLE) {
            return;
        }
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            System.out.println(indent + ((TextView) v).getText());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                walk(((ViewGroup) v).getChildAt(i), indent + "  ");
            }
        }
    }
}

package com.galnetra.safe;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galnetra.safe.activity.LoginActivity;
import com.galnetra.safe.activity.MainActivity;

import org.junit.Before;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The home screen's tests: log in through LoginActivity, open what a screen starts, read what is shown. */
public abstract class HomeBase extends ServerTest {
    /**
     * Login ids of the two test accounts. B has three categories and goes through ChooseType.
     */
    static final String A = "420102199001011234", B = "420102198505052345";

    @Before
    public void seed() {
        // Server state starts fresh in every test.
        server.reset();
    }

    /** Logs in through the login screen; returns what it starts. */
    static Intent loginIntent(String id, String pwd) throws Exception {
        LoginActivity login = launch(LoginActivity.class, new Intent());
        ((EditText) login.findViewById(R.id.name)).setText(id);
        ((EditText) login.findViewById(R.id.password)).setText(pwd);
        login.findViewById(R.id.login).performClick();
        // The started intent is read only after the login screen finishes.
        waitFor(() -> login.isFinishing());
        return started(login);
    }

    static MainActivity home() throws Exception {
        return open(loginIntent(A, "123456"));
    }

    /** Account B (three categories) logs in and picks one of them on ChooseType. */
    static MainActivity homeOfB(int category) throws Exception {
        Activity choose = open(loginIntent(B, "abc12345"));
        // category is an adapter position in ChooseType's list.
        tap(choose.findViewById(R.id.choose), category);
        waitFor(() -> choose.isFinishing());
        return open(started(choose));
    }

    @SuppressWarnings("unchecked")
    static <T extends Activity> T open(Intent intent) throws Exception {
        // Launches whatever class the intent names, so the caller's type must match it.
        Class<T> cls = (Class<T>) Class.forName(intent.getComponent().getClassName());
        return launch(cls, intent);
    }

    static Intent started(Activity from) {
        return shadowOf(from).getNextStartedActivity();
    }

    /** Taps the entry with this text in the home's menu or tabs; returns what it started. */
    static Intent menu(MainActivity main, String text) {
        for (int id : new int[] {R.id.menu, R.id.tabs}) {
            LinearLayout bar = main.findViewById(id);
            for (int i = 0; i < bar.getChildCount(); i++) {
                // Every entry with this text in both bars is clicked.
                if (text.equals(((TextView) bar.getChildAt(i)).getText().toString())) bar.getChildAt(i).performClick();
            }
        }
        // Read before idling so the click's start is not missed. Idling then runs work the click
        // posted.
        Intent intent = started(main);
        shadowOf(Looper.getMainLooper()).idle();
        return intent;
    }

    /** The list of the page (notices, finished list) MainActivity shows now. */
    static RecyclerView page(MainActivity main) {
        // The page shown is the first child of the pages container.
        return ((ViewGroup) main.findViewById(R.id.pages)).getChildAt(0).findViewById(R.id.moreone);
    }

    static void tap(RecyclerView rv, int position) {
        // A list that was never laid out has no view holders, so it is laid out at 480x800. A
        // position outside that area still has no holder and throws NullPointerException.
        if (rv.getChildCount() == 0) {
            rv.measure(0, 0);
            rv.layout(0, 0, 480, 800);
        }
        rv.findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    /** The texts of the shown TextViews with this id under {@code v} (embedded windows too), in layout order. */
    static List<String> texts(View v, int id) {
        List<String> out = new ArrayList<>();
        // isShown leaves out views that are hidden or sit under a hidden parent.
        if (v.getId() == id && v instanceof TextView && v.isShown()) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) out.addAll(texts(((ViewGroup) v).getChildAt(i), id));
        }
        return out;
    }

    static List<String> texts(Activity a, int id) {
        return texts(a.getWindow().getDecorView(), id);
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Scrolls to the list's last row, lets it come to rest there and waits out the lists' 2.5 s load delay. */
    static void dragToEnd(RecyclerView rv) {
        rv.scrollToPosition(rv.getAdapter().getItemCount() - 1);
        shadowOf(Looper.getMainLooper()).idle();
        // The one-pixel scroll fires the scroll listener at the end. 3000 ms outlasts the 2.5 s
        // load delay.
        rv.smoothScrollBy(0, 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
    }

    static int rows(RecyclerView rv) {
        return rv.getAdapter().getItemCount() - 1; // the last row is the footer
    }

    static String footer(RecyclerView rv) {
        List<String> t = texts(rv, R.id.foot_view_item_tv);
        // null when no footer text is shown.
        return t.isEmpty() ? null : t.get(0);
    }
}

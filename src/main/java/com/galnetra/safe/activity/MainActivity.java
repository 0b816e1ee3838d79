/*
 * Builds the home screen from code: it adds one button per tab to the tabs bar and one per menu
 * entry to the menu bar, then opens tab 0. showTab swaps two frames. Tabs 0 to 3 live in the
 * fragments frame as fragments that are kept and hidden. Tabs 4 and 5 put the window of a child
 * activity, run by the LocalActivityManager, into the pages frame. The activity forwards its
 * resume, pause and destroy calls to that manager, and reloads the course plan and chapter lists
 * when a category comes back.
 */
package com.galnetra.safe.activity;

import android.app.LocalActivityManager;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galnetra.safe.R;
import com.galnetra.safe.fragment.Main2;
import com.galnetra.safe.fragment.v2.VideoListFragment;
import com.galnetra.safe.util.MyApp;
import com.galnetra.safe.util.SPUtil;

import org.simple.eventbus.EventBus;

/**
 * Home: the course plan (Main2), the three chapter lists (VideoListFragment), the notices and the
 * finished list (child activities run through a LocalActivityManager), and the entries to the
 * lists, records, history, category switch and settings.
 */
public class MainActivity extends FragmentActivity {
    /**
     * The index is the tab number used by showTab, and each title is also the tag of that tab's
     * fragment or the id of its child activity.
     */
    static final String[] TABS = {"我的课程", "安全培训", "岗前培训", "违章培训", "公告", "已完成"};
    /**
     * Indexed by tab - 1, so tabs 1, 2 and 3 load SafeTrain, PostTrain and RuleTrain.
     */
    static final String[] TRAINS = {"SafeTrain", "PostTrain", "RuleTrain"};
    /**
     * Each entry is both the button text and the "flags" extra sent to FrontActivity.
     */
    static final String[] FLAGS = {"岗前", "违章", "安全记录", "岗前记录", "违章记录"};
    LocalActivityManager manager;
    TextView typeName;
    FrameLayout fragments;
    FrameLayout pages;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_main);
        MyApp.getInstance().addActivity(this);
        // singleMode true keeps only one child activity resumed at a time, which matches one
        // visible page tab.
        manager = new LocalActivityManager(this, true);
        // Child activities must get the same saved state and lifecycle as this activity, so
        // onResume, onPause and onDestroy below pass theirs on too.
        manager.dispatchCreate(savedInstanceState);
        typeName = (TextView) findViewById(R.id.type_name);
        // Shows "" until a category has been stored, because SPUtil reads missing strings as "".
        typeName.setText(SPUtil.getString(this, "user_type"));
        fragments = (FrameLayout) findViewById(R.id.fragments);
        pages = (FrameLayout) findViewById(R.id.pages);
        LinearLayout tabs = (LinearLayout) findViewById(R.id.tabs);
        for (int i = 0; i < TABS.length; i++) {
            // The index is copied to a final local so each listener keeps its own tab number and
            // not the loop variable.
            final int tab = i;
            addButton(tabs, TABS[i], new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showTab(tab);
                }
            });
        }
        LinearLayout menu = (LinearLayout) findViewById(R.id.menu);
        for (final String flags : FLAGS) {
            addButton(menu, flags, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(MainActivity.this, FrontActivity.class).putExtra("flags", flags));
                }
            });
        }
        addButton(menu, "培训历史", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HistoryActivity.start(MainActivity.this);
            }
        });
        addButton(menu, "切换类别", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends the stored category list as JSON. onActivityResult acts on result code 3
                // and does not check this request code.
                startActivityForResult(new Intent(MainActivity.this, ChooseTypeActivity.class)
                        .putExtra("json", SPUtil.getString(MainActivity.this, "cert_types")), 1);
            }
        });
        addButton(menu, "设置", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MainActivity.this, AboutMeActivity.class));
            }
        });
        // Adds Main2 under the tag of tab 0 right away, which onActivityResult relies on when it
        // looks that fragment up.
        showTab(0);
    }

    private void addButton(ViewGroup parent, String text, View.OnClickListener listener) {
        Button button = new Button(this);
        button.setText(text);
        button.setOnClickListener(listener);
        parent.addView(button);
    }

    /** Tabs 0-3 show a fragment; 4 and 5 show the notices and the finished list. */
    void showTab(int tab) {
        // For example, tab 5 gives page true: the fragments frame is hidden and MyFinishActivity's
        // window fills the pages frame.
        boolean page = tab >= 4;
        fragments.setVisibility(page ? View.GONE : View.VISIBLE);
        pages.setVisibility(page ? View.VISIBLE : View.GONE);
        if (page) {
            Class<?> cls = tab == 4 ? MoreTwoActivity.class : MyFinishActivity.class;
            // Passing the tab title as the id lets the manager keep one child per tab, so tab 4
            // and tab 5 are tracked apart.
            Window window = manager.startActivity(TABS[tab], new Intent(this, cls));
            // The pages frame holds just the current child's window, so the earlier one is
            // detached before the new decor view is added.
            pages.removeAllViews();
            pages.addView(window.getDecorView());
            return;
        }
        // Each fragment is made once and then shown again, with its list as it was left.
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // Every existing fragment is hidden first, so only the chosen tab's fragment stays visible
        // after the commit.
        for (Fragment f : getSupportFragmentManager().getFragments()) {
            ft.hide(f);
        }
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(TABS[tab]);
        if (fragment != null) {
            ft.show(fragment);
        } else if (tab == 0) {
            ft.add(R.id.fragments, new Main2(), TABS[tab]);
        } else {
            fragment = new VideoListFragment();
            Bundle args = new Bundle();
            // The fragment learns its chapter list from the "name" argument, for example tab 3
            // gives RuleTrain.
            args.putString("name", TRAINS[tab - 1]);
            fragment.setArguments(args);
            ft.add(R.id.fragments, fragment, TABS[tab]);
        }
        // commitNow applies the change at once, so findFragmentByTag finds a new fragment straight
        // after showTab returns.
        ft.commitNow();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only result code 3 with data counts as a new category; a cancel or any other code leaves
        // the screen as it is.
        if (resultCode == 3 && data != null) {
            typeName.setText(data.getStringExtra("result"));
            // ChooseTypeActivity stored the new category's token: every list is fetched again.
            ((Main2) getSupportFragmentManager().findFragmentByTag(TABS[0])).getProject();
            // Posts an empty event under the tag refreshVideoList, which reaches whatever has
            // subscribed to that tag.
            EventBus.getDefault().post("", "refreshVideoList");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        manager.dispatchResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // isFinishing tells the manager whether the child activities are being closed for good or
        // just paused.
        manager.dispatchPause(isFinishing());
    }

    @Override
    protected void onDestroy() {
        // The children are destroyed before this activity's own onDestroy runs.
        manager.dispatchDestroy(isFinishing());
        super.onDestroy();
    }
}

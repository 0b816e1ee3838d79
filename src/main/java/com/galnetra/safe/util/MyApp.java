package com.galnetra.safe.util;

import android.app.Activity;
import android.app.Application;

import java.util.ArrayList;
import java.util.List;

/**
 * The application. Screens add themselves with addActivity; exit() finishes every screen added
 * so far (logout, expired session) and forgets them.
 */
public class MyApp extends Application {

    /**
     * Set in onCreate; getInstance returns null until then.
     */
    private static MyApp instance;
    private final List<Activity> activities = new ArrayList<Activity>();

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public static MyApp getInstance() {
        return instance;
    }

    public void addActivity(Activity activity) {
        // Finished screens stay in the list until exit() clears it; adding a screen twice keeps
        // two entries.
        activities.add(activity);
    }

    public void exit() {
        for (Activity activity : activities) {
            // Screens already finishing are skipped.
            if (!activity.isFinishing()) {
                activity.finish();
            }
        }
        activities.clear();
    }
}

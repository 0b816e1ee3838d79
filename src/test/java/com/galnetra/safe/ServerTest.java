package com.galnetra.safe;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.galnetra.safe.util.UrlUtil;
import com.galnetra.stubserver.SafeServer;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/** Base of the tests that run screens against the stub server on loopback. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {ServerTest.NoSandboxShadow.class, ServerTest.ChildShadow.class})
public abstract class ServerTest {
    /**
     * Robolectric (4.18, SDK 35) cannot host MainActivity's embedded pages as they are: when
     * LocalActivityManager starts one, its package manager cannot say whether the page is an
     * SDK-sandbox activity (an app's own page never is), and its ShadowActivity answers
     * getParent() with a parent of its own, null, instead of the one Activity.attach was given.
     */
    @Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority", isInAndroidSdk = false)
    public static class NoSandboxShadow {
        @Implementation
        protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
            // A screen of the app itself is never an SDK-sandbox activity.
            return false;
        }
    }

    @Implements(Activity.class)
    public static class ChildShadow extends ShadowActivity {
        @RealObject Activity real;

        @Implementation
        protected Activity getParent() {
            // The parent Activity.attach stored, read from its field.
            return ReflectionHelpers.getField(real, "mParent");
        }
    }

    // One stub server per test class, started before the first test.
    protected static SafeServer server;

    // Every screen from launch(). All are closed after each test, so none carries over to the
    // next.
    private static final List<ActivityController<?>> screens = new ArrayList<>();

    @BeforeClass
    public static void startServer() throws Exception {
        // The stub listens on BASE_URL's port, so the app's requests reach it. With no port in the
        // URL, getPort() gives -1.
        server = SafeServer.start(java.net.URI.create(UrlUtil.BASE_URL).getPort());
    }

    /** Starts a screen; it is closed after the test, so its subscribers and receivers don't outlive it. */
    protected static <T extends Activity> T launch(Class<T> cls, Intent intent) {
        // setup() runs the screen through create, start and resume.
        ActivityController<T> screen = Robolectric.buildActivity(cls, intent).setup();
        screens.add(screen);
        return screen.get();
    }

    /** Makes a launched screen again, as a rotation does; returns the new one. */
    @SuppressWarnings("unchecked")
    protected static <T extends Activity> T recreate(T activity) {
        for (ActivityController<?> screen : screens) {
            // recreate() replaces the activity inside the same controller, so it is still closed
            // after the test.
            if (screen.get() == activity) return (T) screen.recreate().get();
        }
        throw new IllegalArgumentException("not launched");
    }

    /** Stops a launched screen, as leaving it for another app does. */
    protected static void stop(Activity activity) {
        for (ActivityController<?> screen : screens) {
            if (screen.get() == activity) screen.pause().stop();
        }
    }

    @After
    public void closeScreens() {
        // Closed first, then cleared, so the next test starts with none.
        for (ActivityController<?> screen : screens) {
            screen.close();
        }
        screens.clear();
    }

    /** Runs the main looper until the condition holds (network answers arrive on it). */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        // 10 s wall-clock deadline.
        long end = System.currentTimeMillis() + 10000;
        // A condition already true returns at once, without running the looper even once.
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // The sleep lets network threads post their answers, and idle() then runs them on the
            // main looper.
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}

package com.valrolia.thetamilstatus;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.HashMap;
import java.util.Map;

import backend.Backend;

/**
 * Starts each test with the backend replacement fresh, and drives activities as Android would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected Backend backend;
    protected Context context;

    @Before
    public void startBackend() throws Exception {
        backend = Backend.restart(new HashMap<>());
        context = RuntimeEnvironment.getApplication();
    }

    protected void restartBackend(Map<String, String> options) throws Exception {
        backend = Backend.restart(options);
    }

    /** Creates the activity and, unless it finished in onCreate, takes it on to resumed and visible; then settles. */
    protected <T extends Activity> T start(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).create();
        if (!controller.get().isFinishing()) controller.start().postCreate(null).resume().visible();
        settle();
        return controller.get();
    }

    protected <T extends Activity> T start(Class<T> type) {
        return start(type, new Intent(context, type));
    }

    /** Runs the main thread's work and waits for the app's background work, until both are quiet. */
    protected void settle() {
        try {
            for (int quiet = 0; quiet < 4; ) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(50);
                quiet = shadowOf(Looper.getMainLooper()).isIdle() ? quiet + 1 : 0;
            }
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** The next activity the app started, or null. */
    protected Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Stores an account as sign-in and profile set-up would, with the language chosen. */
    protected void signedIn(String id, String mobile, String username) {
        context.getSharedPreferences("language", 0).edit().putString("locale", "en").commit();
        context.getSharedPreferences("account", 0).edit().putString("id", id).putString("mobile", mobile)
                .putString("name", username).putString("username", username).commit();
    }
}

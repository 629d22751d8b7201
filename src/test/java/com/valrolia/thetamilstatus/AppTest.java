package com.valrolia.thetamilstatus;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Looper;
import android.util.Base64;

import androidx.core.content.FileProvider;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import com.valrolia.thetamilstatus.account.Account;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

import backend.Backend;

/**
 * Starts each test with the backend replacement fresh, and drives activities as Android would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected Backend backend;
    protected Context context;
    /** The Firebase Storage stand-in's folder, new for each test. */
    protected File storage;

    @Before
    public void startBackend() throws Exception {
        backend = Backend.restart(new HashMap<>());
        context = RuntimeEnvironment.getApplication();
        // as a person who accepted the storage permission
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        storage = Files.createTempDirectory("storage").toFile();
        System.setProperty("firebase.storage.dir", storage.getPath());
        // the Firebase Realtime Database stand-in's file, an empty tree for each test
        System.setProperty("firebase.database.file", Files.write(Files.createTempFile("database", ".json"), "{}".getBytes()).toString());
        // FileProvider keeps its roots for the process; each Robolectric test has its own external storage folder
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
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
            ThreadPoolExecutor background = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
            for (int quiet = 0; quiet < 4; ) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(50);
                boolean idle = shadowOf(Looper.getMainLooper()).isIdle() && background.getActiveCount() == 0 && background.getQueue().isEmpty();
                quiet = idle ? quiet + 1 : 0;
            }
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** The next activity the app started, or null. */
    protected Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Signs a new user up with the backend replacement and stores the account, as LoginActivity does. */
    protected Account signUp(String mobile) throws Exception {
        context.getSharedPreferences("language", 0).edit().putString("locale", "en").commit();
        Account account = new Account(context);
        account.addUser(new JSONObject(Extra.asyncHttp(context.getString(R.string.url_adduser), "mobile=" + mobile + "&otp=1").toString()));
        return account;
    }

    /** Signs a new user up and sets up the profile, as LoginActivity and SignupActivity do. */
    protected Account signUp(String mobile, String username) throws Exception {
        Account account = signUp(mobile);
        profile(account.getId(), username);
        account.updateName(username);
        account.updateUserName(username);
        return account;
    }

    /** Sets the user's name and username with the backend, as SignupActivity does. */
    protected void profile(String id, String username) throws Exception {
        Extra.asyncHttp(context.getString(R.string.url_updateprofile), "id=" + id + "&name=" + username + "&username=" + username);
    }

    /** Posts a status to the backend's add-status URL, as AddActivity does. */
    protected void addStatus(String userId, String title, String description, String type, String ext, byte[] file) throws Exception {
        Extra.asyncHttp(context.getString(R.string.url_addstatus), "id=" + userId + "&title=" + URLEncoder.encode(title, "utf-8")
                + "&description=" + URLEncoder.encode(description, "utf-8") + "&type=" + type + "&ext=" + ext
                + "&file=" + URLEncoder.encode(Base64.encodeToString(file, Base64.NO_WRAP), "utf-8"));
    }

    /** A small one-colour JPEG. */
    protected static byte[] jpeg(int color) {
        Bitmap bitmap = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /** Stores an account as sign-in and profile set-up would, with the language chosen. */
    protected void signedIn(String id, String mobile, String username) {
        context.getSharedPreferences("language", 0).edit().putString("locale", "en").commit();
        context.getSharedPreferences("account", 0).edit().putString("id", id).putString("mobile", mobile)
                .putString("name", username).putString("username", username).commit();
    }
}

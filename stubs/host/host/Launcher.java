// Stand-in for the Android host (a device and its launcher can't be had here): starts the app's launcher activity under
// Robolectric, follows the screens the app itself opens, and prints the screen it lands on: the activity, any dialog,
// and the visible texts (a field's error beside it). Then it reads commands from standard input, one a line, until an
// empty line or the end; a second of the app's time passes before each, except between two same clicks (a double tap):
//   tap <text>          click the visible view (or list row) that shows this text or has it as its content description,
//                       in the dialog first
//   click <id> [n]      click the n-th visible view (from 1, default 1) with that resource id, list rows included
//   type <id> <text>    put text into the field with that resource id (e.g. "type number 9876543210"), or choose the
//                       item that reads that text in the Spinner with that id
//   menu <id>           choose the options-menu item with that resource id (e.g. "menu action_profile")
//   back                press Back
//   allow | deny        answer the app's last permission request
//   pick <file>         answer the app's request to another app for a picture or video with this file on this machine,
//                       as a content:// Uri from the host's gallery (host.Launcher.Gallery)
//   crop                with uCrop's activity showing: hand the picked picture back, uncropped, as uCrop does once it
//                       has cropped (its crop is native code that can't load here), and close it
// Run: java -cp ... -Drobolectric.usePreinstrumentedJars=false host.Launcher   (see the README)
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import com.yalantis.ucrop.UCrop;
import com.yalantis.ucrop.UCropActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStreamReader;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

@RunWith(RobolectricTestRunner.class)
public class Launcher {
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private Toast lastToast;
    /** The app's last request to another app, answered by "pick". */
    private Intent pending;

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Launcher.class);
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.err;
        String packageName = RuntimeEnvironment.getApplication().getPackageName();
        Robolectric.setupContentProvider(Gallery.class, Gallery.AUTHORITY);
        start(RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(packageName));
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in));
        String previous = "";
        for (String line; (line = input.readLine()) != null && !line.trim().isEmpty(); previous = line) {
            String[] words = line.trim().split("\\s+", 3);
            if (!(words[0].equals("click") && line.equals(previous)))
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            try {
                command(words);
            } catch (Exception e) {
                System.out.println("! " + e);
            }
            settle();
        }
    }

    /** Builds the activity for a started intent as Android would: an activity that finishes in onCreate goes no further. */
    private void start(Intent intent) throws Exception {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).create();
        stack.add(controller);
        if (!controller.get().isFinishing()) controller.start().postCreate(null).resume().visible();
        settle();
    }

    private void command(String[] words) throws Exception {
        Activity activity = current().get();
        String text = String.join(" ", Arrays.copyOfRange(words, 1, words.length));
        switch (words[0]) {
            case "tap":
                Dialog dialog = ShadowDialog.getLatestDialog();
                if (!(dialog != null && dialog.isShowing() && tap(dialog.getWindow().getDecorView(), text))
                        && !tap(activity.getWindow().getDecorView(), text))
                    System.out.println("! nothing shows \"" + text + "\"");
                break;
            case "click":
                List<View> views = new ArrayList<>();
                find(activity.getWindow().getDecorView(), id(activity, words[1]), views);
                int n = words.length > 2 ? Integer.parseInt(words[2]) : 1;
                if (views.size() < n) System.out.println("! " + views.size() + " shown with id " + words[1]);
                else views.get(n - 1).performClick();
                break;
            case "type":
                View field = activity.findViewById(id(activity, words[1]));
                String value = words.length > 2 ? words[2] : "";
                if (field instanceof Spinner) {
                    Spinner spinner = (Spinner) field;
                    for (int i = 0; i < spinner.getCount(); i++)
                        if (spinner.getItemAtPosition(i).toString().equals(value)) spinner.setSelection(i);
                } else ((EditText) field).setText(value);
                break;
            case "menu":
                shadowOf(activity).clickMenuItem(id(activity, words[1]));
                break;
            case "back":
                activity.onBackPressed();
                break;
            case "allow":
            case "deny":
                ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
                int[] results = new int[request.requestedPermissions.length];
                Arrays.fill(results, words[0].equals("allow") ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
                if (words[0].equals("allow")) shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
                activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
                break;
            case "pick":
                if (pending == null) {
                    System.out.println("! the app asked for no file");
                    break;
                }
                Uri uri = new Uri.Builder().scheme("content").authority(Gallery.AUTHORITY).path(new File(text).getAbsolutePath()).build();
                shadowOf(activity).receiveResult(pending, Activity.RESULT_OK, new Intent().setData(uri));
                pending = null;
                break;
            case "crop":
                if (!(activity instanceof UCropActivity)) {
                    System.out.println("! uCrop isn't showing");
                    break;
                }
                Intent crop = activity.getIntent();
                Uri output = crop.getParcelableExtra(UCrop.EXTRA_OUTPUT_URI);
                Files.copy(Paths.get(((Uri) crop.getParcelableExtra(UCrop.EXTRA_INPUT_URI)).getPath()), Paths.get(output.getPath()), StandardCopyOption.REPLACE_EXISTING);
                Intent result = new Intent().putExtra(UCrop.EXTRA_OUTPUT_URI, output);
                activity.setResult(Activity.RESULT_OK, result);
                activity.finish();
                shadowOf(current().get()).receiveResult(crop, Activity.RESULT_OK, result);
                break;
            default:
                System.out.println("! commands: tap <text>, click <id> [n], type <id> <text>, menu <id>, back, allow, deny, pick <file>, crop");
        }
    }

    private static int id(Activity activity, String name) {
        return activity.getResources().getIdentifier(name, "id", activity.getPackageName());
    }

    private static void find(View view, int id, List<View> out) {
        if (!view.isShown()) return;
        if (view.getId() == id) out.add(view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) find(((ViewGroup) view).getChildAt(i), id, out);
    }

    private static boolean tap(View view, String text) {
        if (!view.isShown()) return false;
        if (view instanceof TextView && ((TextView) view).getText().toString().trim().equals(text)
                || view.getContentDescription() != null && view.getContentDescription().toString().equals(text)) {
            View target = view;
            while (target != null && !target.isClickable() && target.getParent() instanceof View) {
                if (target.getParent() instanceof AdapterView) {
                    AdapterView<?> list = (AdapterView<?>) target.getParent();
                    int position = list.getPositionForView(target);
                    return list.performItemClick(target, position, list.getItemIdAtPosition(position));
                }
                target = (View) target.getParent();
            }
            return target != null && target.performClick();
        }
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                if (tap(((ViewGroup) view).getChildAt(i), text)) return true;
        return false;
    }

    private ActivityController<? extends Activity> current() {
        for (int i = stack.size() - 1; i >= 0; i--)
            if (!stack.get(i).get().isFinishing()) return stack.get(i);
        return stack.get(stack.size() - 1);
    }

    /** Runs the main thread's work, waits for background work, opens what the app started, and prints the screen. */
    private void settle() throws Exception {
        ThreadPoolExecutor background = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        for (int quiet = 0; quiet < 5; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
            boolean idle = shadowOf(Looper.getMainLooper()).isIdle() && background.getActiveCount() == 0 && background.getQueue().isEmpty();
            quiet = idle ? quiet + 1 : 0;
        }
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        if (next != null) {
            if (next.getComponent() != null && RuntimeEnvironment.getApplication().getPackageManager()
                    .resolveActivity(next, 0) != null) {
                start(next);
                return;
            }
            System.out.println("(the app asked another app to handle: " + next + ")");
            if (!PackageManager.ACTION_REQUEST_PERMISSIONS.equals(next.getAction())) pending = next;
        }
        print();
    }

    private void print() {
        Activity activity = current().get();
        System.out.println("=== " + activity.getClass().getName() + (activity.isFinishing() ? " (finished)" : ""));
        List<String> texts = new ArrayList<>();
        texts(activity.getWindow().getDecorView(), texts);
        texts.forEach(text -> System.out.println("  " + text));
        if (ShadowToast.getLatestToast() != lastToast) {
            lastToast = ShadowToast.getLatestToast();
            System.out.println("  --- toast: " + ShadowToast.getTextOfLatestToast());
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("  --- dialog");
            List<String> dialogTexts = new ArrayList<>();
            texts(dialog.getWindow().getDecorView(), dialogTexts);
            dialogTexts.forEach(text -> System.out.println("  " + text));
        }
    }

    private static void texts(View view, List<String> out) {
        if (!view.isShown()) return;
        if (view instanceof EditText) {
            EditText field = (EditText) view;
            String id = view.getId() == View.NO_ID ? "" : view.getResources().getResourceEntryName(view.getId());
            out.add("[" + id + ": " + field.getText() + "]" + (field.getHint() != null ? " (" + field.getHint() + ")" : "")
                    + (field.getError() != null ? " ! " + field.getError() : ""));
        } else if (view instanceof TextView && ((TextView) view).getText().toString().trim().length() > 0) {
            out.add(((TextView) view).getText().toString().trim());
        }
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out);
    }

    /** The host's gallery: content://host.gallery/<path> is that file on this machine, as a device's gallery gives it. */
    public static class Gallery extends ContentProvider {
        public static final String AUTHORITY = "host.gallery";

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.MediaColumns.DATA});
            cursor.addRow(new Object[]{uri.getPath()});
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return URLConnection.guessContentTypeFromName(uri.getPath());
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            return ParcelFileDescriptor.open(new File(uri.getPath()), ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }
}

// Stand-in for the Android host (a device and its launcher can't be had here): starts the app's launcher activity under
// Robolectric, follows the screens the app itself opens, and prints the screen it lands on: the activity, any dialog,
// and the visible texts. Then it reads commands from standard input, one a line, until an empty line or the end:
//   tap <text>          click the visible view (or list row) that shows this text, in the dialog first
//   type <id> <text>    put text into the field with that resource id (e.g. "type number 9876543210")
//   menu <id>           choose the options-menu item with that resource id (e.g. "menu action_profile")
//   back                press Back
//   allow | deny        answer the app's last permission request
// Run: java -cp ... -Drobolectric.usePreinstrumentedJars=false host.Launcher   (see the README)
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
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

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

@RunWith(RobolectricTestRunner.class)
public class Launcher {
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private Toast lastToast;

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Launcher.class);
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.err;
        String packageName = RuntimeEnvironment.getApplication().getPackageName();
        start(RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(packageName));
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in));
        for (String line; (line = input.readLine()) != null && !line.trim().isEmpty(); ) {
            String[] words = line.trim().split("\\s+", 3);
            try {
                command(words);
            } catch (RuntimeException e) {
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

    private void command(String[] words) {
        Activity activity = current().get();
        switch (words[0]) {
            case "tap":
                String text = words.length > 2 ? words[1] + " " + words[2] : words[1];
                Dialog dialog = ShadowDialog.getLatestDialog();
                if (!(dialog != null && dialog.isShowing() && tap(dialog.getWindow().getDecorView(), text))
                        && !tap(activity.getWindow().getDecorView(), text))
                    System.out.println("! nothing shows \"" + text + "\"");
                break;
            case "type":
                int id = activity.getResources().getIdentifier(words[1], "id", activity.getPackageName());
                ((EditText) activity.findViewById(id)).setText(words.length > 2 ? words[2] : "");
                break;
            case "menu":
                shadowOf(activity).clickMenuItem(activity.getResources().getIdentifier(words[1], "id", activity.getPackageName()));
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
            default:
                System.out.println("! commands: tap <text>, type <id> <text>, menu <id>, back, allow, deny");
        }
    }

    private static boolean tap(View view, String text) {
        if (!view.isShown()) return false;
        if (view instanceof TextView && ((TextView) view).getText().toString().trim().equals(text)) {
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
        for (int quiet = 0; quiet < 10; ) {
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
            String id = view.getId() == View.NO_ID ? "" : view.getResources().getResourceEntryName(view.getId());
            out.add("[" + id + ": " + ((EditText) view).getText() + "]" + (((EditText) view).getHint() != null ? " (" + ((EditText) view).getHint() + ")" : ""));
        } else if (view instanceof TextView && ((TextView) view).getText().toString().trim().length() > 0) {
            out.add(((TextView) view).getText().toString().trim());
        }
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out);
    }
}

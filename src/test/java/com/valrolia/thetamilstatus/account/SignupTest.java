/*
 * Tests SignupActivity. done() checks the name and username lengths, the network, and whether the
 * backend already has the username, then stores the profile through Account and opens the feed.
 * profile() opens a dialog whose buttons pick a picture or view the stored one. A picked picture
 * goes through ACTION_PICK, then uCrop, then an upload to storage under dp/ with the user's id.
 * The public isDp field records whether a picture exists; while it is false, done() first asks for
 * one.
 */
package com.valrolia.thetamilstatus.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;

import com.valrolia.thetamilstatus.AppTest;
import com.valrolia.thetamilstatus.Extra;
import com.valrolia.thetamilstatus.MainActivity;
import com.valrolia.thetamilstatus.R;
import com.yalantis.ucrop.UCrop;
import com.yalantis.ucrop.UCropActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import host.Launcher;

/**
 * Profile set-up and the profile picture.
 */
public class SignupTest extends AppTest {
    Account account;
    SignupActivity signup;

    @Before
    public void signedUp() throws Exception {
        // Signing up with only a mobile leaves name and username unset, which the tests check
        // against.
        account = signUp("919876543210");
        signup = start(SignupActivity.class);
    }

    /**
     * Fills both fields and calls the Done handler directly, then lets any backend work finish.
     */
    private void done(String name, String username) {
        ((EditText) signup.findViewById(R.id.name)).setText(name);
        ((EditText) signup.findViewById(R.id.username)).setText(username);
        signup.done(null);
        settle();
    }

    /**
     * Presses one button of the newest dialog and waits for the work it starts.
     */
    private void press(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        settle();
    }

    @Test
    public void setsUpTheProfileAndOpensTheFeed() {
        // With no picture yet, the first Done brings up the picture prompt instead of finishing.
        done("Anu", "anu");
        // no picture yet: it is asked for first, and Skip lets Done go on
        assertEquals(signup.getString(R.string.profile_btn_0), ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        press(DialogInterface.BUTTON_NEGATIVE);
        done("Anu", "anu");
        // The second Done stores both values and starts the feed.
        assertEquals("Anu", account.getName());
        assertEquals("anu", account.getUserName());
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void refusesShortNamesNoNetworkAndATakenUsername() throws Exception {
        // an interrupted permission request counts as cancelled: the screen stays
        signup.onRequestPermissionsResult(0, new String[0], new int[0]);
        assertFalse(signup.isFinishing());
        // Marking a picture as present skips the picture prompt, so Done reaches the field checks.
        signup.isDp = true;
        done("A", "anu");
        // A one-letter name is refused with an error on its field.
        assertEquals("Invalid name.", ((EditText) signup.findViewById(R.id.name)).getError().toString());
        done("Anu", "a");
        // A one-letter username is refused the same way.
        assertEquals("Invalid UserName", ((EditText) signup.findViewById(R.id.username)).getError().toString());

        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network is kept so it can be put back. With no active network, Done shows
        // the check_net toast and sends nothing.
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        done("Anu", "anu");
        assertEquals(signup.getString(R.string.check_net), ShadowToast.getTextOfLatestToast());
        // Restored so the username check below can reach the backend.
        shadowOf(connectivity).setActiveNetworkInfo(network);

        // another user holds "bala"
        Extra.asyncHttp(context.getString(R.string.url_adduser), "mobile=919800000000&otp=1");
        // Creates user 2 and gives them the username "bala".
        Extra.asyncHttp(context.getString(R.string.url_updateprofile), "id=2&name=Bala&username=bala");
        done("Anu", "bala");
        assertEquals("Username already taken", ShadowToast.getTextOfLatestToast());
        // A taken username starts no screen and stores nothing.
        assertNull(nextStarted());
        assertNull(account.getUserName());
    }

    @Test
    public void picksCropsUploadsAndShowsThePicture() throws Exception {
        // A JPEG is written under external storage for the gallery pick to return.
        File picture = new File(Environment.getExternalStorageDirectory(), "DCIM/me.jpg");
        picture.getParentFile().mkdirs();
        Files.write(picture.toPath(), jpeg(0xFF3366CC));
        Robolectric.setupContentProvider(Launcher.Gallery.class, Launcher.Gallery.AUTHORITY);

        signup.profile(null);
        // The positive button of the picture dialog starts the pick.
        press(DialogInterface.BUTTON_POSITIVE);
        ShadowActivity shadow = shadowOf(signup);
        Intent pick = shadow.getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // The result URI is the provider authority followed by the file's path. The crop must be
        // opened on that same file.
        shadow.receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://" + Launcher.Gallery.AUTHORITY + picture.getPath())));
        settle();

        // uCrop opens on the picked file; it writes the crop to the app's picture path and hands that back
        Intent crop = shadow.getNextStartedActivityForResult().intent;
        assertEquals(UCropActivity.class.getName(), crop.getComponent().getClassName());
        assertEquals(Uri.fromFile(picture), crop.getParcelableExtra(UCrop.EXTRA_INPUT_URI));
        // Only the launch of UCropActivity is checked; it crops nothing here, so the test writes
        // the output file itself.
        start(UCropActivity.class, crop);
        // The output path is the one the app chose and put in the crop intent.
        File cropped = new File(((Uri) crop.getParcelableExtra(UCrop.EXTRA_OUTPUT_URI)).getPath());
        Files.write(cropped.toPath(), jpeg(0xFF3366CC));
        shadow.receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra(UCrop.EXTRA_OUTPUT_URI, Uri.fromFile(cropped)));
        settle();

        assertEquals(signup.getString(R.string.profile_changed_success), ShadowToast.getTextOfLatestToast());
        // The upload must leave a non-empty file under dp/ named by the account id in the test
        // storage.
        assertTrue(new File(storage, "dp/" + account.getId() + ".jpg").length() > 0);
        assertTrue(signup.isDp);

        // back on the screen the stored picture is shown, and View opens it in a viewer
        SignupActivity again = start(SignupActivity.class);
        // A new screen finds the stored picture, so isDp is already true there.
        assertTrue(again.isDp);
        assertNotNull(((ImageView) again.findViewById(R.id.profile)).getDrawable());
        again.profile(null);
        // The neutral button is View.
        press(DialogInterface.BUTTON_NEUTRAL);
        // The started intent is a chooser, and the view intent sits in its EXTRA_INTENT.
        Intent viewer = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        // The picture is shared through the app's file provider, under external_files/<app
        // name>/images/<id>.jpg.
        assertEquals("com.valrolia.thetamilstatus.file.provider", viewer.getData().getAuthority());
        assertEquals("/external_files/" + context.getString(R.string.app_name) + "/images/" + account.getId() + ".jpg", viewer.getData().getPath());
    }
}

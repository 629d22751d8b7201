/*
 * Drives AddActivity from the feed's add button to a posted status. The setup signs a user in by
 * phone verification and opens the composer. Each test then answers AddActivity's picker request
 * with a real file, fills the form and submits. A successful post needs pick before post, and
 * newestRow reopens the feed to read what the backend now serves.
 */
package com.valrolia.thetamilstatus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.FirebaseException;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.PhoneAuthCredential;
import com.google.firebase.auth.PhoneAuthProvider;
import com.valrolia.thetamilstatus.add.AddActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Posting a status from the feed's add button.
 */
public class AddTest extends AppTest {
    /**
     * Starts as the composer launched by the setup; the first test swaps in a fresh one for its
     * second post.
     */
    AddActivity add;

    /** Signed in with the Firebase Auth stand-in, as LoginActivity leaves it, with an account and a profile. */
    @Before
    public void signedIn() throws Exception {
        // Creates the backend account and profile before signing in, so the sign-in matches a
        // known user.
        signUp("919876543210", "anu");
        // One-element array, so the anonymous callback can hand the verification id back to this
        // method.
        String[] verificationId = new String[1];
        PhoneAuthProvider.getInstance().verifyPhoneNumber("+919876543210", 60, TimeUnit.SECONDS, null,
                new PhoneAuthProvider.OnVerificationStateChangedCallbacks() {
                    @Override
                    public void onVerificationCompleted(PhoneAuthCredential credential) {
                    }

                    @Override
                    public void onVerificationFailed(FirebaseException e) {
                    }

                    @Override
                    public void onCodeSent(String id, PhoneAuthProvider.ForceResendingToken token) {
                        verificationId[0] = id;
                    }
                });
        // Lets verification run, so onCodeSent has filled the id and the code is logged before it
        // is read.
        settle();
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("PhoneAuthProvider");
        // The newest PhoneAuthProvider log entry ends with the code, so the text after its last
        // space is taken.
        String message = logs.get(logs.size() - 1).msg;
        FirebaseAuth.getInstance().signInWithCredential(PhoneAuthProvider.getCredential(verificationId[0], message.substring(message.lastIndexOf(' ') + 1)));

        // Reaches the composer as a user would; the fab must start AddActivity, and that same
        // intent then launches it.
        start(MainActivity.class).findViewById(R.id.fab).performClick();
        Intent next = nextStarted();
        assertEquals(AddActivity.class.getName(), next.getComponent().getClassName());
        add = start(AddActivity.class, next);
    }

    /**
     * Writes the bytes as a real file under external DCIM, then returns its URI to AddActivity's
     * picker request.
     */
    private void pick(String name, byte[] bytes) throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), "DCIM/" + name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), bytes);
        // pick must have started an activity for result, or the next line has no request to
        // answer.
        add.pick(null);
        ShadowActivity shadow = shadowOf(add);
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }

    /**
     * Fills the title, a description with one hashtag and the second category, then submits and
     * settles so the upload and its toast finish.
     */
    private void post(String title) {
        ((EditText) add.findViewById(R.id.title)).setText(title);
        ((EditText) add.findViewById(R.id.description)).setText("#first post");
        ((Spinner) add.findViewById(R.id.type)).setSelection(1);
        add.post(null);
        settle();
    }

    /** The feed's first status row, past the ads that lead a short feed. */
    private View newestRow() {
        // A fresh MainActivity loads the feed again, so the row reflects the backend after the
        // post.
        RecyclerView feed = start(MainActivity.class).findViewById(R.id.recycler_view);
        int position = 0;
        while (feed.getAdapter().getItemViewType(position) != 0) position++;
        return feed.findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void postsAPickedImageOrVideoThatTheFeedThenShows() throws Exception {
        pick("sunrise.jpg", jpeg(0xFFFF8800));
        post("Sunrise");
        assertEquals(add.getString(R.string.status_added), ShadowToast.getTextOfLatestToast());
        // A successful post closes the composer.
        assertTrue(add.isFinishing());
        View row = newestRow();
        assertEquals("Sunrise", ((TextView) row.findViewById(R.id.title)).getText().toString().trim());
        assertEquals(View.VISIBLE, row.findViewById(R.id.infoimage).getVisibility());

        // A new composer, since the first one finished.
        add = start(AddActivity.class);
        // A short byte file named wave.mp4; its row must show the video layout.
        pick("wave.mp4", new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p'});
        post("Wave");
        row = newestRow();
        assertEquals("Wave", ((TextView) row.findViewById(R.id.title)).getText().toString().trim());
        assertEquals(View.VISIBLE, row.findViewById(R.id.infovideo_layout).getVisibility());
    }

    @Test
    public void refusesNoFileAndNoTitle() throws Exception {
        // Posting before any file is picked is refused.
        post("Sunrise");
        assertEquals(add.getString(R.string.no_file), ShadowToast.getTextOfLatestToast());
        pick("sunrise.jpg", jpeg(0xFFFF8800));
        // A title of one space is refused like an empty one, even with a file picked.
        post(" ");
        assertEquals(add.getString(R.string.no_title), ShadowToast.getTextOfLatestToast());
        // Neither refused attempt reached the backend: its post listing is still empty.
        assertEquals("[]", Extra.asyncHttp(context.getString(R.string.url_getpost), "id=1&count=0"));
    }
}

/*
 * Exercises MainActivity's feed against the seeded backend: pages with ads mixed in, video
 * playback and release, hashtag links, liking with a push to the uploader, saving and sharing a
 * file, token registration with the update prompt, and the storage permission request. Each test
 * starts MainActivity and reaches rows through row, which scrolls before reading a holder, since
 * only laid-out rows have one. Tests that restart the backend get an empty store, so they call
 * statuses again to reseed before the next start. ads counts ad rows from view types, which
 * page-size checks rely on.
 */
package com.valrolia.thetamilstatus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.exoplayer2.ui.PlayerView;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.storage.FirebaseStorage;
import com.valrolia.thetamilstatus.account.Account;
import com.valrolia.thetamilstatus.bean.Status;
import com.valrolia.thetamilstatus.firebase.Messaging;
import com.valrolia.thetamilstatus.home.Download;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

/**
 * The feed, liking, saving and sharing, tokens and the update check, and the storage permission.
 */
public class FeedTest extends AppTest {
    /**
     * The signed-in viewer, whose stored token and flags the token test reads.
     */
    Account viewer;

    /** anu (1) views; bala (2) has 11 image statuses, then a video, the newest. */
    @Before
    public void statuses() throws Exception {
        // Signs the viewer up and stores the account on the device, so the app runs as her.
        viewer = signUp("919876543210", "anu");
        // bala is made with a raw add-user call, so only the viewer's account is stored locally.
        Extra.asyncHttp(context.getString(R.string.url_adduser), "mobile=919800000000&otp=1");
        // Gives user 2 the name that rows and the like notice show.
        profile("2", "bala");
        // Picture i is a JPEG of colour 0xFF000000 + i, and each description holds one #day
        // hashtag.
        for (int i = 1; i <= 11; i++) addStatus("2", "Picture " + i, "Nice #day " + i, "Love", "jpg", jpeg(0xFF000000 + i));
        // Added last, so Clip is the newest status and the feed's row 0.
        addStatus("2", "Clip", "A clip", "Sad", "mp4", new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p'});
        // Stores a picture under dp/2.jpg for user 2; the first test expects the video row's
        // person image to load.
        FirebaseStorage.getInstance().getReference().child("dp/2.jpg").putBytes(jpeg(0xFF00FF00));
    }

    private RecyclerView feed(MainActivity main) {
        return main.findViewById(R.id.recycler_view);
    }

    /**
     * Scrolls and settles first, because findViewHolderForAdapterPosition only returns holders of
     * laid-out rows; scrolling near the end also loads the next page.
     */
    private View row(MainActivity main, int position) {
        RecyclerView feed = feed(main);
        feed.scrollToPosition(position);
        settle();
        return feed.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * Sums view types, which counts ads only while a status row is type 0 and an ad type 1, as the
     * first test checks.
     */
    private int ads(RecyclerView feed) {
        int ads = 0;
        for (int i = 0; i < feed.getAdapter().getItemCount(); i++) ads += feed.getAdapter().getItemViewType(i);
        return ads;
    }

    @Test
    public void showsPagesOfStatusesWithAdsAndPlaysTheVideo() {
        MainActivity main = start(MainActivity.class);
        RecyclerView feed = feed(main);
        // page 0: 10 statuses and 2 ads, placed at 4 and 8
        assertEquals(12, feed.getAdapter().getItemCount());
        // With ads at 4 and 8, the 10 status rows sit at 0 to 3, 5 to 7 and 9 to 11.
        assertEquals(1, feed.getAdapter().getItemViewType(4));
        assertEquals(1, feed.getAdapter().getItemViewType(8));

        // Row 0 is Clip, the newest status.
        View video = row(main, 0);
        assertEquals("Clip", ((TextView) video.findViewById(R.id.title)).getText().toString().trim());
        assertEquals("bala", ((TextView) video.findViewById(R.id.username)).getText().toString());
        assertEquals("0 Like(s)", ((TextView) video.findViewById(R.id.like)).getText().toString());
        PlayerView player = video.findViewById(R.id.infovideo);
        // The video row gets a player set to start once ready.
        assertNotNull(player.getPlayer());
        assertTrue(player.getPlayer().getPlayWhenReady());
        assertNotNull(((ImageView) video.findViewById(R.id.person)).getDrawable());

        // Row 1 is Picture 11, the newest image.
        View picture = row(main, 1);
        assertEquals(View.VISIBLE, picture.findViewById(R.id.infoimage).getVisibility());
        assertNull(((PlayerView) picture.findViewById(R.id.infovideo)).getPlayer());
        Spanned description = (Spanned) ((TextView) picture.findViewById(R.id.description)).getText();
        // Only the hashtag in Nice #day 11 becomes a clickable span; the number stays plain.
        ClickableSpan[] tags = description.getSpans(0, description.length(), ClickableSpan.class);
        assertEquals(1, tags.length);
        assertEquals("#day", description.subSequence(description.getSpanStart(tags[0]), description.getSpanEnd(tags[0])).toString());
        // Scrolling to row 11 pushes row 0 off screen and reaches the end of page 0.
        assertEquals(View.GONE, row(main, 11).findViewById(R.id.infovideo_layout).getVisibility());
        assertNull(player.getPlayer()); // the video row left the screen and was released

        // scrolled to the end: page 1 has the last 2 statuses, and it is the last page
        assertEquals(16, feed.getAdapter().getItemCount());
        // 16 rows less 12 statuses leaves 4 ads, two on each page.
        assertEquals(4, ads(feed));
        // Scrolling to the last row asks for no further page, so the count stays 16.
        row(main, 15);
        assertEquals(16, feed.getAdapter().getItemCount());
    }

    @Test
    public void asksAgainForAPageThatFailedToLoad() throws Exception {
        MainActivity main = start(MainActivity.class);
        Map<String, String> elsewhere = new HashMap<>();
        // The backend moves to another port, away from the address the app calls.
        elsewhere.put("port", "18081");
        restartBackend(elsewhere); // nothing answers at the app's address
        // The page 1 request fails, so the feed keeps page 0's 12 rows.
        row(main, 11);
        assertEquals(12, feed(main).getAdapter().getItemCount());

        // Back at the app's address with an empty store, so statuses reseeds it.
        restartBackend(new HashMap<>());
        statuses();
        // Scrolling up and back down asks again for the page that failed.
        row(main, 0);
        row(main, 11);
        assertEquals(12, feed(main).getAdapter().getItemCount() - ads(feed(main))); // pages 0 and 1
    }

    @Test
    public void likesWithTheButtonOrADoubleTapAndTellsTheUploader() throws Exception {
        // The same token sits in the backend and in the database under tokens/2.
        backend.tokens.put("2", "bala-token");
        FirebaseDatabase.getInstance().getReference().child("tokens").child("2").setValue("bala-token");
        MainActivity main = start(MainActivity.class);
        // Row 1 is Picture 11, uploaded by bala.
        View row = row(main, 1);
        TextView likes = row.findViewById(R.id.like);

        row.findViewById(R.id.like_button).performClick();
        settle();
        assertEquals("1 Like(s)", likes.getText().toString());
        // Exactly one push, sent to bala's token and naming the viewer as the liker.
        assertEquals(1, backend.pushed.size());
        assertTrue(backend.pushed.get(0).contains("Received a Like from anu"));
        assertTrue(backend.pushed.get(0).contains("\"to\":\"bala-token\""));
        // The uploader's token is kept in the tokens preferences under the uploader's id.
        assertEquals("bala-token", context.getSharedPreferences("tokens", 0).getString("2", null));

        // a single tap on the picture does nothing; a double tap flips the like
        View picture = row.findViewById(R.id.shimmerlayout);
        picture.performClick();
        // One second outlasts DoubleClick's 300 ms interval, so the single-click callback runs,
        // and the count stays 1.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        settle();
        assertEquals("1 Like(s)", likes.getText().toString());
        // Two clicks with no idle between them fall inside the interval and make a double click.
        picture.performClick();
        picture.performClick();
        settle();
        assertEquals("0 Like(s)", likes.getText().toString());
        // Removing a like sends no push.
        assertEquals(1, backend.pushed.size());

        // a new load shows the backend's count
        row.findViewById(R.id.like_button).performClick();
        settle();
        // A fresh MainActivity reloads page 0, so this 1 comes from the backend, not the old row.
        MainActivity main2 = start(MainActivity.class);
        View again = row(main2, 1);
        assertEquals("1 Like(s)", ((TextView) again.findViewById(R.id.like)).getText().toString());

        // a like the backend refuses (it no longer has the status) tells no one
        restartBackend(new HashMap<>());
        // The restart emptied the backend, so the token is put back; without the status, the like
        // still sends nothing.
        backend.tokens.put("2", "bala-token");
        // main2's rows were bound before the restart, so row 2 still offers a status the new
        // backend lacks.
        row(main2, 2).findViewById(R.id.like_button).performClick();
        settle();
        assertEquals(0, backend.pushed.size());
    }

    private static <T extends View> T find(View view, Class<T> type) {
        // Depth-first: the first match in child order wins, and null means the tree has none.
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        return null;
    }

    @Test
    public void savesOpensAndSharesTheFile() {
        MainActivity main = start(MainActivity.class);
        View row = row(main, 1);
        // Saving writes the file to the app's pics folder, named by status id, and then shows a
        // list of choices.
        row.findViewById(R.id.saveLayout).performClick();
        settle();
        // Picture 11 is status 13
        File file = new File(Environment.getExternalStorageDirectory(), context.getString(R.string.app_name) + "/pics/13.jpg");
        // A non-empty file shows the download finished during settle.
        assertTrue(file.length() > 0);

        // The dialog's list is found in its decor view; choice 0 opens the saved file.
        ListView choices = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class);
        choices.performItemClick(choices.getChildAt(0), 0, 0);
        // The action goes through a chooser, so the real intent is the chooser's EXTRA_INTENT.
        Intent open = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("image/*", open.getType());
        // The URI comes from the app's FileProvider, whose cached roots AppTest clears before each
        // test.
        assertEquals("com.valrolia.thetamilstatus.file.provider", open.getData().getAuthority());

        row.findViewById(R.id.shareLayout).performClick();
        settle();
        Intent share = nextStarted().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // Sharing sends the file saved above.
        assertTrue(share.getParcelableExtra(Intent.EXTRA_STREAM).toString().endsWith("/pics/13.jpg"));

        // Status 99 was never stored, so downloading its URL fails.
        Status missing = new Status();
        missing.id = "99";
        missing.url = "http://127.0.0.1:18080/files/99.jpg";
        // Runs the download task directly, with no row involved.
        new Download(main, missing, false).execute();
        settle();
        assertEquals("Download Error", ShadowToast.getTextOfLatestToast());
        // A failed download leaves no file at the status's local path.
        assertFalse(new File(missing.getLocalPath(context)).exists());
    }

    @Test
    public void registersTheTokenOnceAndChecksForAnUpdate() throws Exception {
        Map<String, String> options = new HashMap<>();
        // The backend reports 5 as the latest version and 3 as the minimum.
        options.put("version", "5");
        options.put("mustversion", "3");
        restartBackend(options);
        // Reseeds the emptied backend, which makes the viewer user 1 again.
        statuses();
        start(MainActivity.class);
        // Starting the feed fetched a messaging token, stored it and marked it sent to both the
        // backend and the database.
        String token = viewer.getToken();
        assertNotNull(token);
        assertTrue(viewer.getTokenUpdated());
        assertTrue(viewer.isTokenUpdatedRds());
        assertEquals(token, backend.tokens.get("1"));
        // a new token from the messaging service is sent again
        Robolectric.buildService(Messaging.class).create().get().onNewToken("new-token");
        // The next start sends the token the service reported.
        start(MainActivity.class);
        assertEquals("new-token", backend.tokens.get("1"));
        FirebaseDatabase.getInstance().getReference().child("tokens").child("1").addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                assertEquals("new-token", dataSnapshot.getValue());
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {
            }
        });
        // Lets the single-value read deliver its callback, so its assertion runs before the test
        // ends.
        settle();
        // installed 1, mustversion 3: the update can't be dismissed
        assertFalse(shadowOf(ShadowDialog.getLatestDialog()).isCancelable());
        assertEquals("Update", ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());

        // With minimum 1, the installed version already qualifies, so the prompt can be dismissed.
        options.put("mustversion", "1");
        restartBackend(options);
        statuses();
        start(MainActivity.class);
        assertTrue(shadowOf(ShadowDialog.getLatestDialog()).isCancelable());
        assertNull(backend.tokens.get("1")); // the token went to url_addtoken once, before

        // With the latest version equal to the installed 1 no prompt appears; reset clears older
        // dialogs, so a null latest dialog proves it.
        options.put("version", "1");
        restartBackend(options);
        statuses();
        ShadowDialog.reset();
        start(MainActivity.class);
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void asksForStoragePermissionAndExplainsARefusal() {
        // Withdraws only the write grant AppTest gave.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity main = start(MainActivity.class);
        // MainActivity asks on start, with request code 100.
        assertEquals(100, shadowOf(main).getLastRequestedPermission().requestCode);
        // Delivers the refusal by hand, as the system would after the user declines.
        main.onRequestPermissionsResult(100, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_DENIED});
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Allow", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
    }
}

/*
 * Robolectric tests of the profile screen (UserPost), reached from a feed row's "View Profile" and
 * from the menu, built on AppTest's start, nextStarted, settle and its backend that records pushed
 * messages. The set-up creates both users through the backend URLs and storage, so each test
 * starts with anu signed in and bala holding posts, a picture and a token. The follow test checks
 * the button, the follower count as the backend reports it on reopening, and the single push the
 * follow sends. The other tests cover a follow that fails and the Edit Profile button on one's own
 * profile.
 */
package com.valrolia.thetamilstatus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.storage.FirebaseStorage;
import com.valrolia.thetamilstatus.account.SignupActivity;
import com.valrolia.thetamilstatus.user.UserPost;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.Map;

/**
 * A user's profile, following, and one's own profile.
 */
public class ProfileTest extends AppTest {

    /** anu (1) views; bala (2) has 12 statuses and a picture, and a registered token. */
    @Before
    public void users() throws Exception {
        signUp("919876543210", "anu");
        // Adding a second mobile creates the second user, who must get id 2 for the calls that
        // follow to name, post as and upload for them.
        Extra.asyncHttp(context.getString(R.string.url_adduser), "mobile=919800000000&otp=1");
        profile("2", "bala");
        // Twelve statuses are more than the first page of ten the profile list shows, so paging
        // can be checked. Each picture gets its own colour, e.g. i = 3 gives 0xFF000003.
        for (int i = 1; i <= 12; i++) addStatus("2", "Picture " + i, "", "Love", "jpg", jpeg(0xFF000000 + i));
        // The picture goes under dp/ with bala's id as the name, which is where the profile's
        // picture view must find it to have a drawable.
        FirebaseStorage.getInstance().getReference().child("dp/2.jpg").putBytes(jpeg(0xFF00FF00));
        Extra.asyncHttp(context.getString(R.string.url_addtoken), "user_id=2&token=bala-token");
    }

    /** Opens bala's profile from the "View Profile" of one of bala's rows in the feed. */
    private UserPost openFromFeed() {
        MainActivity main = start(MainActivity.class);
        RecyclerView feed = main.findViewById(R.id.recycler_view);
        // Row 0 is one of bala's because only bala has statuses. The click only records the
        // started intent, so UserPost is launched from it by hand.
        feed.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.followuser).performClick();
        return start(UserPost.class, nextStarted());
    }

    private String text(UserPost profile, int id) {
        return ((TextView) profile.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheProfileAndFollowsAndUnfollows() throws Exception {
        UserPost profile = openFromFeed();
        assertEquals("12", text(profile, R.id.posts));
        assertEquals("0", text(profile, R.id.followers));
        assertNotNull(((ImageView) profile.findViewById(R.id.dp)).getDrawable());
        RecyclerView posts = profile.findViewById(R.id.recycler_view);
        // Only the first page of ten is loaded at first. Scrolling to its last row asks for the
        // next page, and settle lets that finish, giving all 12.
        assertEquals(10, posts.getAdapter().getItemCount());
        posts.scrollToPosition(9);
        settle();
        assertEquals(12, posts.getAdapter().getItemCount());

        // bala's app put its token in the database
        FirebaseDatabase.getInstance().getReference().child("tokens").child("2").setValue("bala-token");
        Button follow = profile.findViewById(R.id.follow);
        follow.performClick();
        settle();
        assertEquals("UnFollow", follow.getText().toString());
        // Following sends exactly one push, whose text is built from the follower's name.
        assertEquals(1, backend.pushed.size());
        assertTrue(backend.pushed.get(0).contains("anu Started Following You"));
        // Reopening reads the count from the backend, so this proves the follow was stored and not
        // only that the button changed.
        UserPost again = openFromFeed();
        assertEquals("1", text(again, R.id.followers));
        assertEquals("UnFollow", text(again, R.id.follow));

        again.findViewById(R.id.follow).performClick();
        settle();
        assertEquals("Follow", text(again, R.id.follow));
        // After the unfollow a fresh profile shows the count back at 0.
        assertEquals("0", text(openFromFeed(), R.id.followers));
    }

    @Test
    public void aFailedFollowShowsErrorAndKeepsTheButton() throws Exception {
        UserPost profile = openFromFeed();
        Map<String, String> elsewhere = new HashMap<>();
        elsewhere.put("port", "18099");
        // Moving the backend to another port leaves the app's URLs unanswered, so the follow
        // request fails.
        restartBackend(elsewhere);
        profile.findViewById(R.id.follow).performClick();
        settle();
        assertEquals("Error", ShadowToast.getTextOfLatestToast());
        // On failure the button keeps its Follow text, so the user can try again.
        assertEquals("Follow", text(profile, R.id.follow));
    }

    @Test
    public void ownProfileEditsIt() {
        MainActivity main = start(MainActivity.class);
        shadowOf(main).clickMenuItem(R.id.action_profile);
        Intent own = nextStarted();
        // The menu opens the profile of the signed-in user, id 1.
        assertEquals("1", own.getStringExtra("id"));
        UserPost profile = start(UserPost.class, own);
        // On one's own profile the follow button becomes Edit Profile and leads to the sign-up
        // screen.
        assertEquals("Edit Profile", text(profile, R.id.follow));
        profile.findViewById(R.id.follow).performClick();
        assertEquals(SignupActivity.class.getName(), nextStarted().getComponent().getClassName());
    }
}

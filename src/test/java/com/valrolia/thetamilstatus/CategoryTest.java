/*
 * Tests a category in its two forms: a HomeFragment section embedded in a host activity, and
 * TypeActivity's grid that the section's More button opens. The setup seeds two categories of
 * different sizes through the backend. category reads a listing straight from the backend, and
 * section feeds it to a fragment, so each test starts from the same list the app would show.
 * Opening a card is followed into PostActivity, and the views counts it raises are read back with
 * views.
 */
package com.valrolia.thetamilstatus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.valrolia.thetamilstatus.account.LanguageActivity;
import com.valrolia.thetamilstatus.bean.Status;
import com.valrolia.thetamilstatus.home.HomeFragment;
import com.valrolia.thetamilstatus.post.PostActivity;
import com.valrolia.thetamilstatus.type.TypeActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A category (HomeFragment's section and TypeActivity's grid) and one status.
 */
public class CategoryTest extends AppTest {

    /** Love holds 5 images, Sad 1 video and 1 image. */
    @Before
    public void statuses() throws Exception {
        // The uploader of every status below; addStatus posts as user id 1.
        signUp("919876543210", "anu");
        // Love 1 to Love 5 in turn, each JPEG made with colour 0xFF000000 + i, so Love 3 uses
        // 0xFF000003.
        for (int i = 1; i <= 5; i++) addStatus("1", "Love " + i, "love " + i, "Love", "jpg", jpeg(0xFF000000 + i));
        addStatus("1", "Clip", "a clip", "Sad", "mp4", new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p'});
        // Added after Clip, so Rain is the newer of the two Sad statuses.
        addStatus("1", "Rain", "rain", "Sad", "jpg", jpeg(0xFF0000FF));
    }

    private List<Status> category(String type) throws Exception {
        // The category name fills type_link, and each row becomes a Status through
        // Extra.objToStatus.
        JSONArray rows = new JSONArray(Extra.asyncHttp(context.getString(R.string.type_link, type), "0").toString());
        List<Status> statuses = new ArrayList<>();
        for (int i = 0; i < rows.length(); i++) statuses.add(Extra.objToStatus(rows.getJSONObject(i)));
        return statuses;
    }

    private View section(String type) throws Exception {
        return section(type, category(type));
    }

    /** Embeds a section in a host activity, as a screen of categories would. */
    private View section(String type, List<Status> statuses) {
        // Any started AppCompatActivity can host the fragment; LanguageActivity gives it a
        // fragment manager.
        AppCompatActivity host = start(LanguageActivity.class);
        HomeFragment fragment = new HomeFragment();
        // The data is set before the fragment is added, so it is present when the view is built.
        fragment.setData(type, statuses);
        // commitNow adds the fragment at once, so its view exists once settle returns.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        settle();
        return fragment.getView();
    }

    @Test
    public void sectionShowsItsCardsAndMoreOpensTheGrid() throws Exception {
        View section = section("Love");
        assertEquals("Love", ((TextView) section.findViewById(R.id.type)).getText().toString());
        ViewGroup cards = section.findViewById(R.id.frameLayout_post);
        // All five Love statuses get a card.
        assertEquals(5, cards.getChildCount());
        // Newest first: Love 5 was added last.
        assertEquals("Love 5", ((TextView) cards.getChildAt(0).findViewById(R.id.title)).getText().toString());

        section.findViewById(R.id.more).performClick();
        Intent more = nextStarted();
        assertEquals("Love", more.getStringExtra("type"));
        // The grid is started with the same intent More produced, carrying the type.
        TypeActivity grid = start(TypeActivity.class, more);
        RecyclerView typesView = grid.findViewById(R.id.type_view);
        assertEquals(5, typesView.getAdapter().getItemCount());
        assertEquals(3, ((GridLayoutManager) typesView.getLayoutManager()).getSpanCount());

        // Position 1 in newest-first order is Love 4; the holder's click sends the Status it is
        // bound to.
        typesView.findViewHolderForAdapterPosition(1).itemView.performClick();
        Status status = (Status) nextStarted().getSerializableExtra("status");
        assertEquals("Love 4", status.title);
    }

    @Test
    public void aShortSectionHasNoMoreAndItsCardOpensTheStatus() throws Exception {
        View section = section("Sad");
        // With only two statuses the section hides More.
        assertEquals(View.GONE, section.findViewById(R.id.more).getVisibility());
        ViewGroup cards = section.findViewById(R.id.frameLayout_post);
        // newest first: Rain, then Clip
        assertEquals(View.GONE, cards.getChildAt(0).findViewById(R.id.VideoPreviewPlayButton).getVisibility());
        assertEquals(View.VISIBLE, cards.getChildAt(1).findViewById(R.id.VideoPreviewPlayButton).getVisibility());
        cards.getChildAt(0).performClick();
        Intent open = nextStarted();
        assertEquals(PostActivity.class.getName(), open.getComponent().getClassName());

        // an image status, its view counted once
        PostActivity post = start(PostActivity.class, open);
        assertEquals("Rain", ((TextView) post.findViewById(R.id.title)).getText().toString());
        // An image status hides the views line in PostActivity.
        assertEquals(View.GONE, post.findViewById(R.id.views).getVisibility());
        assertNotNull(((ImageView) post.findViewById(R.id.image)).getDrawable());
        // Opening the post raised Rain's count on the backend from 0 to 1.
        assertEquals(1, views("Sad", "Rain"));
        ((FloatingActionButton) post.findViewById(R.id.fab)).performClick();
        // The fab passes the status URL to the next activity as intent data.
        assertEquals(((Status) open.getSerializableExtra("status")).url, nextStarted().getDataString());

        // and a video status
        cards.getChildAt(1).performClick();
        // Card 1 is Clip, the video.
        post = start(PostActivity.class, nextStarted());
        assertEquals(View.VISIBLE, post.findViewById(R.id.video).getVisibility());
        assertEquals(View.GONE, post.findViewById(R.id.image).getVisibility());
        // Shows the count carried in the intent, 0, read before opening; the backend count becomes
        // 1.
        assertEquals("0 Views / 1", ((TextView) post.findViewById(R.id.views)).getText().toString());
        assertEquals(1, views("Sad", "Clip"));

        // a card of a status as the feed reads it shows its views too
        JSONObject rain = new JSONArray(Extra.asyncHttp(context.getString(R.string.url_getpost), "id=1&count=0").toString()).getJSONObject(0);
        // Built with the Status(JSONObject) constructor from a url_getpost row instead of
        // objToStatus.
        cards = section("Sad", Collections.singletonList(new Status(rain))).findViewById(R.id.frameLayout_post);
        // Both Sad statuses now have one view each, so whichever row comes first shows 1 Views.
        assertEquals("1 Views / 1", ((TextView) cards.getChildAt(0).findViewById(R.id.description)).getText().toString());

        // a grid card bound to a picture, then to a video, shows the play icon again
        RecyclerView grid = start(TypeActivity.class, new Intent(context, TypeActivity.class).putExtra("type", "Sad")).findViewById(R.id.type_view);
        RecyclerView.Adapter adapter = grid.getAdapter();
        // A holder made outside layout, so the test picks which items it is bound to and in what
        // order.
        RecyclerView.ViewHolder holder = adapter.createViewHolder(grid, 0);
        // Position 0 is Rain, an image, so this bind hides the play button.
        adapter.bindViewHolder(holder, 0);
        // Position 1 is Clip; this second bind on the same holder must make the play button
        // visible again.
        adapter.bindViewHolder(holder, 1);
        assertEquals(View.VISIBLE, holder.itemView.findViewById(R.id.VideoPreviewPlayButton).getVisibility());
    }

    /**
     * Finds a status's views count by title in the category listing; titles are unique in this
     * setup, and -1 means no row matched.
     */
    private int views(String type, String title) throws Exception {
        JSONArray rows = new JSONArray(Extra.asyncHttp(context.getString(R.string.type_link, type), "0").toString());
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.getJSONObject(i);
            if (row.getString("title").equals(title)) return row.getInt("views");
        }
        return -1;
    }
}

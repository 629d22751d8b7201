/*
 * Shows another user's profile, a paged list of their posts and a follow button; it needs a
 * logged-in Account with an id and a mobile, otherwise LoginActivity opens instead. HomeProcess
 * posts the viewer id, the profile's "id" extra and a page counter to url_getpostbyuser. Back on
 * the main thread, it adds the posts to the list shared with HomeAdapter and turns the entry of
 * type -1 into the User that fills the header. The scroll listener starts another HomeProcess when
 * the last row shows, but only while the progress bar is hidden and the previous page was full.
 * follow() toggles the follow state through the server, using the button's text as the current
 * state.
 */
package com.valrolia.thetamilstatus.user;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.storage.FirebaseStorage;
import com.valrolia.thetamilstatus.Extra;
import com.valrolia.thetamilstatus.R;
import com.valrolia.thetamilstatus.account.Account;
import com.valrolia.thetamilstatus.account.LoginActivity;
import com.valrolia.thetamilstatus.account.SignupActivity;
import com.valrolia.thetamilstatus.bean.User;
import com.valrolia.thetamilstatus.home.HomeAdapter;
import com.valrolia.thetamilstatus.notifications.NotificationsData;
import com.valrolia.thetamilstatus.notifications.SendNotification;

import im.ene.toro.widget.Container;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserPost extends AppCompatActivity {
    Container recyclerView;
    TextView postView, followerView, followingView;
    Button followButton;
    HomeAdapter homeAdapter;
    List<Object> statuses;
    String userId;
    /**
     * Index of the next page to request; it goes up with each request and back down when the
     * request throws.
     */
    int count = 0;
    /**
     * Cleared once a page comes back with fewer than 10 entries, which stops further loads from
     * scrolling.
     */
    boolean notFinished = true;
    ProgressBar bar;
    ImageView dpView;
    User user;
    Account account;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_post);
        account = new Account(this);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        userId = getIntent().getStringExtra("id");
        getSupportActionBar().setTitle(getIntent().getStringExtra("username"));
        if (account == null || account.getId() == null || account.getMobile() == null) {
            startActivity(new Intent(this, LoginActivity.class));
            finish();
        } else {
            recyclerView = findViewById(R.id.recycler_view);
            postView = findViewById(R.id.posts);
            followerView = findViewById(R.id.followers);
            followingView = findViewById(R.id.following);
            followButton = findViewById(R.id.follow);
            dpView = findViewById(R.id.dp);
            statuses = new ArrayList<>();
            // HomeAdapter gets this same list, so posts added in onPostExecute appear after
            // notifyDataSetChanged.
            homeAdapter = new HomeAdapter(this, statuses);
            bar = findViewById(R.id.bar);
            recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
            recyclerView.setAdapter(homeAdapter);
            new HomeProcess().execute();
            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                    LinearLayoutManager linearLayoutManager = LinearLayoutManager.class.cast(recyclerView.getLayoutManager());
                    int total = linearLayoutManager.getItemCount();
                    // now is true while rows remain below the last visible one; with 10 items and
                    // last visible index 9, 9 + 1 < 10 is false, so the next page loads.
                    boolean now = linearLayoutManager.findLastVisibleItemPosition() + 1 < total;
                    // load the next page once the last item is visible
                    if (!now && total > 0) {
                        // The visible progress bar doubles as an in-flight flag, since HomeProcess
                        // shows it in onPreExecute and hides it in onPostExecute, so scrolling
                        // during a load does not start a second one.
                        if (bar.getVisibility() != View.VISIBLE && notFinished) {
                            new HomeProcess().execute();
                        }
                    }
                }
            });
        }
    }

    private void updateUserInfo() {
        postView.setText("" + user.getPostCount());
        followerView.setText("" + user.getFollowers());
        followingView.setText("" + user.getFollowing());
        // A positive isFollow sets UnFollow; otherwise the text from the layout stays.
        if (user.getIsFollow() > 0) followButton.setText("UnFollow");
        // On the viewer's own profile this overrides the follow text, and the click below opens
        // SignupActivity instead of calling follow().
        if (user.getId().equalsIgnoreCase(new Account(this).getId()))
            followButton.setText("Edit Profile");
        // The picture is read from dp/<user id>.jpg in Firebase Storage; only success is handled,
        // so a missing file leaves dpView unchanged.
        FirebaseStorage.getInstance().getReference().child("dp/" + user.getId() + ".jpg").getDownloadUrl().addOnSuccessListener(new OnSuccessListener<Uri>() {
            @Override
            public void onSuccess(Uri uri) {
                Glide.with(UserPost.this).load(uri).apply(new RequestOptions().circleCrop()).into(dpView);
            }
        });
        // The listener is attached only here, after the profile entry arrives, so follow() can
        // rely on user being set.
        followButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (user.getId().equalsIgnoreCase(new Account(UserPost.this).getId()))
                    startActivity(new Intent(UserPost.this, SignupActivity.class));
                else follow();
            }
        });
    }

    class HomeProcess extends AsyncTask<Object, Object, Object> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            bar.setVisibility(View.VISIBLE);
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            try {
                // Same extra as userId, read again here.
                String id = getIntent().getStringExtra("id");
                String data = URLEncoder.encode("id", "utf-8") + "=" + URLEncoder.encode(account.getId(), "utf-8");
                data += "&" + URLEncoder.encode("user_id", "utf-8") + "=" + URLEncoder.encode(id, "utf-8");
                // count++ sends the current page and then advances it: the first call sends 0, the
                // next 1.
                data += "&" + URLEncoder.encode("count", "utf-8") + "=" + URLEncoder.encode("" + count++, "utf-8");
                return Extra.asyncHttp(getString(R.string.url_getpostbyuser), data);
            } catch (IOException e) {
                // Undoing the increment makes the next scroll request the same page; the error
                // string returned then fails the JSON parse and is logged.
                count--;
                return e.toString();
            }
        }

        @Override
        protected void onPostExecute(Object result) {
            super.onPostExecute(result);
            bar.setVisibility(View.GONE);
            if (result == null) return;
            try {
                JSONArray jsonArray = new JSONArray(result.toString());
                // The count includes the profile entry, so a page of 9 posts plus that entry still
                // counts as 10.
                if (jsonArray.length() < 10) notFinished = false;
                for (int i = 0; i < jsonArray.length(); i++) {
                    // fully qualified: inside an AsyncTask, Status means AsyncTask.Status
                    com.valrolia.thetamilstatus.bean.Status status = new com.valrolia.thetamilstatus.bean.Status(jsonArray.getJSONObject(i));
                    // an entry of type -1 carries the profile info
                    if (status.type.equalsIgnoreCase("-1")) {
                        user = new User(jsonArray.getJSONObject(i));
                        updateUserInfo();
                    } else {
                        // Titles shorter than 1000 characters are padded with spaces up to 1000,
                        // e.g. a 40-character title gets 960; longer ones are left as they are.
                        if (status.title.length() < 1000) {
                            for (int j = 0, pad = 1000 - status.title.length(); j < pad; j++)
                                status.title += " ";
                        }
                        statuses.add(status);
                    }
                }
                homeAdapter.notifyDataSetChanged();
            } catch (JSONException e) {
                Log.e("User Post", result.toString());
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        finish();
        return super.onOptionsItemSelected(item);
    }

    private void follow() {
        new AsyncTask() {
            String url;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                Extra.loading(UserPost.this, "Changing Follow Status");
                // The endpoint is chosen in onPreExecute, reading the button on the main thread
                // before the request; any text other than "follow" (ignoring case), such as
                // "UnFollow", means remove.
                if (!followButton.getText().toString().equalsIgnoreCase("follow")) {
                    url = getString(R.string.url_removefollow);
                } else {
                    url = getString(R.string.url_addfollow);
                }
            }

            @Override
            protected Object doInBackground(Object[] objects) {
                try {
                    // The first field is the profile user's id and the second the viewer's id.
                    String data = URLEncoder.encode("follow", "utf-8") + "=" + URLEncoder.encode(user.getId(), "utf-8");
                    data += "&" + URLEncoder.encode("id", "utf-8") + "=" + URLEncoder.encode(new Account(UserPost.this).getId(), "utf-8");
                    return Extra.asyncHttp(url, data);
                } catch (Exception e) {
                    return e.toString();
                }
            }

            @Override
            protected void onPostExecute(Object result) {
                super.onPostExecute(result);
                Extra.cancelLoading();
                // Only a reply of exactly "1" or "true", ignoring case, counts as success;
                // anything else, including an exception string from doInBackground, goes to
                // Extra.print with "Error" and leaves the button unchanged.
                if (result.toString().equalsIgnoreCase("1") || result.toString().equalsIgnoreCase("true")) {
                    if (!followButton.getText().toString().equalsIgnoreCase("follow")) {
                        followButton.setText("Follow");
                    } else {
                        followButton.setText("UnFollow");
                        JSONObject object = new JSONObject();
                        try {
                            object.put(NotificationsData.id, 0);
                            object.put(NotificationsData.type, "New Like");
                            object.put(NotificationsData.message, account.getUserName() + " Started Following You");
                            object.put(NotificationsData.customerId, account.getId());
                            object.put(NotificationsData.customerName, account.getName());
                            object.put(NotificationsData.status, 0);
                            object.put(NotificationsData.time, 0);
                            // The profile user's token is looked up in the "tokens" preferences by
                            // userId and may be null when none is stored there; the notification
                            // is sent only after a new follow, not an unfollow.
                            SharedPreferences sharedPreferences = getSharedPreferences("tokens", MODE_PRIVATE);
                            new SendNotification(UserPost.this, sharedPreferences.getString(userId, null), object, true, userId).execute();
                        } catch (Exception e) {
                            Log.e("New Follower User", e.toString());
                        }
                    }
                } else {
                    Extra.print(UserPost.this, "Error");
                    Log.e("Follow Error", result.toString());
                }
            }
        }.execute();
    }
}

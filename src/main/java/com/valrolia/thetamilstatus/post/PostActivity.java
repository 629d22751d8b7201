/*
 * Shows one Status passed in by intent: its title, description, views and author, and either a
 * video or an image, depending on whether the URL contains ".mp4". onCreate binds the views, and
 * init() fills them and wires the floating button to open the URL in another app. Only then is Inc
 * started with the status id, so it runs on every onCreate, including recreation after a
 * configuration change. The up arrow, like any menu item, closes the screen.
 */
package com.valrolia.thetamilstatus.post;

import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.valrolia.thetamilstatus.Extra;
import com.valrolia.thetamilstatus.R;
import com.valrolia.thetamilstatus.bean.Status;

public class PostActivity extends AppCompatActivity {
    Status status;
    FloatingActionButton floatingActionButton;
    TextView titleView, descView, viewsView;
    ImageView imageView;
    VideoView videoView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_post);
        setSupportActionBar(findViewById(R.id.toolbar));
        // The Status comes in as the "status" extra, which TypeAdapter.Holder puts in when a card is
        // clicked; it must not be null, because init() and the view report both read it.
        status = (Status) getIntent().getSerializableExtra("status");
        floatingActionButton = findViewById(R.id.fab);
        titleView = findViewById(R.id.title);
        descView = findViewById(R.id.description);
        viewsView = findViewById(R.id.views);
        imageView = findViewById(R.id.image);
        videoView = findViewById(R.id.video);
        init();
        new Inc(this, status.id).execute();
    }

    private void init() {
        getSupportActionBar().setTitle(status.title);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        titleView.setText(status.title);
        descView.setText(status.description);
        viewsView.setText(status.views + " Views / " + status.by);
        if (status.url.contains(".mp4")) {
            // Until the video is prepared, its height is fixed to half of the second value from
            // Extra.widthAndHeight, e.g. 1920 gives 960; onPrepared then switches it to
            // WRAP_CONTENT.
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Extra.widthAndHeight(this)[1] / 2);
            videoView.setLayoutParams(layoutParams);
            imageView.setVisibility(View.GONE);
            videoView.setVisibility(View.VISIBLE);
            videoView.setVideoPath(status.url);
            videoView.start();
            videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mediaPlayer) {
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    videoView.setLayoutParams(layoutParams);
                }
            });
        } else {
            imageView.setVisibility(View.VISIBLE);
            // For images the views line is hidden, so the views and author text set above is only
            // seen for videos.
            viewsView.setVisibility(View.GONE);
            Glide.with(this).load(status.url).apply(new RequestOptions().centerInside()).into(imageView);
        }
        floatingActionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // ACTION_VIEW hands the raw URL to whatever app handles it; with no such app
                // installed, startActivity throws ActivityNotFoundException.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(status.url));
                startActivity(intent);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu item finishes the activity, not only the home arrow.
        finish();
        return super.onOptionsItemSelected(item);
    }
}

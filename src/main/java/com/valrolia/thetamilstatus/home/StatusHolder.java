/*
 * Shows one status in the home list and plays its video when the list's Toro container asks it to.
 * updateView fills the texts, the profile picture and the like state, and shows either an image
 * loaded by Glide or the video area; the ToroPlayer methods then create, play, pause and release
 * an ExoPlayer helper for video rows. Like, profile, share and save actions go out through
 * HomeAdapter, UserPost and Download. Because holders are reused for other rows, each asynchronous
 * load checks that the holder still shows the status it started for.
 */
package com.valrolia.thetamilstatus.home;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.firebase.storage.FirebaseStorage;
import com.sackcentury.shinebuttonlib.ShineButton;
import com.valrolia.thetamilstatus.R;
import com.valrolia.thetamilstatus.bean.Status;
import com.valrolia.thetamilstatus.user.UserPost;
import com.valrolia.thetamilstatus.util.DoubleClick;
import com.valrolia.thetamilstatus.util.DoubleClickListener;
import com.volokh.danylo.hashtaghelper.HashTagHelper;

import im.ene.toro.ToroPlayer;
import im.ene.toro.ToroUtil;
import im.ene.toro.exoplayer.ExoPlayerViewHelper;
import im.ene.toro.media.PlaybackInfo;
import im.ene.toro.widget.Container;

import io.supercharge.shimmerlayout.ShimmerLayout;

import java.io.File;

public class StatusHolder extends RecyclerView.ViewHolder implements ToroPlayer {
    HomeAdapter homeAdapter;
    View view;
    ImageView dpView;
    TextView titleView;
    TextView subTitleView;
    TextView followView;
    ImageView optionsView;
    ImageView imageView;
    RelativeLayout videoViewLayout;
    PlayerView videoView;
    ProgressBar bar;
    TextView descView;
    TextView dateView;
    TextView likeCountView;
    ShineButton likeButton;
    LinearLayout shareLayout;
    TextView shareView;
    LinearLayout saveLayout;
    TextView saveView;
    ShimmerLayout shimmerLayout;
    /**
     * The status bound last; the click handlers read it when tapped, so they act on the row as it
     * is now, not as it was when the listeners were set.
     */
    Status status;

    public StatusHolder(View view, final HomeAdapter homeAdapter) {
        super(view);
        this.view = view;
        this.homeAdapter = homeAdapter;
        dpView = view.findViewById(R.id.person);
        titleView = this.view.findViewById(R.id.title);
        subTitleView = this.view.findViewById(R.id.username);
        followView = this.view.findViewById(R.id.followuser);
        optionsView = this.view.findViewById(R.id.options);
        saveLayout = this.view.findViewById(R.id.saveLayout);
        saveView = this.view.findViewById(R.id.save);
        shareLayout = this.view.findViewById(R.id.shareLayout);
        shareView = this.view.findViewById(R.id.share);
        imageView = this.view.findViewById(R.id.infoimage);
        videoViewLayout = this.view.findViewById(R.id.infovideo_layout);
        videoView = this.view.findViewById(R.id.infovideo);
        bar = this.view.findViewById(R.id.infoprogress);
        descView = this.view.findViewById(R.id.description);
        dateView = this.view.findViewById(R.id.date);
        likeCountView = this.view.findViewById(R.id.like);
        likeButton = this.view.findViewById(R.id.like_button);
        shimmerLayout = this.view.findViewById(R.id.shimmerlayout);

        // like() reads the button's checked state, which updateView sets from isLiked.
        likeButton
            .setOnClickListener(view1 -> homeAdapter.like(StatusHolder.this.status, likeButton, likeCountView));
        dpView
            .setOnClickListener(view1 -> {
                Intent myIntent = new Intent(homeAdapter.context, UserPost.class);
                myIntent.putExtra("username", status.userName);
                myIntent.putExtra("id", status.uploadedBy);
                homeAdapter.context.startActivity(myIntent);
            });
        // Share passes true and save passes false as Download's third argument.
        shareLayout.setOnClickListener(view12 -> new Download(homeAdapter.context, status, true).execute());
        saveLayout.setOnClickListener(view13 -> new Download(homeAdapter.context, status, false).execute());
        // A double tap on the media area clicks the like button, so it takes the same path as a
        // tap on that button; a single tap does nothing.
        shimmerLayout.setOnClickListener(new DoubleClick(new DoubleClickListener() {
            @Override
            public void onSingleClick(View v) {
            }

            @Override
            public void onDoubleClick(View v) {
                likeButton.performClick();
            }
        }));
    }

    public void updateView(Status status) {
        this.status = status;
        titleView
            .setText(status.title);
        subTitleView
            .setText(status.userName);
        descView
            .setText(status.description);
        dateView
            .setText(status.date);
        likeCountView
            .setText(status.likes + " Like(s)");
        updateDp(status);
        if (status.isFollow <= 0) {
            followView.setVisibility(View.VISIBLE);
        }
        if (homeAdapter.followList.contains(status.uploadedBy)) {
            followView.setVisibility(View.VISIBLE);
            followView.setText("Following");
        }
        // Whatever the two checks above set, this block leaves followView visible, labelled View
        // Profile and opening the uploader's profile just as the picture does.
        try {
            followView.setText("View Profile");
            followView.setVisibility(View.VISIBLE);
            followView.setOnClickListener(view1 -> {
                Intent myIntent = new Intent(homeAdapter.context, UserPost.class);
                myIntent.putExtra("username", status.userName);
                myIntent.putExtra("id", status.uploadedBy);
                homeAdapter.context.startActivity(myIntent);
            });
        } catch (Exception e) {
        }
        // The url alone decides the kind: one containing .jpg is shown as an image, and anything
        // else, such as an .mp4 link, gets the video area and waits for Toro to play it.
        if (status.url.contains(".jpg")) {
            imageView.setVisibility(View.VISIBLE);
            videoViewLayout.setVisibility(View.GONE);
            // The shimmer runs until Glide delivers the image.
            shimmerLayout.startShimmerAnimation();
            bar.setVisibility(View.GONE);
            // A SimpleTarget is used instead of loading straight into imageView, so the guard
            // below can drop a result meant for an earlier status.
            Glide.with(homeAdapter.context).load(status.url).into(new SimpleTarget<Drawable>() {
                @Override
                public void onResourceReady(Drawable resource, Transition<? super Drawable> transition) {
                    // Compared by reference: if the holder was rebound while loading, the image
                    // belongs to another row and is ignored.
                    if (StatusHolder.this.status != status) return;
                    shimmerLayout.stopShimmerAnimation();
                    imageView.setImageDrawable(resource);
                    bar.setVisibility(View.GONE);
                    imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                }

            });
        } else {
            imageView.setVisibility(View.GONE);
            videoViewLayout.setVisibility(View.VISIBLE);
            // The bar stays up until the player reports that it is playing.
            bar.setVisibility(View.VISIBLE);
        }
        // like() later reads this checked state to choose between adding and removing.
        if (status.isLiked > 0) {
            likeButton.setChecked(true, true);
        } else {
            likeButton.setChecked(false, false);
        }

        // Hashtags in the description are coloured blue; taps on them do nothing.
        HashTagHelper hashTagHelper = HashTagHelper.Creator.create(Color.BLUE, hashTag -> {
            //this will be called whenever the user clicks on the hashtag in the text
        });
        hashTagHelper.handle(descView);

    }

    /**
     * Caches each uploader's picture as dp<id>.jpg in the app's external files directory, so id 42
     * gives dp42.jpg there and dp/42.jpg in Firebase Storage. A cached file is shown at once;
     * otherwise the view is cleared, so a recycled row does not keep the previous uploader's
     * picture, and the file is downloaded and then shown.
     */
    private void updateDp(final Status status) {
        final File dp = new File(homeAdapter.context.getExternalFilesDir(null) + "/dp" + status.uploadedBy + ".jpg");
        if (dp.exists()) {
            Glide
                .with(homeAdapter.context.getApplicationContext())
                .load(dp)
                .apply(new RequestOptions().circleCrop())
                .into(dpView);
        } else {
            Glide.with(homeAdapter.context.getApplicationContext()).clear(dpView);
            FirebaseStorage.getInstance()
                .getReference()
                .child("dp/" + status.uploadedBy + ".jpg")
                .getFile(dp)
                .addOnSuccessListener(taskSnapshot -> {
                    // Skips the display if the holder now shows another status; the downloaded
                    // file still serves later binds.
                    if (StatusHolder.this.status != status) return;
                    Glide
                    .with(homeAdapter.context.getApplicationContext())
                    .load(dp)
                    .apply(new RequestOptions().circleCrop())
                    .into(dpView);
                });
        }
    }


    @NonNull
    @Override
    public View getPlayerView() {
        return videoView;
    }

    @NonNull
    @Override
    public PlaybackInfo getCurrentPlaybackInfo() {
        // Before initialize or after release there is no helper, so an empty PlaybackInfo is
        // reported.
        return helper != null ? helper.getLatestPlaybackInfo() : new PlaybackInfo();
    }

    @Override
    public void initialize(@NonNull Container container, @Nullable PlaybackInfo playbackInfo) {
        if (helper == null) {
            // The helper is built once, from the url of the status bound at that moment, and kept
            // until release clears it.
            helper = new ExoPlayerViewHelper(this, Uri.parse(status.url));
        }
        helper.initialize(container, playbackInfo);
    }

    @Override
    public void play() {
        if (helper != null) {
            helper.play();
            Player player = videoView.getPlayer();
            //noinspection ConstantConditions
            player.setRepeatMode(Player.REPEAT_MODE_ALL);
            // Buffering shows the bar and the shimmer; playing hides both.
            helper.addPlayerEventListener(new EventListener() {
                @Override
                public void onBuffering() {
                    bar.setVisibility(View.VISIBLE);
                    shimmerLayout.startShimmerAnimation();
                }

                @Override
                public void onPlaying() {
                    bar.setVisibility(View.GONE);
                    shimmerLayout.stopShimmerAnimation();
                }

                @Override
                public void onPaused() {

                }

                @Override
                public void onCompleted() {

                }

                @Override
                public void onFirstFrameRendered() {

                }
            });
        }
    }

    @Override
    public void pause() {
        if (helper != null) helper.pause();
    }

    @Override
    public boolean isPlaying() {
        return helper != null && helper.isPlaying();
    }

    @Override
    public void release() {
        // Nulling the helper makes the next initialize build a new one for whatever status is
        // bound then.
        if (helper != null) {
            helper.release();
            helper = null;
        }
    }

    @Override
    public boolean wantsToPlay() {
        // Any visible part above zero makes the row a candidate to play.
        return ToroUtil.visibleAreaOffset(this, itemView.getParent()) > 0.00;
    }

    @Override
    public int getPlayerOrder() {
        // Toro orders candidates by adapter position.
        return getAdapterPosition();
    }

    /**
     * Null whenever no player exists; each player method checks it first.
     */
    ExoPlayerViewHelper helper;
}

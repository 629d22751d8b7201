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

public class HomeAdHolder extends RecyclerView.ViewHolder implements ToroPlayer {
    HomeAd homeAd;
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
    Status status;

    public HomeAdHolder(View view, final HomeAd homeAd) {
        super(view);
        this.view = view;
        this.homeAd = homeAd;
        dpView = (ImageView) view.findViewById(R.id.person);
        titleView = (TextView) this.view.findViewById(R.id.title);
        subTitleView = (TextView) this.view.findViewById(R.id.username);
        followView = (TextView) this.view.findViewById(R.id.followuser);
        optionsView = (ImageView) this.view.findViewById(R.id.options);
        saveLayout = (LinearLayout) this.view.findViewById(R.id.saveLayout);
        saveView = (TextView) this.view.findViewById(R.id.save);
        shareLayout = (LinearLayout) this.view.findViewById(R.id.shareLayout);
        shareView = (TextView) this.view.findViewById(R.id.share);
        imageView = (ImageView) this.view.findViewById(R.id.infoimage);
        videoViewLayout = (RelativeLayout) this.view.findViewById(R.id.infovideo_layout);
        videoView = (PlayerView) this.view.findViewById(R.id.infovideo);
        bar = (ProgressBar) this.view.findViewById(R.id.infoprogress);
        descView = (TextView) this.view.findViewById(R.id.description);
        dateView = (TextView) this.view.findViewById(R.id.date);
        likeCountView = (TextView) this.view.findViewById(R.id.like);
        likeButton = (ShineButton) this.view.findViewById(R.id.like_button);
        shimmerLayout = (ShimmerLayout) this.view.findViewById(R.id.shimmerlayout);

        likeButton
            .setOnClickListener(view1 -> homeAd.like(HomeAdHolder.this.status, likeButton, likeCountView));
        dpView
            .setOnClickListener(view1 -> {
                Intent myIntent = new Intent(homeAd.context, UserPost.class);
                myIntent.putExtra("username", status.userName);
                myIntent.putExtra("id", status.uploadedBy);
                homeAd.context.startActivity(myIntent);
            });
        shareLayout.setOnClickListener(view12 -> new Download(homeAd.context, status, true).execute());
        saveLayout.setOnClickListener(view13 -> new Download(homeAd.context, status, false).execute());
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
        if (homeAd.followList.contains(status.uploadedBy)) {
            followView.setVisibility(View.VISIBLE);
            followView.setText("Following");
        }
        try {
            followView.setText("View Profile");
            followView.setVisibility(View.VISIBLE);
            followView.setOnClickListener(view1 -> {
                Intent myIntent = new Intent(homeAd.context, UserPost.class);
                myIntent.putExtra("username", status.userName);
                myIntent.putExtra("id", status.uploadedBy);
                homeAd.context.startActivity(myIntent);
            });
        } catch (Exception e) {
        }
        if (status.url.contains(".jpg")) {
            imageView.setVisibility(View.VISIBLE);
            videoViewLayout.setVisibility(View.GONE);
            shimmerLayout.startShimmerAnimation();
            bar.setVisibility(View.GONE);
            Glide.with(homeAd.context).load(status.url).into(new SimpleTarget<Drawable>() {
                @Override
                public void onResourceReady(Drawable resource, Transition<? super Drawable> transition) {
                    if (HomeAdHolder.this.status != status) return;
                    shimmerLayout.stopShimmerAnimation();
                    imageView.setImageDrawable(resource);
                    bar.setVisibility(View.GONE);
                    imageView.setScaleType(ImageView.ScaleType.FIT_XY);
                }

            });
        } else {
            imageView.setVisibility(View.GONE);
            videoViewLayout.setVisibility(View.VISIBLE);
            bar.setVisibility(View.VISIBLE);
        }
        if (status.isLiked > 0) {
            likeButton.setChecked(true, true);
        } else {
            likeButton.setChecked(false, false);
        }

        HashTagHelper hashTagHelper = HashTagHelper.Creator.create(Color.BLUE, hashTag -> {
            //this will be called whenever the user clicks on the hashtag in the text
        });
        hashTagHelper.handle(descView);

    }

    private void updateDp(final Status status) {
        final File dp = new File(homeAd.context.getExternalFilesDir(null) + "/dp" + status.uploadedBy + ".jpg");
        if (dp.exists()) {
            Glide
                .with(homeAd.context.getApplicationContext())
                .load(dp)
                .apply(new RequestOptions().circleCrop())
                .into(dpView);
        } else {
            Glide.with(homeAd.context.getApplicationContext()).clear(dpView);
            FirebaseStorage.getInstance()
                .getReference()
                .child("dp/" + status.uploadedBy + ".jpg")
                .getFile(dp)
                .addOnSuccessListener(taskSnapshot -> {
                    if (HomeAdHolder.this.status != status) return;
                    Glide
                    .with(homeAd.context.getApplicationContext())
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
        return helper != null ? helper.getLatestPlaybackInfo() : new PlaybackInfo();
    }

    @Override
    public void initialize(@NonNull Container container, @Nullable PlaybackInfo playbackInfo) {
        if (helper == null) {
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
        if (helper != null) {
            helper.release();
            helper = null;
        }
    }

    @Override
    public boolean wantsToPlay() {
        return ToroUtil.visibleAreaOffset(this, itemView.getParent()) > 0.00;
    }

    @Override
    public int getPlayerOrder() {
        return getAdapterPosition();
    }

    ExoPlayerViewHelper helper;
}

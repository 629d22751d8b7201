/*
 * Shows one Status as a card: the title, the view count with the uploader, and a centre-cropped
 * image that Glide loads from the status url. A play-button overlay is kept only for .mp4 urls.
 * Tapping the card opens PostActivity with the Status passed as a Serializable extra.
 */
package com.valrolia.thetamilstatus.home;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.valrolia.thetamilstatus.R;
import com.valrolia.thetamilstatus.bean.Status;
import com.valrolia.thetamilstatus.post.PostActivity;

public class CardFragment extends Fragment {
    TextView titleView, descView;
    ImageView imageView, preView;
    Status status;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.post_card, container, false);
        titleView = layout.findViewById(R.id.title);
        descView = layout.findViewById(R.id.description);
        imageView = layout.findViewById(R.id.image);
        preView = layout.findViewById(R.id.VideoPreviewPlayButton);
        // setData may run before or after the views exist, and whichever call comes second fills
        // them. The earlier setView fails on null views or a null status, and that failure is
        // swallowed.
        setView();
        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getActivity(), PostActivity.class).putExtra("status", status));
            }
        });
        return layout;
    }

    public void setView() {
        try {
            titleView.setText(status.title);
            descView.setText(status.views + " Views / " + status.by);
            Glide.with(getContext()).load(status.url).apply(new RequestOptions().centerCrop()).into(imageView);
            // This check is case-sensitive, unlike the .jpg test in getLocalPath.
            if (!status.url.contains(".mp4"))
                preView.setVisibility(View.GONE);
        } catch (Exception e) {
        }
    }

    public void setData(Status status) {
        this.status = status;
        setView();
    }
}

/*
 * Binds a list of Status objects to post_card views for TypeActivity's grid and opens PostActivity
 * for a tapped card. The list is kept by reference, not copied, so changes to it show only after a
 * notify call. Each Holder remembers the Status it was last bound to. Its click listener, set once
 * in the constructor, sends that Status as the "status" extra.
 */
package com.valrolia.thetamilstatus.type;

import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.valrolia.thetamilstatus.R;
import com.valrolia.thetamilstatus.bean.Status;
import com.valrolia.thetamilstatus.post.PostActivity;

import java.util.List;

public class TypeAdapter extends RecyclerView.Adapter<TypeAdapter.Holder> {
    TypeActivity context;
    List<Status> statuses;

    public TypeAdapter(TypeActivity c, List<Status> s) {
        context = c;
        statuses = s;
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Because the card is inflated with a null parent, its root layout_ attributes are not
        // applied, and the RecyclerView supplies default params instead.
        return new Holder(LayoutInflater.from(context).inflate(R.layout.post_card, null));
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        holder.setView(statuses.get(position));
    }

    @Override
    public int getItemCount() {
        return statuses.size();
    }

    class Holder extends RecyclerView.ViewHolder {
        View view;
        TextView titleView, descView;
        ImageView imageView, videoView;
        Status status;

        public Holder(View v) {
            super(v);
            view = v;
            titleView = v.findViewById(R.id.title);
            descView = v.findViewById(R.id.description);
            imageView = v.findViewById(R.id.image);
            videoView = v.findViewById(R.id.VideoPreviewPlayButton);
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(context, PostActivity.class);
                    intent.putExtra("status", status);
                    context.startActivity(intent);
                }
            });
        }

        public void setView(Status s) {
            // Stored first so that a click on a recycled holder sends the Status currently shown,
            // not an earlier one.
            status = s;
            try {
                titleView.setText(s.title);
                descView.setText(s.views + " Views / " + s.by);
                Glide.with(context).load(s.url).apply(new RequestOptions().centerCrop()).into(imageView);
                videoView.setVisibility(s.url.contains(".mp4") ? View.VISIBLE : View.GONE);
            } catch (Exception e) {
                Log.e("Type Ad", e.toString());
            }
        }
    }
}

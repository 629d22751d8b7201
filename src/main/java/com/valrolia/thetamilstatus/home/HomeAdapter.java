/*
 * Feeds the home list, where each row is either a native ad or a status, and carries out the like
 * and follow actions that StatusHolder rows call back into. Each action is an AsyncTask in three
 * steps: the UI changes at once on the main thread, the request is posted with the account id in
 * the background, and on a "1" or "true" reply a push payload is built and handed to
 * SendNotification for the uploader. followList is shared with every StatusHolder, which reads it
 * on each bind.
 */
package com.valrolia.thetamilstatus.home;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.formats.UnifiedNativeAd;
import com.sackcentury.shinebuttonlib.ShineButton;
import com.valrolia.thetamilstatus.Extra;
import com.valrolia.thetamilstatus.R;
import com.valrolia.thetamilstatus.account.Account;
import com.valrolia.thetamilstatus.bean.Status;
import com.valrolia.thetamilstatus.notifications.NotificationsData;
import com.valrolia.thetamilstatus.notifications.SendNotification;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * statuses mixes UnifiedNativeAd items with Status items. Every non-ad item is cast to Status, so
 * any other type placed in the list throws when bound.
 */
public class HomeAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Used to inflate rows, read string resources and accounts, and start screens from the
     * holders' click handlers.
     */
    Activity context;
    /**
     * The caller's own list is kept, so changes made to it show only after a notify call.
     */
    List<Object> statuses;
    private static final int UNIFIED_NATIVE_AD_VIEW_TYPE = 1;
    private static final int STATUS_VIEW_TYPE = 0;
    /**
     * Uploader ids followed since this adapter was created; StatusHolder.updateView checks it with
     * contains.
     */
    List<String> followList;

    public HomeAdapter(Activity context, List<Object> statuses) {
        this.context = context;
        this.statuses = statuses;
        followList = new ArrayList<>();
    }

    @Override
    public int getItemViewType(int position) {
        // Any item that is not a UnifiedNativeAd gets the status type.
        Object recyclerViewItem = statuses.get(position);
        if (recyclerViewItem instanceof UnifiedNativeAd)
            return UNIFIED_NATIVE_AD_VIEW_TYPE;
        else
            return STATUS_VIEW_TYPE;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        switch (viewType) {
            case UNIFIED_NATIVE_AD_VIEW_TYPE:
                View unifiedNativeLayoutView = LayoutInflater.from(context).inflate(R.layout.ad_unified, parent, false);
                return new UnifiedNativeAdViewHolder(unifiedNativeLayoutView);
            case STATUS_VIEW_TYPE:
            // An unknown view type falls through to a status row.
            default:
                View statusLayoutView = LayoutInflater.from(context).inflate(R.layout.status, parent, false);
                return new StatusHolder(statusLayoutView, this);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The type is worked out again from the item, so the holder cast below matches what
        // onCreateViewHolder built for that position.
        int viewType = getItemViewType(position);

        switch (viewType) {
            case UNIFIED_NATIVE_AD_VIEW_TYPE:
                UnifiedNativeAdViewHolder nativeAdHolder = (UnifiedNativeAdViewHolder) holder;
                UnifiedNativeAd nativeAd = (UnifiedNativeAd) statuses.get(position);
                nativeAdHolder.populateNativeAdView(nativeAd, nativeAdHolder.getAdView());
                break;
            case STATUS_VIEW_TYPE:
            default:
                StatusHolder statusHolder = (StatusHolder) holder;
                Status status = (Status) statuses.get(position);
                statusHolder.updateView(status);
        }
    }

    @Override
    public int getItemCount() {
        return statuses.size();
    }


    /**
     * Optimistic update: the button and count change in onPreExecute before the request, and a
     * failed request does not undo them.
     */
    public void like(final Status status, final ShineButton likeButton, final TextView likeCountView) {
        new AsyncTask() {
            // Set in onPreExecute and read by both later steps, so the request and the
            // notification check agree on whether this was an add or a remove.
            String url;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // The button's current state decides the request: unchecked removes the like,
                // checked adds it.
                if (!likeButton.isChecked()) {
                    url = context.getString(R.string.url_removelike);
                    likeButton.setChecked(false, false);
                    // The count is changed before display, so 5 likes becoming 4 shows "4 Like(s)".
                    likeCountView.setText( (--status.likes) + " Like(s)");
                } else {
                    url = context.getString(R.string.url_addlike);
                    likeButton.setChecked(true, true);
                    likeCountView.setText( (++status.likes) + " Like(s)");
                }
            }

            @Override
            protected Object doInBackground(Object[] objects) {
                try {
                    // Form-encoded body of the form status=<id>&user=<account id>.
                    String data = URLEncoder.encode("status", "utf-8") + "=" + URLEncoder.encode(status.id, "utf-8");
                    data += "&" + URLEncoder.encode("user", "utf-8") + "=" + URLEncoder.encode(new Account(context).getId(), "utf-8");
                    // A reply that is not a String fails the cast, and the exception text is
                    // returned instead.
                    String o = (String) Extra.asyncHttp(url, data);
                    Log.e("Like Out", o + "\t" + data);
                    return o;
                } catch (Exception e) {
                    return e.toString();
                }
            }

            @Override
            protected void onPostExecute(Object o) {
                super.onPostExecute(o);
                // Removing a like never sends a notification.
                if (url.equalsIgnoreCase(context.getString(R.string.url_removelike)))
                    return;
                try {
                    // Only a body of "1" or "true" counts as success.
                    if (o.toString().equalsIgnoreCase("1") || o.toString().equalsIgnoreCase("true")) {
                        JSONObject jsonObject = new JSONObject();
                        try {
                            // Notification(Map) on the receiving side reads these same keys and
                            // parses customerId and status to int, turning a non-numeric id into
                            // 0; id, status and time are always sent as 0.
                            jsonObject.put(NotificationsData.id, 0);
                            // This type equals Notification.NEW_LIKE.
                            jsonObject.put(NotificationsData.type, "New Like");
                            // The message carries the account's user name, while customerName
                            // carries its name.
                            jsonObject.put(NotificationsData.message, "Received a Like from " + new Account(context).getUserName());
                            jsonObject.put(NotificationsData.customerId, new Account(context).getId());
                            jsonObject.put(NotificationsData.customerName, new Account(context).getName());
                            jsonObject.put(NotificationsData.status, 0);
                            jsonObject.put(NotificationsData.time, 0);
                            // The uploader's push token is looked up in the "tokens" preferences
                            // by uploader id; a missing token is passed to SendNotification as null.
                            SharedPreferences tokens = context.getSharedPreferences("tokens", Context.MODE_PRIVATE);
                            // retryOnFailure is true, so a missing token or a reported failure
                            // makes SendNotification fetch the uploader's token from Firebase once
                            // and resend.
                            new SendNotification(context, tokens.getString(status.uploadedBy, null), jsonObject, true, status.uploadedBy).execute();
                        } catch (Exception e) {
                            Log.e("New Like", e.toString());
                        }
                    }
                } catch (Exception e) {
                }
            }
        }.execute();
    }

    /**
     * Optimistic update: the status is marked followed and the uploader added to followList before
     * the request, and the whole list is redrawn. None of this is undone on failure, and repeat
     * taps add duplicates.
     */
    public void follow(final Status status, final TextView followButton) {
        new AsyncTask() {
            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // updateView reads isFollow and followList again on the rebind below.
                status.isFollow = 1;
                followList.add(status.uploadedBy);
                // A full rebind, so every row by the same uploader picks up followList, not only
                // the tapped one.
                notifyDataSetChanged();
            }

            @Override
            protected Object doInBackground(Object[] objects) {
                try {
                    // Form body follow=<uploader id>&id=<own account id>, posted to url_addfollow.
                    String data = URLEncoder.encode("follow", "utf-8") + "=" + URLEncoder.encode(status.uploadedBy, "utf-8");
                    data += "&" + URLEncoder.encode("id", "utf-8") + "=" + URLEncoder.encode((new Account(context)).getId(), "utf-8");
                    String o = (String) Extra.asyncHttp(context.getString(R.string.url_addfollow), data);
                    Log.e("Follow Out", o + "\t" + data);
                    return o;
                } catch (Exception e) {
                    Log.e("Follow Out", e.toString());
                    return e.toString();
                }
            }

            @Override
            protected void onPostExecute(Object o) {
                super.onPostExecute(o);
                try {
                    // Same success test as like: "1" or "true" in any case; any other reply,
                    // including an exception text, sends no notification.
                    if (o.toString().equalsIgnoreCase("1") || o.toString().equalsIgnoreCase("true")) {
                        JSONObject jsonObject = new JSONObject();
                        try {
                            jsonObject.put(NotificationsData.id, 0);
                            // Uses the same type as a like notification, so only the message text
                            // tells the two apart.
                            jsonObject.put(NotificationsData.type, "New Like");
                            // For example the user name u1 gives "u1 Started Following You".
                            jsonObject.put(NotificationsData.message, (new Account(context).getUserName()) + " Started Following You");
                            jsonObject.put(NotificationsData.customerId, new Account(context).getId());
                            jsonObject.put(NotificationsData.customerName, new Account(context).getName());
                            jsonObject.put(NotificationsData.status, 0);
                            jsonObject.put(NotificationsData.time, 0);
                            SharedPreferences tokens = context.getSharedPreferences("tokens", Context.MODE_PRIVATE);
                            // Delivered the same way as a like, with one token refresh and resend
                            // on failure.
                            new SendNotification(context, tokens.getString(status.uploadedBy, null), jsonObject, true, status.uploadedBy).execute();
                        } catch (Exception e) {
                            Log.e("New Follower", e.toString());
                        }
                    }
                } catch (Exception e) {
                }
            }
        }.execute();
    }
}

/*
 * Holds one status post parsed from a server JSON object and maps it to a file on external
 * storage. The JSON constructor fills the public fields. getLocalPath then picks a pics or videos
 * folder under a directory named after the app-name string resource, and uses the id as the file
 * name.
 */
package com.valrolia.thetamilstatus.bean;

import android.content.Context;
import android.os.Environment;

import com.valrolia.thetamilstatus.R;

import java.io.Serializable;

import org.json.JSONObject;

public class Status implements Serializable {

    public String title, description, url, id, uploadedBy, type, userName;
    public int isLiked, isFollow, likes;
    public String views, date, by;

    public Status() {
    }

    /**
     * Fields are read in order inside one try, so a missing or mistyped key stops parsing there
     * and leaves every later field null or 0. The uploaded_by key fills both uploadedBy and by.
     */
    public Status(JSONObject jsonObject) {
        try {
            this.id = jsonObject.getString("id");
            this.uploadedBy = jsonObject.getString("uploaded_by");
            this.title = jsonObject.getString("title");
            this.description = jsonObject.getString("description");
            this.url = jsonObject.getString("file");
            this.by = jsonObject.getString("uploaded_by");
            this.userName = jsonObject.getString("username");
            this.type = jsonObject.getString("type");
            this.likes = jsonObject.getInt("likes");
            // like_id and follow_id are optional: an absent or non-integer value becomes 0 without
            // ending the parse.
            try {
                isLiked = jsonObject.getInt("like_id");
            } catch (Exception e) {
                isLiked = 0;
            }
            try {
                isFollow = jsonObject.getInt("follow_id");
            } catch (Exception e) {
                isFollow = 0;
            }
            this.date = jsonObject.getString("date");
            this.views = jsonObject.getString("views");
        } catch (Exception e) {
        }
    }

    /**
     * Any url containing .jpg in any case, such as one ending Photo.JPG with id 42, maps to
     * .../pics/42.jpg. Every other url is treated as video, giving .../videos/42.mp4.
     */
    public String getLocalPath(Context context) {
        if (url.toLowerCase().contains(".jpg"))
            return Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + context.getString(R.string.app_name) + "/pics/" + id + ".jpg";
        return Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + context.getString(R.string.app_name) + "/videos/" + id + ".mp4";
    }

    @Override
    public String toString() {
        return title;
    }
}

/*
 * Reads a profile from one JSON object: optString and optInt give an empty string or 0 for a
 * missing or unreadable key, so a sparse entry never throws. isFollow holds the follow_id value,
 * so 0 also stands for a missing one.
 */
package com.valrolia.thetamilstatus.bean;

import org.json.JSONObject;

/**
 * A profile, from the entry of type -1 that url_getpostbyuser puts before the user's statuses.
 */
public class User {
    private String id;
    private int postCount, followers, following, isFollow;

    public User(JSONObject jsonObject) {
        id = jsonObject.optString("id");
        postCount = jsonObject.optInt("posts");
        followers = jsonObject.optInt("followers");
        following = jsonObject.optInt("following");
        isFollow = jsonObject.optInt("follow_id");
    }

    public String getId() {
        return id;
    }

    public int getPostCount() {
        return postCount;
    }

    public int getFollowers() {
        return followers;
    }

    public int getFollowing() {
        return following;
    }

    public int getIsFollow() {
        return isFollow;
    }
}

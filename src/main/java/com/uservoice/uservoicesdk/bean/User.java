package com.uservoice.uservoicesdk.bean;

import com.google.gson.annotations.SerializedName;

/**
 * The portal user who wrote a suggestion, response or comment.
 */
public class User extends BaseBean {

    private String name;
    @SerializedName("avatar_url")
    private String avatarUrl;

    public String getName() { return name; }

    public String getAvatarUrl() { return avatarUrl; }

    public static final Creator<User> CREATOR = creator(User.class);
}

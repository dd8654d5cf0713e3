package com.uservoice.uservoicesdk.bean;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

public class Comment extends BaseBean {

    private int id;
    private String text;
    @SerializedName("created_at")
    private Date createdAt;
    private User creator;

    public String getText() { return text; }

    public Date getCreatedAt() { return createdAt; }

    public User getCreater() { return creator; }

    /**
     * Comments are the same when their ids are, so a page fetched twice adds no duplicates.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof Comment && ((Comment) o).id == id;
    }

    @Override
    public int hashCode() {
        return id;
    }

    public static final Creator<Comment> CREATOR = creator(Comment.class);
}

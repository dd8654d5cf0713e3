/*
 * An admin reply nested in a Suggestion. Gson fills it while reading the suggestion, and BaseBean
 * parcels it as part of that suggestion.
 */
package com.uservoice.uservoicesdk.bean;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

/**
 * An admin's response to a suggestion.
 */
public class Response extends BaseBean {

    private String text;
    @SerializedName("created_at")
    private Date createdAt;
    private User creator;

    public String getText() { return text; }

    public Date getCreatedAt() { return createdAt; }

    /**
     * This returns the creator field. It is null if the reply had no creator.
     */
    public User getCreater() { return creator; }

    public static final Creator<Response> CREATOR = creator(Response.class);
}

/*
 * Holds a forum suggestion as Gson reads it from the portal, with nested Topic, User, Status and
 * Response beans that BaseBean parcels as one JSON tree. commentsCount is the only field with a
 * setter, so it is the only field this class lets callers change after parsing.
 */
package com.uservoice.uservoicesdk.bean;

import android.content.Context;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

/**
 * A forum suggestion with its comment and subscriber counts.
 */
public class Suggestion extends BaseBean {

    private int id;
    private String title;
    private String text;
    private Topic topic;
    private User creator;
    @SerializedName("created_at")
    private Date createdAt;
    @SerializedName("comments_count")
    private int commentsCount;
    @SerializedName("subscriber_count")
    private int subscriberCount;
    /**
     * This is the subscription state at fetch time; nothing in this class updates it.
     */
    private boolean subscribed;
    private Status status;
    private Response response;

    public int getId() { return id; }

    public String getTitle() { return title; }

    public String getText() { return text; }

    public Topic getTopic() { return topic; }

    public User getCreater() { return creator; }

    public Date getCreatedAt() { return createdAt; }

    public int getCommentsCount() { return commentsCount; }

    /**
     * Callers change the count through this setter; the other counts keep their parsed values.
     */
    public void setCommentsCount(int commentsCount) { this.commentsCount = commentsCount; }

    public int getSubscriberCount() { return subscriberCount; }

    public boolean isSubscribed() { return subscribed; }

    public Status getStatus() { return status; }

    public Response getResponse() { return response; }

    /**
     * The shown name of a status: the string resource "uv_status_" + the status in lower case with
     * non-letters as "_" (e.g. "under review" -> uv_status_under_review), else the status itself.
     */
    public static String getTranslationStatus(Context context, String status) {
        // Worked example: "Under Review!" is lowercased to "under review!", and each run of other
        // characters becomes "_", giving uv_status_under_review_.
        String resName = "uv_status_" + status.toLowerCase().replaceAll("[^a-z0-9]+", "_");
        // getIdentifier returns 0 when the app package has no such string, and that selects the
        // raw status text.
        int id = context.getResources().getIdentifier(resName, "string", context.getPackageName());
        return id == 0 ? status : context.getString(id);
    }

    /**
     * Android looks up this static field by name to rebuild a Suggestion and its nested beans from
     * one JSON string.
     */
    public static final Creator<Suggestion> CREATOR = creator(Suggestion.class);
}

/*
 * Gson maps the comments array and the paging block, which the portal sends under response_data.
 */
package com.uservoice.uservoicesdk.bean;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * One page of a suggestion's comments.
 */
public class ListComments extends BaseBean {

    /**
     * This starts as an empty list, so callers get no null when the reply lacks a comments key.
     */
    private List<Comment> comments = new ArrayList<Comment>();
    /**
     * There is no default here, so pageInfo stays null when response_data is absent.
     */
    @SerializedName("response_data")
    private PageInfo pageInfo;

    public List<Comment> getComments() { return comments; }

    public PageInfo getPageInfo() { return pageInfo; }

    public static final Creator<ListComments> CREATOR = creator(ListComments.class);
}

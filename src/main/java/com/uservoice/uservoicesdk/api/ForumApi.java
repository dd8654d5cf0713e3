/*
 * Retrofit interface for a forum's suggestion endpoints: watching or unwatching a suggestion,
 * reading its comments page by page, and posting a comment. The forumId and suggestionId arguments
 * fill the path placeholders, and every call is asynchronous and returns through its callback.
 */
package com.uservoice.uservoicesdk.api;

import com.google.gson.JsonElement;
import com.uservoice.uservoicesdk.bean.ListComments;

import retrofit.Callback;
import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.Path;
import retrofit.http.Query;

public interface ForumApi {

    /**
     * The subscribe flag travels as a query parameter; the JSON reply is left unparsed as a
     * JsonElement.
     */
    @POST("/api/v1/forums/{forumId}/suggestions/{suggestionId}/watch.json")
    public void subscribeSuggestion(@Path("forumId") int forumId, @Path("suggestionId") int suggestionId, @Query("subscribe") boolean subscribe, Callback<JsonElement> callback);
    /**
     * get all the comments of the suggestion.
     * @param callback
     */
    @GET("/api/v1/forums/{forumId}/suggestions/{suggestionId}/comments.json")
    void getComment(@Query("page") int pageNumber, @Query("per_page") Integer perPage, @Query("sort") String filter, @Path("forumId") int forumId,
			@Path("suggestionId") int suggestionId, Callback<ListComments> callback);

    /**
     * The comment text goes as the comment[text] query parameter, not in a request body.
     */
    @POST("/api/v1/forums/{forumId}/suggestions/{suggestionId}/comments.json")
    public void createComment(@Path("forumId") int forumId, @Path("suggestionId") int suggestionId, @Query("comment[text]") String comment, Callback<JsonElement> callback);
}

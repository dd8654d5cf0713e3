/*
 * Signs a user in, then runs forum requests for that user. Each public write method wraps its
 * request in a Runnable and passes it to login. Login either reuses a cached token or fetches one
 * in two network steps, then runs the Runnable whether or not sign-in worked. A successful sign-in
 * replaces the shared forumApi with one built from the user token, so later requests use it.
 * Without a sign-in, forumApi is built lazily with the error handler instead.
 */
package com.uservoice.uservoicesdk.service;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.uservoice.uservoicesdk.api.ForumApi;
import com.uservoice.uservoicesdk.api.ServiceGenerator;
import com.uservoice.uservoicesdk.api.UserApi;
import com.uservoice.uservoicesdk.bean.Comment;
import com.uservoice.uservoicesdk.bean.ListComments;
import com.uservoice.uservoicesdk.bean.Token;
import com.uservoice.uservoicesdk.util.UserAccountUtils;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class ForumService extends BaseService {
	/**
	 * Null until first use or a successful sign-in, and replaced on each sign-in, so its
	 * credentials depend on the most recent login.
	 */
	private ForumApi forumApi;
	private UserApi userApi;

	public ForumService(Context context) {
		super(context);
	}

	/**
	 * The callback runs on every path: cache hit, web sign-in success or failure, and empty email.
	 * The caller's request is therefore always sent, using whatever forumApi is held at that
	 * moment.
	 */
	public void login(final String email, String nameOrNull, final Runnable callback) {
		final String name;

		if (nameOrNull != null)
			name = nameOrNull;
		else
			name = "";

		Token userToken = UserAccountUtils
				.getCacheToken(getContext(), email, name);
		if (userToken != null) {
			LoginSuccess(email, name, userToken);
			callback.run();
		} else {
			// With no email there is nothing to look up, so the request proceeds without signing
			// in.
			if (!TextUtils.isEmpty(email)) {
				UserAccountUtils
						.saveEmailAndName(getContext(), email, name);
				LoginFromWeb(email, name, callback);
			}else {
				callback.run();
			}

		}
	}
	
	/**
	 * Fetches a request token, then uses its OAuth token in findOrCreateUser to get the user
	 * token. A failure at either step skips LoginSuccess and only runs the callback.
	 */
	private void LoginFromWeb(final String email, final String name,
			final Runnable callback) {
		getUserApiService().getRequestToken(new Callback<Token>() {
			@Override
			public void failure(RetrofitError error) {
				callback.run();
			}

			@Override
			public void success(Token requestToken, Response response) {
				getUserApiService().findOrCreateUser(email, name,
						requestToken.getOauthToken(), new Callback<Token>() {
							@Override
							public void failure(RetrofitError error) {
								callback.run();
							}

							@Override
							public void success(Token userToken,
									Response response2) {
								LoginSuccess(email, name, userToken);
								callback.run();
							}
						});
			}
		});
	}
	
	/**
	 * The token is cached first, so the next login with the same email and name takes the cache
	 * path and makes no network calls.
	 */
	private void LoginSuccess(String email, String name,
			final Token userToken) {
		UserAccountUtils.saveToken(getContext(), email,
				name, userToken);
		forumApi = ServiceGenerator.createService(
				getContext(), false, ForumApi.class,
				userToken);
	}
	
	public void getSuggestionComments(final int page, final int forumId,
			final int suggestionId, final Callback<ListComments> callback) {
		// Passing null per_page and sort leaves both to whatever ForumApi.getComment does with
		// them.
		getSuggestionComments(page, null, null, forumId, suggestionId, callback);
	}
	
	public void getSuggestionComments(final int page, final Integer per_page,
			final String sort, final int forumId, final int suggestionId,
			final Callback<ListComments> callback) {

		getForumApiService().getComment(page, per_page, sort, forumId,
				suggestionId, callback);
	}
	
	/**
	 * The comment is only posted from inside the login callback, so it is sent after sign-in has
	 * finished or failed.
	 */
	public void createComment(final String email, String name,
			final int forumId, final int suggestionId, final String text,
			final Callback<Comment> callback) {
		final Runnable runnable = new Runnable() {
			@Override
			public void run() {
				getForumApiService().createComment(forumId, suggestionId, text,
						new Callback<JsonElement>() {
							@Override
							public void failure(RetrofitError error) {
								callback.failure(error);
							}

							@Override
							public void success(JsonElement json, Response response) {

								// The "+0000" suffix is read as the time zone offset.
								Gson gson = new GsonBuilder()
										.setDateFormat(
												"yyyy/MM/dd HH:mm:ss Z")
										.create();

								// Only the "comment" member of the response object is mapped to
								// Comment, and any sibling members are ignored.
								Comment comment = gson.fromJson(json
										.getAsJsonObject().get("comment"),
										Comment.class);

								callback.success(comment, response);
							}
						});
			}
		};
		login(email, name, runnable);
	}
	
	public void subscribeSuggestion(final String email, String name, final int forumId,
			final int suggestionId, final boolean subscribe,
			final Callback<JsonElement> callback) {
		final Runnable runnable = new Runnable() {
			@Override
			public void run() {
				getForumApiService().subscribeSuggestion(forumId, suggestionId,
						subscribe, callback);
			}
		};
		login(email, name, runnable);
	}
	
	public void CancelSubscribeSuggestion(final String email, String name, final int forumId,
			final int suggestionId) {
		// Unsubscribes by sending subscribe=false with a callback that does nothing, so the result
		// is dropped.
		subscribeSuggestion(email, name, forumId, suggestionId, false, new Callback<JsonElement>() {

			@Override
			public void failure(RetrofitError error) {				
			}

			@Override
			public void success(JsonElement json, Response response) {				
			}
		});
	}
	
	/**
	 * Built once on first use with the error handler, unless LoginSuccess has already set a
	 * token-based instance.
	 */
	private ForumApi getForumApiService() {
		if (forumApi == null) {
			forumApi = ServiceGenerator.createService(getContext(), false,
					ForumApi.class, getErrorHandler());
		}
		return forumApi;
	}

	private UserApi getUserApiService() {
		if (userApi == null) {
			userApi = ServiceGenerator.createService(getContext(), false,
					UserApi.class, getErrorHandler());
		}
		return userApi;
	}

}

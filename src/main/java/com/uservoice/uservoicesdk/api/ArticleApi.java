package com.uservoice.uservoicesdk.api;

import com.uservoice.uservoicesdk.bean.Article;

import retrofit.Callback;
import retrofit.http.GET;
import retrofit.http.Path;

/**
 * A portal article; ServiceGenerator's ArticleDeserializer reads the reply.
 */
public interface ArticleApi {

    @GET("/api/v1/articles/{articleId}.json")
    void getArticle(@Path("articleId") int articleId, Callback<Article> callback);
}

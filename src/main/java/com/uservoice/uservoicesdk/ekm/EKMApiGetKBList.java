/*
 * Turns a knowledge-base list response into a ListArticles. Each element of the DATA array is
 * mapped to an Article by KBFields, and the collected list is wrapped only after the loop
 * finishes.
 */
package com.uservoice.uservoicesdk.ekm;

import android.content.Context;

import com.uservoice.uservoicesdk.bean.Article;
import com.uservoice.uservoicesdk.bean.ListArticles;
import com.uservoice.uservoicesdk.util.LogUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Get the knowledge base list from the server.
 */
public class EKMApiGetKBList extends BaseEKMApi<ListArticles> {

    public EKMApiGetKBList(Context context, String requestUrl, QueryParameters queryParameters,
                           EKMApiCallback<ListArticles> callback) {
        super(context, requestUrl, queryParameters, callback);
    }

    @Override
    ListArticles handleResponseJSONData(JSONObject dataJson) {
        ListArticles articles = null;
        if (dataJson != null) {
            try {
                // A missing or non-array DATA throws here, so the method returns null instead of
                // an empty list.
                JSONArray objects = dataJson .getJSONArray("DATA");
                List<Article> items = new ArrayList<>();
                for (int i = 0; i < objects.length(); i++) {
                    // A non-object element sends the whole loop to the catch and discards the
                    // articles already gathered, while keys missing inside an element are skipped
                    // by KBFields.
                    Article article = KBFields.extractArticleFields(objects.getJSONObject(i), null);
                    items.add(article);
                }

                // Generate list
                articles = new ListArticles();
                articles.setArticles(items);
            } catch (JSONException e) {
                LogUtils.e("EKMApiGetKBList", "JSONException", e);
            }
        }
        return articles;
    }
}

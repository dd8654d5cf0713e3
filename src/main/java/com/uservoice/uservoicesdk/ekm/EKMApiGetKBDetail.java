/*
 * Turns a knowledge-base detail response into one Article. The constructor only forwards the
 * request pieces to BaseEKMApi. The override reads the DATA object and hands it to KBFields, which
 * maps its fields.
 */
package com.uservoice.uservoicesdk.ekm;

import android.content.Context;

import com.uservoice.uservoicesdk.bean.Article;
import com.uservoice.uservoicesdk.util.LogUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Get the knowledge base details from the server.
 */
public class EKMApiGetKBDetail extends BaseEKMApi<Article> {

    public EKMApiGetKBDetail(Context context, String requestUrl, QueryParameters queryParameters,
                             EKMApiCallback<Article> callback) {
        super(context, requestUrl, queryParameters, callback);
    }

    @Override
    Article handleResponseJSONData(JSONObject dataJson) {
        // Stays null when the JSON is null or has no DATA object, so the result is null rather
        // than an empty Article.
        Article article = null;
        if (dataJson != null) {
            try {
                JSONObject objects = dataJson .getJSONObject("DATA");
                article = KBFields.extractArticleFields(objects, null);
            } catch (JSONException e) {
                LogUtils.e("EKMApiGetKBDetail", "JSONException", e);
            }
        }
        return article;
    }


}

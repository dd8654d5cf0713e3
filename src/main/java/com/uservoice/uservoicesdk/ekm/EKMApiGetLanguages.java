package com.uservoice.uservoicesdk.ekm;

import android.content.Context;
import android.text.TextUtils;

import com.uservoice.uservoicesdk.util.LogUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Get the languages the knowledge base has articles in.
 */
public class EKMApiGetLanguages extends BaseEKMApi<String> {

    public EKMApiGetLanguages(Context context, String requestUrl, QueryParameters queryParameters,
                              EKMApiCallback<String> callback) {
        super(context, requestUrl, queryParameters, callback);
    }

    /**
     * "DATA" holds the "LanguageCode" array; the result joins it with "," (e.g. "en-us,fr-fr"), as
     * SupportedLanguages stores it. Null when "DATA" is not an object.
     */
    @Override
    String handleResponseJSONData(JSONObject dataJson) {
        String languages = null;
        if (dataJson != null) {
            try {
                languages = TextUtils.join(",", KBFields.extractSupportedLanguages(dataJson.getJSONObject("DATA")));
            } catch (JSONException e) {
                LogUtils.e("EKMApiGetLanguages", "JSONException", e);
            }
        }
        return languages;
    }
}

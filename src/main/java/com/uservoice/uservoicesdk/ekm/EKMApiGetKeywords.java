package com.uservoice.uservoicesdk.ekm;

import android.content.Context;

import com.uservoice.uservoicesdk.util.LogUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Get the trending search keywords from the server.
 */
public class EKMApiGetKeywords extends BaseEKMApi<String[]> {

    public EKMApiGetKeywords(Context context, String requestUrl, QueryParameters queryParameters,
                             EKMApiCallback<String[]> callback) {
        super(context, requestUrl, queryParameters, callback);
    }

    /**
     * "DATA" is an array of keyword strings, most trending first. Returns null when it is missing
     * or not such an array.
     */
    @Override
    String[] handleResponseJSONData(JSONObject dataJson) {
        String[] keywords = null;
        if (dataJson != null) {
            try {
                JSONArray objects = dataJson.getJSONArray("DATA");
                String[] items = new String[objects.length()];
                for (int i = 0; i < objects.length(); i++) {
                    items[i] = objects.getString(i);
                }
                keywords = items;
            } catch (JSONException e) {
                LogUtils.e("EKMApiGetKeywords", "JSONException", e);
            }
        }
        return keywords;
    }
}

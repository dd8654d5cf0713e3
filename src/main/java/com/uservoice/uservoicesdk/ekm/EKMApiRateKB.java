/*
 * Reads the outcome of a rating request by mapping the response's DATA string to a Boolean for the
 * callback.
 */
package com.uservoice.uservoicesdk.ekm;

import android.content.Context;

import com.uservoice.uservoicesdk.util.LogUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Request to send a rating to the server.
 */
public class EKMApiRateKB extends BaseEKMApi<Boolean> {
    public EKMApiRateKB(Context context, String requestUrl, QueryParameters queryParameters,
                        EKMApiCallback<Boolean> callback) {
        super(context, requestUrl, queryParameters, callback);
    }

    @Override
    Boolean handleResponseJSONData(JSONObject dataJson) {
        // There are three outcomes: null when the JSON is null or DATA is missing, true when DATA
        // equals Success in any letter case (for example SUCCESS), and false for any other string.
        Boolean success = null;
        if (dataJson != null) {
            try {
                // The rating result is reported as a string in the "DATA" field
                String rateResult = dataJson .getString("DATA");
                if ("Success".equalsIgnoreCase(rateResult))
                    success = true;
                else
                    success = false;

            } catch (JSONException e) {
                LogUtils.e("EKMApiRateKB", "JSONException", e);
            }
        }
        return success;
    }




}

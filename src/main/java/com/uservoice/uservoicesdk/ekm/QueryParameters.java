/*
 * Holds the key/value pairs for EKM requests and renders them as a query string. The constructor
 * seeds the AppID and AppPassword keys. setParameter only updates keys that already exist, so
 * addParameter fixes the key set. Null or empty values are stored as null and left out of
 * toString.
 */
package com.uservoice.uservoicesdk.ekm;

import com.uservoice.uservoicesdk.util.LogUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Query parameters for the EKM API requests.
 */
public class QueryParameters {
    Map<String, Object> mParameters = new HashMap<>();

    QueryParameters() {
        addParameter("AppID", "<APP_ID>");
        addParameter("AppPassword", "<APP_PASSWORD>");
    }

    @Override
    public String toString()
    {
        // Pairs follow HashMap iteration order, which is unspecified. For AppID=a with a null
        // second key, the result is AppID=a with no stray ampersand.
        StringBuilder result = new StringBuilder();

        Iterator it = mParameters.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry pair = (Map.Entry)it.next();

            if (pair.getValue() != null) {
                if (result.toString().length() > 0)
                    result.append("&");
                result.append(pair.getKey().toString());
                result.append("=");
                result.append(pair.getValue().toString());
            }
        }
        return result.toString();
    }

    public void setParameters(Map<String, Object> parameters) {
        if (parameters != null) {
            Iterator it = parameters.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry pair = (Map.Entry)it.next();
                // Null entries are skipped, so they never clear a current value, while empty
                // strings pass on and become null.
                if (pair.getValue() != null)
                    setParameter(pair.getKey().toString(), pair.getValue());
            }
        }
    }

    void addParameter(String key, Object value) {
        if (value == null || value.toString().isEmpty())
            mParameters.put(key, null);
        else
            mParameters.put(key, value);
    }

    public void setParameter(String key, Object value) {
        // Unknown keys are logged and ignored rather than added.
        if (!mParameters.containsKey(key)) {
            LogUtils.w("QueryParameters", "Unable to set key", key);
            return;
        }

        if (value == null || value.toString().isEmpty())
            mParameters.put(key, null);
        else
            mParameters.put(key, value);
    }

    public Object getParameter(String key) {
        return mParameters.get(key);
    }

    @SuppressWarnings("unchecked")
    private void setParametersMap(Map m) {
        mParameters = m;
    }

    @Override
    public Object clone() {
        Class cls = this.getClass();
        QueryParameters clone = null;

        try {
            // newInstance needs a no-argument constructor on the runtime class, and any failure
            // makes clone return null. The map copy is shallow, so the value objects are shared.
            clone = (QueryParameters) cls.newInstance();
            clone.setParametersMap((Map)((HashMap)mParameters).clone());
        } catch (Exception e) {
            clone = null;
        }

        return clone;
    }
}

package com.uservoice.uservoicesdk.bean;

import android.content.Context;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * A ticket field from the client config: free text, or one of its predefined values.
 */
public class CustomField {

    private int id;
    private String name;
    @SerializedName("allow_blank")
    private boolean allowBlank;
    @SerializedName("predefined_values")
    private List<String> predefinedValues = new ArrayList<String>();

    public int getId() { return id; }

    public String getName() { return name; }

    public boolean isAllowBlank() { return allowBlank; }

    public boolean isPredefined() { return !predefinedValues.isEmpty(); }

    public List<String> getPredefinedValues() { return predefinedValues; }

    /**
     * The name as shown; see getResourceString.
     */
    public String getResourceName(Context context) {
        return getResourceString(context, name);
    }

    /**
     * The predefined values as shown, in the same order as getPredefinedValues.
     */
    public List<String> getResourcePredefinedValues(Context context) {
        List<String> values = new ArrayList<String>();
        for (String value : predefinedValues) {
            values.add(getResourceString(context, value));
        }
        return values;
    }

    /**
     * The string resource "uf_sdk_" + text in lower case with non-letters as "_" (e.g. "Bug report"
     * -> uf_sdk_bug_report), else the text itself. The server's text is what gets sent back.
     */
    private static String getResourceString(Context context, String text) {
        String resName = "uf_sdk_" + text.toLowerCase().replaceAll("[^a-z0-9]+", "_");
        int resId = context.getResources().getIdentifier(resName, "string", context.getPackageName());
        return resId == 0 ? text : context.getString(resId);
    }
}

/*
 * Shows a list of strings in a spinner, using the platform's simple item layout for the closed
 * view and its dropdown item layout for the open list.
 */
package com.uservoice.uservoicesdk.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.List;

/**
 * The choices of a predefined custom field.
 */
public class SpinnerAdapter extends ArrayAdapter<String> {

    public SpinnerAdapter(Context context, List<String> values) {
        super(context, android.R.layout.simple_spinner_item, values);
        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    }
}

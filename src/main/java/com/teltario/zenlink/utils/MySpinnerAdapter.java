/*
 * A one-row spinner adapter used as a selection header. The closed view shows how many items are
 * selected, and the drop-down shows a label for the current select state. Callers change both
 * through setSelectState, which redraws the views. Rows are recycled through a ViewHolder kept in
 * the view tag.
 */
package com.teltario.zenlink.utils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import com.teltario.zenlink.R;

public class MySpinnerAdapter extends BaseAdapter implements SpinnerAdapter {
    private LayoutInflater inflater = null;
    private Context mContext;
    /**
     * Count shown in the closed spinner text; it stays 0 until setSelectState is called.
     */
    private int mSelected;
    private SelectState mSelectState;

    public static enum SelectState {
        STATE_SELECT_ANY,
        STATE_SELECT_ALL
    }

    public MySpinnerAdapter(Context context) {
        this.mContext = context;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mSelectState = SelectState.STATE_SELECT_ANY;
    }

    @Override
    public int getCount() {
        // Always exactly one row; getItem and getItemId return placeholders because the text comes
        // from the adapter's fields, not from a data list.
        return 1;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view;
        ViewHolder holder;
        // A recycled view without a holder tag is inflated anew instead of being cast.
        if (convertView == null || convertView.getTag() == null) {
            view = inflater.inflate(R.layout.item_spinner_list, null);
            holder = new ViewHolder(view);
            view.setTag(holder);
        } else {
            view = convertView;
            holder = (ViewHolder) view.getTag();
        }

        // The count picks the plural form and also fills its placeholder, so 1 gives the singular
        // string and 5 gives the plural one.
        String selected = mContext.getResources().getQuantityString(R.plurals.tw_n_selected_item_mum, mSelected, mSelected);
        holder.textview.setText(selected);

        switch (mSelectState) {
            case STATE_SELECT_ANY:
                // The state is also stored on the view under R.id.select_state, so code holding
                // the view can read it without the adapter; this keyed tag is separate from the
                // holder tag.
                view.setTag(R.id.select_state, SelectState.STATE_SELECT_ANY);
                break;
            case STATE_SELECT_ALL:
                view.setTag(R.id.select_state, SelectState.STATE_SELECT_ALL);
                break;
        }

        return view;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        View view;
        ViewHolder holder;
        if (convertView == null || convertView.getTag() == null) {
            view = inflater.inflate(R.layout.item_spinner_drop_down, null);
            holder = new ViewHolder(view);
            view.setTag(holder);
        } else {
            view = convertView;
            holder = (ViewHolder) view.getTag();
        }

        // set text for the select state
        switch (mSelectState) {
            case STATE_SELECT_ANY:
                holder.textview.setText(mContext.getResources().getString(R.string.tw_selected_item));
                break;
            case STATE_SELECT_ALL:
                holder.textview.setText(mContext.getResources().getString(R.string.tw_select_all));
                break;
        }

        return view;
    }

    /**
     * Updates the state and the count together, then notifies observers so the spinner rebuilds
     * both views.
     */
    public void setSelectState(SelectState state, int selected) {
        mSelectState = state;
        mSelected = selected;
        notifyDataSetChanged();
    }

    class ViewHolder {
        TextView textview;

        public ViewHolder(View view) {
            textview = (TextView) view.findViewById(R.id.title);
        }
    }
}

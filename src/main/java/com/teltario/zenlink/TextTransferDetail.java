/*
 * Fragment that shows the title and full text of one transfer. Both are read from the arguments
 * "item_title" and "item_text_detail" and can be selected. The host must implement
 * OnUpdateMainUIActionListener and be a ShareLinkActivity. Once the activity is created, the
 * fragment asks the host to show the action bar and hide its tabs. On resume it blanks the bar's
 * title and sets a back arrow.
 */
package com.teltario.zenlink;

import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class TextTransferDetail extends Fragment {
    private OnUpdateMainUIActionListener mCallback;
    private Context mContext;
    private View mContentView;
    private ActionBar mActionBar;
    private String mItemText;
    private String mItemTitle;
    private TextView mTextTextView;
    private TextView mTitleTextView;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = context;
        try {
            // The host is checked when the fragment attaches, so a host that does not implement
            // the listener fails immediately with a clear message.
            mCallback = (OnUpdateMainUIActionListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement OnUpdateMainActionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        mContentView = inflater.inflate(R.layout.fragment_detail, container, false);
        // getArguments() is null unless the creator set a Bundle, so the fragment cannot be shown
        // without one.
        mItemTitle = getArguments().getString("item_title");
        mItemText = getArguments().getString("item_text_detail");
        initContentView();
        return mContentView;
    }

    private void initContentView() {
        mTitleTextView = (TextView) mContentView.findViewById(R.id.title_view);
        mTitleTextView.setText(mItemTitle);
        mTitleTextView.setTextIsSelectable(true);
        mTextTextView = (TextView) mContentView.findViewById(R.id.text_view);
        mTextTextView.setText(mItemText);
        mTextTextView.setMovementMethod(new ScrollingMovementMethod());
        mTextTextView.setTextIsSelectable(true);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Fails with ClassCastException under any other activity type. The bar is kept for
        // onResume.
        mActionBar = ((ShareLinkActivity) getActivity()).getSupportActionBar();
        mCallback.displayActionBar(true);
        mCallback.displayTab(false);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The bar is null when the host has no support action bar.
        if (null != mActionBar) {
            mActionBar.setTitle("");
            mActionBar.setDisplayHomeAsUpEnabled(true);
            mActionBar.setHomeAsUpIndicator(R.drawable.button_back);
        }
    }
}

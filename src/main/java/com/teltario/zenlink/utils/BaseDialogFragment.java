package com.teltario.zenlink.utils;

import android.app.Activity;
import android.app.DialogFragment;

/**
 * Base of the app's dialogs: mListener is the host activity when it takes the dialogs' actions,
 * mDialogTag the tag the dialog was made with.
 */
public class BaseDialogFragment extends DialogFragment {

    protected BaseDialogFragmentActionListener mListener;
    protected String mDialogTag;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof BaseDialogFragmentActionListener) {
            mListener = (BaseDialogFragmentActionListener) activity;
        }
    }
}

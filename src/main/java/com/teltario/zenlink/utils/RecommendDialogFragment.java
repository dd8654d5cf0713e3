/*
 * Builds a dialog from layout resources passed in by id, with a custom title and a body whose link
 * text responds to taps, and reports cancel, install and dismissal to mListener. mListener and
 * mDialogTag are inherited from BaseDialogFragment. newInstance stores the layout ids, title and
 * tag in the arguments so onCreateDialog can rebuild the dialog after recreation.
 */
package com.teltario.zenlink.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.teltario.zenlink.R;

public class RecommendDialogFragment extends BaseDialogFragment {

    private static final String TAG = RecommendDialogFragment.class.getSimpleName();

    /**
     * The layout for viewResourceId must contain a TextView with id vlink_download_link, and the
     * one for customTitleId must contain dialog_titleTv, because onCreateDialog looks both up
     * without null checks.
     */
    public static RecommendDialogFragment newInstance(String tag, int viewResourceId,
            int customTitleId, String title) {
        RecommendDialogFragment frag = new RecommendDialogFragment();
        frag.mDialogTag = tag;
        Bundle args = new Bundle();
        args.putInt("VIEW_RESOURCE_ID", viewResourceId);
        args.putInt("CUSTOM_TITLE_ID", customTitleId);
        args.putString("TITLE", title);
        args.putString("TAG", tag);

        frag.setArguments(args);
        return frag;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        int customTitleId = getArguments().getInt("CUSTOM_TITLE_ID");
        String titleStr = getArguments().getString("TITLE");
        int viewResourceId = getArguments().getInt("VIEW_RESOURCE_ID");

        LayoutInflater inflater = LayoutInflater.from(getActivity());
        View customTitleView = inflater.inflate(customTitleId, null);
        TextView title = (TextView) customTitleView.findViewById(R.id.dialog_titleTv);
        title.setText(titleStr);

        View view = inflater.inflate(viewResourceId, null);
        TextView link = (TextView) view.findViewById(R.id.vlink_download_link);
        // LinkMovementMethod makes the links inside this text respond to taps.
        link.setMovementMethod(LinkMovementMethod.getInstance());

        Dialog dialog = new AlertDialog.Builder(getActivity(), R.style.AlertDialogTheme)
                .setView(view)
                .setCustomTitle(customTitleView)
                .setNegativeButton(android.R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                if (mListener != null) {
                                    mListener.onRecommendDialogDismissed();
                                }
                            }
                        })
                .setPositiveButton(R.string.install_vlink, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                if (mListener != null) {
                                    mListener.onRecommendDialogDialogConfirmed();
                                }
                            }
                        })
                .create();
        // A touch outside the dialog does not close it; only the buttons, back, or code can.
        dialog.setCanceledOnTouchOutside(false);

        return dialog;
    }

    /**
     * Only calls super; no listener is assigned here.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

    }

    /**
     * Reports dismissal on every close, including back; the cancel button also reports it from its
     * own handler before the dialog closes.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (mListener != null) {
            mListener.onRecommendDialogDismissed();
        }
    }

}

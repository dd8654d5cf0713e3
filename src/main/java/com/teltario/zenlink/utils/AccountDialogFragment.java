/*
 * Builds an account dialog whose custom title shows the Google email saved in the ZenLinkPrefsFile
 * preferences and whose body holds manage-devices, sign-out and clear-history buttons. Each button
 * dismisses the dialog and then, if the inherited listener is set, calls its matching callback,
 * while the cancel button only dismisses. Layout ids come from the arguments set in newInstance,
 * so the fragment must be created through that factory.
 */
package com.teltario.zenlink.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.widget.AppCompatButton;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.teltario.zenlink.R;

public class AccountDialogFragment extends BaseDialogFragment
        implements View.OnClickListener {

    /**
     * The view and title layout ids and the tag go into the arguments bundle, which the framework
     * keeps when it recreates the fragment, while mDialogTag is only assigned directly here.
     */
    public static AccountDialogFragment newInstance(String aTag, int viewRes, int titleRes) {
        AccountDialogFragment fragment = new AccountDialogFragment();
        fragment.mDialogTag = aTag;
        Bundle args = new Bundle();
        args.putInt("VIEW_RESOURCE_ID", viewRes);
        args.putInt("CUSTOM_TITLE_ID", titleRes);
        args.putString("TAG", aTag);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        int aCustomViewRes = getArguments().getInt("VIEW_RESOURCE_ID");
        int aCustomTitleRes = getArguments().getInt("CUSTOM_TITLE_ID");

        LayoutInflater aInflater = LayoutInflater.from(getActivity());
        // The title layout must contain tv_name, which gets the saved email; with no email stored,
        // getString returns null and the name shows empty.
        final View aCustomTitleView = aInflater.inflate(aCustomTitleRes, null);

        TextView tvName = (TextView) aCustomTitleView.findViewById(R.id.tv_name);
        SharedPreferences settings = getActivity().getSharedPreferences("ZenLinkPrefsFile", Context.MODE_PRIVATE);
        String aName = settings.getString("com.teltario.zenlink.user.google.email", null);
        tvName.setText(aName);

        View aView = aInflater.inflate(aCustomViewRes, null);

        // One local variable is reused to register this fragment as click listener on each of the
        // three buttons, so all taps land in onClick.
        AppCompatButton aButton;
        aButton = (AppCompatButton) aView.findViewById(R.id.btn_manage_devices);
        aButton.setOnClickListener(this);
        aButton = (AppCompatButton) aView.findViewById(R.id.btn_sign_out);
        aButton.setOnClickListener(this);
        aButton = (AppCompatButton) aView.findViewById(R.id.btn_clear_history);
        aButton.setOnClickListener(this);

        Dialog aClearDialog = new AlertDialog.Builder(getActivity(),R.style.dialogTheme)
                .setCustomTitle(aCustomTitleView)
                .setView(aView)
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dismiss();
                    }
                }).create();
        // Taps outside the dialog do not close it, so it ends through the cancel or action buttons
        // or the back key.
        aClearDialog.setCanceledOnTouchOutside(false);

        return aClearDialog;
    }

    @Override
    public void onClick(View v) {
        // Each case dismisses before calling the listener, so the dialog closes even when no
        // listener is set.
        switch (v.getId()) {
            case R.id.btn_manage_devices: {
                getDialog().dismiss();
                if (mListener != null) {
                    mListener.manageDevices();
                }
                break;
            }
            case R.id.btn_sign_out: {
                getDialog().dismiss();
                if (mListener != null) {
                    mListener.onSignOut();
                }
                break;
            }
            case R.id.btn_clear_history: {
                getDialog().dismiss();
                if (mListener != null) {
                    mListener.onClearHistory();
                }
                break;
            }
        }
    }
}

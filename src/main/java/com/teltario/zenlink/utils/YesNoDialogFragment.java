/*
 * Shows a yes/no confirmation dialog. Its title layout, title text, message and tag travel in the
 * fragment arguments, so the dialog can be rebuilt from them in onCreateDialog. Each button tap is
 * passed with that tag to mListener, which BaseDialogFragment provides, and onStart then sets the
 * dialog window's width. Create instances through newInstance so the arguments are always present.
 */
package com.teltario.zenlink.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.teltario.zenlink.R;

public class YesNoDialogFragment extends BaseDialogFragment{

    public YesNoDialogFragment() {

    }

    /**
     * The tag is stored both in mDialogTag and in the bundle. Only the bundle is restored when the
     * fragment is recreated, so the click handlers read the tag from the arguments. titleResId
     * must name a layout that contains an R.id.title TextView and an R.id.titleDivider view.
     */
    public static YesNoDialogFragment newInstance(final String tag, final int titleResId, final String title, final String content) {
        YesNoDialogFragment frag = new YesNoDialogFragment();
        frag.mDialogTag = tag;
        Bundle args = new Bundle();
        args.putInt("CUSTOM_TITLE_ID", titleResId);
        args.putString("TITLE", title);
        args.putString("CONTENT", content);
        args.putString("TAG", tag);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        final int titleResId = getArguments().getInt("CUSTOM_TITLE_ID");
        final String titleStr = getArguments().getString("TITLE");
        final String content = getArguments().getString("CONTENT");
        final String tag = getArguments().getString("TAG");

        // No parent is passed because the builder attaches this view as the custom title itself.
        View customTitleView = LayoutInflater.from(getActivity()).inflate(titleResId,null);
        TextView title = (TextView)customTitleView.findViewById(R.id.title);
        title.setText(titleStr);

        View titleDivider = customTitleView.findViewById(R.id.titleDivider);

        int topPadding = getResources().getDimensionPixelOffset(R.dimen.zc_uv_dialog_margin_top);

        int bottomPadding = getResources().getDimensionPixelOffset(R.dimen.zc_uv_dialog_margin_bottom);

        // The cast needs the divider's parent to give it margin-capable layout params, otherwise a
        // ClassCastException is thrown here.
        ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) titleDivider.getLayoutParams();

        // Only the vertical margins come from the dimensions; the left and right margins are
        // forced to zero.
        mlp.setMargins(0,topPadding,0, bottomPadding);

        titleDivider.setLayoutParams(mlp);

        return new AlertDialog.Builder(getActivity(),R.style.Uv_Sdk_Dialog)
                .setCustomTitle(customTitleView)
                .setMessage(content)
                .setIconAttribute(android.R.attr.alertDialogIcon)
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // With no listener set, a tap only closes the dialog.
                        if(mListener != null) {
                            // Fills mDialogTag again from the arguments after a recreation has
                            // left the field null.
                            if (mDialogTag == null) {
                                mDialogTag = tag;
                            }
                            mListener.onYesNoDialogDenied(tag);
                        }
                    }
                })
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        if(mListener != null) {
                            if (mDialogTag == null) {
                                mDialogTag = tag;
                            }
                            mListener.onYesNoDialogConfirmed(tag);
                        }
                    }
                })
                .create();
    }

    @Override
    public void onStart() {
        super.onStart();
        // The width is applied here because the dialog's window exists only after onCreateDialog
        // has run. The height still wraps its content.
        Window window = getDialog().getWindow();

        if (window != null){
            int width = getResources().getDimensionPixelOffset(R.dimen.uv_dialog_width);
            window.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }
}

/*
 * Shows a yes/no confirmation dialog with a custom title and message, and reports the user's
 * choice to its host activity. newInstance packs the title, message and tag into the fragment
 * arguments. onAttach takes the activity as the ExitDialogActionListener. onCreateDialog rebuilds
 * the AlertDialog from those arguments and wires both buttons to the listener, passing back the
 * tag so one activity can tell several dialogs apart. show skips the call when a fragment with the
 * same tag is already attached, and onStart fixes the window width once the dialog exists.
 */
package com.teltario.zenlink.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.teltario.zenlink.R;

public class ExitDialogFragment extends DialogFragment {

    /**
     * Set in onAttach to the host activity; both button handlers skip the callback while it is
     * null.
     */
    protected ExitDialogActionListener mListener;
    /**
     * Holds the tag given to newInstance; a fragment rebuilt by the framework starts with it null,
     * and the button handlers refill it from the arguments.
     */
    protected String mDialogTag;

    public interface ExitDialogActionListener {
        void onDialogConfirmed(String tag);

        void onDialogDenied(String tag);
    }

    /**
     * The tag goes both into the field and into the arguments Bundle, because the framework keeps
     * only the arguments when it recreates the fragment; onCreateDialog reads title, message and
     * tag back from there.
     */
    public static ExitDialogFragment newInstance(String tag, String title, String content) {
        ExitDialogFragment frag = new ExitDialogFragment();
        frag.mDialogTag = tag;
        Bundle args = new Bundle();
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
        try {
            // The host activity must implement ExitDialogActionListener; the cast failure is
            // rethrown with the activity's name so the crash message shows which class lacks the
            // interface.
            mListener = (ExitDialogActionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(
                    activity.toString() + " must implement ExitDialogActionListener");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        String titleStr = getArguments().getString("TITLE");
        String content = getArguments().getString("CONTENT");
        // Final so the anonymous click listeners below can capture it.
        final String tag = getArguments().getString("TAG");

        View customTitleView = LayoutInflater.from(getActivity()).inflate(R.layout
                .dialog_exit_title, null);
        TextView title = (TextView) customTitleView.findViewById(R.id.dialog_titleTv);
        title.setText(titleStr);
        View titleDivider = customTitleView.findViewById(R.id.exit_dialog_title_divider);

        int topPadding = getResources().getDimensionPixelOffset(R.dimen.exit_dialog_divider_top_padding);
        int bottomPadding = getResources().getDimensionPixelOffset(R.dimen.exit_dialog_divider_bottom_padding);
        // Top and bottom divider margins come from dimension resources and are reapplied through
        // the layout params, with left and right margins set to zero.
        ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) titleDivider.getLayoutParams();
        mlp.setMargins(0, topPadding, 0, bottomPadding);
        titleDivider.setLayoutParams(mlp);

        Dialog dialog = new AlertDialog.Builder(getActivity(), R.style.AlertDialogTheme)
                .setCustomTitle(customTitleView)
                .setMessage(content)
                .setIconAttribute(android.R.attr.alertDialogIcon)
                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        if (mListener != null) {
                            if (mDialogTag == null) {
                                mDialogTag = tag;
                            }
                            // The listener receives the tag read from the arguments, not the
                            // field.
                            mListener.onDialogDenied(tag);
                        }
                    }
                })
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        if (mListener != null) {
                            if (mDialogTag == null) {
                                mDialogTag = tag;
                            }
                            mListener.onDialogConfirmed(tag);
                        }
                    }
                })
                .create();

        return dialog;

    }

    @Override
    public void show(FragmentManager manager, String tag) {
        // Runs queued fragment transactions first so that a dialog shown by an earlier,
        // still-pending call is visible to findFragmentByTag; without this, two quick calls could
        // both pass the check and show two copies.
        manager.executePendingTransactions(); //need this!
        if (manager.findFragmentByTag(tag) == null) {
            super.show(manager, tag);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The dialog window is ready only after super.onStart, so the size is set here: a fixed
        // pixel width from alert_message_dialog_width and a height that wraps the content.
        Window window = getDialog().getWindow();
        if (window != null) {
            window.setLayout(getResources().getDimensionPixelOffset(R.dimen
                    .alert_message_dialog_width), WindowManager.LayoutParams.WRAP_CONTENT);
        }
    }
}

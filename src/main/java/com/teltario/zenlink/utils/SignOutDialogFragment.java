/*
 * Shows a sign-out confirmation dialog built from fragment arguments. newInstance stores the
 * layout ids, title, message and tag in a Bundle, so onCreateDialog can rebuild the dialog from
 * them. onCreateDialog inflates a custom title and a body containing a "not show again" checkbox,
 * and the OK button passes the checkbox state to mListener. onStart then sets the window width
 * from a dimension resource.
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
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.TextView;

import com.teltario.zenlink.R;

/*
 * Dialog for confirming the sign out or not
 */
public class SignOutDialogFragment extends BaseDialogFragment {

	public static SignOutDialogFragment newInstance(String tag, int viewResId, int titleResId, String title,
			String content) {
		SignOutDialogFragment frag = new SignOutDialogFragment();
		// The field is set only on this path, while the copy in the arguments Bundle survives when
		// the fragment is recreated.
		frag.mDialogTag = tag;
		Bundle args = new Bundle();
		args.putInt("VIEW_RESOURCE_ID", viewResId);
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
		final int viewResId = getArguments().getInt("VIEW_RESOURCE_ID");
		final String titleStr = getArguments().getString("TITLE");
		final String content = getArguments().getString("CONTENT");
		final LayoutInflater inflater = LayoutInflater.from(getActivity());

		View customTitleView = inflater.inflate(titleResId, null);
		TextView title = (TextView) customTitleView.findViewById(R.id.custom_title_content);
		title.setText(titleStr);

		View titleDivider = customTitleView.findViewById(R.id.alertTitle);
		int topPadding = getResources().getDimensionPixelOffset(R.dimen.title_divider_text_padding_top);
		int bottomPadding = getResources().getDimensionPixelOffset(R.dimen.title_divider_text_padding_bottom);

		// The cast needs titleDivider's parent layout to supply MarginLayoutParams; only the top
		// and bottom margins are set.
		ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) titleDivider.getLayoutParams();
		mlp.setMargins(0, topPadding, 0, bottomPadding);
		titleDivider.setLayoutParams(mlp);

		final View logoutView = inflater.inflate(viewResId, null);
		final CheckBox confirmedClearAll = (CheckBox) logoutView.findViewById(R.id.not_show_again);

		AlertDialog dialog = new AlertDialog.Builder(getActivity(), R.style.SurfaceAlertDialogTheme)
				.setCustomTitle(customTitleView).setMessage(content).setView(logoutView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {

						// With no listener, OK only closes the dialog, as an AlertDialog button
						// does by default.
						if (mListener != null) {
							mListener.onSignOutDialogConfirmed(confirmedClearAll.isChecked());
						}

					}
				}).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Dismissing the fragment, not just the dialog, also removes it from the
						// fragment manager.
						dismiss();
					}
				}).create();
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Touches outside do not close it; the buttons or Back must be used.
		dialog.setCanceledOnTouchOutside(false);

		return dialog;
	}

	@Override
	public void onStart() {
		super.onStart();

		Window window = getDialog().getWindow();

		if (window != null) {
			// Applied after super.onStart has shown the dialog, so the width takes effect on the
			// visible window while the height follows the content.
			window.setLayout(getResources().getDimensionPixelOffset(R.dimen.sign_out_dialog_width),
					WindowManager.LayoutParams.WRAP_CONTENT);
		}
	}
}

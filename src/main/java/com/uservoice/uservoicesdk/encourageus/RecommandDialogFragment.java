/*
 * Shows a rating prompt in one of two layouts and sends the user to the store through
 * EncourageUsUtils.encourageus. newInstance packs the options into the fragment arguments,
 * onCreate reads them back into fields, and onCreateDialog builds either a hand-styled dialog from
 * the new layout or a plain AlertDialog with a title and two buttons. In both styles a ticked
 * checkbox stores "check" = true in the private "faq_setting" preferences when either button is
 * pressed. Each time the dialog is shown it can send an analytics view event.
 */
package com.uservoice.uservoicesdk.encourageus;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnShowListener;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.uservoice.uservoicesdk.R;
import com.uservoice.uservoicesdk.ga.GAManager;

public class RecommandDialogFragment extends DialogFragment {

	/**
	 * Package whose store page is opened; onCreate falls back to the host activity's package when
	 * none was given.
	 */
	private String mPackagename;
	private boolean mUseGA;
	private boolean mNewStyle;
	private boolean mCheckBox;

	/**
	 * A host activity implementing this is told after the new-style OK button is pressed; the
	 * classic dialog never calls it.
	 */
	public interface OnRatedListener {
		void onRated();
	}

	/**
	 * Options go into the arguments bundle rather than fields so they survive the framework
	 * recreating the fragment, for example on rotation.
	 */
	public static RecommandDialogFragment newInstance(String packagename,
			boolean usega, boolean newStlye, boolean checkbox) {
		RecommandDialogFragment frag = new RecommandDialogFragment();
		Bundle bundle = new Bundle();
		bundle.putString("packagename", packagename);
		bundle.putBoolean("ga", usega);
		bundle.putBoolean("new_style", newStlye);
		bundle.putBoolean("checkbox", checkbox);
		frag.setArguments(bundle);
		return frag;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mPackagename = getArguments().getString("packagename");
		mUseGA = getArguments().getBoolean("ga", false);
		mNewStyle = getArguments().getBoolean("new_style", false);
		mCheckBox = getArguments().getBoolean("checkbox", false);
		// newInstance(null, ...) thus makes the prompt point at the host app itself.
		if (mPackagename == null) {
			mPackagename = getActivity().getPackageName();
		}

	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {

		View view;
		if (mNewStyle) {
			LayoutInflater inflater = LayoutInflater.from(getActivity());
			view = inflater.inflate(R.layout.uf_sdk_encourageus_newstyle, null);
		} else {
			LayoutInflater inflater = LayoutInflater.from(getActivity());
			view = inflater.inflate(R.layout.uf_sdk_encourageus, null);
		}

		final TextView link = (TextView) view
				.findViewById(R.id.recommand_text);

		// Name and icon come from the host activity's own package, not mPackagename; any lookup
		// failure leaves the icon null and the name "unKnown".
		PackageManager packageManager = getActivity().getPackageManager();
		String applicationName;
		Drawable appicon = null;
		try {
			PackageInfo pi = packageManager.getPackageInfo(getActivity()
					.getPackageName(), PackageManager.GET_CONFIGURATIONS);
			applicationName = pi.applicationInfo.loadLabel(packageManager)
					.toString();
			appicon = pi.applicationInfo.loadIcon(packageManager);
		} catch (Exception e) {
			applicationName = "unKnown";
		}
		// The new style overwrites this text further down with a string that takes no app name.
		link.setText(getString(R.string.uf_sdk_rate_us_detail, applicationName));
		link.setMovementMethod(LinkMovementMethod.getInstance());
		
		final AlertDialog.Builder builder = new AlertDialog.Builder(
				getActivity());
		final CheckBox check = (CheckBox) view
				.findViewById(R.id.recommand_check);
		// The checkbox is only ever made visible here; otherwise its visibility is whatever the
		// layout sets.
		if (mCheckBox)
			check.setVisibility(View.VISIBLE);
		builder.setView(view);

		Dialog dialog = null;
		if (mNewStyle) {
			int primaryColor = Color.parseColor("#ff8400");
			// The color is read from a manifest meta-data entry "primary_color" holding a color
			// resource id; a missing bundle, key or resource throws, and the catch restores the
			// orange default.
			try {
				ApplicationInfo ai = getActivity().getPackageManager().getApplicationInfo( getActivity().getPackageName(), PackageManager.GET_META_DATA);
				int primaryColor_id = ai.metaData.getInt( "primary_color");
				primaryColor = getResources().getColor(primaryColor_id);
			} catch(Exception e) {
				e.printStackTrace();
				primaryColor = Color.parseColor("#ff8400");
			}
			link.setText(getString(R.string.uf_sdk_rate_us_detail_new));
			final ImageView iconImage = (ImageView) view
					.findViewById(R.id.app_icon);
			ImageView iconClose = (ImageView) view
					.findViewById(R.id.cancel_icon);
			final TextView iconOk = (TextView) view
					.findViewById(R.id.ok_button);
			TextView titleTextView = (TextView) view.findViewById(R.id.title);
			titleTextView.setText(getString(R.string.uf_sdk_rate_us_title_new));
			GradientDrawable shapeDrawable = new GradientDrawable();
			shapeDrawable.setShape(GradientDrawable.RECTANGLE);
			// Using half the button height as the radius rounds the ends into a pill: a 48 px high
			// button gets 24 px corners.
			shapeDrawable.setCornerRadius(getResources()
					.getDimensionPixelSize(R.dimen.uf_sdk_rate_button_high) / 2);
			shapeDrawable.setColor(primaryColor);

			ImageView circle = (ImageView) view.findViewById(R.id.circle);
			GradientDrawable shapeDrawable2 = new GradientDrawable();
			shapeDrawable2.setShape(GradientDrawable.OVAL);
			shapeDrawable2.setColor(Color.parseColor("#e6ffffff"));
			circle.setImageDrawable(shapeDrawable2);
			shapeDrawable2.setStroke(3, Color.parseColor("#09090909"));
			// setBackground only exists from API 16, so older devices use the deprecated setter.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
				iconOk.setBackgroundDrawable(shapeDrawable);
			} else {
				iconOk.setBackground(shapeDrawable);
			}

			// Without a loaded icon the image from the layout stays in place.
			if (appicon != null) {
				iconImage.setImageDrawable(appicon);
			}

			dialog = builder.create();
			// Final copy so the click listeners below can dismiss the dialog they belong to.
			final Dialog dialog2 = dialog;
			iconOk.setText(R.string.uf_sdk_rate_us_rating);
			iconOk.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// encourageus itself sends the rate-now analytics event when mUseGA is set.
					EncourageUsUtils.encourageus(getActivity(), mPackagename, mUseGA, mNewStyle);
					if (mCheckBox && (check != null) && (check.isChecked())) {
						SharedPreferences settings = getActivity()
								.getSharedPreferences("faq_setting",
										Context.MODE_PRIVATE);
						settings.edit().putBoolean("check",
								true).apply();
					}
					dialog2.dismiss();
					// The activity is null-checked because the fragment may already be detached
					// after the dismiss.
					Activity activity = getActivity();
					if (activity != null
							&& (activity instanceof OnRatedListener)) {
						((OnRatedListener) activity).onRated();
					}
				}
			});
			// Closing stores the same preference but opens no store and calls no listener.
			iconClose.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (mCheckBox && check != null && check.isChecked()) {
						SharedPreferences settings = getActivity()
								.getSharedPreferences("faq_setting",
										Context.MODE_PRIVATE);
						settings.edit().putBoolean("check",
								true).apply();
					}
					dialog2.dismiss();
				}
			});
			// Touches outside the dialog do not close it, so it closes through its buttons or the
			// back key.
			dialog.setCanceledOnTouchOutside(false);
			dialog.setOnShowListener(new OnShowListener() {

				@Override
				public void onShow(DialogInterface dialog) {
					// Runs on every show, so a dialog shown again after recreation logs another
					// view event.
					if (mUseGA && GAManager.isGAEnable()) {
						String label = mNewStyle ? "label_style_new" : "label_style_original";
						Log.d("EncourageUsUtils", "send ga {rate_us_dialog, action_view_dialog, " + label +"}");
						GAManager.sendGeneralGA(RecommandDialogFragment.this.getActivity(),
								"UA-00000000-0", "rate_us_dialog",
								"action_view_dialog", label);
					}
				}
			});

		} else {

			builder.setTitle(R.string.uf_sdk_rate_us_title);
			// AlertDialog buttons dismiss the dialog on their own, so this handler only records
			// the checkbox.
			builder.setNegativeButton(android.R.string.cancel,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							if (mCheckBox && check != null && check.isChecked()) {
								SharedPreferences settings = getActivity()
										.getSharedPreferences(
												"faq_setting",
												Context.MODE_PRIVATE);
								settings.edit().putBoolean(
										"check", true)
										.apply();
							}
						}
					});
			builder.setPositiveButton(R.string.uf_sdk_rate_now,
					new DialogInterface.OnClickListener() {
						// Unlike the new style, this path does not notify an OnRatedListener.
						public void onClick(DialogInterface dialog, int which) {
							EncourageUsUtils.encourageus(getActivity(), mPackagename, mUseGA,
									mNewStyle);
							if (mCheckBox && check != null && check.isChecked()) {
								SharedPreferences settings = getActivity()
										.getSharedPreferences(
												"faq_setting",
												Context.MODE_PRIVATE);
								settings.edit().putBoolean(
										"check", true)
										.apply();
							}
						}
					});
			dialog = builder.create();
			dialog.setCanceledOnTouchOutside(false);
			dialog.setOnShowListener(new OnShowListener() {

				@Override
				public void onShow(DialogInterface dialog) {
					if (mUseGA && GAManager.isGAEnable()) {
						String label = mNewStyle ? "label_style_new" : "label_style_original";
						Log.d("EncourageUsUtils", "send ga {rate_us_dialog, action_view_dialog, " + label +"}");
						GAManager.sendGeneralGA(RecommandDialogFragment.this.getActivity(),
								"UA-00000000-0", "rate_us_dialog",
								"action_view_dialog", label);
					}
				}
			});
		}

		return dialog;
	}

}

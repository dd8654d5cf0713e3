/*
 * Shows a changelog or about dialog whose body is either HTML in a JavaScript-enabled WebView or
 * plain text in a TextView, chosen by the type stored in the arguments. The hosting activity must
 * implement OnChangelogDialogFragmentListener, checked in onAttach; the OK button, dismissal and
 * the page's share and download calls all report through it, the page calls via the weakly
 * referencing JavaScriptInterface bridge. Each dismissal also sets the "inspireus" preference to
 * true, and show skips displaying when a fragment with the same tag already exists.
 */
package com.teltario.zenlink.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.teltario.zenlink.R;

import java.lang.ref.WeakReference;

public class ChangelogDialogFragment extends DialogFragment {
    private OnChangelogDialogFragmentListener mListener;

    /**
     * This factory sets SHOWABOUT to false and the type to WEBVIEW, so dialogs made here take the
     * HTML branch and the custom-or-what's-new title branch, and aChangelog is treated as HTML
     * markup.
     */
    public static ChangelogDialogFragment newInstance(String aChangelog, String aTitle) {
        ChangelogDialogFragment fragment = new ChangelogDialogFragment();

        Bundle args = new Bundle();
        args.putString("DESCRIPTION", aChangelog);
        args.putBoolean("SHOWABOUT", false);
        args.putString("TITLE", aTitle);
        args.putString("", "WEBVIEW");
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // Dismissal can arrive after the fragment has left its activity, so the preference write
        // is skipped then; apply saves in the background without blocking the UI thread.
        if (getActivity() != null) {
            SharedPreferences settings = getActivity().getSharedPreferences("ZenLinkPrefsFile",
                    Context.MODE_PRIVATE);
            final SharedPreferences.Editor editor = settings.edit();
            editor.putBoolean("inspireus", true);
            editor.apply();
        }

        // The listener hears of every dismissal, including the one after an OK click, so a host
        // gets both the confirmed and dismissed callbacks.
        if (mListener != null) {
            mListener.onChangelogDialogFragmentDismissed();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // A host that does not implement the listener fails here with a message naming the
        // activity, rather than later at a callback.
        try {
            mListener = (OnChangelogDialogFragmentListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(
                    activity.toString() + " must implement OnChangelogDialogFragmentListener");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        boolean showAbout = getArguments().getBoolean("SHOWABOUT");
        String customTitle = getArguments().getString("TITLE");
        String aChangelog = getArguments().getString("DESCRIPTION");
        String type = getArguments().getString("");

        LayoutInflater aInflater = getActivity().getLayoutInflater();

        View aView = aInflater.inflate(R.layout.changelog_dialog_fragment, null);
        TextView tvChangelog = (TextView) aView.findViewById(R.id.tv_changelog);
        WebView wv = (WebView) aView.findViewById(R.id.wv_changelog);
        if ("WEBVIEW".equals(type)) {
            tvChangelog.setVisibility(View.GONE);
            wv.setVisibility(View.VISIBLE);
            // JavaScript is enabled so the page can call the bridge registered as "jsinterface",
            // e.g. jsinterface.share() in the changelog HTML reaches
            // onChangelogDialogFragmentShareClicked.
            wv.getSettings().setJavaScriptEnabled(true);
            //new a JavaScriptInterface object provided with dialog
            wv.addJavascriptInterface(new JavaScriptInterface(this), "jsinterface");
            wv.setBackgroundColor(Color.WHITE);

            wv.setWebViewClient(new WebViewClient() {
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                }
            });
            // With a null base URL the string is rendered directly as UTF-8 HTML rather than
            // fetched from anywhere.
            wv.loadDataWithBaseURL(null, aChangelog, "text/html", "UTF-8", null);
        } else {
            tvChangelog.setVisibility(View.VISIBLE);
            wv.setVisibility(View.GONE);
            tvChangelog.setText(aChangelog);
        }
        View layoutWhatsNew = aView.findViewById(R.id.layout_whats_new);

        String aTitle;
        if (showAbout) {
            aTitle = getActivity().getResources().getString(R.string.menu_about);
            PackageInfo pkgInfo = null;
            try {
                pkgInfo = getActivity().getPackageManager().getPackageInfo(getActivity()
                        .getPackageName(), 0);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            TextView tvVersion = (TextView) aView.findViewById(R.id.tv_version);
            if (pkgInfo != null && pkgInfo.versionName != null) {
                tvVersion.setVisibility(View.VISIBLE);
                String versionText = getActivity().getString(R.string.app_version) + " " + pkgInfo
                        .versionName;
                tvVersion.setText(versionText);
            } else {
                // INVISIBLE rather than GONE keeps the version line's space when package info is
                // not found or has no versionName.
                tvVersion.setVisibility(View.INVISIBLE);
            }
            layoutWhatsNew.setVisibility(View.VISIBLE);
        } else {
            if (customTitle != null) {
                aTitle = new String(customTitle);
            } else {
                aTitle = getActivity().getResources().getString(R.string.whats_new);
            }
            // Outside the about branch both the about and what's-new layouts are hidden, leaving
            // only the changelog body.
            View layoutAbout = aView.findViewById(R.id.layout_about);
            layoutAbout.setVisibility(View.GONE);
            layoutWhatsNew.setVisibility(View.GONE);
        }

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity(),
                R.style.whatsnewDialogTheme);
        alertDialogBuilder.setTitle(aTitle)
                .setView(aView)
                .setCancelable(true)
                .setPositiveButton(getActivity().getResources().getString(R.string.ok), new
                        DialogInterface.OnClickListener() {
                            // The listener is notified before the AlertDialog closes itself, which
                            // in turn triggers onDismiss.
                            public void onClick(DialogInterface dialog, int id) {
                                if (mListener != null) {
                                    mListener.onChangelogDialogFragmentConfirmed();
                                }
                            }
                        });

        AlertDialog aChangelogDialog = alertDialogBuilder.create();
        Window dialogWindow = aChangelogDialog.getWindow();

        dialogWindow.setGravity(Gravity.CENTER);

        return aChangelogDialog;
    }

    @Override
    public void onStart() {
        super.onStart();

        Dialog dialog = getDialog();
        if (dialog != null) {
            // The platform title divider is looked up by name; when that id or view does not
            // exist, divider stays null and the default look is kept.
            int dividerId = getResources().getIdentifier("titleDivider", "id", "android");
            View divider = dialog.findViewById(dividerId);
            if (divider != null) {
                divider.setBackgroundColor(getResources().getColor(R.color.whats_new_line));
            }
        }
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        // Pending transactions run first so a show committed just before is found by tag; without
        // this, two quick calls could add two dialogs with the same tag.
        manager.executePendingTransactions();
        Fragment prevAlreadyExists = manager.findFragmentByTag(tag);
        if (prevAlreadyExists == null) {
            super.show(manager, tag);
        }
    }
    private static final class JavaScriptInterface {
        /**
         * Held weakly so the WebView's bridge does not keep a dismissed fragment in memory; once
         * collected, get returns null and calls do nothing.
         */
        WeakReference<ChangelogDialogFragment> aChangeLogDialogFragmentRef;

        JavaScriptInterface(ChangelogDialogFragment aFragment) {
            aChangeLogDialogFragmentRef = new WeakReference<ChangelogDialogFragment>(aFragment);
        }

        /**
         * Called from page JavaScript on a WebView thread rather than the UI thread, and forwards
         * only while both the fragment and its listener still exist.
         */
        @JavascriptInterface
        public void share() {
            ChangelogDialogFragment aDialog = aChangeLogDialogFragmentRef.get();
            if (aDialog != null && aDialog.mListener != null) {
                aDialog.mListener.onChangelogDialogFragmentShareClicked();
            }
        }

        @JavascriptInterface
        public void downloadpc() {
            ChangelogDialogFragment aDialog = aChangeLogDialogFragmentRef.get();
            if (aDialog != null && aDialog.mListener != null) {
                aDialog.mListener.onChangelogDialogFragmentDownloadClicked();
            }
        }
    }


    /**
     * Implemented by the hosting activity, as onAttach enforces.
     */
    public interface OnChangelogDialogFragmentListener {
        void onChangelogDialogFragmentConfirmed();
        void onChangelogDialogFragmentDismissed();
        void onChangelogDialogFragmentShareClicked();
        void onChangelogDialogFragmentDownloadClicked();
    }
}

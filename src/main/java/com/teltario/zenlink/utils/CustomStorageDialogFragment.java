/*
 * Shows a folder browser inside an AlertDialog and reports the chosen directory to the hosting
 * Activity. mPathList works as a navigation stack: its last entry is the folder on screen, it
 * starts as "/", and it is kept across recreation through the saved-state Bundle. Each change to
 * the stack is followed by restarting loader 0x01. onCreateLoader loads the top entry, and
 * onLoadFinished rebuilds the adapter, path label, OK button state and dialog size. The host
 * Activity must implement OnCustomStorageDialogFragmentListener, which receives the top path on OK
 * and a callback when the dialog is dismissed.
 */
package com.teltario.zenlink.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.app.LoaderManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Loader;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.teltario.zenlink.R;
import com.teltario.zenlink.receive.RemoteFileStore;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Custom Storage Browser
 */
public class CustomStorageDialogFragment extends DialogFragment implements LoaderManager.LoaderCallbacks<List<File>> {

    private static final String TAG = "CustomStorageDialogF";
    /**
     * Prefix that convertPath rewrites to ExternalStorageDirectory; both come from the same
     * storage directory, one as getAbsolutePath() and one as getPath().
     */
    private static final String EXTERNAL_BASE_PATH = Environment.getExternalStorageDirectory().getAbsolutePath();
    private static final String ExternalStorageDirectory = Environment.getExternalStorageDirectory().getPath();
    private static final String REMOVABLE_BASE_PATH = "/Removable";
    /**
     * Static so the static convertPath can read it; it is only set in onActivityCreated, and while
     * it is still null path.startsWith(null) throws, which convertPath catches before returning
     * the input unchanged.
     */
    private static String removableDirPath;

    private TextView tvPath;
    private ImageButton ivBack;
    private ListView mListView;
    private View mLoadingView;
    private CustomStorageAdapter mAdapter;
    private AlertDialog kitkatWarningDialog;

    /**
     * Navigation stack whose first entry is "/" and last entry is the folder being shown;
     * returnPage never pops the last remaining entry.
     */
    private ArrayList<String> mPathList;

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The key must match the one read back in onActivityCreated.
        outState.putSerializable("save.data.paths", mPathList);
    }

    /**
     * The flag goes into the arguments Bundle, which the framework keeps when it recreates the
     * fragment.
     */
    public static CustomStorageDialogFragment newInstance(Boolean bPreferSDCard) {
        CustomStorageDialogFragment frag = new CustomStorageDialogFragment();
        Bundle args = new Bundle();
        args.putBoolean("mPreferSD", bPreferSDCard);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        Log.d(TAG, "onDismiss()");
        super.onDismiss(dialog);
        kitkatWarningDialog = null;
        // Clearing the stack and destroying loader 0x01 makes the next dialog's initLoader build a
        // new loader from its own stack instead of reusing the old one and its folder.
        mPathList = null;
        if (getActivity() != null) {
            getActivity().getLoaderManager().destroyLoader(0x01);
        }
        if (mListener != null) {
            mListener.onCustomStorageDialogDismissed();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {

            // Modify the color of Dialog's separator,i.e. the line between Title & Content.
            int titleDividerId = this.getResources().getIdentifier("titleDivider", "id", "android");
            // getIdentifier returns 0 when the platform has no such id, and the null check below
            // then skips the recoloring.
            View titleDivider = dialog.findViewById(titleDividerId);
            if (titleDivider != null) {
                titleDivider.setBackgroundColor(this.getResources().getColor(R.color.asus_blue));
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // restore the path list that was stored in the previous session.
        if (savedInstanceState != null) {
            try {
                // If the stored value is not an ArrayList the cast throws, mPathList stays null,
                // and the fallback below starts again at "/".
                mPathList = (ArrayList<String>) savedInstanceState.getSerializable("save.data.paths");
            } catch (ClassCastException e) {
                e.printStackTrace();
            }
        }
        if (mPathList == null) {
            mPathList = new ArrayList<>();
            mPathList.add("/");
        }

        getDialog().setCanceledOnTouchOutside(false);
        // Set here because the Activity is needed to get the app's data directory.
        removableDirPath = getActivity().getApplicationInfo().dataDir + REMOVABLE_BASE_PATH;
        // Id 0x01 is shared with every restartLoader and destroyLoader call; the loader belongs to
        // the Activity's LoaderManager, not the fragment's.
        getActivity().getLoaderManager().initLoader(0x01, null, this);
    }

    public interface OnCustomStorageDialogFragmentListener {
        void onCustomStorageDialogConfirmed(String path);

        void onCustomStorageDialogDismissed();
    }

    private OnCustomStorageDialogFragmentListener mListener;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host must implement the listener; otherwise attaching fails with a message
            // naming the Activity.
            mListener = (OnCustomStorageDialogFragmentListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnCustomStorageDialogFragmentListener");
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Log.d(TAG, "onCreateDialog()");
        @SuppressLint("InflateParams") View v = getActivity().getLayoutInflater().inflate(R.layout.custom_storage, null);
        mLoadingView = v.findViewById(R.id.loading_panel);

        mListView = (ListView) v.findViewById(R.id.custom_storage_list);
        mListView.setEmptyView(v.findViewById(android.R.id.empty));

        tvPath = (TextView) v.findViewById(R.id.txtFolderName);
        ivBack = (ImageButton) v.findViewById(R.id.folderBack);
        ivBack.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                returnPage();
            }
        });

        // Modify the title view
        TextView title = new TextView(getActivity());
        title.setGravity(Gravity.CENTER);
        title.setText(R.string.MediaPlayMethod_custom_storage);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 25);
        title.setTextColor(Color.rgb(4, 4, 4));

        AlertDialog.Builder mCustomStorageDialogBuilder = new AlertDialog.Builder(getActivity(),
                R.style.AlertDialogTheme)
                .setCustomTitle(title)
                .setView(v)
                .setIconAttribute(android.R.attr.alertDialogIcon)
                .setOnKeyListener(new DialogInterface.OnKeyListener() {
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        // The back key is consumed only on key-up and only when returnPage popped
                        // a level; at the root it returns false, so the dialog's default back
                        // handling applies.
                        return (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP)
                                && returnPage();
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        if (mListener != null) {
                            // Reports the folder on top of the stack; updatePostiveButtion has
                            // already disabled this button at "/" and at folders ending in
                            // "Removable".
                            mListener.onCustomStorageDialogConfirmed(mPathList.get(mPathList.size() - 1));
                        }
                    }
                });

        return mCustomStorageDialogBuilder.create();
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        // Running pending transactions first lets a show() committed just before be found by tag,
        // so a second copy is not added.
        manager.executePendingTransactions();
        if (manager.findFragmentByTag(tag) == null) {
            super.show(manager, tag);
        }
    }

    private void resizeDialog() {
        WindowManager wm = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics outMetrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(outMetrics);
        // get dialog obj
        Window window = getDialog().getWindow();
        WindowManager.LayoutParams params = window.getAttributes();
        params.dimAmount = 0.6f;
        // Recomputed after every load; for example a 1080x1920 display gives a height of 1920*9/10
        // = 1728 and a width of 1080*97/100 = 1047 (integer division).
        params.height = outMetrics.heightPixels * 9 / 10;
        params.width = outMetrics.widthPixels * 97 / 100;
        // keep the dialog centered
        window.setGravity(Gravity.CENTER);
        window.setAttributes(params);
    }

    /**
     * Shows the loading panel, then loads the top of the stack; a null top entry yields a null
     * loader.
     */
    public Loader<List<File>> onCreateLoader(int id, Bundle args) {
        // Loads the content of the last path in the list.
        showLoading(true);
        Loader<List<File>> loader = null;
        String path = mPathList.get(mPathList.size() - 1);
        if (path == null) {
            Log.e(TAG, "path is null, CreateLoader failed !!");
        } else {
            // Passes the application context so the loader does not hold the Activity.
            loader = new CustomStorageLoader(getActivity().getApplicationContext(), path);
        }
        return loader;
    }

    public void onLoadFinished(Loader<List<File>> loader, List<File> data) {
        showLoading(false);
        // Create an adapter we will use to display the loaded data.
        mAdapter = new CustomStorageAdapter(getActivity().getApplicationContext());
        mAdapter.setListItems(data);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(new FileOnItemClickListener());
        updatePathView();
        updatePostiveButtion();
        resizeDialog();
    }

    public void onLoaderReset(Loader<List<File>> loader) {
        if (mAdapter != null) {
            mAdapter.clear();
        }
    }

    private class FileOnItemClickListener implements AdapterView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (mAdapter != null) {
                File file = mAdapter.getItem(position);
                if (file != null) {
                    // Paths flagged by SafOperationUtility open the warning dialog instead of
                    // navigating, and the check below keeps a second warning from opening over a
                    // visible one.
                    if (SafOperationUtility.getInstance(
                            getActivity()).isNeedToWriteSdToAppFolder(file.getAbsolutePath())) {
                        if ((kitkatWarningDialog == null) || !kitkatWarningDialog.isShowing()) {
                            fnShowKitkatWarningDialog();
                        }
                    } else {
                        // Taps on plain files are ignored; only directories are pushed and loaded.
                        if (file.isDirectory()) {
                            String path = file.getAbsolutePath();
                            mPathList.add(path);
                            getActivity().getLoaderManager().restartLoader(0x01, null, CustomStorageDialogFragment.this);
                        }
                    }
                }
            }
        }
    }

    private void updatePathView() {
        String path = mPathList.get(mPathList.size() - 1);
        tvPath.setText(convertPath(path));
        // Back is disabled only at the root "/", compared without regard to case.
        ivBack.setEnabled(!path.equalsIgnoreCase("/"));
    }

    /**
     * Builds the path text shown in the header; for example "<dataDir>/Removable/foo" becomes
     * "/Removable/foo", and "/storage/MicroSD/DCIM" becomes "/Removable/MicroSD/DCIM" because
     * everything from "MicroSD" on is kept. Any exception returns the input unchanged.
     */
    public static String convertPath(String path) {
        String newPath;
        try {
            Log.d(TAG, "convertPath, path = " + path);
            newPath = path;
            // this path start with '/mnt's sdcard path' ?
            if (path.startsWith(EXTERNAL_BASE_PATH)) {
                newPath = path.replace(EXTERNAL_BASE_PATH, ExternalStorageDirectory);
            } else if (path.startsWith(removableDirPath)) {
                newPath = path.replace(removableDirPath, REMOVABLE_BASE_PATH);
            } else if (path.contains("MicroSD")) {
                final String KEY = "MicroSD";
                int idx = path.indexOf(KEY);
                String temp = path.substring(idx);
                newPath = REMOVABLE_BASE_PATH + "/" + temp;
            }

            Log.d(TAG, "convertPath, newPath = " + newPath);
        } catch (Exception e) {
            // convert error, return original path.
            newPath = path;
        }
        return newPath;
    }

    private void updatePostiveButtion() {
        // OK stays disabled at the root "/" (stack size 1) and on any folder whose path ends in
        // "Removable", such as removableDirPath itself.
        if (1 == mPathList.size()) {
            enableDialogPosButton(false);
        } else {
            if (mPathList.get(mPathList.size() - 1).endsWith("Removable")) {
                enableDialogPosButton(false);
            } else {
                enableDialogPosButton(true);
            }
        }
    }

    /**
     * Pops one level and reloads, returning true so the back-key handler treats the key as
     * consumed; at the root nothing is popped, and any exception (for example a stack nulled by
     * onDismiss) yields false.
     */
    public boolean returnPage() {
        try {
            if (1 != mPathList.size()) {
                mPathList.remove(mPathList.size() - 1);
                if (mPathList.size() != 0) {
                    getActivity().getLoaderManager().restartLoader(0x01, null, CustomStorageDialogFragment.this);
                }
                return true;
            }
        } catch (Exception e) {
            return false;
        }
        return false;
    }

    private void enableDialogPosButton(boolean enable) {
        AlertDialog dialog = ((AlertDialog) getDialog());
        // getButton only returns a button once the AlertDialog has been created, which
        // onLoadFinished relies on.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(enable);
    }

    public void showLoading(boolean show) {
        // mLoadingView is assigned in onCreateDialog; calls made before that only log.
        if (mLoadingView == null) {
            Log.e(TAG, "LoadingView is NULL");
        } else {
            mLoadingView.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    private void fnShowKitkatWarningDialog() {
        // Skipped while the Activity is finishing; the positive action pushes the directory
        // returned by RemoteFileStore.getAvailableSDCardDIR and reloads, and the negative action
        // only closes the warning.
        if (!getActivity().isFinishing()) {
            kitkatWarningDialog = new AlertDialog.Builder(getActivity(), R.style.AlertDialogTheme)
                    .setCancelable(true)
                    .setIconAttribute(android.R.attr.alertDialogIcon)
                    .setTitle(R.string.kitkat_remoable_dialog_title)
                    .setMessage(R.string.kitkat_remoable_dialog_content)
                    .setPositiveButton(R.string.kitkat_remoable_dialog_setting,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    String path = RemoteFileStore.getAvailableSDCardDIR(
                                            CustomStorageDialogFragment.this.getActivity()).getAbsolutePath();
                                    if (path != null) {
                                        mPathList.add(path);
                                        getActivity().getLoaderManager().restartLoader(0x01, null, CustomStorageDialogFragment.this);
                                    }

                                }
                            })
                    .setNegativeButton(R.string.kitkat_remoable_dialog_cancel,
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                }
                            })
                    .create();
            kitkatWarningDialog.show();

            // The restyling runs after show() because the dialog's views are looked up only once
            // it is showing.
            if (kitkatWarningDialog != null) {
                // Modify the color of Dialog's separator,i.e.. the line between Title & Content.
                int titleDividerId = getResources().getIdentifier(
                        "titleDivider", "id", "android");
                View titleDivider = kitkatWarningDialog.findViewById(titleDividerId);
                if (titleDivider != null) {
                    titleDivider.setBackgroundColor(getResources().getColor(R.color.asus_blue));
                }

                // Set the title text color to black
                int textViewId = this.getResources().getIdentifier("android:id/alertTitle", null, null);
                // getIdentifier returns 0 when the full id name is not found, so the title color
                // is left as it is.
                if (textViewId != 0x0) {
                    TextView textView = (TextView) kitkatWarningDialog.findViewById(textViewId);
                    textView.setTextColor(Color.BLACK);
                }

            }
        }
    }

}

/*
 * Edits this device's display name in a text field opened with the keyboard already showing. The
 * starting text comes from the "device_name" argument and the action bar title from
 * "action_bar_title". Pressing Enter normalises the text with Utils.deviceNameCheck and saves it
 * to preferences only if it changed, then tells the host activity, hides the keyboard and leaves
 * by popping the back stack. The host must implement OnUpdateMainUIActionListener.
 */
package com.teltario.zenlink;

import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.teltario.zenlink.utils.Utils;

public class DeviceNameFragment extends Fragment {

    OnUpdateMainUIActionListener mCallback;
    private Context mContext;
    private SharedPreferences mPrefs;
    private InputMethodManager mIMM;
    private EditText mDeviceName;

    private View mContentView;
    private String mDeviceNameTemp;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = context;

        try {
            // The host must implement the interface; it is told when the name changes and is used
            // to show the action bar and hide the tabs.
            mCallback = (OnUpdateMainUIActionListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement OnNotificationAccessListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPrefs = mContext.getSharedPreferences("ZenLinkPrefsFile", Context.MODE_PRIVATE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        mContentView = inflater.inflate(R.layout.editdevicename, container, false);
        // Kept as the baseline: Enter saves only when the normalised text differs from it.
        mDeviceNameTemp = getArguments().getString("device_name");
        initContentView();
        return mContentView;
    }

    private void initContentView() {
        mDeviceName = (EditText) mContentView.findViewById(R.id.device_name);
        mDeviceName.setText(mDeviceNameTemp);
        mDeviceName.setOnKeyListener(new View.OnKeyListener() {

            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Enter and Back are reported as handled; every other key returns false so the
                // EditText still receives normal typing.
                boolean consumed = true;
                if ((event.getAction() == KeyEvent.ACTION_DOWN)
                        && (keyCode == KeyEvent.KEYCODE_ENTER)) {
                    String deviceName = mDeviceName.getText().toString();
                    // Comparison uses the normalised text, so an edit that normalises back to the
                    // old name counts as no change.
                    String newDeviceName = Utils.deviceNameCheck(deviceName);
                    if (mDeviceNameTemp.compareTo(newDeviceName) != 0) {
                        // commit() writes to storage synchronously, so the new name is already
                        // saved when the callback below runs.
                        mPrefs.edit().putString("device_name", newDeviceName).commit();
                        mCallback.onDeviceNameChanged();
                    }
                    // mIMM is only assigned in onActivityCreated, which runs before the user can
                    // type here.
                    mIMM.toggleSoftInput(InputMethodManager.HIDE_IMPLICIT_ONLY,
                            InputMethodManager.HIDE_NOT_ALWAYS);
                    getFragmentManager().popBackStack();

                } else if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                    // Both the down and up events of Back are consumed, but only the up event
                    // pops, so one press leaves the screen exactly once.
                    if (event.getAction() == KeyEvent.ACTION_UP) {
                        getFragmentManager().popBackStack();
                    }
                } else {
                    consumed = false;
                }

                return consumed;
            }
        });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        ShareLinkActivity activity = (ShareLinkActivity) getActivity();
        ActionBar actionbar = activity.getSupportActionBar();
        if (actionbar != null) {
            actionbar.setTitle(getArguments().getString("action_bar_title"));
            actionbar.setDisplayHomeAsUpEnabled(true);
            actionbar.setHomeAsUpIndicator(R.mipmap.back);
        }

        mIMM = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Opens the soft keyboard as the screen appears, so the user can type right away.
        mIMM.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, InputMethodManager.HIDE_IMPLICIT_ONLY);
        mCallback.displayActionBar(true);
        mCallback.displayTab(false);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }
}

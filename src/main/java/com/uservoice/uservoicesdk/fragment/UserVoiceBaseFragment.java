package com.uservoice.uservoicesdk.fragment;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.uservoice.uservoicesdk.util.LogUtils;
import com.uservoice.uservoicesdk.util.UserAccountUtils;

import de.greenrobot.event.EventBus;
import de.greenrobot.event.EventBusException;

/**
 * Base of the SDK's screens. The view is inflated from setupLayout(), then, in this order:
 * onRestoreInstanceState (when there is saved state), init, setupView, setupAdapter, setupEvent.
 * reset() runs when the view is destroyed.
 */
public abstract class UserVoiceBaseFragment extends Fragment {

    protected static final String TAG = UserVoiceBaseFragment.class.getSimpleName();

    private View mRootView;

    protected abstract int setupLayout();

    protected abstract void init();

    protected abstract void setupView(View rootView);

    protected abstract void setupAdapter();

    protected abstract void setupEvent();

    /**
     * True to receive onEvent(...) calls from the default EventBus while this fragment lives.
     */
    protected abstract boolean enableEventBus();

    protected void reset() {
    }

    public void onRestoreInstanceState(Bundle savedInstanceState) {
    }

    /**
     * The host activity's new intent (e.g. a search), for the fragment in its container.
     */
    protected void onNewIntent(Intent intent) {
    }

    /**
     * Called by the host activity; passes the intent to onNewIntent.
     */
    public void handleNewIntent(Intent intent) {
        onNewIntent(intent);
    }

    /**
     * Back pressed while this fragment is shown; true when it was handled here.
     */
    public boolean onBackPressed() {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Every screen may add to the action bar (e.g. the contact form's attach action).
        setHasOptionsMenu(true);
        if (enableEventBus()) {
            try {
                EventBus.getDefault().register(this);
            } catch (EventBusException e) {
                // A fragment without onEvent methods has nothing to receive.
                LogUtils.d(TAG, "No EventBus subscription", e.getMessage());
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mRootView = inflater.inflate(setupLayout(), container, false);
        if (savedInstanceState != null) {
            onRestoreInstanceState(savedInstanceState);
        }
        init();
        setupView(mRootView);
        setupAdapter();
        setupEvent();
        return mRootView;
    }

    @Override
    public void onDestroyView() {
        reset();
        super.onDestroyView();
    }

    protected View findViewById(int id) {
        return mRootView.findViewById(id);
    }

    protected void setTitle(CharSequence title) {
        getActivity().setTitle(title);
    }

    protected void setTitle(int titleId) {
        getActivity().setTitle(titleId);
    }

    protected void showToast(CharSequence text) {
        Toast.makeText(getActivity(), text, Toast.LENGTH_SHORT).show();
    }

    protected void showToast(int textId) {
        Toast.makeText(getActivity(), textId, Toast.LENGTH_SHORT).show();
    }

    /**
     * Leaves this screen: back to the previous one, or out of the activity when it is the first.
     */
    protected void popBackStack() {
        FragmentManager fragmentManager = getFragmentManager();
        if (fragmentManager.getBackStackEntryCount() > 0) {
            fragmentManager.popBackStack();
        } else {
            getActivity().finish();
        }
    }

    protected void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mRootView.getWindowToken(), 0);
    }

    protected Context getApplicationContext() {
        return getActivity().getApplicationContext();
    }

    /**
     * The SDK's own screen state (e.g. whether a permission was refused for good).
     */
    protected SharedPreferences getSharedPreferences() {
        return getActivity().getSharedPreferences("uf_sdk_fragment_state", Context.MODE_PRIVATE);
    }

    /**
     * The e-mail and name the user last sent with, so forms come filled in.
     */
    protected String getEMail() {
        return UserAccountUtils.getEMail(getActivity());
    }

    protected String getName() {
        return UserAccountUtils.getName(getActivity());
    }

    protected void saveEmailAndName(String email, String name) {
        UserAccountUtils.saveEmailAndName(getActivity(), email, name);
    }
}

/*
 * Base class for picker pages that share one action-bar select spinner. On attach, the host
 * activity is bound as swipe and item-selection listener, and a new spinner adapter is built and
 * shared statically by every page. Subclasses report selections through updateSpinnerSelectState,
 * which stores the state and count and, for the page the pager is showing, calls
 * triggerSelectSpinner to swap the action bar between a plain title and the spinner. Picking a
 * spinner row either selects every item or clears them through the abstract selectAllItem and
 * deSelectAllItem. The page receives EventBus events only between onResume and onPause, and the
 * folder level is kept across recreation through the saved instance state.
 */
package com.teltario.zenlink.multicustompicker;

import android.content.Context;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.teltario.zenlink.R;
import com.teltario.zenlink.datastructure.SelectedItemInfo;
import com.teltario.zenlink.utils.DropDownAnimUtils;
import com.teltario.zenlink.utils.MySpinner;
import com.teltario.zenlink.utils.MySpinnerAdapter;
import com.teltario.zenlink.utils.MySpinnerAdapter.SelectState;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public abstract class AbstractPickerFragment extends Fragment
        implements DropDownAnimUtils.onDropDownAnimationListener {
    private final String TAG = AbstractPickerFragment.class.getSimpleName();
    protected Context mContext;
    protected int mPickerType = -1;
    protected ViewGroup mViewGroup;
    /**
     * Restored from the saved state in onActivityCreated and written back in onSaveInstanceState.
     */
    protected boolean bIsFolderLevel = true;
    protected OnSwipeListener mSwipeListener;
    protected OnItemSelectedListener mItemSelectedListener;
    /**
     * Static and shared by all pages. Each onAttach replaces it and the onDestroy of the last live
     * fragment sets it to null, so the latest attached fragment owns it.
     */
    protected static MySpinnerAdapter mMySpinnerAdapter;
    /**
     * Counts fragments between onCreate and onDestroy so the shared adapter is released only when
     * the last one is destroyed.
     */
    private static int sLiveFragmentCount = 0;

    /**
     * Static, so every page sees whether the action bar is already in spinner mode, whichever page
     * set it.
     */
    protected static boolean bSelectSpinnerMode = false;
    /**
     * Pager item id of the page that last built the spinner view.
     */
    protected static int mSpinnerPagerPosition;
    /**
     * Spinner mode this page last asked for, as opposed to the shared bSelectSpinnerMode.
     */
    protected boolean bTriggerSelectSpinner = false;
    /**
     * While true, the next onItemSelected callback counts as setup and does not change the
     * selection.
     */
    protected boolean bInitSpinner = true;

    protected String selectedBucketID = "-1";
    protected MySpinnerAdapter.SelectState mSpinnerSelectState = MySpinnerAdapter.SelectState.STATE_SELECT_ANY;
    protected int mSpinnerSelectItemCount = 0;

    /**
     * The host activity must implement this and OnItemSelectedListener, or onAttach throws.
     */
    public interface OnSwipeListener {
        public void onSwipeLeft();
        public void onSwipeRight();
    }

    public interface OnItemSelectedListener {
        public void OnItemSelected(SelectedItemInfo item, boolean selected);
        public void OnItemSelected(List<SelectedItemInfo> list, boolean multiple_selected);
    }

    /**
     * Adapters call this when a row's checkbox changes, passing the row position and its new
     * state.
     */
    public interface OnSelectedItemChangedListener {
        public void onSelectedItemChanged(int position, boolean checked);
        public void onSingleItemUnchecked(Uri uri, int position);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        mContext = context;
        mMySpinnerAdapter = new MySpinnerAdapter(mContext);

        try {
            mSwipeListener = (OnSwipeListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement OnSwipeListener");
        }

        try {
            mItemSelectedListener = (OnItemSelectedListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement OnItemSelectedListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Balanced by the decrement in onDestroy.
        sLiveFragmentCount++;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // onDropDownAnimationEnd posts to and removes from this view, so it relies on this lookup
        // having run.
        mViewGroup = (ViewGroup) getActivity().findViewById(R.id.pager);
        if (savedInstanceState != null) {
            // Defaults to true when the key is missing.
            bIsFolderLevel = savedInstanceState.getBoolean("save.data.is.folder", true);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // pass the folder level to the next instance by saving instance
        outState.putBoolean("save.data.is.folder", bIsFolderLevel);
    }

    @Override
    public void onResume() {
        super.onResume();
        EventBus.getDefault().register(this);
    }

    @Override
    public void onPause() {
        // Unregistered before super.onPause so no event reaches the page after it stops being
        // resumed, matching the register in onResume.
        EventBus.getDefault().unregister(this);
        super.onPause();
    }

    @Override
    public void onDestroy() {
        selectedBucketID = null;
        super.onDestroy();
        // Clamped to zero so the count never goes negative; the last destroyed page nulls the
        // shared adapter.
        if (--sLiveFragmentCount <= 0) {
            sLiveFragmentCount = 0;
            mMySpinnerAdapter = null;
        }
    }

    /**
     * Looks for the loading view inside v and logs an error if v has none, without throwing.
     */
    public void showLoading(View v, boolean show) {
        View mLoadingView = v.findViewById(R.id.inc_loading);
        if (mLoadingView == null) {
            Log.e(TAG, "LoadingView is NULL");
        } else {
            mLoadingView.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onDropDownAnimationEnd(final View v) {
        // Removal is deferred to a later message on the pager's queue instead of running inside
        // the animation callback; if the fragment has lost its activity by then, the view is left
        // in place.
        mViewGroup.post(new Runnable() {
            @Override
            public void run() {
                if (getActivity() == null) {
                    return;
                }
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mViewGroup.removeView(v);
                    }
                });
            }
        });
    }

    protected void initSelectSpinner() {
        Log.d(TAG, "initSelectSpinner");

        // Records which page owns the spinner, so triggerSelectSpinner can rebuild it when another
        // page becomes current.
        mSpinnerPagerPosition = ((PickerActivity) getActivity()).getPagerItemId();

        LayoutInflater mInflator = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = mInflator.inflate(R.layout.spinnerlistview, null);
        ActionBar actionbar = ((ActionBarActivity) getActivity()).getSupportActionBar();
        actionbar.setCustomView(v);

        // Reset so that the selection callback fired when the fresh spinner is set up is skipped.
        bInitSpinner = true;
        MySpinner spinner = (MySpinner) v.findViewById(R.id.spinner);
        spinner.setAdapter(mMySpinnerAdapter);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                Log.d(TAG, "onItemSelected, bInitSpinner = " + bInitSpinner);

                if (!bInitSpinner) {
                    // The row's tag holds the state it stands for. For example, choosing the
                    // STATE_SELECT_ANY row on a page with 5 items stores STATE_SELECT_ALL with
                    // count 5 from selectAllItem and keeps spinner mode on; choosing
                    // STATE_SELECT_ALL stores count 0, which turns spinner mode off.
                    SelectState state = (SelectState) view.getTag(R.id.select_state);
                    if (state.equals(SelectState.STATE_SELECT_ANY)) {
                        updateSpinnerSelectState(SelectState.STATE_SELECT_ALL, selectAllItem(),
                                ((PickerActivity) getActivity()).getPagerItemId());
                    } else if (state.equals(SelectState.STATE_SELECT_ALL)) {
                        updateSpinnerSelectState(SelectState.STATE_SELECT_ANY, 0,
                                ((PickerActivity) getActivity()).getPagerItemId());
                        deSelectAllItem();
                    }
                    // Pushes the final state and count to the shared adapter after either branch.
                    mMySpinnerAdapter.setSelectState(mSpinnerSelectState, mSpinnerSelectItemCount);
                } // if (!bInitSpinner)

                // Cleared after every callback, so only the first one after initSelectSpinner is
                // skipped.
                bInitSpinner = false;
            } // public void onItemSelected

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            } // public void onNothingSelected

        }); // spinner.setOnItemSelectedListener()
    } // protected void initSelectSpinner()

    /**
     * Keeps the mode this page last asked for, but forces it off when nothing is selected.
     */
    protected void triggerSelectSpinner() {
        // Check selected item(s) count
        if (mSpinnerSelectItemCount == 0) {
            bTriggerSelectSpinner = false;
        }
        triggerSelectSpinner(bTriggerSelectSpinner);
    }

    /**
     * The adapter is always refreshed. The action bar is rebuilt only when the requested mode
     * differs from this page's or the shared mode, or when another page built the spinner. For
     * example, with the spinner built on page 0, a selection on page 1 passes true, and the
     * position check (0 vs 1) rebuilds it for page 1.
     */
    protected void triggerSelectSpinner(boolean trigger) {
        mMySpinnerAdapter.setSelectState(mSpinnerSelectState, mSpinnerSelectItemCount);

        if (bTriggerSelectSpinner != trigger
                || bSelectSpinnerMode != trigger
                || mSpinnerPagerPosition != ((PickerActivity) getActivity()).getPagerItemId()) {
            bTriggerSelectSpinner = trigger;
            bSelectSpinnerMode = trigger;

            ActionBar actionbar = ((ActionBarActivity) getActivity()).getSupportActionBar();

            if (trigger) {
                // The title is emptied so that only the custom spinner view shows.
                actionbar.setTitle("");
                initSelectSpinner();
                actionbar.setDisplayShowCustomEnabled(true);
            } else {
                actionbar.setTitle(getResources().getString(R.string.media_share));
                actionbar.setDisplayShowCustomEnabled(false);
            }
        }
    } // protected void triggerSelectSpinner(boolean trigger)

    /**
     * State and count are stored for any page, but the action bar changes only when pagerPosition
     * is the page shown; a count of 0 turns spinner mode off, and any other count turns it on.
     */
    protected void updateSpinnerSelectState(SelectState state, int count, int pagerPosition) {
        mSpinnerSelectState = state;
        mSpinnerSelectItemCount = count;

        if (((PickerActivity) getActivity()).getPagerItemId() == pagerPosition) {
            triggerSelectSpinner(count == 0 ? false : true);
        }
    }

    protected abstract int getThisLevelSelectedItemCount();

    /**
     * @return the number of selected files.
     */
    protected abstract int selectAllItem();
    /**
     * Called after the state has already been set to STATE_SELECT_ANY with count 0.
     */
    protected abstract void deSelectAllItem();

    @Subscribe
    public abstract void onEvent(SelectedItemInfo event);
}

/*
 * Shows a four-page introduction in a ViewPager and ends it by recording that the wizard has run.
 * onCreate inflates every page up front, hands the list to the inner adapter, and wires the prev
 * and next buttons and the four indicator images. The buttons move the pager, and onPageSelected
 * then repaints the indicators and relabels both buttons. Leaving from either end goes through
 * exit(), which writes the preference and opens the login screen only for unregistered users.
 */
package com.teltario.zenlink;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.teltario.zenlink.utils.LayoutUtils;
import com.teltario.zenlink.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class SetupWizardActivity extends Activity implements
        ViewPager.OnPageChangeListener, View.OnClickListener {

    private MyPagerAdapter mSectionsPagerAdapter;
    private ViewPager mViewPager;
    /**
     * Page views in layout order; the adapter holds this same list object, so its order sets page
     * positions and emptying it also empties the adapter.
     */
    private ArrayList<View> mViews = new ArrayList<View>();
    /**
     * Its length serves as the page count in the first-page and last-page checks of onClick and
     * onPageSelected.
     */
    private int[] mSetupWizardLayouts = {
            R.layout.buddy_buddy_setup_wizard_first,
            R.layout.buddy_buddy_setup_wizard_second,
            R.layout.buddy_buddy_setup_wizard_third,
            R.layout.buddy_buddy_setup_wizard_fourth, };

    private ArrayList<ImageView> mIndicatorViews = new ArrayList<ImageView>();
    /**
     * One indicator per page, in page order; onPageSelected highlights the one whose list index
     * equals the selected position.
     */
    private int[] mIndicatorIds = new int[] { R.id.setup1, R.id.setup2,
            R.id.setup3, R.id.setup4 };
    /**
     * Stored under "current-tutorial-num" when state is saved and read back on restore.
     */
    private int mCurrentPage = 0;
    private Button mNextButton;
    private Button mPrevButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Portrait is forced only when LayoutUtils reports mode 1002; other modes keep the default
        // orientation.
        if (LayoutUtils.getMode(getApplicationContext()) == 1002) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        final LayoutInflater inflater = getLayoutInflater();

        for (int layout : mSetupWizardLayouts) {
            // Inflated without a parent because the adapter attaches each page to the pager itself
            // in instantiateItem.
            final View view = inflater.inflate(layout, null, false);
            mViews.add(view);
        }
        mSectionsPagerAdapter = new MyPagerAdapter(mViews);

        View contentView = inflater.inflate(
                R.layout.buddy_buddy_setup_wizard_content, null);
        mViewPager = (ViewPager) contentView.findViewById(R.id.container);
        mViewPager.setAdapter(mSectionsPagerAdapter);
        mViewPager.setCurrentItem(0);
        mViewPager.addOnPageChangeListener(this);
        // The content view must be set before updateColorfulTextView and the findViewById calls
        // below, since they look up views inside it.
        setContentView(contentView);
        updateColorfulTextView();
        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
        mNextButton = (Button) findViewById(R.id.setup_next);
        mPrevButton = (Button) findViewById(R.id.setup_prev);
        mNextButton.setOnClickListener(this);
        mPrevButton.setOnClickListener(this);
        // Collected in mIndicatorIds order, so list index i matches pager position i.
        for (int id : mIndicatorIds) {
            final ImageView view = (ImageView) findViewById(id);
            mIndicatorViews.add(view);
        }
    }

    /**
     * Makes the top strip visible, sizes it to the status bar height and paints it with the
     * tutorial background color.
     */
    private void updateColorfulTextView() {
        TextView textViewColorful = (TextView) findViewById(R.id.textViewColorful);
        textViewColorful.setVisibility(View.VISIBLE);
        // Only the status bar height; the action bar is hidden
        int H = Utils.getStatusBarHeight(this);
        textViewColorful.setHeight(H);
        textViewColorful.setBackgroundColor(getResources().getColor(
                R.color.buddy_buddy_tutorial_background_color));

    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops page callbacks before destroy() detaches the adapter; mViews and the adapter's
        // list are the same object.
        mViewPager.removeOnPageChangeListener(this);
        mSectionsPagerAdapter.destroy();
        mViews.clear();
    }

    /**
     * Writes false to "setup_wizard" in ZenLinkPrefsFile, then opens LoginActivity in a new task
     * only when "registered" is false; the wizard finishes either way.
     */
    private void exit() {
        SharedPreferences settings = getSharedPreferences("ZenLinkPrefsFile",
                0);
        // commit() writes synchronously, so the flag is stored before the next activity starts.
        settings.edit().putBoolean("setup_wizard", false).commit();
        boolean registered = settings.getBoolean("registered", false);
        if (!registered) {
            Intent gotoHomeActivity = new Intent(getApplicationContext(),
                    LoginActivity.class);
            gotoHomeActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(gotoHomeActivity);
        }
        finish();
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
        case R.id.setup_prev:
            // On page 0 the prev button acts as skip and ends the wizard instead of moving back.
            if (mViewPager.getCurrentItem() == 0) {
                exit();
            } else {
                int prev = getCurrentPos() - 1;
                if (prev < 0)
                    prev = 0;
                mViewPager.setCurrentItem(prev);
            }
            break;
        case R.id.setup_next:
            // On the last page next acts as finish; with four pages, next on position 3 calls
            // exit(), while on position 1 it moves to 2.
            if (mViewPager.getCurrentItem() == mSetupWizardLayouts.length - 1) {
                exit();
            } else {
                int next = getCurrentPos() + 1;
                // Keeps the target within 0 to length-1.
                if (next > mSetupWizardLayouts.length - 1)
                    next = mSetupWizardLayouts.length - 1;
                mViewPager.setCurrentItem(next);
            }
            break;
        default:
            break;
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        mCurrentPage = savedInstanceState.getInt("current-tutorial-num", 0);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Takes the live pager position rather than the stored field; onRestoreInstanceState reads
        // the same key with 0 as default.
        mCurrentPage = getCurrentPos();
        outState.putInt("current-tutorial-num", mCurrentPage);
    }

    private int getCurrentPos() {
        // Falls back to 0 when the pager has not been created yet.
        return mViewPager != null ? mViewPager.getCurrentItem() : 0;
    }

    /**
     * Serves prebuilt views: each page object is the View itself, so isViewFromObject compares
     * identity and instantiateItem and destroyItem just add or remove the view at that position.
     */
    private class MyPagerAdapter extends PagerAdapter {
        private List<View> views;

        public MyPagerAdapter(List<View> pageViewList) {
            this.views = pageViewList;
        }

        @Override
        public int getItemPosition(Object object) {
            // A view still in the list keeps its index; one no longer present reports
            // POSITION_NONE so the pager drops it on the next data change.
            int index = views.indexOf(object);
            if (index == -1)
                index = POSITION_NONE;
            return index;
        }

        public void destroy() {
            // Must run before the list is emptied, because detaching the adapter calls
            // destroyItem, which looks up views by position.
            mViewPager.setAdapter(null);
            views.removeAll(views);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            container.addView(views.get(position));
            return views.get(position);
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView(views.get(position));
        }

        @Override
        public int getCount() {
            return views.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }

    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageSelected(int position) {
        // Example: position 3 of 4 highlights the fourth indicator and turns next into FINISH with
        // the ok icon; position 0 makes prev a text-only SKIP, and other positions show only the
        // back arrow.
        for (int i = 0; i < mIndicatorViews.size(); i++) {
            if (i == position) {
                mIndicatorViews.get(i).setImageResource(
                        R.drawable.asus_indicator_current_tutorial);
            } else {
                mIndicatorViews.get(i).setImageResource(
                        R.drawable.asus_indicator_default);
            }
        }
        if (position == mSetupWizardLayouts.length - 1) {
            mNextButton.setText(getString(R.string.buddy_buddy_FINISH));
            mNextButton.setCompoundDrawablesWithIntrinsicBounds(0, 0,
                    R.drawable.buddy_buddy_ok, 0);
        } else {
            mNextButton.setText(getString(R.string.buddy_buddy_NEXT));
            mNextButton.setCompoundDrawablesWithIntrinsicBounds(0, 0,
                    R.drawable.asus_indicator_next_tutorial, 0);
        }
        if (position == 0) {
            mPrevButton.setText(getString(R.string.buddy_buddy_SKIP));
            mPrevButton.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        } else {
            mPrevButton.setText(null);
            mPrevButton
                    .setCompoundDrawablesWithIntrinsicBounds(
                            R.drawable.asus_indicator_previous_tutorial, 0, 0,
                            0);
        }
    }

    public void onPageScrollStateChanged(int state) {

    }

}

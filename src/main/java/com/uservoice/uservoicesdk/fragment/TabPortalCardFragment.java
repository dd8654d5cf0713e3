/*
 * Hosts the portal's tabbed pages in a ViewPager fed by PortalPagerAdapter, with a tab strip
 * tinted from the configured action bar color. The title comes from the config's app title when
 * one is set, otherwise from a default string, and is set in both init and onActivityCreated. The
 * options menu opens search or contact in the activity's container and hides contact when the
 * config disables it. On each resume the adapter recomputes its dynamic page and refreshes the
 * tabs.
 */
package com.uservoice.uservoicesdk.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.PagerTabStrip;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import com.uservoice.uservoicesdk.Config;
import com.uservoice.uservoicesdk.R;
import com.uservoice.uservoicesdk.UserVoice;
import com.uservoice.uservoicesdk.adapter.PortalPagerAdapter;
import com.uservoice.uservoicesdk.util.Utils;

public class TabPortalCardFragment extends UserVoiceBaseFragment {

    private ViewPager mViewPager;
    private PortalPagerAdapter mPortalAdapter;

    public static TabPortalCardFragment getInstance() {
        return new TabPortalCardFragment();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The title stays null when there is no config or the config has no app title, and the
        // default string is used instead.
        String title = null;
        final Config config = UserVoice.getConfig();
        if (config != null) {
            title = config.getAppTitle();
        }
        if (title != null) {
            setTitle(title);
        } else {
            setTitle(R.string.uf_sdk_feedback_and_help);
        }
        // Without this call the options menu callbacks below are not invoked for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.uv_menu_portal, menu);

        final MenuItem item = menu.findItem(R.id.uv_action_contact);
        Config config = UserVoice.getConfig();
        // The contact item stays visible when there is no config; it is hidden only when a config
        // says not to show it.
        if (item != null && config != null && !config.shouldShowContactUs()) {
            item.setVisible(false);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.uv_action_search) {
            SearchFragment.startSearchFragment(getActivity(), R.id.container, false);
        } else if (item.getItemId() == R.id.uv_action_contact) {
            ContactFragment.startContactFragment(getActivity(), R.id.container);
        }
        // Both actions replace R.id.container with a new fragment, and the base implementation's
        // result is returned in every case.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void init() {
        Config config = UserVoice.getConfig();
        if (config != null && config.getAppTitle() != null) {
            setTitle(config.getAppTitle());
        } else {
            setTitle(R.string.uf_sdk_feedback_and_help);
        }
        mViewPager = (ViewPager) findViewById(R.id.uf_sdk_view_pager);
        PagerTabStrip pagerTabStrip = (PagerTabStrip) findViewById(R.id.uf_sdk_pager_tab);
        // With no config the color starts as white; any near-white color, including that default,
        // is replaced with dark gray, so the indicator and text are never drawn near-white.
        int color = config != null ? config.getActionBarColor() : Color.WHITE;
        if (Utils.isSimilarToWhite(color)) {
            color = Color.parseColor("#505050");
        }
        pagerTabStrip.setTabIndicatorColor(color);
        pagerTabStrip.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
        pagerTabStrip.setTextColor(color);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Recomputed on every resume, so the set of pages can change after the user returns from
        // another screen; the tabs are then redrawn.
        mPortalAdapter.computeDynamicPage();
        mPortalAdapter.notifyDataSetChanged();
    }

    @Override
    protected void setupView(View rootView) {

    }

    @Override
    protected void setupAdapter() {
        mPortalAdapter = new PortalPagerAdapter(getChildFragmentManager(), getActivity());
        mViewPager.setAdapter(mPortalAdapter);
    }

    @Override
    protected void setupEvent() {

    }

    @Override
    protected void reset() {

    }

    @Override
    protected int setupLayout() {
        return R.layout.uf_sdk_fragment_tab_portal_card;
    }

    @Override
    protected boolean enableEventBus() {
        return false;
    }
}

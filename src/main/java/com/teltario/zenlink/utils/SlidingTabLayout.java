package com.teltario.zenlink.utils;

import android.content.Context;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * The picker's tab strip: one tab per pager page, titled by the adapter's getPageTitle. Setting
 * the pager again re-reads the titles.
 */
public class SlidingTabLayout extends TabLayout {

    private ViewPager mViewPager;

    public SlidingTabLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setViewPager(ViewPager viewPager) {
        mViewPager = viewPager;
        setupWithViewPager(viewPager);
    }

    /** Page changes of the pager set with setViewPager. */
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        mViewPager.addOnPageChangeListener(listener);
    }
}

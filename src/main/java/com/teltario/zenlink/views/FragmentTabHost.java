/*
 * Couples a TabHost with a FragmentManager: setup must be called first to supply the manager and
 * container, then addTab records each tab's fragment class and arguments. Tab switches go through
 * doTabChanged, which builds one transaction that detaches the last tab's fragment and adds or
 * reattaches the new one. onAttachedToWindow reconciles the tabs with fragments the manager
 * already holds, detaching those of inactive tabs. mAttached gates onTabChanged, so no transaction
 * is built while the view is off the window.
 */
package com.teltario.zenlink.views;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TabHost;

import java.util.ArrayList;

/**
 * TabHost whose tabs are framework Fragments. Each tab's fragment is added to the container under
 * the tab's tag, detached when another tab is chosen and attached again when its tab returns.
 */
public class FragmentTabHost extends TabHost implements TabHost.OnTabChangeListener {

    /**
     * Per-tab record; fragment stays null until the tab is first shown or a fragment with its tag
     * is found in the manager.
     */
    private static final class TabInfo {
        final String tag;
        final Class<?> clss;
        final Bundle args;
        Fragment fragment;

        TabInfo(String tag, Class<?> clss, Bundle args) {
            this.tag = tag;
            this.clss = clss;
            this.args = args;
        }
    }

    private final ArrayList<TabInfo> mTabs = new ArrayList<>();
    private Context mContext;
    private FragmentManager mFragmentManager;
    private int mContainerId;
    /**
     * Tab whose fragment is currently attached, or null before the first switch.
     */
    private TabInfo mLastTab;
    private boolean mAttached;

    public FragmentTabHost(Context context) {
        super(context);
    }

    public FragmentTabHost(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The layout holds the TabWidget (android:id/tabs), an empty android:id/tabcontent and the
     * container with containerId where the fragments go.
     */
    public void setup(Context context, FragmentManager manager, int containerId) {
        // TabHost's own setup binds the tab widget and content views and has to run before any tab
        // is added.
        setup();
        mContext = context;
        mFragmentManager = manager;
        mContainerId = containerId;
        setOnTabChangedListener(this);
    }

    public void addTab(TabHost.TabSpec tabSpec, Class<?> clss, Bundle args) {
        // Each tab gets an empty placeholder view, since the real content is the fragment shown in
        // the container.
        tabSpec.setContent(new TabContentFactory() {
            @Override
            public View createTabContent(String tag) {
                return new View(mContext);
            }
        });
        TabInfo info = new TabInfo(tabSpec.getTag(), clss, args);
        if (mAttached) {
            // A fragment restored by the manager under this tag is kept, but hidden until chosen.
            info.fragment = mFragmentManager.findFragmentByTag(info.tag);
            if (info.fragment != null && !info.fragment.isDetached()) {
                mFragmentManager.beginTransaction().detach(info.fragment).commit();
            }
        }
        mTabs.add(info);
        addTab(tabSpec);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Fragments left in the manager stay attached; all but the current tab's are detached in
        // one shared transaction that doTabChanged then extends.
        String currentTag = getCurrentTabTag();
        FragmentTransaction ft = null;
        for (TabInfo tab : mTabs) {
            tab.fragment = mFragmentManager.findFragmentByTag(tab.tag);
            if (tab.fragment != null && !tab.fragment.isDetached()) {
                if (tab.tag.equals(currentTag)) {
                    // The current tab's live fragment is adopted as mLastTab, so doTabChanged sees
                    // no change and leaves it attached.
                    mLastTab = tab;
                } else {
                    if (ft == null) {
                        ft = mFragmentManager.beginTransaction();
                    }
                    ft.detach(tab.fragment);
                }
            }
        }
        // Set before doTabChanged so that tab changes fired from now on are applied.
        mAttached = true;
        ft = doTabChanged(currentTag, ft);
        if (ft != null) {
            ft.commit();
            // Runs the transaction at once so the fragment's views exist as soon as the host is
            // shown.
            mFragmentManager.executePendingTransactions();
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        mAttached = false;
    }

    @Override
    public void onTabChanged(String tabId) {
        // Changes made while detached are dropped; onAttachedToWindow applies the current tab when
        // the view returns.
        if (mAttached) {
            FragmentTransaction ft = doTabChanged(tabId, null);
            if (ft != null) {
                ft.commit();
            }
        }
    }

    private FragmentTransaction doTabChanged(String tabId, FragmentTransaction ft) {
        TabInfo newTab = null;
        for (TabInfo tab : mTabs) {
            // The loop keeps the last tab with a matching tag; an unknown id leaves newTab null,
            // so the old fragment is only detached.
            if (tab.tag.equals(tabId)) {
                newTab = tab;
            }
        }
        if (mLastTab != newTab) {
            if (ft == null) {
                ft = mFragmentManager.beginTransaction();
            }
            if (mLastTab != null && mLastTab.fragment != null) {
                ft.detach(mLastTab.fragment);
            }
            if (newTab != null) {
                if (newTab.fragment == null) {
                    // First show creates the fragment from its class name and arguments and adds
                    // it under the tab tag, which findFragmentByTag uses to find it again.
                    newTab.fragment = Fragment.instantiate(mContext, newTab.clss.getName(), newTab.args);
                    ft.add(mContainerId, newTab.fragment, newTab.tag);
                } else {
                    ft.attach(newTab.fragment);
                }
            }
            mLastTab = newTab;
        }
        // Null when the tab did not change and no transaction was passed in, so callers skip the
        // commit.
        return ft;
    }
}

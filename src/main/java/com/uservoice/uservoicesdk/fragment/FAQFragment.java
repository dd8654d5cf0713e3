/*
 * Lists FAQ articles in a paged list backed by a retained LoadArticlesWorkFragment, which owns the
 * downloaded pages. On resume the adapter is filled from the worker's article list and
 * mLoadMoreCallback is registered; an empty adapter triggers the first page request and shows the
 * progress bar. Each worker result refreshes the adapter, ends the load-more state, switches
 * between the list and the empty view, and hides the progress bar. The callback is unregistered on
 * pause, and tapping an article opens the article pager at its index.
 */
package com.uservoice.uservoicesdk.fragment;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.TextView;

import com.uservoice.uservoicesdk.R;
import com.uservoice.uservoicesdk.UserVoice;
import com.uservoice.uservoicesdk.adapter.FAQAdapter;
import com.uservoice.uservoicesdk.bean.Article;
import com.uservoice.uservoicesdk.bean.ListArticles;
import com.uservoice.uservoicesdk.ekm.EKMApiCallback;
import com.uservoice.uservoicesdk.ui.UListView;
import com.uservoice.uservoicesdk.util.LogUtils;

public class FAQFragment extends UserVoiceBaseFragment {

    private UListView mListView;
    private TextView mEmptyView;
    private FAQAdapter mPortalAdapter;
    private View mLoadingBar;
    private LoadArticlesWorkFragment mWorkFragment;

    /**
     * Subclasses can override this to supply another adapter. setupAdapter calls it only while
     * mPortalAdapter is null, so an instance keeps its first adapter.
     */
    public FAQAdapter getFAQAdapter() {
        return new FAQAdapter(getActivity());
    }

    /**
     * Uses reflection, so the class needs an accessible no-argument constructor; on any failure a
     * plain FAQFragment is returned and the error is logged.
     */
    public static FAQFragment getInstance(Class<? extends FAQFragment> cls) {
        FAQFragment instance;
        try {
            instance = cls.newInstance();
        } catch (Exception ex) {
            instance = new FAQFragment();
            LogUtils.e(TAG, "getInstance() - failed", ex);
        }
        return instance;
    }

    public static void startFAQFragment(FragmentActivity activity,
                                        Class<? extends FAQFragment> cls,
                                        int container) {
        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        FAQFragment fragment = FAQFragment.getInstance(cls);
        // Unlike the comment screen, this replacement is not added to the back stack.
        transaction.replace(container, fragment, FAQFragment.class.getName()).commit();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The worker is obtained in onCreate, so it exists before onResume and onPause use it. It
        // is keyed to the configured app catalog name.
        mWorkFragment = LoadArticlesWorkFragment.getFragment(getActivity(),
                UserVoice.getConfig().getAppCatalogName());
    }

    @Override
    protected boolean enableEventBus() {
        return false;
    }

    @Override
    protected void init() {

    }

    @Override
    protected void setupView(View view) {
        mListView = (UListView) findViewById(R.id.uv_portal_list);
        mEmptyView = (TextView) findViewById(R.id.empty_view);
        mLoadingBar = findViewById(R.id.loading_bar);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

    }

    @Override
    public void onRestoreInstanceState(Bundle outState) {

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    protected void setupAdapter() {
        if (mPortalAdapter == null) {
            mPortalAdapter = getFAQAdapter();
        }

        mListView.setAdapter(mPortalAdapter);
    }

    @Override
    protected void setupEvent() {
        mListView.setOnLoadMoreListener(new UListView.OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                // Stops asking once the worker reports the last page; the worker also ignores
                // requests while a load is in progress.
                if (mWorkFragment != null && !mWorkFragment.isEnd()) {
                    mWorkFragment.requestLoadMore();
                }
            }
        });
        mPortalAdapter.setListener(new FAQAdapter.OnPortalItemClick() {
            @Override
            public void OnArticleItemClick(Article article, int index) {
                toArticleFragment(index, article);
            }
        });
    }

    @Override
    protected int setupLayout() {
        return R.layout.uf_sdk_fragment_faq;
    }

    @Override
    public void onResume() {
        super.onResume();
        loadContent();
    }

    @Override
    public void onPause() {
        // Unregistering means worker results that arrive while the fragment is paused do not touch
        // its views.
        mWorkFragment.unregisterCallback(mLoadMoreCallback);
        super.onPause();
    }

    private void loadContent() {
        // Shows whatever the worker already holds, so a resumed or recreated screen reappears
        // without refetching.
        mPortalAdapter.setArticles(mWorkFragment.getArticleList());
        mWorkFragment.registerCallback(mLoadMoreCallback);

        // With nothing cached, the first page is requested and the progress bar stays up until a
        // callback arrives.
        if (mPortalAdapter.getCount() <= 0) {
            showProgressBar(true);
            mWorkFragment.requestLoadMore();
        } else {
            // Data already exists, so any load-more indicator left from before the pause is
            // cleared.
            mListView.onLoadMoreComplete();
            showProgressBar(false);
        }
    }

    private void showProgressBar(boolean visible) {
        if (mLoadingBar != null) {
            mLoadingBar.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    private void checkAndShowEmptyView() {
        // A missing adapter counts as empty, so the empty view is shown.
        boolean isEmpty = mPortalAdapter == null || mPortalAdapter.getCount() <= 0;
        if (isEmpty) {
            mListView.setVisibility(View.GONE);
            mEmptyView.setVisibility(View.VISIBLE);
        } else {
            mListView.setVisibility(View.VISIBLE);
            mEmptyView.setVisibility(View.GONE);
        }
    }

    EKMApiCallback<ListArticles> mLoadMoreCallback = new EKMApiCallback<ListArticles>() {

        @Override
        public void onSuccess(ListArticles object) {
            // Reads the worker's merged list rather than the single page passed in, because the
            // worker rebuilds the list from every page and drops duplicate ids.
            mPortalAdapter.setArticles(mWorkFragment.getArticleList());

            mListView.onLoadMoreComplete();
            checkAndShowEmptyView();
            showProgressBar(false);
        }

        // On failure the adapter is left as it is; the empty view appears only if nothing was
        // loaded before.
        @Override
        public void onFail(EKMApiCallback.Response response) {
            mListView.onLoadMoreComplete();
            checkAndShowEmptyView();
            showProgressBar(false);
        }
    };

    private void toArticleFragment(int index, Article article) {
        // The pager is opened in R.id.container with the tapped index, and only when the adapter
        // holds articles.
        if (mPortalAdapter.getCount() > 0) {
            MoreArticlePagerFragment.startArticlePagerFragment(getActivity(),
                    R.id.container, index);
        }
    }
}

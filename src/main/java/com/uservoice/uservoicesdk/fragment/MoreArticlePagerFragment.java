/*
 * Shows a swipeable pager of articles whose list is owned by a LoadArticlesWorkFragment, looked up
 * by the configured catalog name, and loads more articles as the user nears the end. On resume the
 * fragment copies the work fragment's current list and registers mLoadMoreCallback. It then either
 * requests a first load or moves the pager to the starting page; the callback is unregistered on
 * pause. Each page selection reports the article as read, marks it viewed once, tells a listening
 * activity and may trigger a prefetch. The page listener and ArticlePagerAdapter both index into
 * the single mArticleList.
 */
package com.uservoice.uservoicesdk.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.uservoice.uservoicesdk.R;
import com.uservoice.uservoicesdk.UserVoice;
import com.uservoice.uservoicesdk.bean.Article;
import com.uservoice.uservoicesdk.bean.ListArticles;
import com.uservoice.uservoicesdk.ekm.EKMApiCallback;
import com.uservoice.uservoicesdk.service.ArticleService;
import com.uservoice.uservoicesdk.util.CommonUtils;
import com.uservoice.uservoicesdk.util.LogUtils;

import java.util.ArrayList;
import java.util.List;

public class MoreArticlePagerFragment extends UserVoiceBaseFragment {

    private int mPosition;
    private ViewPager mViewPager;
    private ArticlePagerAdapter mArticlePagerAdapter;
    /**
     * Becomes true after the first completed load, even an empty one, so later load-more results
     * only extend the pager and never move it back to mPosition.
     */
    private boolean mIsPoistionInit;
    private LoadArticlesWorkFragment mWorkFragment;
    /**
     * Local copy of the work fragment's articles, refilled by setArticles; page indexes from the
     * pager and adapter refer to it.
     */
    private List<Article> mArticleList = new ArrayList<>();
    private ViewPager.OnPageChangeListener mOnPageChangeListener;

    /**
     * Stores the starting page index under "position" in the arguments, where onCreate reads it
     * back.
     */
    public static MoreArticlePagerFragment getInstance(int position) {
        MoreArticlePagerFragment articlePagerFragment = new MoreArticlePagerFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("position", position);
        articlePagerFragment.setArguments(bundle);
        return articlePagerFragment;
    }

    /**
     * Replaces the given container with a new pager at position and adds it to the back stack
     * under the class name, so Back returns to the previous fragment.
     */
    public static void startArticlePagerFragment(FragmentActivity activity, int container, int position) {
        activity.getSupportFragmentManager().beginTransaction()
                .setCustomAnimations(R.anim.activity_open_enter, R.anim.activity_open_exit, R.anim.activity_close_enter, R.anim.activity_close_exit)
                .replace(container, MoreArticlePagerFragment.getInstance(position), MoreArticlePagerFragment.class.getName())
                .addToBackStack(MoreArticlePagerFragment.class.getName())
                .commit();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPosition = getArguments().getInt("position");
        // The work fragment, looked up for the activity and the configured catalog name, holds the
        // article list, end-of-list flag and viewed/read state used below.
        mWorkFragment = LoadArticlesWorkFragment.getFragment(getActivity(), UserVoice.getConfig().getAppCatalogName());
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Persists the last selected page, which onPageSelected keeps updated.
        outState.putInt("position", mPosition);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        mPosition = savedInstanceState.getInt("position");
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so the pager is refreshed from the work fragment and the callback
        // is re-registered each time the fragment comes back.
        loadContent();
    }

    @Override
    public void onPause() {
        // Pairs with the registration in loadContent, so a load finishing while paused does not
        // update the list or the pager.
        mWorkFragment.unregisterCallback(mLoadMoreCallback);
        super.onPause();
    }

    @Override
    protected void reset() {
        // Null when setupEvent never ran, in which case there is nothing to detach.
        if (mOnPageChangeListener != null) {
            mViewPager.removeOnPageChangeListener(mOnPageChangeListener);
        }
    }

    @Override
    protected int setupLayout() {
        return R.layout.uv_fragment_article_pager;
    }

    @Override
    protected void init() {

    }

    @Override
    protected void setupView(View rootView) {
        mViewPager = (ViewPager) findViewById(R.id.pager);
    }

    @Override
    protected void setupAdapter() {
        mArticlePagerAdapter = new ArticlePagerAdapter(getChildFragmentManager());
        mViewPager.setAdapter(mArticlePagerAdapter);
    }

    @Override
    protected void setupEvent() {
        mOnPageChangeListener = new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(final int position) {
                // The position is within mArticleList because the adapter's page count is its
                // size.
                final Article article = mArticleList.get(position);
                ArticleService articlesService = new ArticleService(getActivity());
                // Reported to the service on every selection, including repeat visits; the result
                // is only logged.
                articlesService.reportArticleRead(article.getId(), article.getLanguageCode(), new EKMApiCallback<Article>() {

                    @Override
                    public void onSuccess(Article article) {
                        LogUtils.d("MoreArticlePagerFragment", "Success report article read", article.getId());
                    }

                    @Override
                    public void onFail(Response response) {
                        LogUtils.w("MoreArticlePagerFragment", "Failed to report article read!");
                    }
                });

                // Only the first view of an article is recorded in the work fragment and passed to
                // UserVoice.markArticleRead, keyed by its topic name and id.
                if(!mWorkFragment.isViewed(article)) {
                    mWorkFragment.setViewed(article);
                    UserVoice.markArticleRead(getApplicationContext(), article.getTopic().getName(), article.getId(), true);
                }

                Activity activity = getActivity();
                if (activity != null) {
                    if (activity instanceof OnArticleSelectedListener) {
                        OnArticleSelectedListener onArticleSelectedListener = (OnArticleSelectedListener) activity;
                        onArticleSelectedListener.onArticleSelected(article.getTitle(), article.getId());
                    }
                }
                // Kept up to date so onSaveInstanceState stores the page the user is on.
                mPosition = position;

                // Prefetches within the last four pages: with 20 articles, positions 16 to 19
                // satisfy position > 15 and request the next batch unless the work fragment
                // reports the end.
                if (position > mArticleList.size() - 5 && !mWorkFragment.isEnd()) {
                    mWorkFragment.requestLoadMore();
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        };
        mViewPager.addOnPageChangeListener(mOnPageChangeListener);
    }

    private void loadContent() {
        setArticles(mWorkFragment.getArticleList());
        mWorkFragment.registerCallback(mLoadMoreCallback);
        // An empty list means nothing has loaded yet, so a first load is requested and positioning
        // waits for the callback; otherwise the existing list is shown at once.
        if (mArticleList.size() <= 0) {
            mWorkFragment.requestLoadMore();
        } else {
            loadMoreComplete();
        }
    }

    /**
     * On success the whole list is re-read from the work fragment rather than taken from the
     * result passed in; a failure leaves the pager as it is.
     */
    EKMApiCallback<ListArticles> mLoadMoreCallback = new EKMApiCallback<ListArticles>() {
        @Override
        public void onSuccess(ListArticles listArticles) {
            setArticles(mWorkFragment.getArticleList());
            loadMoreComplete();
        }

        @Override
        public void onFail(Response response) {
        }
    };

    private void loadMoreComplete() {
        if (!mIsPoistionInit) {
            if (!CommonUtils.isCollectionEmpty(mArticleList)) {
                // A position beyond the list, for example 7 with only 5 articles, falls back to
                // the first page.
                if (mPosition >= mArticleList.size()) {
                    mPosition = 0;
                }
                // setCurrentItem(0) on a pager already at 0 fires no page change, so the first
                // article's selection side effects are run directly.
                if (mPosition == 0) {
                    mOnPageChangeListener.onPageSelected(mPosition);
                }
                mViewPager.setCurrentItem(mPosition);
            }
            mIsPoistionInit = true;
        }
    }

    /**
     * Refills the existing list because the adapter and the listener both read mArticleList;
     * notifying the adapter makes it query getItemPosition for live pages.
     */
    private void setArticles(List<com.uservoice.uservoicesdk.bean.Article> articleList) {
        mArticleList.clear();
        mArticleList.addAll(articleList);
        mArticlePagerAdapter.notifyDataSetChanged();
    }

    @Override
    protected boolean enableEventBus() {
        return false;
    }

    /**
     * Implemented by the host activity to receive the title and id of each selected article.
     */
    public static interface OnArticleSelectedListener {
        public void onArticleSelected(String title, String id);
    }

    private class ArticlePagerAdapter extends FragmentStatePagerAdapter {

        public ArticlePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        /**
         * Each page wraps an ArticleFragment of the FAQ type; its read flag is looked up lazily
         * from the work fragment and is false if there is none.
         */
        @Override
        public Fragment getItem(int position) {
            final Article article = mArticleList.get(position);
            ArticleFragment articleFragment = ArticleFragment.getInstance(article, UserVoice.ArticleType.FAQ);
            articleFragment.setReadListener(new ArticleFragment.ReadListener() {
                @Override
                public boolean isRead() {
                    if (mWorkFragment != null) {
                        return mWorkFragment.isRead(article);
                    }
                    return false;
                }
            });
            return articleFragment;
        }

        /**
         * A page whose article is still in the list stays at the article's current index; one
         * whose article is gone gets POSITION_NONE and is removed.
         */
        @Override
        public int getItemPosition(Object object) {
            ArticleFragment articleFragment = (ArticleFragment) object;
            Article article = articleFragment.getArticle();
            int index = mArticleList.indexOf(article);
            return index >= 0 ? index : POSITION_NONE;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mArticleList.get(position).getTitle();
        }

        @Override
        public int getCount() {
            return mArticleList.size();
        }

        /**
         * Returning null keeps no page or fragment state for the pager to restore.
         */
        @Override
        public Parcelable saveState() {
            return null;
        }

        @Override
        public void restoreState(Parcelable state, ClassLoader loader) {
            super.restoreState(state, loader);
        }
    }
}

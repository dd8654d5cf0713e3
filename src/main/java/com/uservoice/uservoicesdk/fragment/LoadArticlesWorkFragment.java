/*
 * Retained, view-less fragment that downloads FAQ articles page by page for one app catalog and
 * language, and keeps the merged list across activity recreation. getFragment finds it by tag in
 * the activity's FragmentManager. It then creates the fragment, supplies a service to an instance
 * that has none, or clears all state when the catalog or language has changed. requestLoadMore
 * starts one request at a time. Each request's callback captures the catalog, language and page
 * number, so responses for a replaced catalog or an older page do not update the list. Successful
 * pages are stored by page number and rebuilt into a list without duplicate ids, and then the
 * registered listeners are notified.
 */
package com.uservoice.uservoicesdk.fragment;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.util.SparseArray;

import com.uservoice.uservoicesdk.bean.Article;
import com.uservoice.uservoicesdk.bean.ListArticles;
import com.uservoice.uservoicesdk.ekm.EKMApiCallback;
import com.uservoice.uservoicesdk.service.ArticleService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LoadArticlesWorkFragment extends Fragment {

    /**
     * Also used as the fragment tag for lookup in getFragment.
     */
    private static final String TAG = LoadArticlesWorkFragment.class.getSimpleName();

    private ArticleService mArticleService;
    private List<Article> mArticleList;

    private String mAppCatalogName;
    private String mLanguage;

    private boolean mIsEnd;
    private boolean mIsLoading;
    /**
     * Number of the last page requested; it starts at 0, so the first request is page 1.
     */
    private int mPageId;

    /**
     * Raw responses keyed by page number starting at 1, kept so that updateArticleList can rebuild
     * the full list in page order.
     */
    private SparseArray<ListArticles> mPageIdArticlesMap = new SparseArray<ListArticles>();

    private List<String> mReadArticleIdList = new ArrayList<String>();
    private List<String> mViewedArticleIdList = new ArrayList<String>();

    private List<EKMApiCallback<ListArticles>> mEKMCallbackList;

    // Default constructor
    public LoadArticlesWorkFragment() {
        mArticleList = new ArrayList<Article>();
        mEKMCallbackList = new ArrayList<EKMApiCallback<ListArticles>>();
        mPageId = 0;
    }

    public LoadArticlesWorkFragment(Activity activity, String appCatalogName, String language) {
        this();
        init(activity, appCatalogName, language);
    }

    public static LoadArticlesWorkFragment getFragment(Activity activity,
                                                       String appCatalogName) {

        FragmentManager fm = activity.getFragmentManager();
        // The framework FragmentManager is used, so the lookup and the retained instance belong to
        // this activity.
        LoadArticlesWorkFragment fragment = (LoadArticlesWorkFragment) fm.findFragmentByTag(TAG);

        String preferredLanguage = ArticleService
                .assertLanguage(activity, null);

        if (fragment == null) {
            fragment = new LoadArticlesWorkFragment(activity, appCatalogName, preferredLanguage);
            // The transaction is committed without waiting, so another getFragment call right away
            // may not find the fragment by tag yet.
            fm.beginTransaction().add(fragment, TAG).commit();
        } else if (!fragment.isFragmentAvailable()) {
            fragment.init(activity, appCatalogName, preferredLanguage);
        } else if (fragment.needToReset(appCatalogName, preferredLanguage)) {
            fragment.reset(appCatalogName, preferredLanguage);
        }
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps the pages, the list and the flags across configuration
        // changes.
        setRetainInstance(true);
    }

    private void init(Activity activity, String appCatalogName, String preferredLanguage) {
        mArticleService = new ArticleService(activity);
        mAppCatalogName = appCatalogName;
        mLanguage = preferredLanguage;
    }

    private boolean isFragmentAvailable() {
        return mArticleService != null;
    }

    private boolean needToReset(String appCatalogName, String preferredLanguage) {
        // A null argument never forces a reset; for example, a stored language of "en" with null
        // passed returns false.
        return (appCatalogName != null && !appCatalogName.equals(mAppCatalogName)) ||
                (preferredLanguage != null && !preferredLanguage.equals(mLanguage));
    }

    private void reset(String appCatalogName, String preferredLanguage) {
        mAppCatalogName = appCatalogName;
        mLanguage = preferredLanguage;

        mPageIdArticlesMap.clear();
        // Listeners are dropped too, so screens must register again; FAQFragment does so in
        // loadContent on resume.
        mEKMCallbackList.clear();
        mArticleList.clear();
        mReadArticleIdList.clear();
        mViewedArticleIdList.clear();

        mPageId = 0;
        // Clearing the loading flag lets a new request start at once; a response still in flight
        // for the old catalog or language is rejected by the needToReset check in its callback.
        mIsLoading = false;
        mIsEnd = false;
    }

    /**
     * Returns the field itself, which updateArticleList clears and refills in place.
     */
    public List<Article> getArticleList() {
        return mArticleList;
    }

    public boolean isRead(Article article) {
        return mReadArticleIdList.contains(article.getId());
    }

    public void setViewed(Article article) {
        mViewedArticleIdList.add(article.getId());
    }

    public boolean isViewed(Article article) {
        return mViewedArticleIdList.contains(article.getId());
    }

    public void requestLoadMore() {
        // A call made while a request is outstanding is dropped rather than queued, so at most one
        // request runs at a time.
        if (!mIsLoading) {
            loadMore();
        }
    }

    public void registerCallback(EKMApiCallback<ListArticles> callback) {
        // The same listener registered twice is kept once, so it is notified only once per result.
        if (!mEKMCallbackList.contains(callback)) {
            mEKMCallbackList.add(callback);
        }
    }

    public void unregisterCallback(EKMApiCallback<ListArticles> callback) {
        mEKMCallbackList.remove(callback);
    }

    public boolean isEnd() {
        return mIsEnd;
    }

    private void loadMore() {
        mIsLoading = true;
        // The page number is raised before the request and is undone in onFail if the request
        // fails.
        mPageId++;

        Map<String, Object> options = new HashMap<String, Object>();
        options.put("Page", mPageId);
        // 20 per page matches the short-page test in updateArticleList that marks the end.
        options.put("Per_Page", 20);

        mArticleService.getArticlesList(
                mAppCatalogName,
                "2,3,4,5,7,9,10,17",
                mLanguage,
                options,
                newLoadMoreCallback(mAppCatalogName, mLanguage, mPageId));
    }

    private EKMApiCallback<ListArticles> newLoadMoreCallback(final String appCatalogName,
                                                             final String preferLanguage,
                                                             final int pageId) {
        return new EKMApiCallback<ListArticles>() {

            @Override
            public void onSuccess(ListArticles articles) {

                // Compares the values captured at request time with the current ones; after a
                // reset to another catalog or language, this response is discarded.
                if (!needToReset(appCatalogName, preferLanguage)) { // Don't update reseted
                    // Pages are stored even when a newer page was requested since, so a later
                    // rebuild can include them.
                    mPageIdArticlesMap.put(pageId, articles);
                    // Only the response for the latest requested page rebuilds the list, clears
                    // the loading flag and notifies listeners.
                    if (mPageId == pageId) { // Don't update old

                        updateArticleList();

                        mIsLoading = false;

                        for (EKMApiCallback<ListArticles> ekmCallback : mEKMCallbackList) {
                            ekmCallback.onSuccess(articles);
                        }
                    }
                }
            }

            @Override
            public void onFail(EKMApiCallback.Response response) {

                if (!needToReset(appCatalogName, preferLanguage)) { // Don't update reseted
                    if (mPageId == pageId) { // Don't update old

                        mIsLoading = false;
                        // Rolls the page number back so the next request retries it; for example,
                        // a failed page 3 leaves mPageId at 2, and the next loadMore asks for page
                        // 3 again.
                        mPageId--; // Reset

                        for (EKMApiCallback<ListArticles> ekmCallback : mEKMCallbackList) {
                            ekmCallback.onFail(response);
                        }
                    }
                }
            }
        };
    }

    private void updateArticleList() {
        // Rebuilds from page 1 on every success. For example, pages of 20 and 20 followed by a
        // page of 7 give up to 47 articles, with mPageId set to 3 and mIsEnd set to true.
        mArticleList.clear();
        mIsEnd = false;
        for (int i = 1; i <= mPageId; i++) {
            ListArticles listArticles = mPageIdArticlesMap.get(i);
            if (listArticles == null || listArticles.getArticles() == null) {
                // A missing page, or one without an article list, ends the rebuild at page i and
                // marks the end.
                mPageId = i; // Reset page id
                mIsEnd = true;
                break;
            }

            List<Article> articles = listArticles.getArticles();
            addUniqueArticles(mArticleList, articles);

            // A short page marks the end; a final page of exactly 20 marks the end only after the
            // next request returns fewer.
            if (articles.size() < 20) { // No more data
                mPageId = i; // Reset page id
                mIsEnd = true;
                break;
            }
        }
    }

    /**
     * suppose null is filtered out
     *
     * @param set
     * @param subset
     */
    private void addUniqueArticles(List<Article> set, List<Article> subset) {
        // Compares ids pairwise, so the first article seen with a given id is kept and later ones
        // are skipped, at a cost that grows with the product of both list sizes.
        for (Article subitem : subset) {
            String subitemId = subitem.getId();
            boolean isUnique = true;
            for (Article item : set) {
                if (item.getId().equals(subitemId)) {
                    isUnique = false;
                    break;
                }
            }
            if (isUnique) {
                set.add(subitem);
            }
        }
    }
}

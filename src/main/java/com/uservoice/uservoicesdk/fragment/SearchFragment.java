/*
 * Runs a help-article search screen with three parts: a SearchView in the options menu, a
 * suggestion list and a paged result list, plus a panel of keyword chips. Typing fills a
 * suggestion cursor with recent queries when the text is empty and with saved keywords otherwise.
 * Submitting clears the results and calls search, which resets paging and asks searchPage for page
 * 1; the list's load-more hook then asks for later pages while more remain. The listeners and
 * async callbacks share the query, page counter and in-flight flag, and onSaveInstanceState keeps
 * these so an interrupted search can be resubmitted.
 */
package com.uservoice.uservoicesdk.fragment;

import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.MatrixCursor;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.uservoice.uservoicesdk.R;
import com.uservoice.uservoicesdk.UserVoice;
import com.uservoice.uservoicesdk.adapter.SearchAdapter;
import com.uservoice.uservoicesdk.bean.Article;
import com.uservoice.uservoicesdk.bean.ListArticles;
import com.uservoice.uservoicesdk.bean.Suggestion;
import com.uservoice.uservoicesdk.ekm.EKMApiCallback;
import com.uservoice.uservoicesdk.ga.GAManager;
import com.uservoice.uservoicesdk.service.ArticleService;
import com.uservoice.uservoicesdk.ui.HotTrendView;
import com.uservoice.uservoicesdk.ui.UListView;
import com.uservoice.uservoicesdk.util.KeywordsHelper;
import com.uservoice.uservoicesdk.util.LogUtils;
import com.uservoice.uservoicesdk.util.RecentQueriesHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SearchFragment extends UserVoiceBaseFragment {
	/**
	 * Column names of the suggestion cursor; CursorAdapter needs the "_id" column to be present.
	 */
	private static String[] MATRIX_COLUMNS = new String[] { "text", "icon", "_id" };
	/**
	 * Maps only the first two columns, text and icon, to views; the row id is not displayed.
	 */
	private static int[] MATRIX_TO = new int[] { R.id.text, R.id.ic_search_history };
	/**
	 * Highest page whose results have been appended, or 0 right after a new search; callbacks for
	 * pages at or below it are dropped.
	 */
	private int mNowPageLoaded = 0;
	private ArticleService mArticleService;
	private SearchView mSearchView;
	private SimpleCursorAdapter mSearchSuggestionsAdapter;
	private SearchAdapter mSearchAdapter;
	private UListView searchListView;
	/**
	 * Stays true until a page comes back with fewer than 20 articles.
	 */
	private boolean mMorePageToLoad;
	/**
	 * Last submitted query; load-more only continues while the listener's captured query equals
	 * it.
	 */
	private String mNowQueryString;
	private ListView mRecentSearchSuggestionsListView;
	/**
	 * Most recently built suggestion cursor, which is null when there was nothing to suggest.
	 */
	private MatrixCursor mMatrixCursor = null;
	private HotTrendView mHotTrendView;
	private LinearLayout mHotTrendViewContainer;
	/**
	 * Tapping a keyword chip submits its text, so it takes the same path as a typed query through
	 * onQueryTextSubmit.
	 */
	private View.OnClickListener mKeywordsClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			LogUtils.v("SearchFragment", "Keyword clicked!");
			if (v instanceof TextView && mSearchView != null) {
				CharSequence keyword = ((TextView)v).getText();
				mSearchView.setQuery(keyword, true);
			}
		}
	};
	private View emptyHint;
	private View progressBar;
	/**
	 * Read by updateProgressBar: false shows the spinner, true hides it.
	 */
	private boolean mIsArticlesDataReady = false;
	private boolean mIsCrossSearch = false;
	/**
	 * Results restored from saved state, applied in setupSearchView once the search view exists.
	 */
	private ListArticles mSavedListArticles;
	/**
	 * Set in onCreateView when the display is at least four inches wide, then passed to
	 * HotTrendView.
	 */
	private boolean mIsWideWidth;
	/**
	 * True while a page request is in flight; it is saved with the state so that setupSearchView
	 * resubmits the query after recreation.
	 */
	private boolean mIsSearchProcessing;

	/**
	 * A null or empty query is not stored, so setupSearchView reads null for "query" and submits
	 * nothing on start.
	 */
	public static SearchFragment getInstance(boolean isCrossSearch, String queryString) {
		SearchFragment searchFragment = new SearchFragment();
		Bundle bundle = new Bundle();
		bundle.putBoolean("cross_search", isCrossSearch);
		if (!TextUtils.isEmpty(queryString)) {
			bundle.putString("query", queryString);
		}
		searchFragment.setArguments(bundle);
		return searchFragment;
	}

	public static void startSearchFragment(FragmentActivity activity, int containerId, boolean isCrossSearch) {
		startSearchFragment(activity, containerId, isCrossSearch, null);
	}

	/**
	 * Cross-search replaces the container without a back-stack entry, while in-catalog search is
	 * added to the back stack so Back returns to the previous fragment.
	 */
	public static void startSearchFragment(FragmentActivity activity, int containerId, boolean isCrossSearch, String queryString) {
		if (isCrossSearch) {
			activity.getSupportFragmentManager().beginTransaction()
					.replace(containerId, getInstance(isCrossSearch, queryString), SearchFragment.class.getName())
					.commit();
		} else {
			activity.getSupportFragmentManager().beginTransaction()
					.replace(containerId, getInstance(isCrossSearch, queryString), SearchFragment.class.getName())
					.addToBackStack(SearchFragment.class.getName())
					.commit();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		LogUtils.d("SearchFragment", "onCreateView");
		WindowManager wm = (WindowManager)getActivity().getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		DisplayMetrics dm = new DisplayMetrics();
		// Real metrics include the system decoration area, so the width is the full physical width
		// in pixels.
		display.getRealMetrics(dm);
		int density = dm.densityDpi;
		int width = dm.widthPixels;
		// densityDpi is pixels per inch, so this test means at least four inches wide: 1080 px at
		// 420 dpi needs 1680 and is not wide, while 2560 px at 320 dpi needs 1280 and is wide.
		if (width >= 4 * density) {
			LogUtils.d("SearchFragment", "wide width ");
			mIsWideWidth = true;
		}
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		LogUtils.v("SearchFragment", "onSaveInstanceState @", this.toString());
		// Results are stored only when the adapter has some, and the processing flag only when it
		// is true; a missing key reads back as null or false.
		if (mSearchAdapter != null) {
			ListArticles listArticles = mSearchAdapter.getListArticles();
			if (listArticles != null) {
				outState.putParcelable(ListArticles.class.getName(), listArticles);
			}
		}

		if (mNowQueryString != null) {
			outState.putString(SearchView.class.getName(), mNowQueryString);
		}

		if (mIsSearchProcessing) {
			outState.putBoolean("is_search_processing", mIsSearchProcessing);
		}
	}

	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		LogUtils.v("SearchFragment", "onRestoreInstanceState @", this.toString());
		// The results are held in a field because setupSearchView applies them again later
		// together with the restored query.
		mSavedListArticles = savedInstanceState.getParcelable(ListArticles.class.getName());
		if (mSearchAdapter != null) {
			mSearchAdapter.refreshArticles(mSavedListArticles, mNowQueryString);
		}
		mNowQueryString = savedInstanceState.getString(SearchView.class.getName());

		mIsSearchProcessing = savedInstanceState.getBoolean("is_search_processing", false);
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.uv_menu_search, menu);
		final MenuItem searchViewItem = menu.findItem(R.id.uv_action_search);
		// Expanding before the listener is attached keeps the initial expansion from going through
		// onMenuItemActionExpand.
		searchViewItem.expandActionView();
		searchViewItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
			@Override
			public boolean onMenuItemActionExpand(MenuItem item) {
				return false;
			}

			@Override
			public boolean onMenuItemActionCollapse(MenuItem item) {
				// Collapsing the search field leaves the screen; returning false keeps the action
				// view from collapsing while the fragment goes away.
				popBackStack();
				return false;
			}
		});
		setupSearchView((SearchView)searchViewItem.getActionView());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		LogUtils.v("SearchFragment", "onNewIntent @", this.toString());
		// Only ACTION_SEARCH intents that carry a non-empty query are handled; setQuery with true
		// submits it through the query listener.
		if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
			String query = intent.getStringExtra(SearchManager.QUERY);
			if (!TextUtils.isEmpty(query) && mSearchView != null) {
				mSearchView.setQuery(query, true);
			}
		}
	}

	private void setupSearchView(SearchView searchView) {
		LogUtils.v("SearchFragment", "setupSearchView");
		mSearchView = searchView;
		final Activity activity = getActivity();

		SearchManager searchManager = (SearchManager)getActivity().getSystemService(Context.SEARCH_SERVICE);
		mSearchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
		final ViewGroup.LayoutParams layoutParams = mSearchView.getLayoutParams();
		// The layout params can be null before the action view is attached, hence the check before
		// widening it to full width.
		if (null != layoutParams) {
			layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
		}

		// Restore
		if (! TextUtils.isEmpty(mNowQueryString)) {
			// Passing false sets the text without submitting, so a restored screen shows the old
			// results without sending a new request.
			mSearchView.setQuery(mNowQueryString, false);
			if (mSavedListArticles != null && mSearchAdapter != null) {
				mSearchAdapter.refreshArticles(mSavedListArticles, mNowQueryString);
				if (!mSearchAdapter.isEmpty()) {
					LogUtils.v("SearchFragment", "Search list is not empty after restore, hide hot trend.");
					mHotTrendViewContainer.setVisibility(View.GONE);
				}
			}
		}

		// Gaining focus with an empty field shows recent searches and hides the chips. Losing
		// focus clears the suggestions and shows the chips again, but only when there are no
		// results and the chip view has keywords.
		mSearchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				LogUtils.v("SearchFragment", "onFocusChange", hasFocus);
				if (hasFocus) {
					CharSequence query = mSearchView.getQuery();
					if (TextUtils.isEmpty(query)) {
						// search suggestion
						ArrayList<String> list = RecentQueriesHelper
								.getSavedRecentQueries(activity);
						mMatrixCursor = generateSearchMatrixCursor(list, SearchType.RECENT_SEARCHES);
						mSearchSuggestionsAdapter.changeCursor(mMatrixCursor);
					}
					// hide hot trend view
					mHotTrendViewContainer.setVisibility(View.GONE);
				} else {
					mSearchSuggestionsAdapter.changeCursor(null);
					// show hot trend view if need
					if (!(mSearchAdapter != null && !mSearchAdapter.isEmpty())) {
						if (!mHotTrendView.isEmpty()) {
							mHotTrendViewContainer.setVisibility(View.VISIBLE);
						}
					}
				}
			}
		});
		mSearchView.clearFocus();
		mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextSubmit(String query) {
				LogUtils.d("SearchFragment", "onQueryTextSubmit", query);
				// Typing "sdk version" in any letter case shows the SDK version in a toast, and
				// the search still runs afterwards.
				if (TextUtils.equals(query.toLowerCase(), "sdk version")) {
					Toast.makeText(UserVoice.getContext(), UserVoice.getVersion(), Toast.LENGTH_LONG).show();
				}

				mNowQueryString = query;
				// Empties the list at once so stale rows are not shown while the new request is
				// pending.
				mSearchAdapter.clear(); // Remove existing result
				search(query);
				hideKeyboard();
				mSearchView.clearFocus();
				// clear search history
				mSearchSuggestionsAdapter.changeCursor(null);
				return true;
			}

			@Override
			public boolean onQueryTextChange(String newText) {
				LogUtils.v("SearchFragment", "onQueryTextChange", newText);
				Activity activity = getActivity();
				// Empty text lists recent queries. Other text lists the saved keywords that match
				// it, looked up under an empty catalog for cross-search or the app catalog
				// otherwise, always in the default language.
				if (TextUtils.isEmpty(newText)) {
					ArrayList<String> list = RecentQueriesHelper
							.getSavedRecentQueries(activity);
					mMatrixCursor = generateSearchMatrixCursor(list, SearchType.RECENT_SEARCHES);
					mSearchSuggestionsAdapter.changeCursor(mMatrixCursor);
					mHotTrendViewContainer.setVisibility(View.GONE);
				} else {
					if (null == activity) {
						Log.w("SearchFragment", "Null activity!");
					} else {
						String catalog;
						if (mIsCrossSearch) {
							// no catalog
							catalog = "";
						} else {
							// in-catalog search
							catalog = UserVoice.getConfig().getAppCatalogName();
						}
						// use default language
						String language = ArticleService.assertLanguage(getContext(), null);
						ArrayList<String> list = KeywordsHelper.getSavedKeywords(getActivity(),
								catalog,
								language,
								newText);
						mMatrixCursor = generateSearchMatrixCursor(list, SearchType.KEYWORDS);
						mSearchSuggestionsAdapter.changeCursor(mMatrixCursor);
						mHotTrendViewContainer.setVisibility(View.GONE);
					}
				}
				return true;
			}
		});
		// Suggestions are shown in this fragment's own ListView, not in the SearchView dropdown,
		// so no adapter is attached to the view.
		mSearchView.setSuggestionsAdapter(null);

		// Search query if need
		String queryToSubmit = getArguments().getString("query", null);
		LogUtils.d("SearchFragment", "Query to submit:", queryToSubmit);
		if (queryToSubmit != null) {
			LogUtils.v("SearchFragment", "submit query");
			mSearchView.setQuery(queryToSubmit, true);
		} else if (mIsSearchProcessing && mNowQueryString != null) {
			LogUtils.v("SearchFragment", "Submit query since previous request is not finish processed.");
			mSearchView.setQuery(mNowQueryString, true);
		}
	}

	@Override
	protected void init() {
		LogUtils.v("SearchFragment", "init");
		// Cross-search uses an empty catalog here and in every later keyword and article lookup.
		if (getArguments().getBoolean("cross_search", false)) {
			mIsCrossSearch = true;
		}
		mArticleService = new ArticleService(getActivity());
		setHasOptionsMenu(true);

		// load keywords from server
		String catalog;
		if (mIsCrossSearch) {
			// no catalog
			catalog = "";
		} else {
			// in-catalog search
			catalog = UserVoice.getConfig().getAppCatalogName();
		}
		// use default language for syncKeywordsFromServer
		String language = ArticleService.assertLanguage(getContext(), null);
		// The null checks cover a callback that arrives before setupView has built mHotTrendView.
		// Chips are shown only when there are no results and the query field is empty.
		KeywordsHelper.syncKeywordsFromServer(getActivity(),
				catalog,
				language,
				new KeywordsHelper.KeywordsUpdateCallback() {
					@Override
					public void onCallback(String[] keywords) {
						if (null != mHotTrendView && null != keywords && keywords.length > 0) {
							mHotTrendView.updateHotTrend(new ArrayList<>(Arrays.asList(keywords)));
							// show hot trend
							if (null != mSearchAdapter) {
								if (mSearchAdapter.isEmpty() &&
										null != mSearchView &&
										TextUtils.isEmpty(mSearchView.getQuery())) {
									mHotTrendViewContainer.setVisibility(View.VISIBLE);
								}
							}
						}
					}
				});
		// Built with a cursor that may still be null; flags 0 turn off automatic requery, so the
		// cursor is swapped by hand with changeCursor.
		mSearchSuggestionsAdapter = new SimpleCursorAdapter(getActivity(),
				R.layout.search_feed_list_item,
				mMatrixCursor,
				MATRIX_COLUMNS,
				MATRIX_TO,
				0);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void setupView(View view) {
		LogUtils.v("SearchFragment", "setupView");
		mRecentSearchSuggestionsListView = (ListView)findViewById(R.id.recent_search_suggestions_list);
		// Tapping a suggestion row submits the row's text as a query.
		mRecentSearchSuggestionsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				TextView mTextView = (TextView)view.findViewById(R.id.text);
				if (mSearchView != null) {
					mSearchView.setQuery(mTextView.getText(), true);
				}
			}
		});
		searchListView = (UListView)findViewById(R.id.uv_searchListView);
		emptyHint = findViewById(android.R.id.empty);
		// A restored query gets its "not found" hint text ready before the list attaches the empty
		// view.
		if (mNowQueryString != null) {
			((TextView)emptyHint).setText(generateEmptyHintSpannableString(mNowQueryString));
		}
		searchListView.setEmptyView(emptyHint);
		progressBar = findViewById(android.R.id.progress);
		mHotTrendViewContainer = (LinearLayout)findViewById(R.id.hot_trend_view_container);

		// hot trend of keywords
		Activity activity = getActivity();
		if (null == activity) {
			Log.w("SearchFragment", "Null activity!");
		} else {
			String catalog;
			if (mIsCrossSearch) {
				// no catalog
				catalog = "";
			} else {
				// in-catalog search
				catalog = UserVoice.getConfig().getAppCatalogName();
			}
			// use default language
			String language = ArticleService.assertLanguage(getContext(), null);
			ArrayList<String> list = KeywordsHelper.getSavedKeywords(getActivity(),
					catalog,
					language);
			// The chip view starts from keywords saved earlier; the container is hidden when there
			// are none, and the sync callback in init may fill it later.
			mHotTrendView = new HotTrendView(view.getContext(), mIsWideWidth, list, mKeywordsClickListener);
			mHotTrendViewContainer.addView(mHotTrendView);

			if (mHotTrendView.isEmpty()) {
				mHotTrendViewContainer.setVisibility(View.GONE);
			}
		}
	}

	@Override
	protected void setupAdapter() {
		LogUtils.v("SearchFragment", "setupAdapter", mSearchAdapter);
		// The adapter is created only once and then reused, so results survive when the view is
		// rebuilt; when it already has rows, the chips are hidden.
		if (null == mSearchAdapter) {
			mSearchAdapter = new SearchAdapter();
		}
		searchListView.setAdapter(mSearchAdapter);
		if (!mSearchAdapter.isEmpty()) {
			LogUtils.v("SearchFragment", "Search list is not empty, hide hot trend.");
			mHotTrendViewContainer.setVisibility(View.GONE);
		}
		// Hidden at first so that "not found" does not flash before any search has run.
		emptyHint.setVisibility(View.GONE);
		mRecentSearchSuggestionsListView.setAdapter(mSearchSuggestionsAdapter);
	}

	@Override
	protected void setupEvent() {
		searchListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Articles open the article screen, while suggestions open comments only when both
				// their topic and forum are non-null; other items are ignored.
				Object item = mSearchAdapter.getItem(position);
				if (item instanceof Article) {
					ArticleFragment.startArticleFragment(getActivity(), R.id.container, (Article)item);
				} else if (item instanceof Suggestion) {
					Suggestion suggestion = (Suggestion)item;
					if (null != suggestion.getTopic() && null != suggestion.getTopic().getForum()) {
						CommentFragment.startCommentFragment(suggestion.getTopic().getForum(), suggestion, getActivity(), R.id.container);
					}
				}

			}
		});
	}

	@Override
	protected void reset() {
	}

	@Override
	protected int setupLayout() {
		return R.layout.uv_fragment_search;
	}

	/**
	 * Non-empty queries reset paging, request page 1, report analytics and save the query as
	 * recent. An empty query just hides the spinner.
	 */
	private void search(final String query) {
		LogUtils.d("SearchFragment", "Search", query);

		if (!TextUtils.isEmpty(query)) {
			((TextView)emptyHint).setText(generateEmptyHintSpannableString(query));

			// A special query enables develop mode when the beta key package is installed
			String betaKeyPhrase = "Example what else";
			// Spaces are removed from both strings and the compare ignores case, so the match is
			// independent of spacing and letter case.
			String betaKeyPhraseNoSpaces = betaKeyPhrase.replaceAll(" ", "");
			String current_input_search_query = query.replaceAll(" ", "");

			boolean betaKeyInstalled = false;
			try {
				// getPackageInfo throws when the package is not installed, which leaves the flag
				// false.
				getActivity().getPackageManager().getPackageInfo("com.teltario.push.betakey", PackageManager.GET_ACTIVITIES);
				betaKeyInstalled = true;
			} catch (Exception e) {
				betaKeyInstalled = false;
			}

			if (betaKeyInstalled && betaKeyPhraseNoSpaces.equalsIgnoreCase(current_input_search_query)) {
				// On a match, develop mode is switched on, the menu is rebuilt and the screen is
				// left; no search is sent.
				UserVoice.enableDevelopMode(true);
				getActivity().supportInvalidateOptionsMenu();
				getActivity().onBackPressed();
			} else {
				// Puts the screen into the loading state: the spinner is shown, the hint and chips
				// are hidden, and the adapter is emptied so page 1 starts a fresh list.
				mIsArticlesDataReady = false;
				mSearchAdapter.clear(); // clear any remaining search result.
				updateProgressBar();
				mSearchAdapter.refreshArticles(null, mNowQueryString);

				mIsArticlesDataReady = false;
				updateProgressBar();

				// Paging restarts: the next expected page is 1 and more pages are assumed until
				// one comes back short.
				mMorePageToLoad = true;
				mNowPageLoaded = 0;

				searchListView.setOnLoadMoreListener(new UListView.OnLoadMoreListener() {
					@Override
					public void onLoadMore() {
						LogUtils.v("SearchFragment", "onLoadMore");
						// The listener keeps the query it was made for and only releases the
						// footer once a newer query has replaced it.
						if (!TextUtils.isEmpty(query) && query.equals(mNowQueryString)) {
							if (mMorePageToLoad) {
								searchPage(query, mNowPageLoaded + 1);
							} else {
								searchListView.onLoadMoreComplete();
							}
						} else {
							searchListView.onLoadMoreComplete();
						}
					}
				});

				// Page 1 is always requested directly; later pages come only through load-more.
				searchPage(query, 1);

				// GA
				if (mIsCrossSearch) {
					GAManager.SEARCH.crossSearch(getActivity(), query);
				} else {
					String category = UserVoice.getConfig().getAppCatalogName();
					GAManager.SEARCH.catalogSearch(getActivity(), category, query);
				}
				RecentQueriesHelper.saveRecentQuery(getActivity(), query);
			}
		} else {
			mIsArticlesDataReady = true;
			updateProgressBar();
		}
	}

	private void searchPage(final String query, final int page) {
		LogUtils.v("SearchFragment", "Search " + query + ", page " + page);
		String category;
		if (mIsCrossSearch) {
			// no catalog
			category = "";
		} else {
			// in-catalog search
			category = UserVoice.getConfig().getAppCatalogName();
		}
		// Each request asks for 20 results per page, and the success callback checks against that
		// same 20 to decide whether more pages exist.
		Map<String, Object> options = new HashMap<String, Object>();
		options.put("Page", page);
		options.put("Per_Page", 20); // results per page

		// Set before the request and cleared in both onSuccess and onFail.
		mIsSearchProcessing = true;
		mArticleService.searchArticles(category,
				"2,3,4,5,7,9,10,17", // filter,
				null, // language
				query,
				options,
				new EKMApiCallback<ListArticles>() {
					@Override
					public void onSuccess(ListArticles listArticles, boolean isCacheCallback) {
					}

					@Override
					public void onSuccess(ListArticles listArticles) {
						mIsSearchProcessing = false;
						// Late or repeated callbacks are dropped: a page-2 reply that arrives
						// after mNowPageLoaded is already 2 changes nothing.
						if (page <= mNowPageLoaded) {
							// ignore callbacks for pages already loaded
							LogUtils.d("SearchFragment", "Old page callback", page);
							searchListView.onLoadMoreComplete();
						} else {
							ListArticles currentListArticles = mSearchAdapter.getListArticles();
							List<Article> articles = listArticles.getArticles();
							// With no current list, as after search refreshes with null, the page
							// becomes the list; otherwise its articles are appended to the
							// existing list.
							if (null == currentListArticles) {
								mSearchAdapter.refreshArticles(listArticles, mNowQueryString);
							} else {
								List<Article> tmpList = currentListArticles.getArticles();
								for (Article article : articles) {
									tmpList.add(article);
								}
								currentListArticles.setArticles(tmpList);
								mSearchAdapter.refreshArticles(currentListArticles, mNowQueryString);
							}
							
							LogUtils.v("SearchFragment", "onLoadMoreComplete", mNowPageLoaded);
							// Exactly 20 articles means another page may exist. A shorter page,
							// for example 20, then 20, then 7, stops load-more after page 3. A
							// last page of exactly 20 costs one more request, which comes back
							// empty.
							if (articles.size() == 20) {

								searchListView.onLoadMoreComplete();
							} else {
								mMorePageToLoad = false;
								searchListView.onLoadMoreComplete();
							}

							// Updated only after the append, so the duplicate check above compares
							// against pages that are really shown.
							mNowPageLoaded = page;

							mIsArticlesDataReady = true;
							updateProgressBar();
						}
					}

					@Override
					public void onFail(Response response) {
						// A failure leaves mNowPageLoaded and mMorePageToLoad unchanged, so the
						// next load-more asks for the same page again.
						mIsSearchProcessing = false;
						LogUtils.w("SearchFragment", "Search articles failed", response.getResponseMessage());
						mIsArticlesDataReady = true;
						updateProgressBar();
						LogUtils.v("SearchFragment", "onLoadMoreComplete", mNowPageLoaded);
						searchListView.onLoadMoreComplete();
					}
				});
	}

	private void updateProgressBar() {
		// When ready, only the spinner is hidden, and the list's empty view decides whether the
		// hint shows. While loading, the hint and chips are forced off. The search view loses
		// focus in both cases.
		if (mIsArticlesDataReady) {
			progressBar.setVisibility(View.GONE);
		} else {
			progressBar.setVisibility(View.VISIBLE);
			emptyHint.setVisibility(View.GONE);
			mHotTrendViewContainer.setVisibility(View.GONE);
		}
		if (null != mSearchView) {
			mSearchView.clearFocus();
		}
	}

	@Override
	protected boolean enableEventBus() {
		return true;
	}

	private MatrixCursor generateSearchMatrixCursor(ArrayList<String> searchList, SearchType searchType) {
		int icon = R.drawable.uf_sdk_ic_search_light;
		MatrixCursor matrixCursor = null;
		// Null or empty input returns a null cursor, which changeCursor treats as clearing the
		// suggestion list.
		if (searchList != null && searchList.size() != 0) {
			final int MAX_SUGGEST_ITEM = 4;
			// At most four rows are built, with 1-based ids: six recent queries give rows 1 to 4
			// with ids 1 to 4.
			int searchSuggestItems = Math.min(searchList.size(), MAX_SUGGEST_ITEM);
			matrixCursor = new MatrixCursor(MATRIX_COLUMNS, searchList.size());
			for (int i = 0; i < searchList.size() && i < searchSuggestItems; i++) {
				String suggestText = searchList.get(i);
				// Recent searches get the history icon, and keyword matches get the search icon.
				if (SearchType.RECENT_SEARCHES == searchType) {
					icon = R.drawable.ic_history_holo_light;
				} else {
					icon = R.drawable.uf_sdk_ic_search_light;
				}
				MatrixCursor.RowBuilder builder = matrixCursor.newRow();
				builder.add(suggestText);
				builder.add(icon);
				builder.add(i + 1);
			}
		}
		return matrixCursor;
	}

	private SpannableString generateEmptyHintSpannableString(String queryString) {
		// Queries longer than 36 characters are cut to 36 and followed by "...", so a 40-character
		// query is shown as 39 characters.
		if (queryString.length() > 36) {
			StringBuilder stringBuilder = new StringBuilder(queryString);
			stringBuilder = new StringBuilder(stringBuilder.substring(0, 36));
			stringBuilder.append("...");
			queryString = stringBuilder.toString();
		}
		String emptyResult = getResources()
				.getString(R.string.unable_to_find_artlcles);
		// The query is formatted into the string resource, then the span colors the query text
		// starting just after the first double quote.
		emptyResult = String.format(emptyResult, queryString);
		SpannableString spannableString = new SpannableString(emptyResult);
		int start = emptyResult.indexOf('"');
		// No color is applied when no quote is found or when the quote is the first character.
		if (start > 0) {
			start++;
			spannableString.setSpan(
					new ForegroundColorSpan(Color.parseColor("#07b0f1")),
					start,
					start + queryString.length(),
					Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		return spannableString;
	}

	/**
	 * Picks the icon used for each suggestion row in generateSearchMatrixCursor.
	 */
	private enum SearchType {
		RECENT_SEARCHES,
		KEYWORDS
	}
}

/*
 * Shows one article and, for articles that are not news, asks whether it helped. getInstance
 * stores the article and its type in the arguments, so a recreated fragment can read them back in
 * onCreate. setupView fills the title and the web view and decides whether the rating area is
 * shown. Each button passes a fixed score to rate, which sends it through ArticleService and shows
 * the area again if the server does not take it. onResume hides the area for an article the
 * listener reports as read.
 */
package com.uservoice.uservoicesdk.fragment;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.uservoice.uservoicesdk.R;
import com.uservoice.uservoicesdk.UserVoice;
import com.uservoice.uservoicesdk.bean.Article;
import com.uservoice.uservoicesdk.ekm.EKMApiCallback;
import com.uservoice.uservoicesdk.service.ArticleService;
import com.uservoice.uservoicesdk.util.UriUtils;

/**
 * One article: its title, its HTML answer, and for FAQ articles the "was this helpful?" question.
 * Links in the answer open through UriUtils (articles, app launches, web pages).
 */
public class ArticleFragment extends UserVoiceBaseFragment {

    /**
     * Asked each time the page is shown; an article already read is not asked about again.
     */
    public interface ReadListener {
        boolean isRead();
    }

    /**
     * Scores sent for the two buttons: 1 for helpful, 0 for not helpful.
     */
    private static final int SCORE_HELPFUL = 1;
    private static final int SCORE_NOT_HELPFUL = 0;

    /**
     * Set directly by getInstance; after recreation it is null until onCreate reads it from the
     * arguments.
     */
    private Article mArticle;
    private UserVoice.ArticleType mArticleType;
    private ReadListener mReadListener;
    /**
     * Found in setupView, which runs in onCreateView before onResume or any click, so it is set
     * whenever those use it.
     */
    private View mRatingArea;

    public static ArticleFragment getInstance(Article article, UserVoice.ArticleType articleType) {
        ArticleFragment fragment = new ArticleFragment();
        // The field is set as well as the arguments, so onCreate need not unparcel the article
        // when the fragment is not recreated.
        fragment.mArticle = article;
        Bundle bundle = new Bundle();
        bundle.putParcelable(Article.class.getName(), article);
        bundle.putSerializable("article_type", articleType);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Always opens the article as FAQ, so the rating area is shown. It replaces whatever the
     * container holds and adds the change to the back stack, so Back returns to the previous
     * screen.
     */
    public static void startArticleFragment(FragmentActivity activity, int container, Article article) {
        activity.getSupportFragmentManager().beginTransaction()
                .setCustomAnimations(R.anim.activity_open_enter, R.anim.activity_open_exit,
                        R.anim.activity_close_enter, R.anim.activity_close_exit)
                .replace(container, getInstance(article, UserVoice.ArticleType.FAQ), ArticleFragment.class.getName())
                .addToBackStack(ArticleFragment.class.getName())
                .commit();
    }

    public void setReadListener(ReadListener readListener) {
        mReadListener = readListener;
    }

    public Article getArticle() {
        return mArticle;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A recreated fragment gets its article back from the arguments.
        if (mArticle == null) {
            mArticle = getArguments().getParcelable(Article.class.getName());
        }
        // The type is read from the arguments every time, because getInstance does not set the
        // field.
        mArticleType = (UserVoice.ArticleType) getArguments().getSerializable("article_type");
    }

    @Override
    protected int setupLayout() {
        return R.layout.uv_fragment_article;
    }

    @Override
    protected void init() {
    }

    @Override
    protected void setupView(View rootView) {
        ((TextView) findViewById(R.id.uv_article_title)).setText(mArticle.getTitle());
        WebView webView = (WebView) findViewById(R.id.uv_webview);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                UriUtils.handleUri(getActivity(), url);
                // Returning true stops the WebView from loading the link itself, so every link
                // goes only through UriUtils.
                return true;
            }
        });
        webView.loadDataWithBaseURL(null, mArticle.getAnswerHTML(), "text/html", "utf-8", null);
        mRatingArea = findViewById(R.id.uv_helpful_section);
        // Only NEWS hides the question; FAQ and any other type show it.
        mRatingArea.setVisibility(mArticleType == UserVoice.ArticleType.NEWS ? View.GONE : View.VISIBLE);
    }

    @Override
    protected void setupAdapter() {
    }

    @Override
    protected void setupEvent() {
        findViewById(R.id.uv_helpful_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rate(SCORE_HELPFUL);
            }
        });
        findViewById(R.id.uv_unhelpful_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rate(SCORE_NOT_HELPFUL);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // A listener that reports the article as read hides the area even after a rating failed
        // and showed it again.
        if (mReadListener != null && mReadListener.isRead()) {
            mRatingArea.setVisibility(View.GONE);
        }
    }

    /**
     * Sends the score; the question goes away once the server has taken it.
     */
    private void rate(int score) {
        // Hiding first keeps the question off the screen while the request is pending.
        mRatingArea.setVisibility(View.GONE);
        new ArticleService(getActivity()).rateArticle(mArticle.getId(), mArticle.getLanguageCode(), score,
                new EKMApiCallback<Boolean>() {
                    @Override
                    public void onSuccess(Boolean rated) {
                        // The reply can arrive after the fragment has left its activity; the check
                        // skips the toast and view changes then.
                        if (isAdded()) {
                            showToast(rated ? R.string.uf_sdk_thanks_for_rating : R.string.uf_sdk_rating_failed);
                            // A false reply counts as a failure: a failure toast is shown and the
                            // question comes back so the user can rate again.
                            mRatingArea.setVisibility(rated ? View.GONE : View.VISIBLE);
                        }
                    }

                    @Override
                    public void onFail(Response response) {
                        if (isAdded()) {
                            showToast(R.string.uf_sdk_rating_failed);
                            mRatingArea.setVisibility(View.VISIBLE);
                        }
                    }
                });
    }

    @Override
    protected boolean enableEventBus() {
        // Not registered on the EventBus; the fragment has no onEvent methods.
        return false;
    }
}

/*
 * Shows one help article in a fragment, taking the backend and article type from the launching
 * intent. onCreate picks a theme colour, parses the intent extras, restores any saved Article and
 * calls loadArticle. loadArticle either reuses the saved article or fetches it through
 * ArticleService from one of three backends. The fetch callbacks store the result in mArticle and
 * call startFragment only while mActive is true, which onStart and onStop toggle. If a result
 * arrives while the activity is stopped, onStart starts the fragment later when none is attached.
 */
package com.uservoice.uservoicesdk.activity;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;

import com.uservoice.uservoicesdk.R;
import com.uservoice.uservoicesdk.UserVoice;
import com.uservoice.uservoicesdk.UserVoice.BackendId;
import com.uservoice.uservoicesdk.bean.Article;
import com.uservoice.uservoicesdk.bean.Topic;
import com.uservoice.uservoicesdk.credentials.Credentials;
import com.uservoice.uservoicesdk.ekm.AppCatalog;
import com.uservoice.uservoicesdk.ekm.EKMApiCallback;
import com.uservoice.uservoicesdk.fragment.ArticleFragment;
import com.uservoice.uservoicesdk.ga.GAManager;
import com.uservoice.uservoicesdk.service.ArticleService;
import com.uservoice.uservoicesdk.util.LogUtils;
import com.uservoice.uservoicesdk.util.Utils;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class SingleArticleActivity extends FragmentActivity {

    private static final String TAG = SingleArticleActivity.class.getSimpleName();

    private UserVoice.BackendId mBackendId;
    private UserVoice.ArticleType mArticleType = UserVoice.ArticleType.FAQ;
    private String mArticleId;
    private boolean mBackToAP;
    private Article mArticle;
    private ArticleService mArticleService;
    /**
     * True between onStart and onStop. The fetch callbacks check it so fragment transactions only
     * run while the activity is started, and onStart covers results that arrive while it is
     * stopped.
     */
    private boolean mActive;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Credentials are initialised at most once, from the application context, before the rest
        // of setup.
        if(com.uservoice.uservoicesdk.credentials.Credentials.isInitialized() == false){
            Credentials.init(getApplicationContext());
        }

        UserVoice.onRestoreInstanceState(this, savedInstanceState);

        // Colour precedence is the config's action bar colour, else the colour resource named by
        // this activity's primary_color meta-data, else this orange. Any exception while reading
        // the meta-data, such as absent meta-data or an id of 0, keeps the orange.
        int color = Color.parseColor("#ff8400");

        if (UserVoice.getConfig() != null) {
            color = UserVoice.getConfig().getActionBarColor();
        } else {
            try {
                ActivityInfo info = getPackageManager().getActivityInfo(getComponentName(), PackageManager.GET_META_DATA);
                int primary_color = info.metaData.getInt("primary_color");

                color = getResources().getColor(primary_color);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // The theme is set before super.onCreate and setContentView so it applies to the layout.
        // Before Lollipop a colour not close to white gets the dark theme; every other case gets
        // the light one.
        if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP &&
                Utils.isSimilarToWhite(color) == false){
            setTheme(R.style.uf_UserVoiceSDKTheme);
        }else{
            setTheme(R.style.uf_UserVoiceSDKTheme_Light);
        }
        Utils.setupWindowTranslucentStatus(this);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.uv_activity_uservoice);

        setupActionbarBackground(color);

        Intent intent = getIntent();

        // ZENUI is the default. A BackendId extra is used directly. A string extra fails the cast
        // before assignment, so ZENUI remains unless the string is "0", "1" or "2".
        mBackendId = BackendId.ZENUI;
        try{
            mBackendId = (BackendId) intent.getSerializableExtra("backend_id");
        }catch (ClassCastException e){
            // The backend id may also be passed as a string
            String id = intent.getStringExtra("backend_id");
            LogUtils.d(TAG,"Backend id",id);
            if("0".equals(id)){
                mBackendId = BackendId.ZENUI;
            }else if("1".equals(id)){
                mBackendId = BackendId.ZENCARE;
            }else if("2".equals(id)){
                mBackendId = BackendId.EKM;
            }
        }
        // A missing extra makes getSerializableExtra return null, which also falls back to ZENUI,
        // so the switch in loadArticle always has a value.
        if (mBackendId == null) {
            mBackendId = BackendId.ZENUI;
        }
        mArticleId = intent.getStringExtra("article_id");

        // NEWS stays when a string extra is neither "faq" nor "news" (case-insensitive). A missing
        // extra leaves null, which setupActionBar treats like FAQ.
        mArticleType = UserVoice.ArticleType.NEWS;
        try{
            mArticleType = (UserVoice.ArticleType) intent.getSerializableExtra("article_type");
        }catch (ClassCastException e){
            String articleType = getIntent().getStringExtra("article_type");

            if("faq".equalsIgnoreCase(articleType)){
                mArticleType = UserVoice.ArticleType.FAQ;
            }else if("news".equalsIgnoreCase(articleType)){
                mArticleType = UserVoice.ArticleType.NEWS;
            }
        }

        String backAP = getIntent().getStringExtra("back_to_ap");
        // Only a string Boolean.parseBoolean reads as true, such as "true" or "TRUE", turns this
        // on; null or any other text stays false.
        mBackToAP = (backAP == null) ? false : Boolean.parseBoolean(backAP);

        // A saved Article lets loadArticle skip the network and show the same article again after
        // recreation.
        if (savedInstanceState != null) {
            mArticle = savedInstanceState.getParcelable(Article.class.getName());
        }
        mArticleService = new ArticleService(this);
        setupActionBar();
        loadArticle();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable(Article.class.getName(), mArticle);
    }

    @Override
    protected void onStart() {
        super.onStart();
        mActive = true;
        if (mArticle != null && getSupportFragmentManager().findFragmentByTag(ArticleFragment.class.getName()) == null) {
            startFragment();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        mActive = false;
    }

    @Override
    public void onBackPressed() {
        // After the normal back handling, and only when back_to_ap was set, this relaunches this
        // app's launcher activity in a new task. If the package has no launch intent, nothing more
        // happens.
        super.onBackPressed();
        if(mBackToAP){
            PackageManager packageManager = getPackageManager();
            Intent intent = packageManager.getLaunchIntentForPackage(getPackageName());
            if (intent != null) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            }
        }
    }



    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled;
        switch (item.getItemId()) {
            // The action bar up arrow behaves exactly like the back key, including the back_to_ap
            // relaunch.
            case android.R.id.home:
                onBackPressed();
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    private void setupActionBar() {
        if (getActionBar() != null) {
            getActionBar().setDisplayHomeAsUpEnabled(true);
            // Any type other than NEWS, including null, gets the FAQ title. loadEKMArticle may
            // switch it to News later.
            if(mArticleType == UserVoice.ArticleType.NEWS){
                getActionBar().setTitle(R.string.uf_sdk_news);
            }else{
                getActionBar().setTitle(R.string.uf_sdk_faq);
            }

        }

    }

    public void setupActionbarBackground(int color) {
        View statusView = findViewById(R.id.background);
        // The status bar backing view is coloured only when the platform defines
        // windowTranslucentStatus, and near-white colours are replaced by black there.
        int resid = getResources().getIdentifier("windowTranslucentStatus", "attr", "android");
        if (resid != 0) {
            if(Utils.isSimilarToWhite(color)){
                statusView.setBackgroundColor(Color.BLACK);
            }else {
                statusView.setBackgroundColor(color);
            }
        }

        // Before Lollipop the action bar takes the chosen colour. From Lollipop on it is white,
        // matching the light theme onCreate always picks there.
        boolean isForTwentyOne = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
        //noinspection deprecation
        if (!isForTwentyOne) {
            getActionBar().setBackgroundDrawable(new ColorDrawable(color));
        }else{
            getActionBar().setBackgroundDrawable(new ColorDrawable(Color.WHITE));
        }
    }

    private void loadArticle() {
        if (mArticle == null) {
            // ZENUI and ZENCARE share the UV path and differ only in endpoint and topic-name
            // prefix.
            switch (mBackendId) {
                case ZENUI:
                    loadUVArticle(true);
                    break;
                case ZENCARE:
                    loadUVArticle(false);
                    break;
                case EKM:
                    loadEKMArticle();
                    break;
            }
        } else {
            startFragment();
        }
    }

    private void loadUVArticle(final boolean isZenUI) {
        Callback<Article> callback = new Callback<Article>() {
            @Override
            public void success(Article article, Response response) {
                // The topic is renamed before startFragment so the read is recorded under the
                // prefixed name. If the activity is stopped, onStart shows the stored article
                // instead.
                mArticle = article;
                updateTopicName(article,isZenUI);
                if (mActive && !isFinishing()) {
                    startFragment();
                }
            }

            @Override
            public void failure(RetrofitError retrofitError) {
            }
        };

        if(isZenUI){
            mArticleService.getUVZenUIArticle(mArticleId, callback);
        }else{
            mArticleService.getUVZenCareArticle(mArticleId, callback);
        }
    }


    private void loadEKMArticle() {
        EKMApiCallback<Article> callback = new EKMApiCallback<Article>() {
            @Override
            public void onSuccess(Article article) {

                // The title switches to News when the topic name equals the catalog name for ZenUI
                // News, whatever the article_type extra said.
                if(article != null){
                    Topic topic = article.getTopic();
                    if(topic != null && AppCatalog.getAppCatalogName(AppCatalog.ZenUI.News).equals(topic.getName())){
                        getActionBar().setTitle(R.string.uf_sdk_news);
                    }
                }

                mArticle = article;
                if (mArticle != null && mActive && !isFinishing()) {
                    startFragment();
                }
            }

            @Override
            public void onFail(EKMApiCallback.Response response) {

            }
        };

        mArticleService.getArticleAndReportRead(mArticleId, "2,3,4,5,7,9,10,17", null, callback);
    }

    private void startFragment() {
        // Expects mArticle to be non-null, as the checks in onStart, loadArticle and the EKM
        // callback ensure. Analytics and the read mark are recorded only when the article has a
        // topic, using its name, which has a prefix on the UV paths.
        if(mArticle.getTopic() != null){
            GAManager.FAQ.Read(this,mArticle.getTopic().getName(), mArticleId);
            UserVoice.markArticleRead(this, mArticle.getTopic().getName(), mArticleId, true);
        }

        // The class-name tag is what onStart looks up to avoid adding a second ArticleFragment.
        getSupportFragmentManager().beginTransaction()
                .setCustomAnimations(R.anim.activity_open_enter, R.anim.activity_open_exit,
                        R.anim.activity_close_enter, R.anim.activity_close_exit)
                .replace(R.id.container, ArticleFragment.getInstance(mArticle, mArticleType), ArticleFragment.class.getName())
                .commit();
    }

    /**
     * Prefixes the topic name by backend, attaching an empty Topic first if there is none. For
     * example, topic "Camera" becomes "ZenUI-Camera" for ZenUI and "CSC-Camera" for ZenCare, and a
     * null or empty name becomes just "ZenUI-" or "CSC-".
     */
    private void updateTopicName(Article article,boolean isZenUI){
        if(article != null){
            Topic topic = article.getTopic();
            if(topic == null){
                topic = new Topic();
                article.setTopic(topic);
            }
            String topicName = topic.getName();
            if(TextUtils.isEmpty(topicName)){
                topicName = "";
            }
            if(isZenUI){
                topicName = "ZenUI-" + topicName;
            }else{
                topicName = "CSC-" + topicName;
            }
            topic.setName(topicName);
        }
    }

}

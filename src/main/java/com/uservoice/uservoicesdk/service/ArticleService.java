/*
 * Builds the query parameters for the EKM knowledge-base calls (article lists, search, article
 * detail, rating, supported languages and keywords) and runs each one as a background task through
 * AsyncTaskUtil.executeInParallel. Most calls first pass the language through assertLanguage, and
 * the list calls also default the Status filter through checkArticleStatusQueryParameter. For list
 * and detail requests in any language other than en-US, the caller's callback is wrapped by
 * generateEmptyKBListChecker or generateEmptyKBDetailChecker, which repeat the request once in
 * en-US when the first answer is empty. The two getUV... methods instead fetch a single article by
 * number through Retrofit services made by ServiceGenerator.
 */
package com.uservoice.uservoicesdk.service;

import android.content.Context;
import android.os.Build;

import com.uservoice.uservoicesdk.UserVoice;
import com.uservoice.uservoicesdk.api.ArticleApi;
import com.uservoice.uservoicesdk.api.EKMApiConfig;
import com.uservoice.uservoicesdk.api.ServiceGenerator;
import com.uservoice.uservoicesdk.api.UserVoiceZenCareApiConfig;
import com.uservoice.uservoicesdk.api.UserVoiceZenUIApiConfig;
import com.uservoice.uservoicesdk.bean.Article;
import com.uservoice.uservoicesdk.bean.ListArticles;
import com.uservoice.uservoicesdk.ekm.AppCatalog;
import com.uservoice.uservoicesdk.ekm.EKMApiCallback;
import com.uservoice.uservoicesdk.ekm.EKMApiCallbackInterceptor;
import com.uservoice.uservoicesdk.ekm.EKMApiGetKBDetail;
import com.uservoice.uservoicesdk.ekm.EKMApiGetKBList;
import com.uservoice.uservoicesdk.ekm.EKMApiGetKeywords;
import com.uservoice.uservoicesdk.ekm.EKMApiGetLanguages;
import com.uservoice.uservoicesdk.ekm.EKMApiRateKB;
import com.uservoice.uservoicesdk.ekm.GetKeywordsQueryParameters;
import com.uservoice.uservoicesdk.ekm.GetLanguagesQueryParameters;
import com.uservoice.uservoicesdk.ekm.KBDetailQueryParameters;
import com.uservoice.uservoicesdk.ekm.KBListQueryParameters;
import com.uservoice.uservoicesdk.ekm.RateKBQueryParameters;
import com.uservoice.uservoicesdk.ekm.SupportedLanguages;
import com.uservoice.uservoicesdk.util.AsyncTaskUtil;
import com.uservoice.uservoicesdk.util.LogUtils;
import com.uservoice.uservoicesdk.util.Utils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import retrofit.Callback;

public class ArticleService extends BaseService {
    /**
     * Log tag shared by the instance methods and by the static assertLanguage.
     */
    private static final String TAG = "ArticleService";

    public ArticleService(Context context) {
        super(context);
    }

    /**
     * Lists articles for one catalog, sorted by priority; the News catalog is routed to
     * getNewsArticlesList instead of being queried by catalog name.
     */
    public void getArticlesList(String app_catalog,
                                String return_fields,
                                String language,
                                Map<String, Object> parameters,
                                EKMApiCallback<ListArticles> callback) {

        // Both steps run before routing, so the News path gets an already-normalized language and
        // a map that already holds Status; when the caller passes a map, it gains a Status entry.
        language = assertLanguage(getContext(), language);
        parameters = checkArticleStatusQueryParameter(parameters);

        // The constant's name is the receiver, so a null app_catalog does not throw here and
        // simply takes the EKM catalog branch.
        if (AppCatalog.getAppCatalogName(AppCatalog.ZenUI.News).equalsIgnoreCase(app_catalog)) {
            getNewsArticlesList(return_fields, language, parameters, callback);
        } else {

            // Call EKM with request
            KBListQueryParameters queryParameters = new KBListQueryParameters();
            queryParameters.setParameter("App_Catalog", app_catalog);
            queryParameters.setParameter("Field", return_fields);
            queryParameters.setParameter("Language", language);
            queryParameters.setParameter("Sort", "priority");
            // Caller parameters are applied after the fixed App_Catalog, Field, Language and Sort
            // values.
            queryParameters.setParameters(parameters);

            // No fallback wrapper for en-US, since the fallback would repeat the same request in
            // en-US.
            if ("en-US".equalsIgnoreCase(language)) {
                AsyncTaskUtil.executeInParallel(new EKMApiGetKBList(getContext(),
                        EKMApiConfig.GET_KB_LIST_API_URL, queryParameters, callback), true);
            } else {

                // For any other language, an empty result triggers one more request with Language
                // set to en-US.
                EKMApiCallbackInterceptor<ListArticles> ekmApiCallbackInterceptor =
                        generateEmptyKBListChecker(callback, queryParameters);

                AsyncTaskUtil.executeInParallel(new EKMApiGetKBList(getContext(),
                        EKMApiConfig.GET_KB_LIST_API_URL, queryParameters, ekmApiCallbackInterceptor), true);
            }
        }
    }

    /**
     * Search works like getArticlesList but adds the query text, sets no Sort and has no English
     * fallback.
     */
    public void searchArticles(String app_catalog,
                               String return_fields,
                               String language,
                               String query,
                               Map<String, Object> parameters,
                               EKMApiCallback<ListArticles> callback) {
        language = assertLanguage(getContext(), language);
        parameters = checkArticleStatusQueryParameter(parameters);
        // Query is added to the same map after Status is defaulted, so a News search also carries
        // it through getNewsArticlesList.
        parameters.put("Query", query);

        if (AppCatalog.getAppCatalogName(AppCatalog.ZenUI.News).equalsIgnoreCase(app_catalog)) {
            getNewsArticlesList(return_fields, language, parameters, callback);
        } else {
            // Call EKM with request
            KBListQueryParameters queryParameters = new KBListQueryParameters();
            queryParameters.setParameter("App_Catalog", app_catalog);
            queryParameters.setParameter("Field", return_fields);
            queryParameters.setParameter("Language", language);
            queryParameters.setParameters(parameters);

            // Passes false as the second argument, where the list calls pass true.
            AsyncTaskUtil.executeInParallel(new EKMApiGetKBList(getContext(),
                    EKMApiConfig.GET_KB_LIST_API_URL, queryParameters, callback), false);
        }
    }

    /**
     * Lists News articles by sending an empty App_Catalog together with Display=News, instead of
     * filtering by catalog name.
     */
    public void getNewsArticlesList(String return_fields, String language,
                                    Map<String, Object> parameters,
                                    EKMApiCallback<ListArticles> callback) {
        // Running these again when called from getArticlesList or searchArticles leaves the values
        // unchanged: a supported tag is returned by assertLanguage's first loop, and Status is
        // already present.
        language = assertLanguage(getContext(), language);
        parameters = checkArticleStatusQueryParameter(parameters);

        // get KB list.
        parameters.put("Display", "News");
        parameters.put("Sort", "priority");
        String app_catalog = "";
        // Call EKM with request
        KBListQueryParameters queryParameters = new KBListQueryParameters();
        queryParameters.setParameter("App_Catalog", app_catalog);
        queryParameters.setParameter("Field", return_fields);
        queryParameters.setParameter("Language", language);
        queryParameters.setParameters(parameters);

        if ("en-US".equalsIgnoreCase(language)) {
            AsyncTaskUtil.executeInParallel(new EKMApiGetKBList(getContext(),
                    EKMApiConfig.GET_KB_LIST_API_URL, queryParameters, callback), true);
        } else {
            EKMApiCallbackInterceptor<ListArticles> ekmApiCallbackInterceptor =
                    generateEmptyKBListChecker(callback, queryParameters);
            AsyncTaskUtil.executeInParallel(new EKMApiGetKBList(getContext(),
                    EKMApiConfig.GET_KB_LIST_API_URL, queryParameters, ekmApiCallbackInterceptor), true);
        }
    }

    /**
     * Reading an article is reported by fetching its detail with the fixed Field value "2".
     */
    public void reportArticleRead(final Object id, String language, final EKMApiCallback<Article> callback) {
        getArticleAndReportRead(id, "2", language, callback);
    }

    public void getArticleAndReportRead(final Object id, String return_fields, String language,
                                        final EKMApiCallback<Article> callback) {
        // Defaults isNeedQueryCache to true.
        getArticleAndReportRead(id, return_fields, language, callback, true);
    }

    /**
     * Fetches one article's detail; the request also carries the device brand, model, country and
     * serial.
     */
    public void getArticleAndReportRead(final Object id, String return_fields, String language,
                                        final EKMApiCallback<Article> callback, boolean isNeedQueryCache) {
        language = assertLanguage(getContext(), language);
        // String.valueOf accepts any id type, so an Integer 42 and the String "42" both become
        // "42".
        String kb_no = String.valueOf(id);
        KBDetailQueryParameters queryParameters = new KBDetailQueryParameters();
        queryParameters.setParameter("KB_NO", kb_no);
        queryParameters.setParameter("Field", return_fields);
        queryParameters.setParameter("Language", language);
        queryParameters.setParameter("Device_Brand", Build.BRAND);
        queryParameters.setParameter("Device_Model", Build.MODEL);
        queryParameters.setParameter("Country", Locale.getDefault().getCountry());
        queryParameters.setParameter("SN", Build.SERIAL);

        // isNeedQueryCache is forwarded in both branches, but the en-US retry made by the detail
        // checker always passes true.
        if ("en-US".equalsIgnoreCase(language)) {
            AsyncTaskUtil.executeInParallel(new EKMApiGetKBDetail(getContext(),
                    EKMApiConfig.GET_KB_DETAIL_API_URL, queryParameters, callback), isNeedQueryCache);
        } else {
            EKMApiCallbackInterceptor<Article> callbackInterceptor =
                    generateEmptyKBDetailChecker(callback, queryParameters);
            AsyncTaskUtil.executeInParallel(new EKMApiGetKBDetail(getContext(),
                    EKMApiConfig.GET_KB_DETAIL_API_URL, queryParameters, callbackInterceptor), isNeedQueryCache);
        }
    }

    /**
     * Loads an article from the ZenUI UserVoice API; an id that is not an Integer is parsed from
     * its toString form.
     */
    public void getUVZenUIArticle(final Object id, final Callback<Article> callback) {
        int articleId = 0;
        if (id instanceof Integer) {
            articleId = (int) id;
        } else {
            try {
                // A value that does not parse, such as "12a", leaves articleId at 0 and the
                // request is still sent; a Long 42L parses to 42.
                articleId = Integer.parseInt(id.toString());
            } catch (NumberFormatException e) {
                // ignored
            }
        }

        ArticleApi articleApi = ServiceGenerator.createService(getContext(), false, ArticleApi.class,
                UserVoiceZenUIApiConfig.API_URL, UserVoiceZenUIApiConfig.TOKEN, null, getErrorHandler());
        articleApi.getArticle(articleId, callback);
    }

    /**
     * Same id conversion as getUVZenUIArticle, but sent to the ZenCare API URL and token.
     */
    public void getUVZenCareArticle(final Object id, final Callback<Article> callback) {
        int articleId = 0;
        if (id instanceof Integer) {
            articleId = (int) id;
        } else {
            try {
                articleId = Integer.parseInt(id.toString());
            } catch (NumberFormatException e) {
                // ignored
            }
        }

        ArticleApi articleApi = ServiceGenerator.createService(getContext(), false, ArticleApi.class,
                UserVoiceZenCareApiConfig.API_URL, UserVoiceZenCareApiConfig.TOKEN, null, getErrorHandler());
        articleApi.getArticle(articleId, callback);
    }

    /**
     * Sends the rating value unchanged as Score, with the same device fields as the detail
     * request; there is no English fallback.
     */
    public void rateArticle(String articleId, String language, int rating, final EKMApiCallback<Boolean> callback) {
        language = assertLanguage(getContext(), language);
        RateKBQueryParameters queryParameters = new RateKBQueryParameters();
        queryParameters.setParameter("KB_NO", articleId);
        queryParameters.setParameter("Score", rating);
        queryParameters.setParameter("Language", language);
        queryParameters.setParameter("Device_Brand", Build.BRAND);
        queryParameters.setParameter("Device_Model", Build.MODEL);
        queryParameters.setParameter("Country", Locale.getDefault().getCountry());
        queryParameters.setParameter("SN", Build.SERIAL);
        AsyncTaskUtil.executeInParallel(new EKMApiRateKB(getContext(), EKMApiConfig.RATE_KB_API_URL, queryParameters, callback), true);
    }

    /**
     * Sends the request with no query parameters.
     */
    public void getSupportedLanguages(final EKMApiCallback<String> callback) {
        GetLanguagesQueryParameters queryParameters = new GetLanguagesQueryParameters();
        AsyncTaskUtil.executeInParallel(new EKMApiGetLanguages(getContext(), EKMApiConfig.GET_LANGUAGES_API_URL, queryParameters, callback), true);
    }

    /**
     * Turns a requested language into a tag from the supported list, trying in order: an exact
     * match, Indonesian, Chinese script subtags, zh-hk, then the device locale, and finally en-US.
     */
    public static String assertLanguage(Context context, String language) {
        String usettingLanguage = null;
        LogUtils.d(TAG, "assertLanguage", language);
        // If language is null, get language from UserVoice SDK.
        if (language == null) {
            language = UserVoice.getPreferredArticleLanguage(context);
        }

        // we should use IETF language tag(like en-US, zh-TW) here.
        if (null == language || !language.contains("-")) {
            LogUtils.w(TAG, "Invalid language argument!", language);
            language = Utils.getCurrentLanguageTag(context);
            LogUtils.d(TAG, "Try language", language);
        }

        // Check the language is supported.
        String[] supportedLanguages = SupportedLanguages.getInstance(context).getSupportedLanguages();
        // The match ignores case and returns the list's own spelling, so "EN-us" yields "en-US" if
        // the list holds it that way.
        for (String supportedLanguage : supportedLanguages) {
            if (supportedLanguage.equalsIgnoreCase(language)) {
                return supportedLanguage;
            }
        }

        // Check Indonesian
        if (Arrays.asList(supportedLanguages).contains("id-id") && "in-id".equalsIgnoreCase(language)) {
            return "id-id";
        }

        // Chinese with a script subtag
        if (language.startsWith("zh-")) {
            String tempLanguage = language.toLowerCase();
            if (tempLanguage.contains("hant")) {
                return "zh-tw";
            } else if (tempLanguage.contains("hans")) {
                return "zh-cn";
            }

            // This is chinese, but it cannot be matched.
            // zh-hk -> zh-tw
        }

        // Only contain the simplified and traditional Chinese.
        if (language.equalsIgnoreCase("zh-hk")) {
            LogUtils.d(TAG, "Choose a close language", "zh-tw");
            return "zh-tw";
        }

        // reset current language.
        String languageCode = context.getResources().getConfiguration().locale.getLanguage();
        String countryCode = context.getResources().getConfiguration().locale.getCountry();
        LogUtils.d(TAG, "Try LanguageCode", languageCode, "CountryCode", countryCode);
        for (String supportedLanguage : supportedLanguages) {
            try {
                // Assumes the "xx-YY" layout; an entry shorter than five characters throws, is
                // caught below and is skipped.
                String supportedLanguageCode = supportedLanguage.subSequence(0, 2).toString();
                String supportedCountryCode = supportedLanguage.subSequence(3, 5).toString();
                if (supportedLanguageCode.equalsIgnoreCase(languageCode)) {

                    LogUtils.d(TAG, "Choose a close language", supportedLanguage);

                    // The first entry with a matching language is kept unless a later one also
                    // matches the country: with locale fr_CA and the list [fr-fr, fr-ca], fr-fr is
                    // taken first and then replaced by fr-ca.
                    if (null == usettingLanguage) {
                        usettingLanguage = supportedLanguage;
                    }

                    if (supportedCountryCode.equalsIgnoreCase(countryCode)) {
                        usettingLanguage = supportedLanguage;
                    }
                }
            } catch (Exception e) {
                // ignored.
            }
        }

        // fix bad language code.
        if (null == usettingLanguage) {
            // Used when no supported entry shares the device's language code.
            usettingLanguage = "en-US";
        }

        LogUtils.d(TAG, "Reset language to", usettingLanguage);
        return usettingLanguage;
    }

    /**
     * Returns the caller's map, or a new one if it is null, with Status set to "all" when draft
     * articles are shown and to "published" otherwise; an existing Status entry is kept.
     */
    private Map<String, Object> checkArticleStatusQueryParameter(Map<String, Object> parameters) {
        if (null == parameters) {
            parameters = new HashMap<>();
        }
        // check the status of article queried, if there is not showDraftArticle configured, show the published Article.
        if (!parameters.containsKey("Status".toString())) {
            if (UserVoice.areDraftKbShowed()) {
                parameters.put("Status".toString(), "all");
            } else {
                parameters.put("Status".toString(), "published");
            }
        }

        return parameters;
    }

    /**
     * Wraps a list callback so that an empty result list starts an en-US request, while a
     * non-empty one is passed through.
     */
    public EKMApiCallbackInterceptor<ListArticles> generateEmptyKBListChecker(
            final EKMApiCallback<ListArticles> originalEKMApiCallback, final KBListQueryParameters queryParameters) {
        return new EKMApiCallbackInterceptor<ListArticles>(originalEKMApiCallback) {
            @Override
            public void interceptOnSuccess(ListArticles object) {
                if (object.getArticles().size() > 0) {
                    LogUtils.v(TAG, "Articles count > 0, callback directly.");
                    super.interceptOnSuccess(object);
                } else {

                    LogUtils.v(TAG, "Articles count = 0, start a new request...");
                    // Works on a clone so the original request parameters keep their language.
                    KBListQueryParameters englishQueryParameters = (KBListQueryParameters) queryParameters.clone();
                    englishQueryParameters.setParameter("Language", "en-US");

                    // The retry reports to the unwrapped callback, so an empty en-US result is
                    // delivered as is and never retried again.
                    AsyncTaskUtil.executeInParallel(new EKMApiGetKBList(ArticleService.this.getContext(),
                            EKMApiConfig.GET_KB_LIST_API_URL, englishQueryParameters, originalEKMApiCallback), true);
                }
            }
        };
    }

    /**
     * Wraps a detail callback so that a null article, or one missing its id or title, is fetched
     * again in en-US.
     */
    public EKMApiCallbackInterceptor<Article> generateEmptyKBDetailChecker(
            final EKMApiCallback<Article> originalEKMApiCallback, final KBDetailQueryParameters queryParameters) {
        return new EKMApiCallbackInterceptor<Article>(originalEKMApiCallback) {
            @Override
            public void interceptOnSuccess(Article object) {
                if (object == null || object.getId() == null || object.getTitle() == null) {
                    LogUtils.v(TAG, "Article is null, start a new request...");
                    KBDetailQueryParameters englishQueryParameters = (KBDetailQueryParameters) queryParameters.clone();
                    englishQueryParameters.setParameter("Language", "en-US");

                    // As with the list checker, the retry goes to the original callback, so it
                    // happens at most once.
                    AsyncTaskUtil.executeInParallel(new EKMApiGetKBDetail(ArticleService.this.getContext(),
                            EKMApiConfig.GET_KB_DETAIL_API_URL, englishQueryParameters, originalEKMApiCallback), true);
                } else {
                    LogUtils.v(TAG, "Article is ready, callback directly.");
                    super.interceptOnSuccess(object);
                }
            }
        };
    }

    /**
     * Fetches keywords; App_Catalog is sent only when given, and the caller's parameters are sent
     * without the Status default.
     */
    public void getKeywords(String app_catalog, String language, Map<String, Object> parameters, EKMApiCallback<String[]> callback) {
        // Call EKM with request
        GetKeywordsQueryParameters queryParameters = new GetKeywordsQueryParameters();
        if (null != app_catalog) {
            queryParameters.setParameter("App_Catalog", app_catalog);
        }
        queryParameters.setParameter("Language", assertLanguage(getContext(), language));
        queryParameters.setParameters(parameters);

        AsyncTaskUtil.executeInParallel(new EKMApiGetKeywords(getContext(),
                EKMApiConfig.GET_KEYWORDS_API_URL, queryParameters, callback), false);
    }
}

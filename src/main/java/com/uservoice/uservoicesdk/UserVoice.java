/*
 * Holds the SDK's static state: the application context, a Config built from a NewConfigInterface,
 * and a ClientConfig fetched from the server, with a default parsed from bundled JSON as fallback.
 * init must run first, since updateConfig does nothing until the context is set, and init starts
 * the first ClientConfig load. Callers waiting on that load are queued and each is notified once
 * when it succeeds or fails. The launch helpers start the portal or article activities, and
 * per-catalog preference files hold read-article flags.
 */
package com.uservoice.uservoicesdk;

import android.annotation.TargetApi;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemProperties;
import android.text.TextUtils;
import android.webkit.WebView;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.uservoice.uservoicesdk.activity.PortalActivity;
import com.uservoice.uservoicesdk.activity.SingleArticleActivity;
import com.uservoice.uservoicesdk.bean.ClientConfig;
import com.uservoice.uservoicesdk.bean.ClientConfigRaw;
import com.uservoice.uservoicesdk.credentials.Credentials;
import com.uservoice.uservoicesdk.ekm.AppCatalog;
import com.uservoice.uservoicesdk.encourageus.EncourageUsUtils;
import com.uservoice.uservoicesdk.service.ClientConfigService;
import com.uservoice.uservoicesdk.util.LogUtils;
import com.uservoice.uservoicesdk.util.Utils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/*
init(), onSaveInstanceState() and onRestoreInstanceState(); are not thread safe
always call those functions on main thread.
*/
public class UserVoice {

    private static final String TAG = UserVoice.class.getSimpleName();
    /**
     * Read once, when the class loads, from a system property; later changes to the property are
     * not seen.
     */
    public static boolean IS_DEBUG_SERVER_USED = isDebugServerUsed();
    private static final String SHARED_PREFERENCE_NAME = "asus.preference.uservoice_sdk";
    private static final String ARTICLE_READ_PREF_KEY = "read_article_";
    private static final String PREFERRED_ARTICLE_LANGUAGE_PREF_KEY = "preferred_article_language";
    /**
     * Always an application context. It is set by init and by onRestoreInstanceState.
     */
    private static Context sContext;
    /**
     * Replaced as a whole by updateConfig or by a restore, never edited in place here.
     */
    private static Config sConfig;

    //default develop mode status is disable
    static boolean mIsDevelopModeEnabled = false;
    //flag to know whether kb filter (draft) is appended for
    static boolean mAreDraftKbShowed = false;
    /**
     * Stays null until a server fetch succeeds, and is set back to null when a fetch fails.
     */
    private static ClientConfig mClientConfig;
    /**
     * mDefaultClientConfig will be used if failed to get ClientConfig by API.
     */
    private static ClientConfig mDefaultClientConfig;
    /**
     * Keeps a second fetch from starting while one is in flight.
     */
    private static boolean mIsClientConfigLoading = false;
    /**
     * Emptied after every completed load, so each queued callback fires at most once.
     */
    public static List<ClientConfigUpdateCallback> mClientConfigUpdateCallbacks = new ArrayList<>();

    public enum BackendId {ZENUI, ZENCARE ,EKM}
    public enum ArticleType { FAQ, NEWS }

    /**
     * The context has to be set before updateConfig, which returns early while sContext is null.
     * The fetch starts only if no server config is held yet, so calling init again after a success
     * does not fetch again.
     */
    public static void init(NewConfigInterface configInterface, Context context) {
        sContext = context.getApplicationContext();
        Credentials.init(context);
        updateConfig(configInterface);

        mDefaultClientConfig = getDefaultClientConfig(sContext);
        if(mClientConfig == null) {
            loadClientConfig(sContext);
        }
    }

    //update config since init
    public static void updateConfig(NewConfigInterface configInterface){
        // Throws off the UI thread instead of building a config that other code might read
        // half-written.
        if(!Utils.isRunningOnUiThread()){
            throw new IllegalStateException("updateConfig() - should be run on Ui thread to prevent config not synced!!");
        }

        // A null interface leaves the current config as it is.
        if(sContext == null || configInterface == null)
            return;

        Config config = new Config();
        config.setForumId(configInterface.getForumID());
        config.setTopicId(configInterface.getTopicID());
        config.setActionBarColor(configInterface.getPrimaryColor());

        // When the interface gives no attachment path, the setter is not called.
        if (configInterface.getAttachmentPath() != null) {
            config.setAttachmentPath(configInterface.getAttachmentPath());
        }

        config.setShouldShowMessageCenter(configInterface.shouldShowMessageCenter());

        config.setOS(Build.VERSION.RELEASE);

        //===Begin set app information===
        if (configInterface instanceof Henrittable) {
            // Apps that implement Henrittable supply their own identity, including a title, and
            // are marked as coming from the apps help.
            Henrittable henritta = (Henrittable) configInterface;
            config.setAppId(henritta.getPackage());
            config.setAppVersion(henritta.getVersionName());
            config.setAppLabel(henritta.getAPPLabel());
            config.setFromAppsHelp(true);
            config.setAppTitle(henritta.getAPPTitle());
        } else {
            // Otherwise the identity is read from this package, and a field falls back to
            // "Unknown" when its lookup fails.
            PackageManager manager = sContext.getPackageManager();
            String appVersion = "Unknown";
            try {
                PackageInfo info = manager.getPackageInfo(sContext.getPackageName(), 0);
                appVersion = info.versionName;
            } catch (Exception ex) {
            }
            String appLabel = "Unknown";

            try {
                //get app label from english locale
                ApplicationInfo appInfo = sContext.getApplicationInfo();

                // The label is read with an English configuration so that reports carry the same
                // label whatever the device language is.
                Configuration enConfig = new Configuration();
                enConfig.locale = Locale.ENGLISH;

                Resources res = sContext.getResources();
                Configuration originalConfig = res.getConfiguration();
                Configuration original = new Configuration(originalConfig);
                // This changes the shared app Resources for a moment, so the finally block below
                // puts the saved copy back even if getString throws.
                res.updateConfiguration(enConfig, res.getDisplayMetrics());

                try {
                    appLabel = res.getString(appInfo.labelRes);
                } finally {
                    //restore to original locale
                    res.updateConfiguration(original, res.getDisplayMetrics());
                }

            } catch (Exception ex) {
                ex.printStackTrace();
                appLabel = "Unknown";
            }

            config.setAppId(sContext.getPackageName());
            config.setAppVersion(appVersion);
            config.setAppLabel(appLabel);
            config.setFromAppsHelp(false);
        }

        //===Begin set custom field===
        Locale locale = sContext.getResources().getConfiguration().locale;
        // For a device set to US English this gives "Country: US; Language: en".
        config.setCustomFields("User info", "Country: " + locale.getCountry() + "; Language: " + locale.getLanguage());
        config.setCustomFields("Build number", Build.DISPLAY);
        config.getCustomFields().put("Model_Name", Build.MODEL);
        // An empty serial is sent as "-".
        config.getCustomFields().put("Serial_Number", TextUtils.isEmpty(Build.SERIAL) ? "-" : Build.SERIAL);

        //Append AppCatalog information
        if(TextUtils.isEmpty(configInterface.getAppCatalogName())){
            // When no catalog name is given, one is looked up from the app id. An app that maps to
            // Unknown gets no catalog name set.
            String packageName = config.getAppId();
            AppCatalog.ZenUI ui = AppCatalog.getZenUIByPackageName(packageName);
            if(ui != AppCatalog.ZenUI.Unknown){
                config.setAppCatalogName(AppCatalog.getAppCatalogName(ui));
            }
        }
        else{
            config.setAppCatalogName(configInterface.getAppCatalogName());
        }

        // Assigned last, so readers never see a partly filled config.
        sConfig = config;
    }

    /**
     * Parses the bundled JSON and maps its "client" object. Any parse or mapping failure is logged
     * and returns null, so the fallback itself can be absent.
     */
    private static ClientConfig getDefaultClientConfig(Context context) {
        ClientConfig clientConfig;
        try {
            String config = ClientConfigRaw.getString();

            JsonParser jsonParser = new JsonParser();
            JsonElement jo = jsonParser.parse(config);
            Gson gson = new Gson();

            clientConfig = gson.fromJson(jo.getAsJsonObject().get("client"), ClientConfig.class);

        } catch (Exception e) {
            LogUtils.w(TAG, "Cannot retrieve default client config.", e);
            clientConfig = null;
        }

        return clientConfig;
    }

    private static void loadClientConfig(Context context) {
        LogUtils.v(TAG, "loadClientConfig");
        // Loads asked for while one is running are dropped, but their callbacks are already queued
        // and fire when that load ends.
        if(mIsClientConfigLoading || context == null) {
            return;
        }

        mIsClientConfigLoading = true;
        new ClientConfigService(context).getClientConfig(new Callback<ClientConfig>() {
            @Override
            public void success(ClientConfig clientConfig, Response response) {
                // The loading flag is cleared before the callbacks run, so a callback that asks
                // for another load is not blocked.
                mClientConfig = clientConfig;
                mIsClientConfigLoading = false;
                LogUtils.d(TAG, "Return refresh ClientConfig!");
                callbackClientConfigUpdate(mClientConfig);
            }

            @Override
            public void failure(RetrofitError error) {
                LogUtils.w(TAG, "Cannot retrieve ClientConfig!", error.getMessage());
                // On failure the waiting callbacks get the default config, which may be null, and
                // mClientConfig stays null so a later registration triggers a new fetch.
                mClientConfig = null;
                mIsClientConfigLoading = false;
                LogUtils.d(TAG, "Return default ClientConfig!");
                callbackClientConfigUpdate(mDefaultClientConfig);
            }

        }, false);
    }

    public static void onSaveInstanceState(Bundle outState) {
        LogUtils.v(TAG, "onSaveInstanceState");
        // Saves only when both exist, keyed by the Config class name.
        if (outState != null && sConfig != null) {
            LogUtils.v(TAG, "Store config", sConfig);
            outState.putParcelable(Config.class.getName(), sConfig);
        }
    }

    public static void onRestoreInstanceState(Context context, Bundle savedInstanceState) {
        LogUtils.v(TAG, "onRestoreInstanceState");
        if (savedInstanceState != null) {
            Config config = savedInstanceState.getParcelable(Config.class.getName());
            if (config != null) {
                LogUtils.v(TAG, "Restore config", sConfig);
                sConfig = config;
            }
            // Runs only when a bundle is given, and the context must not be null then. This
            // re-arms the SDK after the process has been recreated.
            sContext = context.getApplicationContext();
        }
    }

    public static void launchUserVoice(Context context) {
        // NEW_TASK is needed because the caller may pass a non-Activity context, such as the
        // application context.
        launchUserVoice(context, Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
    }
    public static void launchUserVoice(Context context, int flags) {
        Intent intent = new Intent(context, PortalActivity.class);
        intent.addFlags(flags);
        // The type separates a portal launch from launchBugReport, which uses the same activity
        // with "contacts_us".
        intent.setType("portal");
        context.startActivity(intent);
    }

    public static void launchArticle(Context context, BackendId backendId, String articleId) {
        // Defaults the article type to FAQ.
        launchArticle(context, backendId, articleId, ArticleType.FAQ);
    }
    public static void launchArticle(Context context, BackendId backendId, String articleId, ArticleType articleType) {
        // A null context does nothing. The enums travel as serializable extras.
        if (context != null) {
            Intent intent = new Intent(context, SingleArticleActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("backend_id", backendId);
            intent.putExtra("article_id", articleId);
            intent.putExtra("article_type", articleType);
            context.startActivity(intent);
        }
    }

    /**
     * Launches a contact screen for "Report a bug"
     *
     * @param context An Android context to launch the Activity from
     */
    public static void launchBugReport(Context context) {
        Intent intent = new Intent(context, PortalActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.setType("contacts_us");
        // Passes category index 1 under its extra key.
        intent.putExtra("default_select_catagory_index", 1);
        context.startActivity(intent);
    }

    public static Config getConfig() { return sConfig; }

    public static Context getContext() { return sContext; }

    public static String getVersion() { return "1.2.0.151218_1"; }

    public static ClientConfig getClientConfig() {
        // Prefers the server copy, then the bundled default. It returns null when neither is
        // available.
        return (mClientConfig != null)? mClientConfig: mDefaultClientConfig;
    }

    public static void registerClientConfigUpdateCallback(ClientConfigUpdateCallback callback) {
        LogUtils.v(TAG, "Now ClientConfig", mClientConfig);
        //return callback if it's already loaded.
        if(!mIsClientConfigLoading && mClientConfig != null) {
            LogUtils.v(TAG, "ClientConfig already loaded.");
            callback.callback(mClientConfig);
        } else {
            // Otherwise the callback is queued once, with duplicates and null skipped, and a load
            // is asked for. The request is ignored if a load is already running.
            if(callback != null && !mClientConfigUpdateCallbacks.contains(callback)) {
                mClientConfigUpdateCallbacks.add(callback);
            }
            loadClientConfig(sContext);//reload it since it didn't be loaded.
        }
    }

    public static void unregisterClientConfigUpdateCallback(ClientConfigUpdateCallback callback) {
        // Lets a caller stop waiting before the load finishes.
        if(callback != null && mClientConfigUpdateCallbacks.contains(callback)) {
            mClientConfigUpdateCallbacks.remove(callback);
        }
    }

    public interface ClientConfigUpdateCallback {
        void callback(ClientConfig config);
    }

    public static void showEncourageUsDialog(Context context, FragmentManager manager, String packagename, Boolean checkbox) {
        // A null checkbox argument counts as true.
        EncourageUsUtils.showEncourageUsDialog(context, manager, packagename, checkbox == null || checkbox);
    }

    private static boolean isDebugServerUsed() {
        // The property must equal "true", ignoring case.
        return "TRUE".equalsIgnoreCase(SystemProperties.get("use_uservoice_debug_server"));
    }

    private static void callbackClientConfigUpdate(ClientConfig config) {
        // Every waiting callback gets the same config, and the list is then cleared, so each one
        // has to register again for a later load.
        Iterator<ClientConfigUpdateCallback> iterator = mClientConfigUpdateCallbacks.iterator();
        while (iterator.hasNext()) {
            iterator.next().callback(config);
        }
        mClientConfigUpdateCallbacks.clear();
    }

    public static String getPreferredArticleLanguage(Context context) {
        if(context != null) {
            final SharedPreferences sharedPref = context.getSharedPreferences(SHARED_PREFERENCE_NAME, Context.MODE_PRIVATE);
            // Returns null when the context is null or no language has been saved.
            return sharedPref.getString(PREFERRED_ARTICLE_LANGUAGE_PREF_KEY, null);
        }
        return null;
    }

    public static void markArticleRead(Context context, String catalogName, String articleId, boolean isArticleRead) {
        // Null ids are ignored, but the context must not be null.
        if(catalogName == null || articleId == null) {
            return;
        }

        //use catalog as preference name, replace non-word character in catalog name.
        String readArticlePrefName = SHARED_PREFERENCE_NAME + "_catalog_" + catalogName.replaceAll("[^a-zA-Z0-9.-]", "_");

        SharedPreferences sharedPref = context.getSharedPreferences(readArticlePrefName, Context.MODE_PRIVATE);
        final SharedPreferences.Editor editor = sharedPref.edit();
        // A read article stores true under its key, and marking it unread removes the key rather
        // than storing false. apply() writes in the background.
        if(isArticleRead) {
            editor.putBoolean(ARTICLE_READ_PREF_KEY + articleId, true).apply();
        } else {
            editor.remove(ARTICLE_READ_PREF_KEY + articleId).apply();
        }
    }

    /**
     * Gateway to enable and disable remote debugging of UserVoice.
     * API level 19 and above will be supported internally.
     *
     * @param enable set to enable remote debugging of UserVoice when true(false for Disable)
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public static void enableDevelopMode(boolean enable) {
        //sync the status of develop mode
        mIsDevelopModeEnabled = enable;

        // WebView debugging can only be switched on API 19 and above. The flag above is stored on
        // every version.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            WebView.setWebContentsDebuggingEnabled(enable);
        }
    }

    /**
     * Gets the status of develop mode.
     *
     * @return true for enabled otherwise false.
     */
    public static boolean isDevelopModeEnabled() {
        return mIsDevelopModeEnabled;
    }

    /**
     * Gets the status of kb filter.
     *
     * @return true for appended otherwise false.
     */
    public static boolean areDraftKbShowed() {
        // Only a getter here; the package-private field is set from elsewhere.
        return mAreDraftKbShowed;
    }
}

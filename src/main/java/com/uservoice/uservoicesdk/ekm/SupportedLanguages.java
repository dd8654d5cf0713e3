/*
 * Keeps one process-wide list of supported language codes. The first getInstance call starts a
 * server fetch, then fills the list from a comma-separated string cached in SharedPreferences or
 * from a built-in default. A later successful fetch overwrites both the cache and the list and
 * notifies the stored callback. All state is static and shared by every caller.
 */
package com.uservoice.uservoicesdk.ekm;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.uservoice.uservoicesdk.service.ArticleService;
import com.uservoice.uservoicesdk.util.LogUtils;

/**
 * Supported languages container.
 */
public class SupportedLanguages {
    private static SupportedLanguages mInstance = null;
    private static String[] mSupportedLanguages = new String[0];
    private static LanguagesUpdateCallback mCallback = null;

    private SupportedLanguages() {}

    public interface LanguagesUpdateCallback {
        void onCallback(String[] languages);
    }

    public static SupportedLanguages getInstance(Context context) {
        return getInstance(context, null);
    }

    /**
     * Only the first call does any work, so a callback passed on a later call is ignored.
     */
    public static SupportedLanguages getInstance(Context context, final LanguagesUpdateCallback callback) {
        if (mInstance == null) {
            mInstance = new SupportedLanguages();
            syncServerData(context);
            SharedPreferences sp = context.getSharedPreferences("supported_languages", Context.MODE_PRIVATE);
            // The default applies until a fetch has succeeded and been saved, and it splits into
            // seven codes.
            String languages = sp.getString("languages", "en-us,fr-fr,ja-jp,ro-ro,ru-ru,zh-cn,zh-tw");

            if (!TextUtils.isEmpty(languages))
                mSupportedLanguages = languages.split(",");

            mCallback = callback;
        }
        return mInstance;
    }

    public String[] getSupportedLanguages() {
        // Returns a copy so callers cannot change the shared array.
        return mSupportedLanguages.clone();
    }

    private static void syncServerData(final Context context) {
        ArticleService articleService = new ArticleService(context);
        articleService.getSupportedLanguages(new EKMApiCallback<String>() {
            @Override
            public void onSuccess(String languages) {
                LogUtils.d("SupportedLanguages", "Success loading supported languages." + languages);
                // An empty reply keeps the current list but still calls the callback with it,
                // while a failed fetch never calls it.
                if (!TextUtils.isEmpty(languages)) {
                    SharedPreferences sp = context.getSharedPreferences("supported_languages",
                            Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sp.edit();
                    editor.putString("languages", languages);
                    editor.apply();

                    mSupportedLanguages = languages.split(",");
                }

                if (mCallback != null)
                    mCallback.onCallback(mSupportedLanguages);
            }

            @Override
            public void onFail(Response errorResponse) {
                LogUtils.w("SupportedLanguages", "Failed to load the supported languages!",
                        errorResponse.getResponseMessage());
            }
        });
    }
}

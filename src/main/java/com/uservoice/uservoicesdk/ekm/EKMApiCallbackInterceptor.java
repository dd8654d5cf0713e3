package com.uservoice.uservoicesdk.ekm;

import com.uservoice.uservoicesdk.util.LogUtils;

/**
 * This a wrapper class of EKMApiCallback, it will let caller to intercept callback API!
 */
public abstract class EKMApiCallbackInterceptor<T> extends EKMApiCallback<T> {

    private static final String TAG = EKMApiCallbackInterceptor.class.getSimpleName();

    /**
     * Original callback, receives the intercepted calls!
     */
    EKMApiCallback<T> mOriginalCallback = null;

    /**
     * Constructor!
     */
    public EKMApiCallbackInterceptor(EKMApiCallback<T> originalCallback) {
        // A null original callback is allowed; forwarded calls are then dropped.
        mOriginalCallback = originalCallback;
    }

    /**
     * Do not change this function!
     */
    @Override
    public final void onSuccess(T object) {
        // Calls without the cache flag are treated as network results.
        interceptOnSuccess(object);
    }

    /**
     * Do not change this function!
     */
    @Override
    public final void onSuccess(T object, boolean isCacheCallback) {
        // Cached results go to their own hook, so a subclass can handle them apart from network
        // results.
        if(isCacheCallback) {
            interceptCacheCallbackOnSuccess(object);
        } else {
            interceptOnSuccess(object);
        }
    }

    /**
     * Do not change this function!
     */
    @Override
    public final void onFail(Response response) {
        interceptOnFail(response);
    }

    /**
     * Caller can override this function!
     */
    public void interceptOnSuccess(T object) {

        LogUtils.v(TAG, "interceptOnSuccess");

        // Original callback for onSuccess()!
        if(mOriginalCallback != null) {
            mOriginalCallback.onSuccess(object);
        }
    }

    /**
     * Caller can override this function!
     */
    public void interceptCacheCallbackOnSuccess(T object) {

        LogUtils.v(TAG, "interceptCacheCallbackOnSuccess");

        // Original callback for onSuccess()!
        if(mOriginalCallback != null) {
            // By default the cache flag is lost, because the wrapped callback gets its
            // one-argument onSuccess.
            mOriginalCallback.onSuccess(object);
        }
    }

    /**
     * Caller can override this function!
     */
    public void interceptOnFail(Response response) {

        LogUtils.v(TAG, "interceptOnFail");

        // Original callback for onFail()!
        if(mOriginalCallback != null) {
            mOriginalCallback.onFail(response);
        }
    }
}

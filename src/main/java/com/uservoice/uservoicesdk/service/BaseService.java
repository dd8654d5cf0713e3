package com.uservoice.uservoicesdk.service;

import android.content.Context;

import retrofit.ErrorHandler;

/**
 * Holds what every service needs: the context its requests run for, and the Retrofit error
 * handler its services are built with (null keeps Retrofit's default).
 */
public class BaseService {

    private Context mContext;
    private ErrorHandler mErrorHandler;

    public BaseService(Context context) {
        mContext = context;
    }

    public Context getContext() {
        return mContext;
    }

    public ErrorHandler getErrorHandler() {
        return mErrorHandler;
    }

    public void setErrorHandler(ErrorHandler errorHandler) {
        mErrorHandler = errorHandler;
    }
}

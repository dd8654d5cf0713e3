package com.uservoice.uservoicesdk.rest;

import com.squareup.okhttp.Cache;
import com.squareup.okhttp.OkHttpClient;
import com.uservoice.uservoicesdk.UserVoice;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import oauth.signpost.exception.OAuthException;
import retrofit.client.Header;
import retrofit.client.OkClient;
import retrofit.client.Request;
import retrofit.client.Response;

/**
 * The HTTP client of every portal service: OkHttp, OAuth-signed when built with a consumer, plain
 * otherwise.
 */
public class SignedOkClient extends OkClient {

    /**
     * One disk cache for all clients, so two clients never open the same directory.
     */
    private static Cache sCache;

    private final OkHttpClient mOkHttpClient;
    private final RetrofitHttpOAuthConsumer mConsumer;
    private boolean mForceCache;

    public SignedOkClient() {
        this(new OkHttpClient(), null);
    }

    public SignedOkClient(RetrofitHttpOAuthConsumer consumer) {
        this(new OkHttpClient(), consumer);
    }

    private SignedOkClient(OkHttpClient okHttpClient, RetrofitHttpOAuthConsumer consumer) {
        super(okHttpClient);
        mOkHttpClient = okHttpClient;
        mConsumer = consumer;
    }

    /**
     * When set, replies come only from the cache (a miss fails with 504), never from the network.
     */
    public void setForceCache(boolean forceCache) {
        mForceCache = forceCache;
    }

    /**
     * Adds the user's token to the signature; only a client built with a consumer signs.
     */
    public void setTokenWithSecret(String token, String secret) {
        mConsumer.setTokenWithSecret(token, secret);
    }

    /**
     * Keeps replies in a 1 MB disk cache under the app's cache directory.
     */
    public void enableCache() {
        synchronized (SignedOkClient.class) {
            if (sCache == null) {
                sCache = new Cache(new File(UserVoice.getContext().getCacheDir(), "uv_http_cache"), 1024 * 1024);
            }
        }
        mOkHttpClient.setCache(sCache);
    }

    @Override
    public Response execute(Request request) throws IOException {
        if (mForceCache) {
            List<Header> headers = new ArrayList<Header>(request.getHeaders());
            headers.add(new Header("Cache-Control", "only-if-cached, max-stale=" + Integer.MAX_VALUE));
            request = new Request(request.getMethod(), request.getUrl(), headers, request.getBody());
        }
        if (mConsumer != null) {
            try {
                request = (Request) mConsumer.sign(request).unwrap();
            } catch (OAuthException e) {
                throw new IOException("Cannot sign request", e);
            }
        }
        return super.execute(request);
    }
}

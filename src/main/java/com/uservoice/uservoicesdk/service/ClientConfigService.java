/*
 * Fetches the client configuration through two lazily created ClientConfigApi services, one made
 * with the cache flag of ServiceGenerator.createService set to true and one with it set to false.
 */
package com.uservoice.uservoicesdk.service;

import android.content.Context;

import com.uservoice.uservoicesdk.api.ClientConfigApi;
import com.uservoice.uservoicesdk.api.ServiceGenerator;
import com.uservoice.uservoicesdk.bean.ClientConfig;

import retrofit.Callback;

public class ClientConfigService extends BaseService {
    private ClientConfigApi clientConfigApi;
    private ClientConfigApi cacheClientConfigApi;


    public ClientConfigService(Context context) {
        super(context);
    }

    /**
     * With useCache, both the cached and the uncached request are sent with the same callback, so
     * it can be called twice.
     */
    public void getClientConfig(Callback<ClientConfig> callback, boolean useCache) {
        if (useCache) {
            getCacheService().getConfig(callback);
        }
        getService().getConfig(callback);
    }

    /**
     * Created on first use and reused by later calls on this instance.
     */
    private ClientConfigApi getService() {
        if (clientConfigApi == null) {
            clientConfigApi = ServiceGenerator.createService(getContext(), false, ClientConfigApi.class, getErrorHandler());
        }
        return clientConfigApi;
    }

    private ClientConfigApi getCacheService() {
        if (cacheClientConfigApi == null) {
            cacheClientConfigApi = ServiceGenerator.createService(getContext(), true, ClientConfigApi.class, getErrorHandler());
        }
        return cacheClientConfigApi;
    }
}

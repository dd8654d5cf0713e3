/*
 * Base fragment that switches among loading, failed and loaded panels according to the client
 * configuration delivered through UserVoice. The callback is registered when the activity is
 * created and unregistered in reset(). Each delivery shows the failed panel for a null config, or
 * shows the loaded panel and then passes the config to the subclass hook onClientConfigLoaded.
 */
package com.uservoice.uservoicesdk.fragment;

import android.os.Bundle;
import android.view.View;

import com.uservoice.uservoicesdk.R;
import com.uservoice.uservoicesdk.UserVoice;
import com.uservoice.uservoicesdk.bean.ClientConfig;

/**
 * Base Fragment class, handles checking if the client config has loaded.
 */
public abstract class ClientConfigCheckFragment extends UserVoiceBaseFragment {

    enum ClientConfigLoadingStatus {
        LOADING,
        LOADED,
        FAILED,
    }

    /**
     * Held in a field so that the same instance is passed to register and unregister. A null
     * config counts as a failed load, and the subclass hook is not called in that case.
     */
    private UserVoice.ClientConfigUpdateCallback mClientConfigCallback = new UserVoice.ClientConfigUpdateCallback() {
        @Override
        public void callback(ClientConfig config) {
            if (config == null) {
                updateLayoutView(ClientConfigLoadingStatus.FAILED);
            } else {
                updateLayoutView(ClientConfigLoadingStatus.LOADED);
                // The loaded panel is made visible before the subclass fills it, so the hook can
                // assume its views are shown.
                onClientConfigLoaded(config);
            }
        }
    };

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Register client config callback
        UserVoice.registerClientConfigUpdateCallback(mClientConfigCallback);
    }

    /**
     * Runs only for a non-null config, after the loaded panel has been made visible.
     */
    protected abstract void onClientConfigLoaded(ClientConfig config);

    /**
     * Exactly one of the three panels is left visible for each status.
     */
    private void updateLayoutView(ClientConfigLoadingStatus status) {
        View clientConfigLoading = findViewById(R.id.uf_sdk_clientconfig_loading);
        View clientConfigFailed = findViewById(R.id.uf_sdk_clientconfig_failed);
        View clientConfigLoaded = findViewById(R.id.uf_sdk_clientconfig_loaded);
        // Layouts that lack any of the three panel ids are left unchanged, so subclasses without
        // these panels can still use the callback.
        if (clientConfigLoading != null && clientConfigFailed != null && clientConfigLoaded != null) {
            switch (status) {
                case LOADING:
                    clientConfigLoading.setVisibility(View.VISIBLE);
                    clientConfigFailed.setVisibility(View.GONE);
                    clientConfigLoaded.setVisibility(View.GONE);
                    break;
                case FAILED:
                    clientConfigLoading.setVisibility(View.GONE);
                    clientConfigFailed.setVisibility(View.VISIBLE);
                    clientConfigLoaded.setVisibility(View.GONE);
                    break;
                case LOADED:
                    clientConfigLoading.setVisibility(View.GONE);
                    clientConfigFailed.setVisibility(View.GONE);
                    clientConfigLoaded.setVisibility(View.VISIBLE);
                    break;
            }
        }
    }

    /**
     * Stops further config deliveries to this fragment, so the callback no longer updates its
     * views.
     */
    @Override
    protected void reset() {
        // Unregister client config callback
        UserVoice.unregisterClientConfigUpdateCallback(mClientConfigCallback);
    }
}

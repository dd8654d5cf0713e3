/*
 * Retrofit interface that fetches the client configuration asynchronously, passing the parsed
 * ClientConfig to the callback.
 */
package com.uservoice.uservoicesdk.api;

import com.uservoice.uservoicesdk.bean.ClientConfig;

import retrofit.Callback;
import retrofit.http.GET;

public interface ClientConfigApi {

	@GET("/api/v1/client.json")
	public void getConfig(Callback<ClientConfig> callback);

}

/*
 * Builds Retrofit service implementations for the SDK. The shorter overloads default to the portal
 * URL and app token from a static API config, and all overloads reach the eight-argument form.
 * That form makes sure Credentials are initialized and adds a client header to every request. It
 * registers custom Gson deserializers and a date format, and picks an HTTP client that signs
 * requests with OAuth when the app token has both key and secret.
 */
package com.uservoice.uservoicesdk.api;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.GsonBuilder;
import com.uservoice.uservoicesdk.UserVoice;
import com.uservoice.uservoicesdk.bean.Article;
import com.uservoice.uservoicesdk.bean.ArticleDeserializer;
import com.uservoice.uservoicesdk.bean.ClientConfig;
import com.uservoice.uservoicesdk.bean.ClientConfigDeserializer;
import com.uservoice.uservoicesdk.bean.Forum;
import com.uservoice.uservoicesdk.bean.ForumDeserializer;
import com.uservoice.uservoicesdk.bean.Token;
import com.uservoice.uservoicesdk.bean.TokenDeserializer;
import com.uservoice.uservoicesdk.credentials.Credentials;
import com.uservoice.uservoicesdk.rest.RetrofitHttpOAuthConsumer;
import com.uservoice.uservoicesdk.rest.SignedOkClient;

import retrofit.ErrorHandler;
import retrofit.RequestInterceptor;
import retrofit.RestAdapter;
import retrofit.converter.GsonConverter;

/**
 * Generate service of given interface.
 */
public final class ServiceGenerator {

	/**
	 * Shared by every adapter built here; NONE turns off request logging.
	 */
	private static RestAdapter.LogLevel sLogLevel = RestAdapter.LogLevel.NONE;

	public static <S> S createService(Context context, boolean cache, Class<S> serviceClass, ErrorHandler errorHandler) {
		// Reading these static fields first loads that config class, whose static block requires
		// Credentials to be initialized already.
		return createService(context, cache, serviceClass, UserVoiceZenUIApiConfig.API_URL, UserVoiceZenUIApiConfig.TOKEN, null, errorHandler);
	}

	public static <S> S createService(Context context, boolean cache, Class<S> serviceClass, Token user) {
		return createService(context, cache, serviceClass, UserVoiceZenUIApiConfig.API_URL, UserVoiceZenUIApiConfig.TOKEN, user, null);
	}

	public static <S> S createService(Context context, boolean cache, Class<S> serviceClass, String url, Token token, Token user,
			ErrorHandler errorHandler) {
		return createService(context,cache, serviceClass, url, token, user, errorHandler, true);
	}

	/**
	 * add info to request header.
	 * add JsonDeserializer to the Gson.
	 *
	 */
	public static <S> S createService(Context context, boolean cache, Class<S> serviceClass, String url, Token token, Token user,
			ErrorHandler errorHandler ,boolean cf ) {

		// Credentials are set up at most once; later calls skip this.
		if(!Credentials.isInitialized()){
			Credentials.init(context);
		}

		RequestInterceptor requestInterceptor = new RequestInterceptor() {
			@Override
			public void intercept(RequestFacade request) {
				// Each request is tagged "uservoice-android-" plus the SDK version.
				request.addHeader("API-Client", String.format("uservoice-android-%s", UserVoice.getVersion()));
			}
		};

		GsonBuilder gsonBuilder = new GsonBuilder();

		gsonBuilder.registerTypeAdapter(Forum.class, new ForumDeserializer());
		gsonBuilder.registerTypeAdapter(Article.class, new ArticleDeserializer());
		gsonBuilder.registerTypeAdapter(Token.class, new TokenDeserializer());

		//register ClientConfig deserialize
		gsonBuilder.registerTypeAdapter(ClientConfig.class, new ClientConfigDeserializer());

		// The "+0000" suffix is read as the time zone offset.
		gsonBuilder.setDateFormat("yyyy/MM/dd HH:mm:ss Z");

		// Unsigned client by default. It is replaced by a signing client only when the app token
		// has a non-empty key and secret, and the new instance needs the cache flag applied again.
		SignedOkClient client = new SignedOkClient();
		client.setForceCache(cache);

		if(token != null && !TextUtils.isEmpty(token.getOauthToken()) && !TextUtils.isEmpty(token.getOauthTokenSecret())){
			client = new SignedOkClient(new RetrofitHttpOAuthConsumer(token.getOauthToken(), token.getOauthTokenSecret()));
			client.setForceCache(cache);
			// A user token is added only on top of a valid app token; without one it is ignored.
			if(user != null && !TextUtils.isEmpty(user.getOauthToken()) && !TextUtils.isEmpty(user.getOauthTokenSecret())){
				client.setTokenWithSecret(user.getOauthToken(), user.getOauthTokenSecret());
			}
		}

		//for cache , especial for ClientConfig
		if(serviceClass.getName().equals(ClientConfigApi.class.getName())){
			client.enableCache();
		}

		RestAdapter.Builder builder = new RestAdapter.Builder()
				.setRequestInterceptor(requestInterceptor)
				.setConverter(new GsonConverter(gsonBuilder.create()))
				.setLogLevel(sLogLevel)
				.setClient(client)
				.setEndpoint(url);

		// Without a handler, Retrofit's default error handling applies.
		if (errorHandler != null) {
			builder.setErrorHandler(errorHandler);
		}

		return builder.build().create(serviceClass);
	}

}

package com.uservoice.uservoicesdk.ekm;

import android.content.Context;
import android.os.AsyncTask;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParser;
import com.uservoice.uservoicesdk.UserVoice;
import com.uservoice.uservoicesdk.cache.EKMCacheManager;
import com.uservoice.uservoicesdk.util.LogUtils;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.Charset;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is responsible for EKM API.
 * T - The type of response will be handled for the API.
 */
public abstract class BaseEKMApi<T> extends AsyncTask<Boolean, T, Boolean>  {

	/**
	 * Constructor
	 */
	public BaseEKMApi(Context context, String apiURL, QueryParameters queryParameters, EKMApiCallback<T> callback) {
		mContext = context;
		mApiURL = apiURL;
		mQueryParameters = queryParameters;
		mCallback = callback;
		// Response is an inner class of the callback, so a null callback fails here with a
		// NullPointerException.
		mApiCallbackResponse = mCallback.new Response();
	}

	/**
	 * Gets response data from the local cache and publishes it before the network request is made!
	 */
	private void getCache() {

		// Get local cache!
		String key = new StringBuilder(mApiURL.toString()).append("?").append(mQueryParameters.toString()).toString();
		// The key is the URL, "?" and the parameters. It must be built exactly as in
		// onPostExecute, or saved data is never found.
		String jsonString = EKMCacheManager.get(mContext, key);

		if(jsonString == null) {
			return;
		}
		
		try {
			JSONObject jsonObject = new JSONObject(jsonString);
			// Get callback object!
			T callbackT = handleResponseJSONData(jsonObject);
			if(callbackT != null && mCallback != null) {
				// Cache callback!
				LogUtils.d(TAG, "Cache callback!");
				
				// This is delivered on the UI thread through onProgressUpdate as a cache callback,
				// before the network result.
				publishProgress(callbackT);
			}
		} catch (JSONException e) {
			LogUtils.w(TAG, "Exception while parsing output", e);
		}
	}

	/**
	 * Handle HTTP response asynchronously!
	 * This function will run separate thread.
	 * BaseEKMApi is an abstract class and function handleResponseJSONData is an abstract function.
	 * BaseEKMApi is generic class.
	 */
	@Override
	protected Boolean doInBackground(Boolean... params) {

		// Run local cache!
		if(params[0]) {
			// At least one parameter must be passed; true shows cached data first, and a null
			// entry throws when unboxed.
			getCache();
		}

		// Reset value!
		mJsonObject = null;
		mJsonString = null;

		// Define URL!
		URL url;

		try {
			url = new URL(mApiURL);
		} catch (MalformedURLException e) {

			LogUtils.w(TAG, "MalformedURLException", e);

			// Local error codes: 1 connection failure, 2 malformed URL, 3 JSON parse error, 4
			// unusable data. Otherwise the HTTP status is reported.
			mApiCallbackResponse.setResponseCode(2);
			mApiCallbackResponse.setResponseMessage("Malformed URL!");

			return false;
		}

		// API parameters!
		final String urlParameters = mQueryParameters.toString();
		// Content-Length counts UTF-8 bytes, not characters: "é" is one character but two bytes.
		final byte[] postData = urlParameters.getBytes(Charset.forName("UTF-8"));
		final int postDataLength = postData.length;
		long start = System.currentTimeMillis();
		HttpURLConnection conn = null;

		try {

			// Open connection!
			conn = (HttpURLConnection) url.openConnection();

			// Set connection parameters
			conn.setConnectTimeout(15000);
			// Connecting may take up to 15 s, and each read may wait up to 20 s.
			conn.setReadTimeout(20000);
			conn.setDoOutput(true);
			// Redirects are not followed, so a 3xx status takes the non-OK branch and fails.
			conn.setInstanceFollowRedirects(false);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			conn.setRequestProperty("charset", "utf-8");
			conn.setRequestProperty("Content-Length", Integer.toString(postDataLength));
			conn.setUseCaches(false);

			// Connect!
			DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
			wr.write(postData);
			wr.close();

			int resoponseCode = conn.getResponseCode();
			mApiCallbackResponse.setResponseCode(resoponseCode);

			// HTTP status code!
			if(resoponseCode != HttpURLConnection.HTTP_OK) {

				LogUtils.w(TAG, "Error HTTP response!");
				// Show connection access time!
				long end = System.currentTimeMillis();
				LogUtils.d(TAG,  "Connection took " + (end-start) + "ms!");

				final String msg = conn.getResponseMessage();

				mApiCallbackResponse.setResponseMessage(msg);

				return false;
			}

			// Get JSON data string!
			String output;
			BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
			StringBuilder sb = new StringBuilder();
			int oneChar;
			// Reads one char at a time after UTF-8 decoding, so multi-byte characters arrive
			// already decoded.
			while((oneChar = br.read()) != -1) {
				sb.append((char) oneChar);
			}
			br.close();
			output = sb.toString();

			mJsonString = output;

			// Construct JSON object!
			mJsonObject = new JSONObject(output);

			// Show connection access time!
			long end = System.currentTimeMillis();
			// Timing is logged only for calls over 10 seconds, or always in develop mode.
			if (10000L < (end - start) || UserVoice.isDevelopModeEnabled() == true) {
				LogUtils.d(TAG,  "Connection took " + (end - start) + "ms!");
			}

		} catch (IOException e) {

			LogUtils.w(TAG, "Exception while connecting server", e);

			// Show connection access time!
			long end = System.currentTimeMillis();

			LogUtils.d(TAG,  "Connection took " + (end-start) + "ms!");

			// This failure reaches onFail even when a cached result was already delivered.
			mApiCallbackResponse.setResponseCode(1);
			mApiCallbackResponse.setResponseMessage("HTTP connection failed!");

			return false;

		} catch (JSONException e) {

			LogUtils.w(TAG, "Exception while parsing output", e);

			mApiCallbackResponse.setResponseCode(3);
			mApiCallbackResponse.setResponseMessage("Parse JSON error!");

			return false;
		} finally {
			if(conn != null) {
				conn.disconnect();
			}
		}

		return true;
	}

	/**
	 * This function is running in the UI thread.
	 */
	@Override
	protected void onPostExecute(Boolean result) {

		LogUtils.v(TAG, "Data callback, success:", result);

		if(result) {

			if(UserVoice.isDevelopModeEnabled()) {
				// Pretty print json string!
				if(mJsonString != null) {
					Gson gson = new GsonBuilder().serializeNulls().setPrettyPrinting().create();
					JsonParser jp = new JsonParser();
					LogUtils.v(TAG, gson.toJson(jp.parse(mJsonString)));
				}
			}

			if(mJsonObject != null) {

				// Get callback object!
				T callbackT = handleResponseJSONData(mJsonObject);

				// Only data that handleResponseJSONData accepts is cached, and only after
				// onSuccess has run.
				if(callbackT != null) {

					// Response success!
					mCallback.onSuccess(callbackT);

					//write to cache
					String key = new StringBuilder(mApiURL.toString()).append("?").append(mQueryParameters.toString()).toString();
					// Stores the raw response string, which getCache parses again on a later
					// request.
					EKMCacheManager.saveCache(mContext, key, mJsonString);
				} else {

					// Parsing json error!
					mApiCallbackResponse.setResponseCode(4);
					mApiCallbackResponse.setResponseMessage("Invalid JSON data!");
					mCallback.onFail(mApiCallbackResponse);
				}

			} else {

				// Parsing json error!
				mApiCallbackResponse.setResponseCode(4);
				mApiCallbackResponse.setResponseMessage("Invalid JSON data!");
				mCallback.onFail(mApiCallbackResponse);
			}

		} else {

			// JSON data was not acquired!

			LogUtils.w(TAG, "Error!", "Getting response failed!");

			mCallback.onFail(mApiCallbackResponse);
		}

		super.onPostExecute(result);
	}

	/**
	 * This function is running in the UI thread.
	 */
	@Override
	protected void onProgressUpdate(T... values) {
		
		// Callback!
		if(mCallback != null) {
			// Only the first value is delivered; getCache publishes one value per call.
			mCallback.onSuccess(values[0], true);
		}
		
		super.onProgressUpdate(values);
	}

	/*
	 * Fields
	 */
	Context mContext;
	String mApiURL;
	QueryParameters mQueryParameters;
	EKMApiCallback<T> mCallback;
	EKMApiCallback<T>.Response mApiCallbackResponse;

	private static final String TAG = "BaseEKMApi";

	// JSONObject, used for bridging from doInBackground() to onPostExecute()!
	JSONObject mJsonObject = null;

	// Response json string!
	String mJsonString = null;

	/**
	 * Abstract function, need to be implemented by inherent class!
	 */
	abstract T handleResponseJSONData(JSONObject jsonObject);
}

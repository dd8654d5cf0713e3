package com.uservoice.uservoicesdk.ekm;

/**
 * This class handles call back response of API.
 */
public abstract class EKMApiCallback<T> {
	
	/**
	 * Callback API response!
	 */
	public abstract void onSuccess(T object);
	
	/**
	 * Callback API response!
	 */
	public void onSuccess(T object, boolean isCacheCallback) {
		// By default a cached result is delivered like a network one, so one request can reach
		// onSuccess twice. Override this to tell the two apart.
		onSuccess(object);
	}
	
	/**
	 * Callback API response!
	 */
	public abstract void onFail(Response response);
	
	/**
	 * For class Response!
	 */
	public class Response {
		
		/**
		 * Update error data (response code)!
		 */
		public void setResponseCode(int resoponseCode) {
			// Holds either an HTTP status or one of the local codes 1 to 4 set by BaseEKMApi.
			mResponseCode = resoponseCode;
		}
		
		/**
		 * Update error data (response message)!
		 */
		public void setResponseMessage(String responseMessage) {
			mResponseMessage = responseMessage;
		}
		
		/*
		 * Getters...
		 */
		public String getResponseMessage() { return mResponseMessage; }
		
		// Response code!
		private int mResponseCode = 0;
		// Response message!
		private String mResponseMessage = "";
	}
}

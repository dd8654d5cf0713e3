/*
 * Holds the knowledge base endpoint URLs as static strings, set once by the static block when the
 * class is first used. The debug flag chooses fixed test-server URLs. Otherwise each URL is a base
 * string resource plus a fixed path suffix, so UserVoice must already hold a context when any
 * field is first read.
 */
package com.uservoice.uservoicesdk.api;

import com.uservoice.uservoicesdk.R;
import com.uservoice.uservoicesdk.UserVoice;

public class EKMApiConfig {

	public static String GET_KB_LIST_API_URL;
	public static String GET_KB_DETAIL_API_URL;

	public static String RATE_KB_API_URL;

	public static String GET_LANGUAGES_API_URL;

	public static String GET_KEYWORDS_API_URL;

	static{
		init();
	}

	private static void init(){
		if(UserVoice.IS_DEBUG_SERVER_USED) {

			GET_KB_LIST_API_URL = "http://kb-test.example/AmaxAPI_TEST/api/kb_getlist";

			GET_KB_DETAIL_API_URL = "http://kb-test.example/AmaxAPI_TEST/api/kb_getdetail";

			RATE_KB_API_URL = "http://kb-test.example/AmaxAPI_TEST/api/kb_rating";

			GET_LANGUAGES_API_URL = "http://kb-test.example/AmaxAPI_TEST/api/KB_QueryLanguageCode";

			GET_KEYWORDS_API_URL = "http://kb-test.example/AmaxAPI_TEST/api/kb_getkeywordlist";
		}else{
			// The live server is a setting: the string resource uv_kb_api_url.
			String apiUrl = UserVoice.getContext().getString(R.string.uv_kb_api_url);

			// Each suffix begins with a slash, so a base resource ending in a slash gives a
			// doubled slash in every URL.
			GET_KB_LIST_API_URL = apiUrl + "/kb_getlist";

			GET_KB_DETAIL_API_URL = apiUrl + "/kb_getdetail";

			RATE_KB_API_URL = apiUrl + "/kb_rating";

			GET_LANGUAGES_API_URL = apiUrl + "/KB_QueryLanguageCode";

			GET_KEYWORDS_API_URL = apiUrl + "/kb_getkeywordlist";
		}
	}

}

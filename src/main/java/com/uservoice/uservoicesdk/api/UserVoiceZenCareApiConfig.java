/*
 * When first loaded, asserts that Credentials are ready, then reads the portal base URL from a
 * string resource and the CSC credential token. UserVoice must already hold a context.
 */
package com.uservoice.uservoicesdk.api;

import com.uservoice.uservoicesdk.R;
import com.uservoice.uservoicesdk.UserVoice;
import com.uservoice.uservoicesdk.bean.Token;
import com.uservoice.uservoicesdk.credentials.Credentials;

public class UserVoiceZenCareApiConfig extends Credentials {

    public static final String API_URL;

    public static Token TOKEN;

    static {

        assertCredentialsInitialized();

        API_URL = UserVoice.getContext().getString(R.string.uv_zencare_portal_url); // a setting

        TOKEN = getToken(CREDENTIAL.CSC);
    }
}

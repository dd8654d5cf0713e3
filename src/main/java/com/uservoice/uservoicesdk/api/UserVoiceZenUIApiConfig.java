package com.uservoice.uservoicesdk.api;

import com.uservoice.uservoicesdk.bean.Token;
import com.uservoice.uservoicesdk.credentials.Credentials;

public class UserVoiceZenUIApiConfig extends Credentials{

    public static String API_URL;

    public static Token TOKEN;

    static{

        // TOKEN is read once when this class loads, so it reflects the credentials at that moment.
        assertCredentialsInitialized();

        API_URL = "https://ui-portal.example";

        TOKEN = getToken(CREDENTIAL.ZENUI);
    }
}

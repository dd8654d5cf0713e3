package com.uservoice.uservoicesdk.bean;

/**
 * An OAuth token and its secret; empty strings mean "none".
 */
public class Token {

    private String oauthToken;
    private String oauthTokenSecret;

    public Token(String oauthToken, String oauthTokenSecret) {
        this.oauthToken = oauthToken;
        this.oauthTokenSecret = oauthTokenSecret;
    }

    public String getOauthToken() { return oauthToken; }

    public String getOauthTokenSecret() { return oauthTokenSecret; }
}

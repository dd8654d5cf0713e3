/*
 * Builds a Token by hand from the OAuth reply, so that both the token and its secret are required.
 */
package com.uservoice.uservoicesdk.bean;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.lang.reflect.Type;

/**
 * Reads {"token": {"oauth_token": ..., "oauth_token_secret": ...}} (or the inner object alone).
 */
public class TokenDeserializer implements JsonDeserializer<Token> {

    @Override
    public Token deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        JsonObject object = json.getAsJsonObject();
        // Unwrapping here lets one adapter read both the wrapped reply and the bare token object.
        if (object.has("token")) {
            object = object.getAsJsonObject("token");
        }
        // Both keys are required: if either is missing, get returns null and the call throws.
        // getAsString also accepts a JSON number and returns it as text.
        return new Token(object.get("oauth_token").getAsString(), object.get("oauth_token_secret").getAsString());
    }
}

package com.uservoice.uservoicesdk.bean;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.uservoice.uservoicesdk.ekm.KBFields;

import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Type;

/**
 * Reads a portal article, bare or wrapped in an "article" member, by the same EKM field names the
 * knowledge base uses (KBFields).
 */
public class ArticleDeserializer implements JsonDeserializer<Article> {

    @Override
    public Article deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        JsonObject object = json.getAsJsonObject();
        if (object.has("article")) {
            object = object.getAsJsonObject("article");
        }
        try {
            return KBFields.extractArticleFields(new JSONObject(object.toString()), null);
        } catch (JSONException e) {
            throw new JsonParseException(e);
        }
    }
}

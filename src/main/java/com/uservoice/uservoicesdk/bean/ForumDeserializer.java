package com.uservoice.uservoicesdk.bean;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.lang.reflect.Type;

/**
 * Reads a portal forum, either bare or wrapped in a "forum" member.
 */
public class ForumDeserializer implements JsonDeserializer<Forum> {

    @Override
    public Forum deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        JsonObject object = json.getAsJsonObject();
        if (object.has("forum")) {
            object = object.getAsJsonObject("forum");
        }
        // A missing name yields null instead of failing the parse.
        String name = object.has("name") ? object.get("name").getAsString() : null;
        // There is no fallback for id: without it object.get returns null and the call throws, so
        // a forum reply must carry an id.
        return new Forum(object.get("id").getAsInt(), name);
    }
}

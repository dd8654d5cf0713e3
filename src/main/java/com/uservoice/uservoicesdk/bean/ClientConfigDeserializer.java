package com.uservoice.uservoicesdk.bean;

import com.google.gson.Gson;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.lang.reflect.Type;

/**
 * Reads the "client" member of /api/v1/client.json, the same way UserVoice reads the bundled
 * default (ClientConfigRaw).
 */
public class ClientConfigDeserializer implements JsonDeserializer<ClientConfig> {

    @Override
    public ClientConfig deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
        JsonObject object = json.getAsJsonObject();
        if (object.has("client")) {
            object = object.getAsJsonObject("client");
        }
        return new Gson().fromJson(object, ClientConfig.class);
    }
}

package com.zallavik.utils;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.zallavik.LicenseData;
import com.zallavik.dto.CheckResponse;

import java.lang.reflect.Type;

/**
 * A check_license reply is the license's own fields with license_active, license_enabled and
 * is_expired on the same level: the object is read once as LicenseData and the flags beside it.
 */
public class CustomAdapter implements JsonDeserializer<CheckResponse> {

    @Override
    public CheckResponse deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        JsonObject object = json.getAsJsonObject();
        LicenseData data = context.deserialize(object, LicenseData.class);
        return new CheckResponse(data, flag(object, "is_expired"), flag(object, "license_active"), flag(object, "license_enabled"));
    }

    private static boolean flag(JsonObject object, String name) {
        JsonElement element = object.get(name);
        return element != null && !element.isJsonNull() && element.getAsBoolean();
    }
}

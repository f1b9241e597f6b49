package com.zallavik.floating.dto;

import com.google.gson.Gson;
import com.zallavik.LicenseData;
import com.zallavik.model.LicenseIdentity;

/**
 * The server sends the licence and the identity as JSON text; the getters parse them.
 */
public class ProxyResponse {
    private String license;
    private String identity;

    public LicenseData getData(Gson gson) {
        return gson.fromJson(license, LicenseData.class);
    }

    public LicenseIdentity getIdentity(Gson gson) {
        return gson.fromJson(identity, LicenseIdentity.class);
    }
}

/*
 * License kinds; Gson reads and writes each under the lower-case name the server uses.
 */
package com.zallavik.model;

import com.google.gson.annotations.SerializedName;

public enum LicenseType {
    @SerializedName("perpetual")
    PERPETUAL,
    @SerializedName("time-limited")
    TIME_LIMITED,
    @SerializedName("consumption")
    CONSUMPTION,
    @SerializedName("subscription")
    SUBSCRIPTION
}

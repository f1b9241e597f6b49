/*
 * Immutable borrow parameters naming the user and the time until which the license is borrowed.
 */
package com.zallavik.floating.dto;

import com.google.gson.annotations.SerializedName;

import java.time.ZonedDateTime;

import lombok.Builder;
import lombok.Value;

@Value
@Builder
public class BorrowLicenseParams {

    @SerializedName("borrowed_until")
    private ZonedDateTime borrowedUntil;
    private String        username;

}

/*
 * Wraps one new password, which Gson serializes under the snake_case key new_password.
 */
package com.zallavik.floating.dto;

import com.google.gson.annotations.SerializedName;

import lombok.Builder;
import lombok.Data;

/**
 * Initial password request
 */
@Data
@Builder
public class InitialPasswordRequest {
    @SerializedName("new_password")
    private String newPassword;
}

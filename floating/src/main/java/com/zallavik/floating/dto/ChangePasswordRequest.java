/*
 * Immutable username with its old and new password for a password change.
 */
package com.zallavik.floating.dto;

import lombok.Builder;
import lombok.Value;

@Value
@Builder
public class ChangePasswordRequest {
    String username;
    String oldPassword;
    String newPassword;
}

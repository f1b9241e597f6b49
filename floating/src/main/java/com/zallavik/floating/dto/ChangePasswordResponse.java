/*
 * Immutable response holding the server's message after a password change.
 */
package com.zallavik.floating.dto;

import lombok.Value;

@Value
public class ChangePasswordResponse {
    String message;
}

/*
 * Immutable response holding the server's message after a user is removed.
 */
package com.zallavik.floating.dto;

import lombok.Value;

@Value
public class RemoveUserResponse {
    String message;
}

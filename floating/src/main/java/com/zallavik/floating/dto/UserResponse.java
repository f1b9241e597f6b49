/*
 * Immutable id and username of a floating server user.
 */
package com.zallavik.floating.dto;

import lombok.Value;

@Value
public class UserResponse {
    Long id;
    String username;
}

/*
 * Immutable floating user with an id, and borrowedUntil kept as a string.
 */
package com.zallavik.floating.dto;

import lombok.Value;

@Value
public class FloatingUserResponse {
    Long id;
    String username;
    String borrowedUntil;
}

/*
 * Immutable id and username of the signed-in user.
 */
package com.zallavik.floating.dto;

import lombok.Value;

@Value
public class MeResponse {
    Long id;
    String username;
}

/*
 * Immutable id and username of the user that the server created.
 */
package com.zallavik.floating.dto;

import lombok.Value;

@Value
public class AddUserResponse {
    Long id;
    String username;
}

/*
 * Immutable link of one user to one feature, with its id.
 */
package com.zallavik.floating.dto;

import lombok.Value;

@Value
public class FloatingFeatureUserResponse {
    Long id;
    String feature;
    String username;
}

/*
 * Immutable, builder-made request naming a feature and username to unregister.
 */
package com.zallavik.floating.dto;

import lombok.Builder;
import lombok.Value;

@Value
@Builder
public class UnregisterFeatureForUserRequest {
    String feature;
    String username;
}

/*
 * Immutable flags and env for a product details lookup; the Boolean fields can be null.
 */
package com.zallavik.dto.service;

import lombok.Builder;
import lombok.Value;

@Value
@Builder
public class ProductDetailsParams {
    Boolean includeLatestVersion;
    Boolean includeCustomFields;
    String env;
}

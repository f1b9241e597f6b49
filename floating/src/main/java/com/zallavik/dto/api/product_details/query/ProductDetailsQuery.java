/*
 * Immutable query for the GET /product_details call, made with its builder.
 */
package com.zallavik.dto.api.product_details.query;

import lombok.Builder;
import lombok.Value;

@Value
@Builder
public class ProductDetailsQuery {
    String product;
    Boolean includeLatestVersion;
    Boolean includeCustomFields;
    String env;
}

/*
 * Immutable query naming only the product whose licence is removed.
 */
package com.zallavik.dto.floating_server.remove_product.query;

import lombok.Builder;
import lombok.Value;

@Value
@Builder
public class RemoveLicenseQuery {
    String product;
}

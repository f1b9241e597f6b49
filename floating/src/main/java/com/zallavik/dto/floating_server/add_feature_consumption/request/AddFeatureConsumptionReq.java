/*
 * Immutable request that adds consumptions to one feature of a product.
 */
package com.zallavik.dto.floating_server.add_feature_consumption.request;

import lombok.Builder;
import lombok.Value;

@Value
@Builder
public class AddFeatureConsumptionReq {
    String product;
    String feature;
    Integer consumptions;
}

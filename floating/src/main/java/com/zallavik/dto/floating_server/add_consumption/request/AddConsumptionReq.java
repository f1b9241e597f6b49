/*
 * Immutable request that adds consumptions to a product, with overage limits.
 */
package com.zallavik.dto.floating_server.add_consumption.request;

import lombok.Builder;
import lombok.Value;

@Value
@Builder
public class AddConsumptionReq {
    String product;
    Integer consumptions;
    Integer maxOverages;
    Boolean allowOverages;
}

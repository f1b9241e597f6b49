/*
 * Immutable consumption parameters without a product, unlike AddConsumptionReq.
 */
package com.zallavik.dto.proxy_floating_service;

import lombok.Builder;
import lombok.Value;

@Value
@Builder
public class AddConsumptionParams {
    Integer consumptions;
    Integer maxOverages;
    Boolean allowOverages;
}

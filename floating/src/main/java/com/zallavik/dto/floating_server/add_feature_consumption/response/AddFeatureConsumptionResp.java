/*
 * Immutable response to an add-feature-consumption request, holding its message.
 */
package com.zallavik.dto.floating_server.add_feature_consumption.response;

import lombok.Value;

@Value
public class AddFeatureConsumptionResp {
    String message;
}

/*
 * Request body for add_feature_consumption: the shared license fields, a feature code and a count.
 */
package com.zallavik.dto;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.experimental.SuperBuilder;

@Data
@EqualsAndHashCode(callSuper = true)
@SuperBuilder
public class FeatureConsumptionRequest extends LicenseRequest {
    private String feature;
    private Integer consumptions;
}

/*
 * Request body for add_consumption: the shared license fields plus a count.
 */
package com.zallavik.dto;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.experimental.SuperBuilder;

@Data
@EqualsAndHashCode(callSuper = true)
@SuperBuilder
public class ConsumptionRequest extends LicenseRequest {
    private Integer consumptions;
}

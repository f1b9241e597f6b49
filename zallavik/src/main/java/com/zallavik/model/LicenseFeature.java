/*
 * One feature of a license, listed in LicenseData's productFeatures and returned on its own by
 * check_license_feature.
 */
package com.zallavik.model;

import java.time.ZonedDateTime;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class LicenseFeature {
    private String code;
    private String name;
    private String featureType;
    private ZonedDateTime expiryDate;
    private Integer maxConsumption;
    private Integer totalConsumptions;
    private boolean allowNegativeConsumptions;

    /**
     * Same flag as Lombok's isAllowNegativeConsumptions, under a second name.
     */
    public boolean allowsNegativeConsumptions() {
        return allowNegativeConsumptions;
    }
}

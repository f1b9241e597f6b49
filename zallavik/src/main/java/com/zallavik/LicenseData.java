/*
 * Holds one license as read from the server's JSON: its type, validity, activation and consumption
 * counts, product, features and signature. Lombok supplies the accessors, the builder and both
 * constructors.
 */
package com.zallavik;

import com.zallavik.model.LicenseFeature;
import com.zallavik.model.LicenseType;
import com.zallavik.model.Product;

import java.time.ZonedDateTime;
import java.util.List;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * The license as the server describes it; the signature covers the hardware id, identity and
 * validity period.
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class LicenseData {
    private LicenseType licenseType;
    private boolean trial;
    private ZonedDateTime validityPeriod;
    private int maxActivations;
    private int timesActivated;
    private int maxConsumptions;
    private int totalConsumptions;
    private Product productDetails;
    /**
     * Boxed, so an absent timeout stays null.
     */
    private Integer floatingTimeout;
    private String licenseSignature;
    private List<LicenseFeature> productFeatures;
    private boolean allowNegativeConsumptions;

    /**
     * Same flag as Lombok's isAllowNegativeConsumptions, under a second name.
     */
    public boolean allowsNegativeConsumptions() {
        return allowNegativeConsumptions;
    }
}

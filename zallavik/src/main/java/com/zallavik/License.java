/*
 * Represents a license held on the device, combining server-supplied LicenseData with local state:
 * last check time, a local consumption count and remote status flags. createFromCheck rebuilds a
 * license from a server check response and reuses the previous license's identity, product,
 * hardware id, repository and service. Consumptions are counted locally and saved through the
 * repository, and syncConsumptions later sends the difference to the service. isExpired and
 * daysRemaining decide validity from the license type, the trial flag, the remote flags and the
 * validity date.
 */
package com.zallavik;

import android.content.Context;

import com.zallavik.dto.CheckResponse;
import com.zallavik.model.InstallationFile;
import com.zallavik.model.LicenseIdentity;
import com.zallavik.model.LicenseType;
import com.zallavik.model.Product;
import com.zallavik.model.exceptions.ConsumptionException;
import com.zallavik.model.exceptions.LicenseExpiredException;
import com.zallavik.model.exceptions.ZallaVikException;
import com.zallavik.services.LicenseRepository;
import com.zallavik.services.LicenseService;

import java.io.IOException;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;

import lombok.Builder;
import lombok.Data;

@Data
public class License {
    private final LicenseData data;
    private final LicenseIdentity identity;
    private final InstallationFile installationFile;
    private final Product product;
    private final String hardwareId;
    private ZonedDateTime lastCheck;
    private ZonedDateTime lastUsage;
    private int localConsumptions;
    /**
     * These are excluded from Java serialization, so createFromCheck copies them from the previous
     * instance.
     */
    private transient LicenseRepository repository;
    private transient LicenseService service;

    /**
     * These stay null until a check response sets them, and isExpired treats a null remoteExpired
     * as no remote status.
     */
    private Boolean remoteExpired;
    private Boolean active;
    private Boolean enabled;

    /**
     * The builder is not given installationFile, lastUsage or localConsumptions, so the new
     * license has null, null and 0 for them, and lastCheck is set to now.
     */
    public static License createFromCheck(License license, CheckResponse checkResponse) {
        return builder()
                .data(checkResponse.getData())
                .identity(license.identity)
                .product(license.product)
                .hardwareId(license.hardwareId)
                .lastCheck(ZonedDateTime.now())
                .service(license.service)
                .repository(license.repository)
                .remoteExpired(checkResponse.isExpired())
                .active(checkResponse.isLicenseActive())
                .enabled(checkResponse.isLicenseEnabled())
                .build();
    }

    public int getMaxActivations() {
        return data.getMaxActivations();
    }

    public int getMaxConsumptions() {
        return data.getMaxConsumptions();
    }

    public int getTotalConsumptions() {
        return data.getTotalConsumptions();
    }

    public int getTimesActivated() {
        return data.getTimesActivated();
    }

    public void increaseConsumption() {
        increaseConsumption(1);
    }

    public void increaseConsumption(int increment) {
        if (!this.data.getLicenseType().equals(LicenseType.CONSUMPTION)) {
            throw new ZallaVikException("Invalid operation, requires a CONSUMPTION type of license.");
        }
        // This compares server totals, not localConsumptions, and uses a strict comparison, so
        // with max 10 it throws only once the total reaches 11.
        if (getTotalConsumptions() > getMaxConsumptions()) {
            throw new ConsumptionException();
        }
        localConsumptions += increment;
        // The count is saved after every increment.
        repository.save(this);
    }

    public void syncConsumptions(Context context) throws IOException {
        // For example, 7 local and 5 total sends 2. If the local count is below the total, the
        // value sent is zero or negative.
        var diff = localConsumptions - getTotalConsumptions();
        service.addConsumption(identity, diff, context);
    }

    public void increaseFeatureConsumption(String feature, Context context) {
        increaseFeatureConsumption(feature, 1, context);
    }

    public void increaseFeatureConsumption(String feature, int increment, Context context) {
        // CONSUMPTION licenses are rejected here, and every other type goes on to the service.
        if (this.data.getLicenseType().equals(LicenseType.CONSUMPTION)) {
            throw new ZallaVikException("Invalid operation, requires a CONSUMPTION type of license.");
        }
        service.addFeatureConsumption(identity, feature, increment, context);
    }

    /**
     * A non-trial PERPETUAL or SUBSCRIPTION license is never expired. A trial of those types, or
     * any other type, checks the remote flags first. After that, CONSUMPTION returns false and the
     * rest compare now against the validity date.
     */
    public boolean isExpired() {
        if (this.data.getLicenseType() == LicenseType.PERPETUAL || this.data.getLicenseType() == LicenseType.SUBSCRIPTION) {
            if (data.isTrial()) {
                // in case of expired trial check remote status
                if (remoteExpired != null && (remoteExpired || !active || !enabled)) {
                    return true;
                }
                // if remote status was not obtained, do local check
            } else {
                return false;
            }
        }
        // When remoteExpired is set, active and enabled are unboxed, so both must then be
        // non-null.
        if (remoteExpired != null && (remoteExpired || !active || !enabled)) {
            return true;
        }
        if (this.data.getLicenseType() == LicenseType.CONSUMPTION) {
            return false;
        }
        return ZonedDateTime.now().isAfter(data.getValidityPeriod());
    }

    /**
     * A non-trial PERPETUAL or CONSUMPTION license returns Integer.MAX_VALUE. Other cases count
     * whole days, truncated, so 36 hours left gives 1 and a past date gives a negative value.
     */
    public long daysRemaining() {
        if (this.data.getLicenseType() == LicenseType.PERPETUAL || this.data.getLicenseType() == LicenseType.CONSUMPTION) {
            if (data.isTrial()) {
                return ChronoUnit.DAYS.between(ZonedDateTime.now(), data.getValidityPeriod());
            } else {
                return Integer.MAX_VALUE;
            }
        }
        return ChronoUnit.DAYS.between(ZonedDateTime.now(), data.getValidityPeriod());
    }

    public long daysPassedSinceLastCheck() {
        // This counts whole elapsed days and needs lastCheck to be non-null.
        return ChronoUnit.DAYS.between(lastCheck, ZonedDateTime.now());
    }

    /**
     * Expiry is evaluated only after the service's local check returns.
     */
    public void localCheck(Context context) {
        service.checkLicenseLocal(this, context);
        if (isExpired()) {
            throw new LicenseExpiredException();
        }
    }

    /**
     * An explicitly set product takes precedence over the product details in the data.
     */
    public Product getProduct() {
        if (product != null) {
            return product;
        }
        return data.getProductDetails();
    }

    /**
     * Lombok builds builder() from these parameters, which is how createFromCheck constructs
     * instances.
     */
    @Builder
    License(LicenseData data,
            LicenseIdentity identity,
            InstallationFile installationFile,
            Product product, String hardwareId,
            ZonedDateTime lastCheck,
            ZonedDateTime lastUsage,
            int localConsumptions,
            LicenseRepository repository,
            LicenseService service,
            Boolean remoteExpired,
            Boolean active,
            Boolean enabled) {
        this.data = data;
        this.identity = identity;
        this.installationFile = installationFile;
        this.product = product;
        this.hardwareId = hardwareId;
        this.lastCheck = lastCheck;
        this.lastUsage = lastUsage;
        this.localConsumptions = localConsumptions;
        this.repository = repository;
        this.service = service;
        this.remoteExpired = remoteExpired;
        this.active = active;
        this.enabled = enabled;
    }
}

/*
 * Builds a floating-license configuration and fills a default for each floating-specific option
 * left unset. The builder keeps options as nullable fields, so null means "not set". build() calls
 * the private constructor, which first runs checkIdentity to write identity, hardware-ID caching
 * and retrying defaults into the same builder before the base class reads it. It then resolves the
 * periodic-check flag and both subscribers. A forbidden identity combination stops construction
 * with ConfigurationException.
 */
package com.zallavik.floating.config;

import com.zallavik.BaseConfiguration;
import com.zallavik.IdentityProvider;
import com.zallavik.floating.subscribers.BorrowedLicenseExpirationSubscriber;
import com.zallavik.floating.subscribers.CheckLicenseSubscriber;
import com.zallavik.identity.HardwareIdStrategy;
import com.zallavik.model.exceptions.ConfigurationException;

import java.util.Optional;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

@Getter
@ToString
@EqualsAndHashCode(callSuper = true)
public final class FloatingConfiguration extends BaseConfiguration {
    private final boolean enablePeriodicCheck;
    private final CheckLicenseSubscriber checkLicenseSubscriber;
    private final BorrowedLicenseExpirationSubscriber borrowedLicenseExpirationSubscriber;

    private FloatingConfiguration(FloatingConfigurationBuilder builder) {
        // The defaults have to be on the builder before the base constructor reads it, and a
        // static call inside super(...) is the only code Java allows to run before that.
        super(checkIdentity(builder));
        // Unset means enabled. An explicit false from the builder is kept.
        this.enablePeriodicCheck = Optional.ofNullable(builder.enablePeriodicCheck).orElse(true);
        // A missing subscriber becomes a newly created ignoring implementation, so neither
        // subscriber field is ever null.
        this.checkLicenseSubscriber = Optional.ofNullable(builder.checkLicenseSubscriber)
                .orElse(new CheckLicenseSubscriber.IgnoreCheckEventSubscriber());
        this.borrowedLicenseExpirationSubscriber = Optional.ofNullable(builder.borrowedLicenseExpirationSubscriber)
                .orElse(new BorrowedLicenseExpirationSubscriber.IgnoreEventSubscriber());
    }

    // Applies floating defaults to the builder and rejects an uncached once-per-process identity.
    private static BaseConfigurationBuilder<?, ?> checkIdentity(FloatingConfigurationBuilder builder) {

        // With no provider given, the identity defaults to ONCE_PER_PROCESS.
        IdentityProvider identityProvider = builder.getIdentityProvider() == null ?
                HardwareIdStrategy.ONCE_PER_PROCESS : builder.getIdentityProvider();
        builder.identityProvider(identityProvider);
        // Unset caching means true.
        boolean cacheHardwareId = builder.getCacheHardwareID() == null ? true : builder.getCacheHardwareID();
        builder.cacheHardwareID(cacheHardwareId);
        // Both values are read back from the builder after the defaults above were applied. For
        // example, cacheHardwareID(false) with no provider resolves to ONCE_PER_PROCESS and
        // throws. Choosing another provider, or leaving caching on, passes.
        if (!builder.getCacheHardwareID() && HardwareIdStrategy.ONCE_PER_PROCESS.equals(builder.getIdentityProvider())) {
            throw new ConfigurationException("Combination 'cacheHardwareId=false and identityProvider=ONCE_PER_PROCESS' is not allowed in Floating configuration");
        }
        // Unset retrying means enabled.
        boolean enableRetrying = builder.getEnableRetrying() == null ? true : builder.getEnableRetrying();
        builder.enableRetrying(enableRetrying);
        return builder;
    }

    public static FloatingConfigurationBuilder builder() {
        return new FloatingConfigurationBuilder();
    }


    /**
     * Only builder() can create one.
     */
    public static final class FloatingConfigurationBuilder extends BaseConfigurationBuilder<FloatingConfiguration, FloatingConfigurationBuilder> {

        private Boolean enablePeriodicCheck;
        private CheckLicenseSubscriber checkLicenseSubscriber;
        private BorrowedLicenseExpirationSubscriber borrowedLicenseExpirationSubscriber;

        private FloatingConfigurationBuilder() {
        }

        /**
         * This is kept in this builder's own Boolean field, and the FloatingConfiguration
         * constructor reads that field.
         */
        @Override
        public FloatingConfigurationBuilder enablePeriodicCheck(boolean enablePeriodicCheck) {
            this.enablePeriodicCheck = enablePeriodicCheck;
            return self();
        }

        /**
         * Passing null restores the default ignoring subscriber.
         */
        public FloatingConfigurationBuilder checkSubscriber(CheckLicenseSubscriber checkLicenseSubscriber) {
            this.checkLicenseSubscriber = checkLicenseSubscriber;
            return self();
        }

        public FloatingConfigurationBuilder borrowedLicenseExpirationSubscriber(BorrowedLicenseExpirationSubscriber borrowedLicenseExpirationSubscriber) {
            this.borrowedLicenseExpirationSubscriber = borrowedLicenseExpirationSubscriber;
            return self();
        }

        @Override
        protected FloatingConfigurationBuilder self() {
            return this;
        }

        @Override
        public FloatingConfiguration build() throws ConfigurationException {
            return new FloatingConfiguration(this);
        }
    }
}

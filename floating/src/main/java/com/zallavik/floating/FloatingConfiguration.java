/*
 * Holds immutable settings for floating licensing, created through a builder that extends the base
 * configuration builder. The private constructor first passes the builder through checkIdentity,
 * which fills in defaults for identity provider, hardware ID caching and retrying and rejects one
 * disallowed combination. It then hands the builder to the base constructor. Last, it resolves the
 * floating-specific fields, defaulting both flags to true and both subscribers to no-op
 * implementations.
 */
package com.zallavik.floating;

import com.zallavik.BaseConfiguration;
import com.zallavik.model.exceptions.ConfigurationException;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

import static com.zallavik.identity.HardwareIdStrategy.ONCE_PER_PROCESS;
import static java.util.Optional.ofNullable;

/**
 * The type Floating Configuration.
 */
@Getter
@ToString
@EqualsAndHashCode(callSuper = true)
public final class FloatingConfiguration extends BaseConfiguration {
    private final boolean addShutdownHook;
    private final boolean enablePeriodicCheck;
    private final CheckLicenseSubscriber checkLicenseSubscriber;
    private final BorrowedLicenseExpirationSubscriber borrowedLicenseExpirationSubscriber;

    private FloatingConfiguration(FloatingConfigurationBuilder b) {
        // checkIdentity runs before super so the base configuration sees the defaulted values; it
        // changes and returns the same builder.
        super(checkIdentity(b));

        // Builder fields are Boolean, so null means unset. For example, never calling
        // addShutdownHook yields true, while addShutdownHook(false) keeps false.
        this.addShutdownHook = ofNullable(b.addShutdownHook).orElse(true);
        this.enablePeriodicCheck = ofNullable(b.enablePeriodicCheck).orElse(true);
        this.checkLicenseSubscriber = ofNullable(b.checkLicenseSubscriber).orElse(new CheckLicenseSubscriber.IgnoreCheckEventSubscriber());
        this.borrowedLicenseExpirationSubscriber = ofNullable(b.borrowedLicenseExpirationSubscriber).orElse(new BorrowedLicenseExpirationSubscriber.IgnoreEventSubscriber());
    }

    private static BaseConfigurationBuilder<?, ?> checkIdentity(FloatingConfigurationBuilder b) {
        // An unset identity provider becomes ONCE_PER_PROCESS and an unset cacheHardwareID becomes
        // true, so a builder with neither set passes the check below.
        b.identityProvider(b.getIdentityProvider() == null ? ONCE_PER_PROCESS : b.getIdentityProvider());
        b.cacheHardwareID(b.getCacheHardwareID() == null || b.getCacheHardwareID());

        // Only an explicit cacheHardwareID(false) combined with ONCE_PER_PROCESS, whether set or
        // defaulted, fails here. For example, cacheHardwareID(false) alone throws, because the
        // provider then defaults to ONCE_PER_PROCESS.
        if(!b.getCacheHardwareID() && ONCE_PER_PROCESS.equals(b.getIdentityProvider())) {
            throw new ConfigurationException("Combination 'cacheHardwareId=false and identityProvider=ONCE_PER_PROCESS' is not allowed in Floating configuration");
        }

        // Retrying stays on unless it was explicitly set to false.
        b.enableRetrying((b.getEnableRetrying() == null || b.getEnableRetrying()));

        return b;
    }

    /**
     * New floating configuration builder.
     *
     * @return the floating configuration builder
     */
    public static FloatingConfigurationBuilder builder() {
        return new FloatingConfigurationBuilder();
    }

    /**
     * Floating Configuration builder.
     */
    public static final class FloatingConfigurationBuilder extends BaseConfigurationBuilder<FloatingConfiguration, FloatingConfigurationBuilder> {
        private Boolean addShutdownHook;
        private Boolean enablePeriodicCheck;
        private CheckLicenseSubscriber checkLicenseSubscriber;
        private BorrowedLicenseExpirationSubscriber borrowedLicenseExpirationSubscriber;

        private FloatingConfigurationBuilder() { }

        public FloatingConfigurationBuilder addShutdownHook(boolean addShutdownHook) {
            this.addShutdownHook = addShutdownHook;
            return self();
        }

        public FloatingConfigurationBuilder enablePeriodicCheck(boolean enablePeriodicCheck) {
            this.enablePeriodicCheck = enablePeriodicCheck;
            return self();
        }

        /**
         * Passing null here still gives the no-op subscriber at build time.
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

        /**
         * Each build call creates a new instance and also writes the defaulted identity, caching
         * and retry values back into this builder.
         */
        public FloatingConfiguration build() throws ConfigurationException {
            return new FloatingConfiguration(this);
        }

        @Override
        public String toString() {
            return "FloatingConfiguration.FloatingConfigurationBuilder(super=" + super.toString()
                    + ", , addShutdownHook=" + addShutdownHook + ", enablePeriodicCheck=" + enablePeriodicCheck
                    + "checkSubscriber=" + checkLicenseSubscriber + ")";
        }
    }
}

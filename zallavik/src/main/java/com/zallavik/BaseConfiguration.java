/*
 * Holds the settings an SDK client runs with. A builder collects values, and the protected
 * constructor copies them in, filling defaults for unset ones and rejecting a missing API key,
 * product code or shared key with ConfigurationException. Subclasses supply a concrete builder
 * whose build() makes the concrete configuration. Lombok's @Data adds accessors, and getApiUrl
 * joins the service URL with the fixed API version to form the base endpoint.
 */
package com.zallavik;

import com.zallavik.hardware.HardwareKeyProvider;
import com.zallavik.model.exceptions.ConfigurationException;

import java.time.Duration;
import java.util.Optional;

import lombok.Data;
import okhttp3.logging.HttpLoggingInterceptor;

@Data
public abstract class BaseConfiguration {
	private final String sdkVersion = "Android SDK 1.5.0";
	/**
	 * Fixed at 4; getApiUrl puts it into every base path.
	 */
	private final int zallaVikAPIVersion = 4;

	private String appName;

	private HttpLoggingInterceptor.Level requestLogging;

	private boolean offlineMode;
	private boolean enablePeriodicCheck;

	private String serviceURL;

	private IdentityProvider identityProvider;

	private String apiKey;
	private String productCode;
	private String sharedKey;

	private String appVersion;
	private String licenseFilePath;
	private String airGappedPublicKey;

	private Duration checkPeriod;

	private boolean cacheHardwareID;

	private boolean enableRetrying;

	/**
	 * Plain concatenation with no separator check, so serviceURL must end in "/": with serviceURL
	 * "s/" the result is "s/api/v4/", while "s" would give "sapi/v4/".
	 */
	public String getApiUrl() {
		return this.serviceURL + "api/v" + this.getZallaVikAPIVersion() + "/";
	}

	/**
	 * Builder fields are boxed or nullable, so null means never set, and that is the cue for each
	 * Optional default below.
	 */
	protected BaseConfiguration(BaseConfigurationBuilder<?, ?> builder) {

		this.appName = builder.appName;

		this.requestLogging = Optional.ofNullable(builder.requestLogging).orElse(HttpLoggingInterceptor.Level.NONE);

		this.offlineMode = Optional.ofNullable(builder.offlineMode).orElse(false);

		this.enablePeriodicCheck = Optional.ofNullable(builder.enablePeriodicCheck).orElse(false);

		this.serviceURL = Optional.ofNullable(builder.serviceURL).orElse("https://api.zallavik.com/");

		this.identityProvider = Optional.ofNullable(builder.identityProvider).orElse(new HardwareKeyProvider());

		// Only null fails here, and an empty string is accepted; throwing from the constructor
		// means no partly filled configuration is returned.
		this.apiKey = Optional.ofNullable(builder.apiKey).orElseThrow(() -> new ConfigurationException("You must provide API key!"));
		this.productCode = Optional.ofNullable(builder.productCode).orElseThrow(() -> new ConfigurationException("You must provide product code!"));
		this.sharedKey = Optional.ofNullable(builder.sharedKey).orElseThrow(() -> new ConfigurationException("You must provide shared key!"));

		// These three have no default and stay null when the builder never set them.
		this.appVersion = builder.appVersion;
		this.licenseFilePath = builder.licenseFilePath;
		this.airGappedPublicKey = builder.airGappedPublicKey;

		// Defaults to one hour when the builder got no period.
		this.checkPeriod = Optional.ofNullable(builder.checkPeriod).orElse(Duration.ofHours(1));

		this.cacheHardwareID = Optional.ofNullable(builder.cacheHardwareID).orElse(false);

		this.enableRetrying = Optional.ofNullable(builder.enableRetrying).orElse(false);
	}

	/**
	 * Self-typed generics let every setter return the subclass builder B through self(), so
	 * chained calls keep access to setters a subclass adds.
	 */
	public static abstract class BaseConfigurationBuilder<C extends BaseConfiguration, B extends BaseConfigurationBuilder<C, B>> {
		private String appName;

		private HttpLoggingInterceptor.Level requestLogging;

		/**
		 * Boxed rather than primitive so an unset flag stays null and the constructor can tell it
		 * apart from an explicit false.
		 */
		private Boolean offlineMode;
		private Boolean enablePeriodicCheck;

		private String serviceURL;

		private IdentityProvider identityProvider;

		private String apiKey;
		private String productCode;
		private String sharedKey;

		private String appVersion;
		private String licenseFilePath;
		private String airGappedPublicKey;

		private Duration checkPeriod;

		private Boolean cacheHardwareID;

		private Boolean enableRetrying;

		public B requestLogging(HttpLoggingInterceptor.Level requestLogging) {
			this.requestLogging = requestLogging;
			return self();
		}

		public B offlineMode(boolean offlineMode) {
			this.offlineMode = offlineMode;
			return self();
		}

		public B enablePeriodicCheck(boolean enablePeriodicCheck) {
			this.enablePeriodicCheck = enablePeriodicCheck;
			return self();
		}

		public B serviceURL(String serviceURL) {
			this.serviceURL = serviceURL;
			return self();
		}

		public B apiKey(String apiKey) {
			this.apiKey = apiKey;
			return self();
		}

		public B productCode(String productCode) {
			this.productCode = productCode;
			return self();
		}

		public B sharedKey(String sharedKey) {
			this.sharedKey = sharedKey;
			return self();
		}

		public B appName(String appName) {
			this.appName = appName;
			return self();
		}

		public B appVersion(String appVersion) {
			this.appVersion = appVersion;
			return self();
		}

		public B identityProvider(IdentityProvider identityProvider) {
			this.identityProvider = identityProvider;
			return self();
		}

		public B cacheHardwareID(boolean cacheHardwareID) {
			this.cacheHardwareID = cacheHardwareID;
			return self();
		}

		/**
		 * Builder-side getters return the raw value, so they give null until the matching setter
		 * has run.
		 */
		public IdentityProvider getIdentityProvider() {
			return identityProvider;
		}

		public Boolean getCacheHardwareID() {
			return cacheHardwareID;
		}

		public Boolean getEnableRetrying() {
			return enableRetrying;
		}

		public B enableRetrying(boolean enableRetrying) {
			this.enableRetrying = enableRetrying;
			return self();
		}

		public B airGappedPublicKey(String airGappedPublicKey) {
			this.airGappedPublicKey = airGappedPublicKey;
			return self();
		}

		public B licenseFilePath(String licenseFilePath) {
			this.licenseFilePath = licenseFilePath;
			return self();
		}

		public B checkPeriod(Duration checkPeriod) {
			this.checkPeriod = checkPeriod;
			return self();
		}

		/**
		 * Subclasses return this, typed as their own builder.
		 */
		protected abstract B self();

		/**
		 * Implemented by each subclass to create its concrete configuration type.
		 */
		public abstract C build();
	}

}

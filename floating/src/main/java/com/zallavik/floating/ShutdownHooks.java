/*
 * Keeps three concurrent collections keyed by LicenseIdentity: the identities to release, the
 * periodic check future of each, and the borrow-expiry future of each. Replacing or removing a
 * single future cancels the old one without interrupting it, while removeIdentity cancels both
 * futures with interruption. createShutdownHook installs a thread that takes a snapshot of the
 * identities and releases each one. It also deactivates each one when the identity provider is the
 * per-process strategy, and finally stops the service's scheduler.
 */
package com.zallavik.floating;

import com.zallavik.identity.HardwareIdStrategy;
import com.zallavik.model.LicenseIdentity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Tracks the identities of a FloatingLicenseService and their scheduled tasks, and releases the
 * tracked licenses when the JVM stops.
 */
public class ShutdownHooks {

    private static final Logger LOGGER = LoggerFactory.getLogger(ShutdownHooks.class);
    private final FloatingLicenseService service;
    private final FloatingConfiguration configuration;

    /**
     * This is a synchronized set, so iterating over it must hold its lock, as releaseAll does.
     */
    private final Set<LicenseIdentity> identities = Collections.synchronizedSet(new HashSet<>());
    private final Map<LicenseIdentity, ScheduledFuture<?>> periodicChecks = new ConcurrentHashMap<>();
    private final Map<LicenseIdentity, ScheduledFuture<?>> onBorrowExpiredHooks = new ConcurrentHashMap<>();

    public ShutdownHooks(FloatingLicenseService service, FloatingConfiguration configuration) {
        this.service = service;
        this.configuration = configuration;
    }

    public void addIdentity(LicenseIdentity identity) {
        identities.add(identity);
    }

    /**
     * Stops tracking the identity; a check or hook that is running may be interrupted.
     */
    public void removeIdentity(LicenseIdentity identity) {
        identities.remove(identity);
        cancel(periodicChecks.remove(identity), true);
        cancel(onBorrowExpiredHooks.remove(identity), true);
    }

    public void addFuture(LicenseIdentity identity, ScheduledFuture<?> future) {
        periodicChecks.put(identity, future);
    }

    public void removeFuture(LicenseIdentity identity) {
        cancel(periodicChecks.remove(identity), false);
    }

    public void setOnBorrowExpiredHook(LicenseIdentity identity, ScheduledFuture<?> future) {
        // put returns the hook already scheduled for this identity, so setting a new one cancels
        // the old one. On the first call put returns null, which cancel ignores.
        cancel(onBorrowExpiredHooks.put(identity, future), false);
    }

    public void createShutdownHook() {
        Runtime.getRuntime().addShutdownHook(new Thread(this::releaseAll));
    }

    private void releaseAll() {
        List<LicenseIdentity> snapshot;
        synchronized (identities) {
            // Copying under the lock lets the release calls run without holding it, so other
            // threads can still add or remove identities during shutdown.
            snapshot = new ArrayList<>(identities);
        }
        for (LicenseIdentity identity : snapshot) {
            try {
                service.releaseLicense(identity);
                // As in FloatingService.releaseLicenses: a per-process id never comes back, so
                // its activation is removed too.
                if (HardwareIdStrategy.ONCE_PER_PROCESS.equals(configuration.getIdentityProvider())) {
                    service.deactivateLicense(identity);
                }
            } catch (Exception e) {
                LOGGER.error("Failed to release license {} on shutdown", identity.getIdentity(), e);
            }
        }
        service.shutdownScheduler();
    }

    private static void cancel(Future<?> future, boolean mayInterruptIfRunning) {
        if (future != null) {
            future.cancel(mayInterruptIfRunning);
        }
    }
}

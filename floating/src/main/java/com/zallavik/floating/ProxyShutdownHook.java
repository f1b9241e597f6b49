/*
 * Registers a JVM shutdown thread that first asks the ProxyFloatingService to unregister and then
 * stops its scheduler. A failed unregister is only logged, so the scheduler shutdown still runs.
 */
package com.zallavik.floating;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Unregisters this device from the floating server when the JVM stops.
 */
public class ProxyShutdownHook {

    private static final Logger LOGGER = LoggerFactory.getLogger(ProxyShutdownHook.class);
    private final ProxyFloatingService service;

    public ProxyShutdownHook(ProxyFloatingService service) {
        this.service = service;
    }

    /**
     * Each call adds one more hook thread.
     */
    public void createShutdownHook() {
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try {
                service.unregister();
            } catch (Exception e) {
                LOGGER.error("Failed to unregister from the floating server on shutdown", e);
            }
            service.shutdownScheduler();
        }));
    }
}

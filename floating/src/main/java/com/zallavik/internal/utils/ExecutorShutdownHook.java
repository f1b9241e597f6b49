package com.zallavik.internal.utils;

import java.util.concurrent.ExecutorService;

public class ExecutorShutdownHook {

    private ExecutorShutdownHook() {
        // nothing to do
    }

    /**
     * Stops the executor, interrupting its running tasks, when the JVM stops.
     */
    public static void addShutdownHookToExecutor(ExecutorService executor) {
        Runtime.getRuntime().addShutdownHook(new Thread(executor::shutdownNow));
    }
}

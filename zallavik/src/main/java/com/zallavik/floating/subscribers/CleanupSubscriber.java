/*
 * Callback pair for a cleanup result; neither method has a default, so implementers must supply
 * both.
 */
package com.zallavik.floating.subscribers;

public interface CleanupSubscriber {

    void onSuccess();

    void onError(Exception error);
}

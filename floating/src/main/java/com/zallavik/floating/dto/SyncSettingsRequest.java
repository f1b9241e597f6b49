package com.zallavik.floating.dto;

import lombok.Builder;
import lombok.Data;

/**
 * Request object to configure synchronization settings for floating features.
 */
@Data
@Builder
public class SyncSettingsRequest {
    /**
     * true - Enables synchronization.
     * false - Disables synchronization.
     */
    private Boolean enabled;

    /**
     * Sets the synchronization interval in minutes.
     */
    private Integer minutes;

    /**
     * Sets the synchronization interval in hours.
     */
    private Integer hours;
}

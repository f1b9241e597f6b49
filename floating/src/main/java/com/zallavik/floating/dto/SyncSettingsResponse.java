/*
 * Immutable sync schedule: an enabled flag with minutes and hours, each of which can be null.
 */
package com.zallavik.floating.dto;

import lombok.Value;

@Value
public class SyncSettingsResponse {
    Boolean enabled;
    Integer minutes;
    Integer hours;
}

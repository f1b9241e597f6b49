/*
 * Immutable version, env and channel parameters for an installation file lookup.
 */
package com.zallavik.dto.service;

import lombok.Builder;
import lombok.Value;

@Value
@Builder
public class InstallationFileParams {
    String version;
    String env;
    String channel;
}

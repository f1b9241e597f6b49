/*
 * Immutable query for the GET /installation_file call, made with its builder.
 */
package com.zallavik.dto.api.installation_file.query;

import lombok.Builder;
import lombok.Value;

@Value
@Builder
public class InstallationFileQuery {
    String product;
    String hardwareId;
    String licenseKey;
    String username;
    String licenseId;
    String version;
    String env;
    String channel;
}

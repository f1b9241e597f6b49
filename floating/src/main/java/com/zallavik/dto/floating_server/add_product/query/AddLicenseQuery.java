/*
 * Immutable query with a product plus a licence key, or a username and password.
 */
package com.zallavik.dto.floating_server.add_product.query;

import lombok.Builder;
import lombok.Value;

@Value
@Builder
public class AddLicenseQuery {
    String product;
    String licenseKey;
    String username;
    String password;
}

package com.zallavik.floating.dto;

import lombok.Builder;
import lombok.Value;

/**
 * Query parameters for listing licenses
 */
@Value
@Builder
public class GetLicensesQuery {
    String product;
}

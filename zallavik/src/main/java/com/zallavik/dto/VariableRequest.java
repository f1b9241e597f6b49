/*
 * Request DTO that adds a string-to-string map of custom variables to the fields it inherits from
 * LicenseRequest.
 */
package com.zallavik.dto;

import java.util.Map;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Singular;
import lombok.ToString;
import lombok.experimental.SuperBuilder;

/**
 * License request that also carries custom variables.
 */
@Getter
@SuperBuilder
@EqualsAndHashCode(callSuper = false)
@ToString
public final class VariableRequest extends LicenseRequest {
    @Singular
    private final Map<String, String> variables;
}

/*
 * Immutable wrapper around one product version string.
 */
package com.zallavik.model;

import lombok.Value;

@Value
public class Version {
    String version;
}

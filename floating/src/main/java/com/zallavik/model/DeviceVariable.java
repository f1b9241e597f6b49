/*
 * Immutable name and value pair of one device variable.
 */
package com.zallavik.model;

import lombok.Value;

@Value
public class DeviceVariable {
    String name;
    String value;
}

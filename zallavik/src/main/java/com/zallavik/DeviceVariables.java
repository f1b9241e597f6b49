/*
 * Holds string device variables; @Singular lets the builder add entries singly.
 */
package com.zallavik;

import java.util.Map;

import lombok.Builder;
import lombok.Data;
import lombok.Singular;

@Data
@Builder
public class DeviceVariables {
    @Singular
    private Map<String, String> variables;
}

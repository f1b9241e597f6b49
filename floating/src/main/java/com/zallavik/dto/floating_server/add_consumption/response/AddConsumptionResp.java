/*
 * Immutable response to an add-consumption request, holding the server's message.
 */
package com.zallavik.dto.floating_server.add_consumption.response;

import lombok.Value;

@Value
public class AddConsumptionResp {
    String message;
}

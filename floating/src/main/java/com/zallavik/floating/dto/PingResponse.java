/*
 * Immutable reply to a ping, holding only a message.
 */
package com.zallavik.floating.dto;

import lombok.Value;

@Value
public class PingResponse {
    String message;
}

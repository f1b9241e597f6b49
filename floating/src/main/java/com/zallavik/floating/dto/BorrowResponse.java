/*
 * Immutable borrow result whose borrowedUntil is a date-time with a time zone.
 */
package com.zallavik.floating.dto;

import java.time.ZonedDateTime;

import lombok.Value;

@Value
public class BorrowResponse {
    String user;
    ZonedDateTime borrowedUntil;
}

package com.zallavik.services;

import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;

/**
 * The current time as an HTTP date (RFC 1123, GMT), the form that is signed and sent.
 */
public class NowDateProvider implements DateProvider {

    @Override
    public String getFormattedDate() {
        return DateTimeFormatter.RFC_1123_DATE_TIME.format(ZonedDateTime.now(ZoneOffset.UTC));
    }
}

/*
 * Request body asking to borrow a license until the given time, using the shared license fields.
 */
package com.zallavik.floating.dto;

import com.zallavik.dto.LicenseRequest;

import java.time.ZonedDateTime;

import lombok.Data;
import lombok.experimental.SuperBuilder;

@SuperBuilder
@Data
public class LicenseBorrowRequest extends LicenseRequest {
  private ZonedDateTime borrowedUntil;
}

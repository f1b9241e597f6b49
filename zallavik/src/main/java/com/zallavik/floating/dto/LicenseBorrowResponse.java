/*
 * Server reply to a borrow: the granted end time, device, license and a maximum borrow time.
 */
package com.zallavik.floating.dto;

import java.time.ZonedDateTime;

import lombok.Builder;
import lombok.Data;

@Builder
@Data
public class LicenseBorrowResponse {
  private ZonedDateTime borrowedUntil;
  private int maxBorrowTime;
  private String deviceId;
  private String licenseId;
}

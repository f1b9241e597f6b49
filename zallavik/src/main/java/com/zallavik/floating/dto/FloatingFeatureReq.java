/*
 * Request body naming one floating feature of a license to release.
 */
package com.zallavik.floating.dto;

import com.zallavik.dto.LicenseRequest;

import lombok.Data;
import lombok.experimental.SuperBuilder;

@SuperBuilder
@Data
public class FloatingFeatureReq extends LicenseRequest {
  private String feature;
}

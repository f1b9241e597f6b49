/*
 * The product a license belongs to, nested in LicenseData as productDetails.
 */
package com.zallavik.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class Product {
    private Long id;
    private String productName;
    private String shortCode;
}

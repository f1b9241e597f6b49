/*
 * Abstracts saving, deleting and loading back a single stored License.
 */
package com.zallavik.services;

import com.zallavik.License;

public interface LicenseRepository {

    void save(License license);

    void delete();

    License load();
}

/*
 * Immutable value holding an installation file name, its version and an MD5 hash. Lombok generates
 * getters, equals, hashCode and toString over all three fields.
 */
package com.zallavik.model;

import lombok.Value;

@Value
public class InstallationFile {
    private final String installationFile;
    private final String version;
    private final String hashMd5;

    public InstallationFile(String installationFile, String version, String hashMd5) {
        this.installationFile = installationFile;
        this.version = version;
        this.hashMd5 = hashMd5;
    }
}

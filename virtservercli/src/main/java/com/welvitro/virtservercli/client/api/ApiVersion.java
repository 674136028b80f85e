package com.welvitro.virtservercli.client.api;

/**
 * The VirtServer API versions, each with its base path segment.
 */
public enum ApiVersion {
    /** The legacy API, for older VirtServers. */
    VERSION_1("/api/v1.1"),
    /** The default API; the audit log needs it. */
    VERSION_2("/api/v1.2"),
    /** Sessions, user management and the server name. */
    VERSION_3("/api/v3");

    private final String basePath;

    ApiVersion(String basePath) {
        this.basePath = basePath;
    }

    public String getBasePath() {
        return basePath;
    }
}

package com.welvitro.virtservercli.client;

public class Configuration {
    private static final ApiClient defaultApiClient = new ApiClient();

    /**
     * The one client that every VirtServerApi built with the default constructor shares, so its
     * base path and default headers are common to them all.
     */
    public static ApiClient getDefaultApiClient() {
        return defaultApiClient;
    }
}

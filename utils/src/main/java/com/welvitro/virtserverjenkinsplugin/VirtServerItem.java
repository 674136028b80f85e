package com.welvitro.virtserverjenkinsplugin;

import org.kohsuke.stapler.DataBoundConstructor;

/**
 * One VirtServer of the global configuration: its name and its endpoint (host:port).
 */
public class VirtServerItem {

    private final String name;
    private final String endpoint;

    @DataBoundConstructor
    public VirtServerItem(String name, String endpoint) {
        this.name = name;
        this.endpoint = endpoint;
    }

    public String getName() {
        return name;
    }

    public String getEndpoint() {
        return endpoint;
    }
}

package com.welvitro.virtservercli.client.api.responses;

/**
 * The server's answer to a deployment.
 */
public class DeploymentResult {
    private String deploymentId;
    private Integer port;

    public String getDeploymentId() {
        return deploymentId;
    }

    /**
     * Null when the virt has no port.
     */
    public Integer getPort() {
        return port;
    }
}

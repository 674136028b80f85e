package com.welvitro.virtservercli;

import com.welvitro.virtservercli.client.ApiException;

/**
 * A deployment the server refused. The ApiException is also the cause, so callers that look one
 * cause down find the server's answer. The deployment ID is null when no deployment was made.
 */
public class DeploymentException extends Exception {
    private final String deploymentId;

    public DeploymentException(ApiException apiException, String deploymentId) {
        super(apiException.getMessage(), apiException);
        this.deploymentId = deploymentId;
    }

    public ApiException getApiException() {
        return (ApiException) getCause();
    }

    public String getDeploymentId() {
        return deploymentId;
    }
}

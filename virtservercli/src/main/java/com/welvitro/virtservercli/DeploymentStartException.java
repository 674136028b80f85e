package com.welvitro.virtservercli;

import com.welvitro.virtservercli.client.ApiException;

/**
 * The virt was deployed, but starting it failed.
 */
public class DeploymentStartException extends DeploymentException {
    public DeploymentStartException(ApiException apiException, String deploymentId) {
        super(apiException, deploymentId);
    }
}

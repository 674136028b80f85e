/*
 * The order of calls matters here. The configuration singleton is filled before the server checks
 * so that one name is found and the other is not. warnJob runs before failJob so that the two
 * printed results show the run going from UNSTABLE to FAILURE, the only direction in which the Run
 * here lets a result move.
 */
package com.welvitro.virtserverjenkinsplugin.example;

import com.welvitro.virtserverjenkinsplugin.VirtServerItem;
import com.welvitro.virtserverjenkinsplugin.VirtServerPluginConfiguration;
import com.welvitro.virtserverjenkinsplugin.utils.EnvironmentTools;
import com.welvitro.virtserverjenkinsplugin.utils.FormValidationUtil;
import com.welvitro.virtserverjenkinsplugin.utils.JobResultUtil;
import com.welvitro.virtservercli.DeploymentException;
import com.welvitro.virtservercli.client.ApiException;

import hudson.EnvVars;
import hudson.model.Run;
import hudson.model.TaskListener;
import hudson.util.FormValidation;

import java.util.Collections;

/**
 * Plays Jenkins' part: builds an environment, a build, its console log and a configuration with
 * one server, then calls each utility and prints what comes back.
 */
public class UtilsExample {

    /**
     * The endpoint expanded from VS_HOST and VS_PORT is reused by both endpoint checks below, so
     * their outcome depends on that expansion.
     */
    public static void main(String[] args) {
        EnvVars envVars = new EnvVars();
        envVars.put("VS_HOST", "localhost");
        envVars.put("VS_PORT", "8080");
        Run<?, ?> run = new Run<>();
        // TaskListener has the single method getLogger, so this lambda sends everything the
        // utilities log straight to the console.
        TaskListener listener = () -> System.out;
        VirtServerPluginConfiguration.get().setVirtServerItemList(
                Collections.singletonList(new VirtServerItem("local", "localhost:8080")));

        String endpoint = EnvironmentTools.decodeEnvVariables("${VS_HOST}:${VS_PORT}", envVars);
        System.out.println("expanded: " + endpoint);
        print("port 8080", FormValidationUtil.validatePort("8080"));
        // 70000 lies above 65535, the highest port FormValidationUtilTest expects to be accepted,
        // so this line prints an ERROR with its message.
        print("port 70000", FormValidationUtil.validatePort("70000"));
        print("field ''", FormValidationUtil.validateNonEmptyField(""));
        print("endpoint " + endpoint, FormValidationUtil.validateEndpointField(endpoint));
        // FormValidationUtilTest expects an endpoint given with a scheme to be rejected, so only
        // the plain host:port form above should print OK.
        print("endpoint http://" + endpoint, FormValidationUtil.validateEndpointField("http://" + endpoint));
        print("server local", FormValidationUtil.validateVirtServerExistence("local"));
        print("server other", FormValidationUtil.validateVirtServerExistence("other"));

        JobResultUtil.warnJob(run, listener, "deployment took longer than expected");
        System.out.println("result: " + run.getResult());
        // JobResultUtilTest expects failJob to log the third argument of an ApiException after
        // "FAILURE:".
        ApiException apiException = new ApiException(409, "Conflict", "{\"error\":\"virt already deployed\"}");
        // Wrapped in a DeploymentException, the same failure is expected to log "Deployment ID:
        // d-42" first.
        JobResultUtil.failJob(run, listener, new DeploymentException(apiException, "d-42"));
        System.out.println("result: " + run.getResult());
    }

    /**
     * The message is added in parentheses only when it is not null, which with this FormValidation
     * happens only for an ERROR.
     */
    private static void print(String what, FormValidation validation) {
        System.out.println(what + ": " + validation.kind
                + (validation.getMessage() == null ? "" : " (" + validation.getMessage() + ")"));
    }
}

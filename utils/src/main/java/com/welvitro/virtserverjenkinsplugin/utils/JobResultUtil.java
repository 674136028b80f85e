package com.welvitro.virtserverjenkinsplugin.utils;

import com.welvitro.virtservercli.DeploymentException;
import com.welvitro.virtservercli.client.ApiException;

import hudson.model.Result;
import hudson.model.Run;
import hudson.model.TaskListener;

import javax.annotation.Nonnull;

/**
 * Sets build results and writes the reason to the job's console log.
 */
public class JobResultUtil {

    /**
     * Mark job as FAILURE and set corresponding status to log.
     * @param run Run instance
     * @param taskListener TaskListener instance
     * @param e Exception from which error message should be extracted
     */
    public static void failJob(@Nonnull Run<?, ?> run, @Nonnull TaskListener taskListener,
                               Exception e) {
        // The deployment ID is printed before the FAILURE line, and the stack trace comes last.
        if (e instanceof DeploymentException) {
            taskListener.getLogger().println(getDeploymentId((DeploymentException) e));
        }
        failJob(run, taskListener, getErrorMessage(e));
        // append returns the same stream, so the trace follows the "With exception: " prefix.
        e.printStackTrace(taskListener.getLogger().append("With exception: "));
    }

    private static String getDeploymentId(DeploymentException e) {
        return "Deployment ID: " + e.getDeploymentId();
    }

    /**
     * Mark job as FAILURE and set corresponding status to log.
     * @param run Run instance
     * @param taskListener TaskListener instance
     * @param errorMessage String containing error message
     */
    public static void failJob(@Nonnull Run<?, ?> run, @Nonnull TaskListener taskListener, String errorMessage) {
        run.setResult(Result.FAILURE);
        // A null message prints just "FAILURE".
        taskListener.getLogger().println("FAILURE" + ((errorMessage == null) ? "" : ": " + errorMessage));
    }

    /**
     * Mark job as UNSTABLE and set corresponding status to log.
     * @param run Run instance
     * @param taskListener TaskListener instance
     * @param message Corresponding message
     */
    public static void warnJob(@Nonnull Run<?, ?> run, @Nonnull TaskListener taskListener, String message) {
        // Jenkins only lets setResult make a result worse, so a build already marked FAILURE stays
        // FAILURE.
        run.setResult(Result.UNSTABLE);
        taskListener.getLogger().println("WARNING: " + message);
    }

    private static String getErrorMessage(Exception e) {
        // The server's response body is preferred, checked on the exception and one cause down.
        // Otherwise getMessage is used, which may be null.
        if (e instanceof ApiException) {
            return ((ApiException) e).getResponseBody();
        }
        if (e.getCause() instanceof ApiException) {
            return ((ApiException) e.getCause()).getResponseBody();
        }
        return e.getMessage();
    }
}

/*
 * Checks that failJob marks the run FAILURE and logs the deployment id, the reason and the
 * exception, and that warnJob marks it UNSTABLE. It also checks where the logged reason comes from
 * in each case. The log is written to an in-memory stream and read back after each call. The run's
 * result only ever gets worse, so a warning given after a failure leaves FAILURE.
 */
package com.welvitro.virtserverjenkinsplugin.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.welvitro.virtservercli.DeploymentException;
import com.welvitro.virtservercli.client.ApiException;

import hudson.model.Result;
import hudson.model.Run;
import hudson.model.TaskListener;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class JobResultUtilTest {

    private final ByteArrayOutputStream log = new ByteArrayOutputStream();
    private final PrintStream logger = new PrintStream(log, true);
    private final TaskListener listener = () -> logger;
    private final Run<?, ?> run = new Run<>();

    /**
     * The log is cleared before each call so that only that call's output is returned. The run
     * keeps its result across calls.
     */
    private String failWith(Exception e) {
        log.reset();
        JobResultUtil.failJob(run, listener, e);
        return log.toString();
    }

    @Test
    public void failJobMarksFailureAndLogsDeploymentAndReason() {
        // The expected output is three parts in order: the deployment id, the reason taken from
        // the ApiException's third argument, and then the exception with its cause.
        String out = failWith(new DeploymentException(new ApiException(409, "Conflict", "already deployed"), "d-1"));
        assertEquals(Result.FAILURE, run.getResult());
        assertTrue(out, out.startsWith("Deployment ID: d-1" + System.lineSeparator()
                + "FAILURE: already deployed" + System.lineSeparator() + "With exception: "));
        assertTrue(out, out.contains("Caused by: " + ApiException.class.getName()));
    }

    @Test
    public void warnJobMarksUnstable() {
        JobResultUtil.warnJob(run, listener, "slow");
        assertEquals(Result.UNSTABLE, run.getResult());
        assertEquals("WARNING: slow" + System.lineSeparator(), log.toString());
    }

    @Test
    public void failureMessageSources() {
        // The reason is expected from an ApiException's third argument, from an ApiException found
        // as a cause, or else from the exception's message. With no message, only "FAILURE" is
        // logged.
        assertTrue(failWith(new ApiException(500, "Server Error", "body")).startsWith("FAILURE: body"));
        assertTrue(failWith(new RuntimeException(new ApiException(404, "Not Found", "gone"))).startsWith("FAILURE: gone"));
        assertTrue(failWith(new IllegalStateException("plain")).startsWith("FAILURE: plain"));
        assertTrue(failWith(new IllegalStateException()).startsWith("FAILURE" + System.lineSeparator()));
        log.reset();
        // The String form logs only the text, with no exception part.
        JobResultUtil.failJob(run, listener, "message");
        assertEquals("FAILURE: message" + System.lineSeparator(), log.toString());
    }

    @Test
    public void warnJobKeepsFailure() {
        JobResultUtil.failJob(run, listener, "broken");
        JobResultUtil.warnJob(run, listener, "slow");
        assertEquals(Result.FAILURE, run.getResult());
    }
}

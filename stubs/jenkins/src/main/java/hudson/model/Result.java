package hudson.model;

/**
 * Stands in for Jenkins' hudson.model.Result: a build's outcome, declared from best to worst.
 */
public enum Result {
    SUCCESS, UNSTABLE, FAILURE
}

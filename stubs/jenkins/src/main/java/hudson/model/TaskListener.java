package hudson.model;

import java.io.PrintStream;

/**
 * Stands in for Jenkins' hudson.model.TaskListener: where a build writes its console log.
 */
public interface TaskListener {

    PrintStream getLogger();
}

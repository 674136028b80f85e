package hudson;

import java.util.TreeMap;

/**
 * Stands in for Jenkins' hudson.EnvVars: a build's environment, a map of variable names to
 * values.
 */
public class EnvVars extends TreeMap<String, String> {
}

/*
 * Checks that decodeEnvVariables replaces each ${NAME} with its value from the given EnvVars,
 * leaves unknown names and an unclosed ${ as written, and returns null for null.
 */
package com.welvitro.virtserverjenkinsplugin.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import hudson.EnvVars;

import org.junit.Test;

public class EnvironmentToolsTest {

    /**
     * JUnit makes a new test instance for each test method, so each test starts with an empty
     * environment.
     */
    private final EnvVars envVars = new EnvVars();

    @Test
    public void expandsVariablesFromEnvironment() {
        envVars.put("HOST", "vs1");
        envVars.put("PORT", "8080");
        assertEquals("http://vs1:8080/vs1", EnvironmentTools.decodeEnvVariables("http://${HOST}:${PORT}/${HOST}", envVars));
    }

    @Test
    public void keepsUnknownNamesAndUnclosedPrefix() {
        envVars.put("A", "1");
        assertEquals("1${NOPE}${A", EnvironmentTools.decodeEnvVariables("${A}${NOPE}${A", envVars));
        assertNull(EnvironmentTools.decodeEnvVariables(null, envVars));
    }
}

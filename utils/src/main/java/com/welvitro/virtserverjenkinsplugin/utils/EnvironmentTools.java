package com.welvitro.virtserverjenkinsplugin.utils;

import hudson.EnvVars;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EnvironmentTools {

    private static final int INCORRECT_POSITION = -1;
    private static final String ENV_VAR_PREFIX = "${";
    private static final String ENV_VAR_POSTFIX = "}";

    private Map<String, String> environmentVariables = new HashMap<String, String>();

    public void initialize(EnvVars envVars) {
        // Clearing first means a repeated initialize call keeps no keys from an earlier
        // environment.
        environmentVariables.clear();
        for (Map.Entry<String, String> item : envVars.entrySet()) {
            environmentVariables.put(item.getKey(), item.getValue());
        }
    }

    private List<String> findInternalVariables(String baseString) {
        List<String> result = new ArrayList<String>();
        // we should not do anything with a null string
        if (baseString == null) {
            return result;
        }
        int startPosition = baseString.indexOf(ENV_VAR_PREFIX);
        // Scans left to right, so "a${X}b${Y}" yields ["X", "Y"]. An unclosed "${" ends the scan,
        // and "${A${B}}" yields the single name "A${B".
        while (startPosition >= 0) {
            int finishPosition = baseString.indexOf(ENV_VAR_POSTFIX, startPosition);
            if (finishPosition == INCORRECT_POSITION) {
                break;
            }
            startPosition += ENV_VAR_PREFIX.length();
            String variableName = baseString.substring(startPosition, finishPosition);
            result.add(variableName);
            startPosition = baseString.indexOf(ENV_VAR_PREFIX, finishPosition);
        }
        return result;
    }

    public String decodeEnvVariables(String baseString) {
        // A null input yields no names, so null is returned unchanged.
        List<String> internalVariables = findInternalVariables(baseString);
        for (String variableName : internalVariables) {
            // Unknown names stay in the text as written. Each replace swaps every occurrence, so a
            // repeated name does no harm. A value containing ${B} is expanded as well if B comes
            // later in the list.
            if (!environmentVariables.containsKey(variableName)) {
                continue;
            }
            String key = ENV_VAR_PREFIX + variableName + ENV_VAR_POSTFIX;
            String value = environmentVariables.get(variableName);
            baseString = baseString.replace(key, value);
        }
        return baseString;
    }

    /**
     * Do the same work as the non-static method decodeEnvVariables .
     *
     * @param baseString - Base string that might contain environment variables in the text
     * @param envVars - Map of all environment variables from a Jenkins job
     * @return New string with already replaced quasi-variables.
     */
    public static String decodeEnvVariables(String baseString, EnvVars envVars) {
        // A fresh instance per call, so no environment is shared between calls.
        EnvironmentTools environmentTools = new EnvironmentTools();
        environmentTools.initialize(envVars);
        return environmentTools.decodeEnvVariables(baseString);
    }
}

/*
 * Routes console output and process exit through one place. Messages go to standard output, and
 * errors go to standard error with an optional --help hint. Both exit methods end the JVM through
 * System.exit with the given code.
 */
package com.welvitro.virtservercli.tools;

public class CommonTools {
    public static void printMessage(String message) {
        System.out.println(message);
    }

    public static void exit(int exitCode) {
        System.exit(exitCode);
    }

    public static void exitWithMessage(int exitCode, String message) {
        System.out.println(message);
        exit(exitCode);
    }

    public static void exitWithErrorMessage(int exitCode, String errorMessage, boolean printHint) {
        System.err.println(errorMessage);
        if (printHint) {
            System.err.println("Command failed. For details see --help");
        }
        exit(exitCode);
    }
}

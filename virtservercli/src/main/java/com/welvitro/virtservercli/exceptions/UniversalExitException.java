package com.welvitro.virtservercli.exceptions;

/**
 * Ends a command: VirtServerCLI prints the message and exits with the code, adding the --help
 * hint when asked to.
 */
public class UniversalExitException extends Exception {
    private final int code;
    private final boolean printCommandErrorHint;

    public UniversalExitException(int code, String message, boolean printCommandErrorHint) {
        super(message);
        this.code = code;
        this.printCommandErrorHint = printCommandErrorHint;
    }

    public int getCode() {
        return code;
    }

    public boolean isPrintCommandErrorHint() {
        return printCommandErrorHint;
    }
}

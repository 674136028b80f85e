package com.welvitro.virtservercli.commands;

/**
 * The server's JSON error body, {"message": ...}.
 */
public class ErrorResponse {
    private String message;

    public String getMessage() {
        return message;
    }
}

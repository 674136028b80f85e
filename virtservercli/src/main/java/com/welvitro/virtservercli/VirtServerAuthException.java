package com.welvitro.virtservercli;

/**
 * The server refused the session.
 */
public class VirtServerAuthException extends Exception {
    public VirtServerAuthException(String message) {
        super(message);
    }
}

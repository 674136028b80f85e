package com.welvitro.virtservercli;

/**
 * The project file holds no virt of the given name.
 */
public class VirtNotFoundException extends Exception {
    public VirtNotFoundException(String message) {
        super(message);
    }
}

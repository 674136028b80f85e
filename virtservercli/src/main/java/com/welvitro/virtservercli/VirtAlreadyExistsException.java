package com.welvitro.virtservercli;

/**
 * A virt of that name is deployed already and no replace was asked for.
 */
public class VirtAlreadyExistsException extends Exception {
}

/*
 * Carries only a message, so callers can catch this case apart from other ScalesException kinds.
 */
package ru.vallera.pos.scales.exception;

public class ScalesErrorException extends ScalesException {

    public ScalesErrorException(String message) {
        super(message);
    }
}

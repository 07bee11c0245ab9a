/*
 * Carries only a message, so callers can catch this case apart from other ScalesException kinds.
 */
package ru.vallera.pos.scales.exception;

public class ScalesConnectionException extends ScalesException {

    public ScalesConnectionException(String message) {
        super(message);
    }
}

/*
 * Base of the scales exceptions; as a CashException, host handlers for CashException also catch
 * it.
 */
package ru.vallera.pos.scales.exception;

import ru.vallera.pos.CashException;

public class ScalesException extends CashException {

    public ScalesException(String message) {
        super(message);
    }
}

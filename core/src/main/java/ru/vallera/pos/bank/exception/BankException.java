/*
 * Base of the bank errors: unchecked as a CashException, carrying a message and optionally a
 * cause.
 */
package ru.vallera.pos.bank.exception;

import ru.vallera.pos.CashException;

public class BankException extends CashException {

    public BankException(String message) {
        super(message);
    }

    public BankException(String message, Throwable cause) {
        super(message, cause);
    }
}

/*
 * Signals that the terminal's port could not be opened, with or without the cause attached.
 */
package ru.vallera.pos.bank.exception;

public class BankOpenPortException extends BankException {

    public BankOpenPortException(String message) {
        super(message);
    }

    public BankOpenPortException(String message, Throwable cause) {
        super(message, cause);
    }
}

/*
 * Unchecked base exception for the program's errors; subclasses such as BankException let callers
 * catch by area without throws clauses.
 */
package ru.vallera.pos;

public class CashException extends RuntimeException {

    public CashException(String message) {
        super(message);
    }

    public CashException(String message, Throwable cause) {
        super(message, cause);
    }

    public CashException(Throwable cause) {
        super(cause);
    }
}

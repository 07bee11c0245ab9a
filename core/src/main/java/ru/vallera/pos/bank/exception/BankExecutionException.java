/*
 * Signals that the terminal ran but reported failure, as in a failed day close.
 */
package ru.vallera.pos.bank.exception;

public class BankExecutionException extends BankException {

    public BankExecutionException(String message) {
        super(message);
    }
}

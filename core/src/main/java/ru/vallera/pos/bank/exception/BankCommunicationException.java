/*
 * Signals that the terminal tool could not be run or did not finish in time.
 */
package ru.vallera.pos.bank.exception;

public class BankCommunicationException extends BankException {

    public BankCommunicationException(String message) {
        super(message);
    }
}

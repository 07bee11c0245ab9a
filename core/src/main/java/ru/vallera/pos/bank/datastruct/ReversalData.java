/*
 * Same fields as a refund; its type alone marks the request as a reversal.
 */
package ru.vallera.pos.bank.datastruct;

public class ReversalData extends RefundData {

    public ReversalData(Long amount, Integer currencyCode, String refNumber) {
        super(amount, currencyCode, refNumber);
    }
}

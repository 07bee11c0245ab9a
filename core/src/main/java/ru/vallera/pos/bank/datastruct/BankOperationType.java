/*
 * Names the three payment operations; AbstractFileBasedBank passes one to its hooks and may send a
 * reversal as REFUND.
 */
package ru.vallera.pos.bank.datastruct;

public enum BankOperationType {
    SALE, REFUND, REVERSAL
}

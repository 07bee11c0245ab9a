/*
 * Holds a payment request: amount, currency and an optional card. Refund and reversal requests
 * extend it, so AbstractFileBasedBank handles all three through this type; for example an amount
 * of 12345 is 123.45 roubles.
 */
package ru.vallera.pos.bank.datastruct;

public class SaleData {

    private final Long amount;
    private final Integer currencyCode;
    private final CardData card;

    /**
     * @param amount in minor units (kopecks)
     * @param currencyCode ISO 4217 numeric code, or null for the terminal's own
     * @param card the card as read by the register, or null when the terminal reads it
     */
    public SaleData(Long amount, Integer currencyCode, CardData card) {
        this.amount = amount;
        this.currencyCode = currencyCode;
        this.card = card;
    }

    public Long getAmount() {
        return amount;
    }

    public Integer getCurrencyCode() {
        return currencyCode;
    }

    public CardData getCard() {
        return card;
    }
}

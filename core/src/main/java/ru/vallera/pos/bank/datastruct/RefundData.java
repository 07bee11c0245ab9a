/*
 * Adds the RRN of the sale being refunded to a request; it never carries a card, since the card is
 * always passed up as null.
 */
package ru.vallera.pos.bank.datastruct;

public class RefundData extends SaleData {

    private final String refNumber;

    /**
     * @param refNumber the RRN of the sale
     */
    public RefundData(Long amount, Integer currencyCode, String refNumber) {
        super(amount, currencyCode, null);
        this.refNumber = refNumber;
    }

    public String getRefNumber() {
        return refNumber;
    }
}

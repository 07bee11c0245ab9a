/*
 * Holds a card as the register read it: track 2 data, card number and expiry, which is a month
 * without a day.
 */
package ru.vallera.pos.bank.datastruct;

import java.time.YearMonth;

public class CardData {

    private final String track2;
    private final String cardNumber;
    private final YearMonth expiryDate;

    public CardData(String track2, String cardNumber, YearMonth expiryDate) {
        this.track2 = track2;
        this.cardNumber = cardNumber;
        this.expiryDate = expiryDate;
    }

    public String getTrack2() {
        return track2;
    }

    public String getCardNumber() {
        return cardNumber;
    }

    public YearMonth getExpiryDate() {
        return expiryDate;
    }
}

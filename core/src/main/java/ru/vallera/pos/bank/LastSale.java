/*
 * Remembers one provider's most recent approved sale so a later reversal can be checked against
 * it; saveLastSale replaces it and clear forgets it.
 */
package ru.vallera.pos.bank;

import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import ru.vallera.pos.bank.datastruct.AuthorizationData;
import ru.vallera.pos.bank.datastruct.ReversalData;

/**
 * The last approved sale of one terminal, which it can reverse as its last operation.
 */
public class LastSale {

    private static final Logger log = LoggerFactory.getLogger(LastSale.class);

    private final String provider;
    /**
     * Null until a sale is saved and again after clear.
     */
    private AuthorizationData sale;

    public LastSale(String provider) {
        this.provider = provider;
    }

    public void saveLastSale(AuthorizationData sale) {
        // The sale must not be null, since its RRN is read for the log.
        log.debug("{}: last sale {}", provider, sale.getRefNumber());
        this.sale = sale;
    }

    public void clear() {
        sale = null;
    }

    /**
     * True when the reversal names the remembered sale by its RRN and amount.
     */
    public boolean isLastSale(ReversalData reversal) {
        // Both RRN and amount must match; Objects.equals counts two nulls as equal, and with no
        // remembered sale the answer is always false.
        return sale != null && Objects.equals(sale.getRefNumber(), reversal.getRefNumber())
                && Objects.equals(sale.getAmount(), reversal.getAmount());
    }
}

/*
 * Declares what a terminal plug-in provides: its names, start, the three payment operations that
 * each return the terminal's AuthorizationData, the day close, and the operations listed in menus.
 * The exceptions thrown are unchecked, so the throws clauses document failures rather than force
 * callers to handle them.
 */
package ru.vallera.pos.bank;

import java.util.List;

import ru.vallera.pos.CashException;
import ru.vallera.pos.bank.datastruct.AuthorizationData;
import ru.vallera.pos.bank.datastruct.BankOperation;
import ru.vallera.pos.bank.datastruct.RefundData;
import ru.vallera.pos.bank.datastruct.ReversalData;
import ru.vallera.pos.bank.datastruct.SaleData;
import ru.vallera.pos.bank.exception.BankException;

/**
 * The bank terminal plug-in contract that the host calls.
 */
public interface Bank {

    String getReadableName();

    String getProvider();

    /**
     * Tells the host whether to look for the terminal automatically.
     */
    boolean isSearchable();

    void start() throws CashException;

    AuthorizationData sale(SaleData saleData) throws BankException;

    AuthorizationData refund(RefundData refundData) throws BankException;

    AuthorizationData reversal(ReversalData reversalData) throws BankException;

    /**
     * Closes the day on the terminal and gives its slips.
     */
    List<List<String>> dailyLog() throws BankException;

    List<? extends BankOperation> getAvailableServiceOperations();

    List<? extends BankOperation> getAvailableOperations();
}

/*
 * Carries the terminal's answer to a sale, refund or reversal: fields fixed from the reply at
 * construction, plus the operation code and slips that plug-ins set afterwards.
 */
package ru.vallera.pos.bank.datastruct;

import java.util.List;

/**
 * The terminal's answer to one operation.
 */
public class AuthorizationData {

    /**
     * True when approved, as toString shows.
     */
    private final boolean status;
    /**
     * Has no getter; it appears only in toString.
     */
    private final String responseCode;
    private final String message;
    private final String authCode;
    private final String refNumber;
    /**
     * AbstractFileBasedBank fills this from the request's amount, not from the terminal's reply.
     */
    private final Long amount;
    private long operationCode;
    /**
     * Starts as an empty unmodifiable list, so getSlips gives null only if setSlips was given
     * null; each inner list holds one slip's lines.
     */
    private List<List<String>> slips = List.of();

    public AuthorizationData(boolean status, String responseCode, String message, String authCode, String refNumber, Long amount) {
        this.status = status;
        this.responseCode = responseCode;
        this.message = message;
        this.authCode = authCode;
        this.refNumber = refNumber;
        this.amount = amount;
    }

    public boolean isStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }

    public String getAuthCode() {
        return authCode;
    }

    public String getRefNumber() {
        return refNumber;
    }

    public Long getAmount() {
        return amount;
    }

    public long getOperationCode() {
        return operationCode;
    }

    public void setOperationCode(long operationCode) {
        this.operationCode = operationCode;
    }

    public List<List<String>> getSlips() {
        return slips;
    }

    public void setSlips(List<List<String>> slips) {
        this.slips = slips;
    }

    @Override
    public String toString() {
        return (status ? "approved" : "declined") + ": code " + responseCode + ", " + message + ", auth code " + authCode
                + ", RRN " + refNumber + ", amount " + amount + ", operation " + operationCode;
    }
}

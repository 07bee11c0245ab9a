/*
 * Holds the four values of a terminal reply. Subclasses fill the protected fields in parse, and
 * the getters hand them out unchanged. Each subclass decides for itself, in isSuccessful, which
 * replies count as a success.
 */
package ru.vallera.pos.bank.filebased;

import java.util.List;

/**
 * The terminal's answer, read from its response files.
 */
public abstract class ResponseData {

    protected String responseCode;
    protected String message;
    protected String authCode;
    protected String refNumber;

    /**
     * Fills the fields from the lines that readResponseFile gave.
     *
     * @param code the code that getCodeFromExitCode gave
     */
    public abstract void parse(String code, List<String> lines);

    /**
     * Only meaningful after parse has run; before that every field is still null.
     */
    public abstract boolean isSuccessful();

    public String getResponseCode() {
        return responseCode;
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
}

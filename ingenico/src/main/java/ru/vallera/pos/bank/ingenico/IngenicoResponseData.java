/*
 * Maps the reply lines by position and counts only the code 000 as success.
 */
package ru.vallera.pos.bank.ingenico;

import java.time.format.DateTimeFormatter;
import java.util.List;

import ru.vallera.pos.bank.filebased.ResponseData;

/**
 * The terminal's lines: code, card, expiry, authorization code, RRN, message.
 */
public class IngenicoResponseData extends ResponseData {

    /**
     * Card expiry as track 2 holds it.
     */
    public static final DateTimeFormatter TRACK2_DATE_FORMAT = DateTimeFormatter.ofPattern("yyMM");

    private static final String SUCCESS = "000";

    @Override
    public void parse(String code, List<String> lines) {
        // With no lines at all, the process code becomes the response code; every value taken from
        // the lines is trimmed.
        responseCode = lines.isEmpty() ? code : lines.get(0).trim();
        authCode = line(lines, 3);
        refNumber = line(lines, 4);
        message = line(lines, 5);
    }

    private static String line(List<String> lines, int index) {
        // A short reply leaves the later fields null instead of failing; a two-line reply, for
        // example, gives a null authorization code, RRN and message.
        return index < lines.size() ? lines.get(index).trim() : null;
    }

    @Override
    public boolean isSuccessful() {
        // An exact string match, so a null response code is simply unsuccessful.
        return SUCCESS.equals(responseCode);
    }
}

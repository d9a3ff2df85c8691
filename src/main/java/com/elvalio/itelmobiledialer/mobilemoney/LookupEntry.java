/*
 * A code paired with its display name: requestQuote puts the code into the request, and toString
 * gives the spinner the name.
 */
package com.elvalio.itelmobiledialer.mobilemoney;

/**
 * A code with its display name (a country the server serves).
 */
final class LookupEntry {
    private final String code, name;

    LookupEntry(String code, String name) {
        this.code = code;
        this.name = name;
    }

    String getCode() {
        return code;
    }

    String getName() {
        return name;
    }

    /** The spinner shows the name. */
    public String toString() {
        return name;
    }
}

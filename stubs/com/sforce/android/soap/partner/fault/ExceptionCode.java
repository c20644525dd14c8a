/*
 * Stand-in for the Force.com Android toolkit's fault ExceptionCode (the toolkit is not served): the
 * API error code, e.g. INVALID_SESSION_ID.
 */
package com.sforce.android.soap.partner.fault;

public class ExceptionCode {

    private final String value;

    public ExceptionCode(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        return value;
    }
}

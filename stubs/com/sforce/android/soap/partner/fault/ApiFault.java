/*
 * Stand-in for the Force.com Android toolkit's ApiFault (the toolkit is not served): an error the
 * Salesforce API answered, with its code and message.
 */
package com.sforce.android.soap.partner.fault;

public class ApiFault {

    private final ExceptionCode exceptionCode;
    private final String exceptionMessage;

    public ApiFault(String exceptionCode, String exceptionMessage) {
        this.exceptionCode = new ExceptionCode(exceptionCode);
        this.exceptionMessage = exceptionMessage;
    }

    public ExceptionCode getExceptionCode() {
        return exceptionCode;
    }

    public String getExceptionMessage() {
        return exceptionMessage;
    }

    @Override
    public String toString() {
        return exceptionCode + ": " + exceptionMessage;
    }
}

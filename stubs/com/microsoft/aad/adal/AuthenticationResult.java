/*
 * Stand-in for com.microsoft.aad.adal.AuthenticationResult (ADAL is not served): the authorization
 * code of a finished sign-in.
 */
package com.microsoft.aad.adal;

public class AuthenticationResult {
    private final String authCode;

    public AuthenticationResult(String authCode) {
        this.authCode = authCode;
    }

    public String getAuthCode() {
        return authCode;
    }
}

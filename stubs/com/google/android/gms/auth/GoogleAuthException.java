/* Stand-in for play-services-auth-base's GoogleAuthException, which google-api-client-android catches. */
package com.google.android.gms.auth;

public class GoogleAuthException extends Exception {
    public GoogleAuthException(String message) {
        super(message);
    }
}

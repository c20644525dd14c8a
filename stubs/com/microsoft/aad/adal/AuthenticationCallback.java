/*
 * Stand-in for com.microsoft.aad.adal.AuthenticationCallback (ADAL is not served by a registry reached
 * here): the result or the error of a sign-in.
 */
package com.microsoft.aad.adal;

public interface AuthenticationCallback<T> {
    void onSuccess(T result);

    void onError(Exception exc);
}

/*
 * Stand-in for play-services-auth-base's GoogleAuthUtil (its tokens come from Google Play services),
 * called by google-api-client-android's GoogleAccountCredential: an access token for a Google account
 * on the device, which the Drive replacement (stubs/replacement/DriveApi) takes as it is.
 */
package com.google.android.gms.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import java.io.IOException;

public final class GoogleAuthUtil {

    private GoogleAuthUtil() {
    }

    /** scope is "oauth2:" and the scopes; an account not on the device is refused. */
    public static String getToken(Context context, String accountName, String scope) throws IOException, GoogleAuthException {
        for (Account account : AccountManager.get(context).getAccountsByType("com.google")) {
            if (account.name.equals(accountName)) return "signin-standin." + accountName;
        }
        throw new GoogleAuthException("BadUsername");
    }

    /** Tokens are not cached here, so there is nothing to clear. */
    public static void clearToken(Context context, String token) {
    }
}

/*
 * Stand-in for com.microsoft.aad.adal.AuthenticationContext (ADAL is not served; the Microsoft
 * sign-in service is not rebuilt). No prompt is shown: the user is taken to sign in as the required
 * account, and the callback gets, on the main thread, a result whose authorization code is that
 * account's address (the code the CircleBack replacement redeems, see CircleBackApi.addOAuthCode),
 * or a cancel when no account is named.
 */
package com.microsoft.aad.adal;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

public class AuthenticationContext {

    public AuthenticationContext(Context appContext, String authority, boolean validateAuthority, Object tokenCacheStore) {
    }

    public void acquireToken(Activity activity, String[] scopes, String[] additionalScopes, String clientId,
                             String redirectUri, UserIdentifier userId, PromptBehavior prompt,
                             String extraQueryParameters, final AuthenticationCallback<AuthenticationResult> callback) {
        final String account = userId == null ? null : userId.getId();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (account == null || account.isEmpty()) {
                    callback.onError(new Exception("User cancelled the flow"));
                } else {
                    callback.onSuccess(new AuthenticationResult(account));
                }
            }
        });
    }

    /** The prompt's result would arrive here; the stand-in shows none. */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}

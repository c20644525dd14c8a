/*
 * Stand-in for the Google Sign-In client (play-services-auth needs Google Play services). There is
 * no account picker: the sign-in intent already names the device's first Google account, and that
 * intent handed back as the activity result signs it in (see GoogleSignIn).
 */
package com.google.android.gms.auth.api.signin;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;

public class GoogleSignInClient {

    private final Context context;
    private final GoogleSignInOptions options;

    GoogleSignInClient(Context context, GoogleSignInOptions options) {
        this.context = context;
        this.options = options;
    }

    /** Without a Google account on the device the intent names none, and the sign-in fails. */
    public Intent getSignInIntent() {
        Intent intent = new Intent(GoogleSignIn.ACTION_SIGN_IN);
        Account[] accounts = AccountManager.get(context).getAccountsByType(GoogleSignInAccount.ACCOUNT_TYPE);
        if (accounts.length > 0) {
            Account account = accounts[0];
            intent.putExtra(GoogleSignIn.EXTRA_ACCOUNT,
                    new GoogleSignInAccount(account.name, options.requestEmail ? account.name : null, options.scopes));
        }
        return intent;
    }
}

/*
 * Stand-in for Google Sign-In (play-services-auth signs in through Google Play services, which is not
 * here): the account a sign-in intent names is signed in when that intent comes back as the result,
 * and it is kept in the app's preferences as the last signed-in account.
 */
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class GoogleSignIn {

    static final String ACTION_SIGN_IN = "com.google.android.gms.auth.api.signin.SIGN_IN";
    static final String EXTRA_ACCOUNT = "signInAccount";
    private static final String PREFERENCES = "google_sign_in";

    /** The application of the last getClient, where a sign-in coming back is kept. */
    private static Context signInContext;

    private GoogleSignIn() {
    }

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        signInContext = activity.getApplicationContext();
        return new GoogleSignInClient(activity, options);
    }

    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        String name = preferences.getString("account", null);
        if (name == null) return null;
        String scopes = preferences.getString("scopes", "");
        List<String> scopeUris = scopes.isEmpty() ? new ArrayList<String>() : Arrays.asList(scopes.split(" "));
        return GoogleSignInAccount.of(name, preferences.getString("email", null), scopeUris);
    }

    /** A missing result (the sign-in was cancelled) or one naming no account fails as cancelled. */
    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        GoogleSignInAccount account = data == null ? null : data.<GoogleSignInAccount>getParcelableExtra(EXTRA_ACCOUNT);
        if (account == null) return Tasks.forException(new ApiException(Status.RESULT_CANCELED));
        if (signInContext != null) {
            signInContext.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit()
                    .putString("account", account.getAccount().name)
                    .putString("email", account.getEmail())
                    .putString("scopes", String.join(" ", account.scopeUris()))
                    .commit();
        }
        return Tasks.forResult(account);
    }
}

/*
 * Stand-in for a signed-in Google account (play-services-auth needs Google Play services): the
 * device account's name, its e-mail address when it was asked for, and the granted scopes.
 */
package com.google.android.gms.auth.api.signin;

import android.accounts.Account;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.api.Scope;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class GoogleSignInAccount implements Parcelable {

    static final String ACCOUNT_TYPE = "com.google";

    private final String accountName;
    private final String email;
    private final Set<Scope> grantedScopes;

    GoogleSignInAccount(String accountName, String email, Set<Scope> grantedScopes) {
        this.accountName = accountName;
        this.email = email;
        this.grantedScopes = Collections.unmodifiableSet(new LinkedHashSet<>(grantedScopes));
    }

    /** The address, or null when the sign-in did not ask for it (requestEmail). */
    public String getEmail() {
        return email;
    }

    /**
     * This stub builds the account from the device account's name even when no e-mail was
     * requested; Google's library returns null from getAccount in that case.
     */
    public Account getAccount() {
        return new Account(accountName, ACCOUNT_TYPE);
    }

    public Set<Scope> getGrantedScopes() {
        return grantedScopes;
    }

    List<String> scopeUris() {
        List<String> uris = new ArrayList<>();
        for (Scope scope : grantedScopes) uris.add(scope.getScopeUri());
        return uris;
    }

    static GoogleSignInAccount of(String accountName, String email, List<String> scopeUris) {
        Set<Scope> scopes = new LinkedHashSet<>();
        for (String uri : scopeUris) scopes.add(new Scope(uri));
        return new GoogleSignInAccount(accountName, email, scopes);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(accountName);
        dest.writeString(email);
        dest.writeStringList(scopeUris());
    }

    public static final Creator<GoogleSignInAccount> CREATOR = new Creator<GoogleSignInAccount>() {
        @Override
        public GoogleSignInAccount createFromParcel(Parcel source) {
            String accountName = source.readString();
            String email = source.readString();
            List<String> scopeUris = new ArrayList<>();
            source.readStringList(scopeUris);
            return of(accountName, email, scopeUris);
        }

        @Override
        public GoogleSignInAccount[] newArray(int size) {
            return new GoogleSignInAccount[size];
        }
    };
}

/*
 * Stand-in for com.microsoft.aad.adal.UserIdentifier (ADAL is not served): the account a sign-in is
 * tied to.
 */
package com.microsoft.aad.adal;

public class UserIdentifier {
    public enum UserIdentifierType {
        RequiredDisplayableId
    }

    private final String id;

    public UserIdentifier(String id, UserIdentifierType type) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}

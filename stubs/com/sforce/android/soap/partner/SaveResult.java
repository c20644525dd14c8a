/*
 * Stand-in for the Force.com Android toolkit's SaveResult (the toolkit is not served): the id of a
 * record a create or update saved.
 */
package com.sforce.android.soap.partner;

public class SaveResult {

    private final String id;

    public SaveResult(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }
}

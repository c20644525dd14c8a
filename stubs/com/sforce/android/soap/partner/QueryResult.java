/*
 * Stand-in for the Force.com Android toolkit's QueryResult (the toolkit is not served): one page of
 * query rows, whether more follow and the locator that fetches them (Salesforce.queryMore).
 */
package com.sforce.android.soap.partner;

import com.sforce.android.soap.partner.sobject.SObject;

import java.util.List;

public class QueryResult {

    private final List<SObject> records;
    private final boolean done;
    private final String queryLocator;

    public QueryResult(List<SObject> records, boolean done, String queryLocator) {
        this.records = records;
        this.done = done;
        this.queryLocator = queryLocator;
    }

    public List<SObject> getRecords() {
        return records;
    }

    public boolean isDone() {
        return done;
    }

    public String getQueryLocator() {
        return queryLocator;
    }
}

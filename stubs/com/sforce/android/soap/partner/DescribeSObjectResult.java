/*
 * Stand-in for the Force.com Android toolkit's DescribeSObjectResult as the app's copy shaped it
 * (the toolkit is not served): one SObject per field, with lower-case keys (name, label, type,
 * createable, updateable, nillable, custom, defaultedoncreate and, when set, controllername,
 * defaultvalueformula, picklistvalues 'a'||'b' and, for dependent picklists, picklistvalidfor),
 * and one SObject per record type (recordtypeid, name, available, defaultrecordtypemapping).
 */
package com.sforce.android.soap.partner;

import com.sforce.android.soap.partner.sobject.SObject;

import java.util.ArrayList;
import java.util.List;

public class DescribeSObjectResult {

    private final List<SObject> records;
    private final ArrayList<SObject> recordTypeInfos;

    public DescribeSObjectResult(List<SObject> records, ArrayList<SObject> recordTypeInfos) {
        this.records = records;
        this.recordTypeInfos = recordTypeInfos;
    }

    public List<SObject> getRecords() {
        return records;
    }

    public ArrayList<SObject> getRecordTypeInfos() {
        return recordTypeInfos;
    }
}

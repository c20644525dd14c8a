/*
 * Stand-in for the Force.com Android toolkit's SObject as the app's copy shaped it (the toolkit is
 * not served): a record's type, id and a live field map. Rows the server returns have lower-case
 * keys; getField looks a name up in any case.
 */
package com.sforce.android.soap.partner.sobject;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class SObject implements Serializable {

    private String type;
    private String id;
    private HashMap<String, String> fields = new HashMap<>();

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    /** The id set with setId, else the row's "id" field. */
    public String getId() {
        return id != null ? id : getField("Id");
    }

    public void setId(String id) {
        this.id = id;
    }

    public HashMap<String, String> getFields() {
        return fields;
    }

    public void setFields(HashMap<String, String> fields) {
        this.fields = fields;
    }

    public String getField(String name) {
        String lower = name.toLowerCase(Locale.US);
        if (fields.containsKey(lower)) return fields.get(lower);
        for (Map.Entry<String, String> e : fields.entrySet()) {
            if (e.getKey().equalsIgnoreCase(name)) return e.getValue();
        }
        return null;
    }

    public void setField(String name, String value) {
        fields.put(name.toLowerCase(Locale.US), value);
    }

    public void setFieldWithCasing(String name, String value) {
        fields.put(name, value);
    }

    @Override
    public String toString() {
        return "SObject{type=" + type + ", id=" + id + ", fields=" + fields + "}";
    }
}

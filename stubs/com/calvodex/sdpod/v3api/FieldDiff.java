// Stand-in for the help desk platform's V3 API FieldDiff: only the members this code calls.
package com.calvodex.sdpod.v3api;

/** A field whose value differs between the stored bean and the new one. */
public class FieldDiff {
    private final String fieldName;
    private final Object oldValue;
    private final Object newValue;

    public FieldDiff(String fieldName, Object oldValue, Object newValue) {
        this.fieldName = fieldName;
        this.oldValue = oldValue;
        this.newValue = newValue;
    }

    public String getFieldName() {
        return fieldName;
    }

    public String getFieldOrColName() {
        return getFieldName();
    }

    public Object getOldValue() {
        return oldValue;
    }

    public Object getNewValue() {
        return newValue;
    }
}

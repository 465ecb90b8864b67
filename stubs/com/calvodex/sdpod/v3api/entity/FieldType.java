// Stand-in for the help desk platform's V3 API FieldType: only the members this code calls.
package com.calvodex.sdpod.v3api.entity;

/** The kinds of field values: text, a date-time, or a reference to another entity. */
public enum FieldType {
    STRING, DATETIME, REFERED_FIELD
}

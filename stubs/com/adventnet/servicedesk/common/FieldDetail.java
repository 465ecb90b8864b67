// Stand-in for the help desk platform's FieldDetail: only the members this code calls.
package com.adventnet.servicedesk.common;

import java.util.ArrayList;
import java.util.Comparator;

/** One field of a request form: its name, value, options, kind and place on the form (-1 hidden). */
public class FieldDetail {
    /** Orders fields by their place on the form. */
    public static final Comparator<FieldDetail> FIELD_POSITION_ASC = Comparator.comparingInt(FieldDetail::getPosition);

    private String name;
    private Object value;
    private ArrayList allowedValues;
    private boolean isUDF;
    private String majorType;
    private String displayName;
    private String type;
    private boolean mandatory;
    private int position;

    public FieldDetail(String name, Object value, String majorType, String displayName, int position) {
        this.name = name;
        this.value = value;
        this.majorType = majorType;
        this.displayName = displayName;
        this.position = position;
    }

    public String getName() {
        return name;
    }

    public Object getValue() {
        return value;
    }

    public ArrayList getAllowedValues() {
        return allowedValues;
    }

    public void setAllowedValues(ArrayList allowedValues) {
        this.allowedValues = allowedValues;
    }

    public boolean getIsUDF() {
        return isUDF;
    }

    public void setIsUDF(boolean isUDF) {
        this.isUDF = isUDF;
    }

    public String getMajorType() {
        return majorType;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public boolean getMandatory() {
        return mandatory;
    }

    public void setMandatory(boolean mandatory) {
        this.mandatory = mandatory;
    }

    public int getPosition() {
        return position;
    }
}

// Stand-in for the help desk platform's POUtil: only the members this code calls.
package com.adventnet.servicedesk.purchase.util;

import java.util.Hashtable;

/** Purchase helpers: an organisation's address as text. */
public class POUtil {

    /** The address parts of the organisation (DOOR_NO, STREET, LANDMARK, CITY, STATE, POSTALCODE, COUNTRY), those it has, joined by the separator. */
    public Object getOrgAddress(Hashtable org, String separator) {
        StringBuilder address = new StringBuilder();
        for (String part : new String[]{"DOOR_NO", "STREET", "LANDMARK", "CITY", "STATE", "POSTALCODE", "COUNTRY"}) {
            Object value = org.get(part);
            if (value != null && !value.toString().trim().isEmpty()) {
                address.append(address.length() == 0 ? "" : separator).append(value);
            }
        }
        return address.toString();
    }

    /** The value, or "" for none. */
    public Object checkEmptyValue(Object value) {
        return (value == null) ? "" : value;
    }
}

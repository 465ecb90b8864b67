// Stand-in for the help desk platform's AlphabeticSortImpl: only the members this code calls.
package com.adventnet.servicedesk.common;

import java.util.Comparator;

/** Orders keys by their text, ignoring case (the same text in other cases by its own order). */
public class AlphabeticSortImpl implements Comparator<Object> {

    public int compare(Object first, Object second) {
        int order = String.valueOf(first).compareToIgnoreCase(String.valueOf(second));
        return (order != 0) ? order : String.valueOf(first).compareTo(String.valueOf(second));
    }
}

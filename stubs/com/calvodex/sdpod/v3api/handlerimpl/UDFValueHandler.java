// Stand-in for the help desk platform's V3 UDFValueHandler: only the members this code calls.
package com.calvodex.sdpod.v3api.handlerimpl;

import com.calvodex.sdpod.v3api.entity.Field;

import java.util.LinkedHashMap;
import java.util.Map;

/** The additional fields inside a holder field: none is configured in this install. */
public class UDFValueHandler {

    public static Map<String, Field> getDynamicFields(Field holder) {
        return new LinkedHashMap<>();
    }
}

// Stand-in for the help desk platform's UserImportUtil: only the members this code calls.
package com.calvodex.servicedesk.utils;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.text.SimpleDateFormat;

/**
 * Values of imported user-defined fields: a date field (udf_date_*) takes milliseconds from the
 * directory's date format, or from an AD time (a number: 100-nanosecond intervals since 1601, as
 * accountExpires holds it; ADUtil.convertToDateFormat); a number field its number.
 */
public class UserImportUtil {
    public static Object getProperValueForUDF(String udfName, String value, String importFrom) throws Exception {
        if (udfName.startsWith("udf_date") && "AD".equals(importFrom) && value.matches("\\d+")) {
            return com.adventnet.servicedesk.setup.util.ADUtil.getInstance().convertToDateFormat(value);
        }
        if (udfName.startsWith("udf_date")) {
            return String.valueOf(new SimpleDateFormat(ServiceDeskUtil.getInstance().getADFieldDateFormat()).parse(value).getTime());
        }
        if (udfName.startsWith("udf_long") || udfName.startsWith("udf_double")) {
            return udfName.startsWith("udf_long") ? (Object) Long.valueOf(value.trim()) : (Object) Double.valueOf(value.trim());
        }
        return value;
    }
}

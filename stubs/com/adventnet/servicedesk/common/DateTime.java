// Stand-in for the help desk platform's DateTime: only the members this code calls.
package com.adventnet.servicedesk.common;

import java.text.SimpleDateFormat;

/** Dates as text and as epoch milliseconds, in the server's time zone. */
public class DateTime {

    /** The epoch milliseconds as text of the pattern. */
    public static String longdateToString(long date, String pattern) {
        return new SimpleDateFormat(pattern).format(new java.util.Date(date));
    }

    /** The text read with the pattern, as epoch milliseconds. */
    public static Long dateInLong(String date, String pattern) throws Exception {
        return new SimpleDateFormat(pattern).parse(date).getTime();
    }
}

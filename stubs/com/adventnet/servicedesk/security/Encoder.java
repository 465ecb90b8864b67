// Stand-in for the help desk platform's Encoder: only the members this code calls.
package com.adventnet.servicedesk.security;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class Encoder {
    /** The text of a value stored in Base64 (null stays null). */
    public static String convertFromBase(String value) {
        return (value == null) ? null : new String(Base64.getDecoder().decode(value), StandardCharsets.UTF_8);
    }
}

// Stand-in for the help desk platform's CommonUtil (com.calvodex): only the members this code calls.
package com.calvodex.servicedesk.utils;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class CommonUtil {
    private static CommonUtil instance = null;

    public static synchronized CommonUtil getInstance() {
        if (instance == null) {
            instance = new CommonUtil();
        }
        return instance;
    }

    /** Writes the text as the file, making its folder first. */
    public void writeFile(String file, String data, String dir) throws Exception {
        new File(dir).mkdirs();
        Files.write(new File(file).toPath(), data.getBytes(StandardCharsets.UTF_8));
    }

    /** The number with at most two decimals ("" for none or not a number). */
    public String getDoubleAsString(Double value) {
        return (value == null || value.isNaN() || value.isInfinite()) ? "" : new java.math.BigDecimal(value).setScale(2, java.math.RoundingMode.HALF_UP).stripTrailingZeros().toPlainString();
    }
}

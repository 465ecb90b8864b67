// Stand-in for the framework's TableArchiverUtil: only the members this code calls.
package com.adventnet.db.archive;

import com.adventnet.db.persistence.metadata.MetaDataException;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;

/** Archive tables hold the archived rows of a table under the name Arc_<table>. */
public class TableArchiverUtil {
    private static final String PREFIX = "Arc_";

    public static boolean isArchiveTableExists(String tableName) throws MetaDataException {
        return tableName.regionMatches(true, 0, PREFIX, 0, PREFIX.length())
                && MetaDataUtil.getTableDefinitionByName(getActualTable(tableName)) != null;
    }

    public static String getActualTable(String tableName) {
        return tableName.substring(PREFIX.length());
    }
}

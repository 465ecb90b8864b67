// Stand-in for the help desk platform's help-desk-scoped DataAccessUtil: only the members this code calls.
package com.calvodex.sdpod.v3api.utils;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;

import java.sql.Connection;

/**
 * Data access within the current help desk (MDHThreadLocal): reads, updates and deletes of a
 * table with a HELPDESKID column are limited to that help desk's rows.
 */
public class DataAccessUtil {
    private static DataAccessUtil instance = null;

    public static synchronized DataAccessUtil getInstance() {
        if (instance == null) {
            instance = new DataAccessUtil();
        }
        return instance;
    }

    /** The criteria, and the current help desk's rows of the table where it keeps them apart. */
    private static Criteria scoped(String tableName, Criteria criteria) throws Exception {
        return scoped(tableName, tableName, criteria);
    }

    private static Criteria scoped(String tableName, String alias, Criteria criteria) throws Exception {
        Long helpdesk = com.calvodex.mdh.MDHThreadLocal.getHelpdesk();
        if (helpdesk == null) {
            return criteria;
        }
        try (Connection conn = RelationalAPI.getInstance().getConnection()) {
            if (!RelationalAPI.getInstance().getColumnNames(conn, tableName).contains("HELPDESKID")) {
                return criteria;
            }
        }
        Criteria own = new Criteria(Column.getColumn(alias, "HELPDESKID"), helpdesk, Criteria.EQUAL);
        return (criteria == null) ? own : criteria.and(own);
    }

    public DataObject get(SelectQuery query) throws Exception {
        query.setCriteria(scoped(query.getTableList().get(0).getTableName(), query.getTableList().get(0).getTableAlias(), query.getCriteria()));
        return DataAccess.get(query);
    }

    public DataObject get(String tableName, Criteria criteria) throws Exception {
        return DataAccess.get(tableName, scoped(tableName, criteria));
    }

    public int update(UpdateQuery query) throws Exception {
        query.setCriteria(scoped(query.getTableName(), query.getCriteria()));
        return DataAccess.update(query);
    }

    public DataObject update(DataObject dataObject) throws Exception {
        return DataAccess.update(dataObject);
    }

    public DataObject add(DataObject dataObject) throws Exception {
        return DataAccess.add(dataObject);
    }

    public int delete(Criteria criteria) throws Exception {
        return DataAccess.delete(scoped(criteria.getTableName(), criteria));
    }

    public DataObject constructDataObject() {
        return DataAccess.constructDataObject();
    }
}

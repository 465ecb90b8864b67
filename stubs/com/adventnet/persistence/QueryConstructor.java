// Stand-in for the persistence framework's QueryConstructor: only the members this code calls.
package com.adventnet.persistence;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;

import java.util.ArrayList;
import java.util.List;

public class QueryConstructor {

    /** The given columns of the table's rows that meet the criteria. */
    public static SelectQuery get(String tableName, Criteria criteria, String[] columnNames) {
        SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));
        for (String column : columnNames) {
            query.addSelectColumn(Column.getColumn(tableName, column));
        }
        query.setCriteria(criteria);
        return query;
    }

    /** All columns of the tables, each joined to one before it by a foreign key, where the criteria hold. */
    public static SelectQuery get(List<String> tableNames, Criteria criteria) throws DataAccessException {
        SelectQuery query = new SelectQueryImpl(Table.getTable(tableNames.get(0)));
        List<String> joined = new ArrayList<>();
        joined.add(tableNames.get(0));
        for (String tableName : tableNames.subList(1, tableNames.size())) {
            query.addJoin(DataAccess.joinTo(joined, tableName, 2));
            joined.add(tableName);
        }
        for (String tableName : tableNames) {
            query.addSelectColumn(Column.getColumn(tableName, "*"));
        }
        query.setCriteria(criteria);
        return query;
    }
}

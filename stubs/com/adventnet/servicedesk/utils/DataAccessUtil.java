// Stand-in for the help desk platform's DataAccessUtil: only the members this code calls.
package com.adventnet.servicedesk.utils;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.internal.UniqueValueHolder;

import java.util.Iterator;

public class DataAccessUtil {
    private static DataAccessUtil instance = null;

    public static synchronized DataAccessUtil getInstance() {
        if (instance == null) {
            instance = new DataAccessUtil();
        }
        return instance;
    }

    public DataObject get(SelectQuery query) throws DataAccessException {
        return DataAccess.get(query);
    }

    public DataObject get(String tableName, Criteria criteria) throws DataAccessException {
        return DataAccess.get(tableName, criteria);
    }

    public DataObject constructDataObject() {
        return DataAccess.constructDataObject();
    }

    public int delete(Criteria criteria) throws DataAccessException {
        return DataAccess.delete(criteria);
    }

    public DataObject update(DataObject dataObject) throws DataAccessException {
        return DataAccess.update(dataObject);
    }

    public int update(UpdateQuery query) throws DataAccessException {
        return DataAccess.update(query);
    }

    public DataObject add(DataObject dataObject) throws DataAccessException {
        return DataAccess.add(dataObject);
    }

    /** Gives each new row's generated keys their values now (from the tables' sequences), before the rows are written. */
    public void fillGeneratedValues(DataObject dataObject) throws DataAccessException {
        for (Object tableName : dataObject.getTableNames()) {
            Iterator rows = dataObject.getRows((String) tableName);
            while (rows.hasNext()) {
                Row row = (Row) rows.next();
                for (Object column : row.getColumns()) {
                    Object value = row.get((String) column);
                    if (value instanceof UniqueValueHolder && ((UniqueValueHolder) value).getValue() == null) {
                        String[] key = RelationalAPI.getInstance().nextGeneratedValue(((UniqueValueHolder) value).getTableName());
                        if (key != null && key[0].equalsIgnoreCase(((UniqueValueHolder) value).getColumnName())) {
                            ((UniqueValueHolder) value).setValue(Long.valueOf(key[1]));
                            row.set((String) column, Long.valueOf(key[1]));
                        }
                    }
                }
            }
        }
    }

    public int delete(com.adventnet.persistence.Row row) throws DataAccessException {
        return DataAccess.delete(row);
    }
}

// Stand-in for the persistence framework's UpdateQuery: only the members this code calls.
package com.adventnet.ds.query;

import java.util.Map;

public interface UpdateQuery extends Query {
    String getTableName();

    Map<String, Object> getUpdateColumns();

    Criteria getCriteria();

    void setUpdateColumn(String columnName, Object value);

    void setCriteria(Criteria criteria);
}

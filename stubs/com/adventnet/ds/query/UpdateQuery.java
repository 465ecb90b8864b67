// Stand-in for the persistence framework's UpdateQuery: only the members this code calls.
package com.adventnet.ds.query;

import java.util.List;
import java.util.Map;

public interface UpdateQuery extends Query {
    String getTableName();

    void setUpdateColumn(String columnName, Object value);

    void setCriteria(Criteria criteria);

    void addJoin(Join join);

    Map<String, Object> getUpdateColumns();

    Criteria getCriteria();

    List<Join> getJoins();
}

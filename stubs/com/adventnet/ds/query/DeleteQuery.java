// Stand-in for the persistence framework's DeleteQuery: only the members this code calls.
package com.adventnet.ds.query;

public interface DeleteQuery extends Query {
    String getTableName();

    void setCriteria(Criteria criteria);

    Criteria getCriteria();
}

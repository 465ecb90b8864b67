// Stand-in for the persistence framework's Persistence bean interface: only the members this code calls.
package com.adventnet.persistence;

import com.adventnet.ds.query.AlterTableQuery;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.UpdateQuery;

import java.util.List;

public interface Persistence {
    DataObject add(DataObject dataObject) throws DataAccessException;

    DataObject update(DataObject dataObject) throws DataAccessException;

    int update(UpdateQuery query) throws DataAccessException;

    int delete(Criteria criteria) throws DataAccessException;

    int delete(Row row) throws DataAccessException;

    DataObject constructDataObject() throws DataAccessException;

    DataObject get(String tableName, Row instance) throws DataAccessException;

    DataObject get(String tableName, List instances) throws DataAccessException;

    DataObject get(String tableName, Criteria criteria) throws DataAccessException;

    DataObject get(List tableNames, Criteria criteria) throws DataAccessException;

    DataObject get(List tableNames, List instances) throws DataAccessException;

    DataObject get(List tableNames, Row instance) throws DataAccessException;

    DataObject get(List tableNames, List optionalTableNames, Criteria criteria) throws DataAccessException;

    DataObject get(SelectQuery query) throws DataAccessException;

    DataObject getForPersonality(String personalityName, Row instance) throws DataAccessException;

    DataObject getForPersonality(String personalityName, Criteria criteria) throws DataAccessException;

    DataObject getForPersonality(String personalityName, List instances) throws DataAccessException;

    void alterTable(AlterTableQuery query) throws DataAccessException;

    void dropTable(String tableName) throws DataAccessException;
}

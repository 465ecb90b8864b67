// Stand-in for the help desk platform's SDPersistenceBeanUtil: only the members this code calls.
package com.calvodex.servicedesk.utils;

import com.adventnet.ds.query.AlterTableQuery;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;

import java.util.List;

/**
 * The platform's persistence beans, all over DataAccess. The read-only one refuses writes. No
 * personalities (named groups of tables) are defined in this install, so asking for one fails.
 */
public class SDPersistenceBeanUtil {
    public static final Persistence PERSISTENCE_WITH_NOTIFICATION = new Bean(false);
    public static final Persistence PERSISTENCE_WITHOUT_NOTIFICATION = new Bean(false);
    public static final Persistence READONLY_PERSISTENCE = new Bean(true);

    private static class Bean implements Persistence {
        private final boolean readOnly;

        Bean(boolean readOnly) {
            this.readOnly = readOnly;
        }

        private void checkWritable() throws DataAccessException {
            if (readOnly) {
                throw new DataAccessException("Read-only persistence cannot write");
            }
        }

        public DataObject add(DataObject dataObject) throws DataAccessException {
            checkWritable();
            return DataAccess.add(dataObject);
        }

        public DataObject update(DataObject dataObject) throws DataAccessException {
            checkWritable();
            return DataAccess.update(dataObject);
        }

        public int update(UpdateQuery query) throws DataAccessException {
            checkWritable();
            return DataAccess.update(query);
        }

        public int delete(Criteria criteria) throws DataAccessException {
            checkWritable();
            return DataAccess.delete(criteria);
        }

        public int delete(Row row) throws DataAccessException {
            checkWritable();
            return DataAccess.delete(row);
        }

        public DataObject constructDataObject() {
            return DataAccess.constructDataObject();
        }

        public DataObject get(String tableName, Row instance) throws DataAccessException {
            return DataAccess.get(tableName, instance);
        }

        public DataObject get(String tableName, List instances) throws DataAccessException {
            return DataAccess.get(tableName, instances);
        }

        public DataObject get(String tableName, Criteria criteria) throws DataAccessException {
            return DataAccess.get(tableName, criteria);
        }

        public DataObject get(List tableNames, Criteria criteria) throws DataAccessException {
            return DataAccess.get(tableNames, criteria);
        }

        public DataObject get(List tableNames, List instances) throws DataAccessException {
            return DataAccess.get(tableNames, instances);
        }

        public DataObject get(List tableNames, Row instance) throws DataAccessException {
            return DataAccess.get(tableNames, instance);
        }

        public DataObject get(List tableNames, List optionalTableNames, Criteria criteria) throws DataAccessException {
            return DataAccess.get(tableNames, optionalTableNames, criteria);
        }

        public DataObject get(SelectQuery query) throws DataAccessException {
            return DataAccess.get(query);
        }

        public DataObject getForPersonality(String personalityName, Row instance) throws DataAccessException {
            throw new DataAccessException("Unknown personality " + personalityName);
        }

        public DataObject getForPersonality(String personalityName, Criteria criteria) throws DataAccessException {
            throw new DataAccessException("Unknown personality " + personalityName);
        }

        public DataObject getForPersonality(String personalityName, List instances) throws DataAccessException {
            throw new DataAccessException("Unknown personality " + personalityName);
        }

        public void alterTable(AlterTableQuery query) throws DataAccessException {
            throw new DataAccessException("No schema change can be described yet: " + query);
        }

        public void dropTable(String tableName) throws DataAccessException {
            checkWritable();
            DataAccess.dropTable(tableName);
        }
    }
}

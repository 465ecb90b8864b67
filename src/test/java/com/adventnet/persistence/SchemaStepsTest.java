/*
 * Tests schema-migration steps against the test database that the static sql helper reaches. It
 * covers a password-hash default switch and its revert, a JDBC driver conf rewrite with a backup,
 * unique-key recreation under metadata names, and removal of unique keys that repeat a primary
 * key. The SQL Server tests first call useMssql, which points the persistence config at mssql,
 * injects an adapter and generator into ConstraintHandler's static fields and builds two linked
 * tables; they then check the statement strings left in MssqlDBAdapter.STATEMENTS. Each test
 * builds its own HATestHome in the JUnit temp directory, and restore undoes the shared database
 * changes after every test.
 */
package com.adventnet.persistence;

import static com.zoho.mickey.ha.HATestHome.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.db.adapter.mssql.MssqlDBAdapter;
import com.adventnet.db.adapter.mssql.MssqlSQLGenerator;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.UniqueKeyDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.zoho.mickey.ha.HATestHome;
import com.zoho.update.state.StateKeeper;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SchemaStepsTest {
    /**
     * JUnit injects a new temporary directory for each test, and every HATestHome here is rooted
     * in it.
     */
    @TempDir
    Path dir;
    /**
     * Set by each test or by useMssql; the SQL Server tests read home.home to write conf files
     * next to the ones HATestHome made.
     */
    private HATestHome home;

    /**
     * Runs after every test, even a failing one. It drops the tables the tests create, deletes the
     * TableDetails and ConstraintDefinition rows at IDs 900 and up that tests insert, and resets
     * the AaaPassword default that the PBKDF2 install changes, in case a failed assertion skipped
     * its revert.
     */
    @AfterEach
    void restore() throws Exception {
        sql("DROP TABLE IF EXISTS st_child, st_parent, st_pk; DELETE FROM TableDetails WHERE TABLE_ID >= 900; DELETE FROM ConstraintDefinition WHERE CONSTRAINT_ID >= 900;"
                + " ALTER TABLE AaaPassword ALTER COLUMN ALGORITHM SET DEFAULT 'SHA-256'");
        // Called only after the SQL cleanup above has run.
        HATestHome.restore();
    }

    /**
     * Order matters: customer-config.xml must name mssql before loadPersistenceConfigurations
     * reads it, and RelationalAPI.reset must come before getInstance so the adapter is built from
     * the new config. STATEMENTS is static, so clearing it drops statements left by earlier tests.
     */
    private void useMssql() throws Exception {
        home = new HATestHome(dir, null, "");
        Files.writeString(home.home.resolve("conf/customer-config.xml"), "<c><configuration name=\"DBName\" value=\"mssql\"/></c>");
        PersistenceInitializer.loadPersistenceConfigurations();
        RelationalAPI.reset();
        set("DB_ADAPTER", RelationalAPI.getInstance().getDBAdapter());
        set("SQL_GENERATOR", new MssqlSQLGenerator());
        MssqlDBAdapter.STATEMENTS.clear();
        // st_parent gets a self-referencing cascade FK, a unique key on the nullable NAME (uk1)
        // and one on the NOT NULL CODE (uk2); st_child's FK references CODE. The TableDetails rows
        // 900 and 901 register both tables so metadata lookups find them, and these shapes drive
        // the later tests: a nullable key gets a filtered index, a referenced key forces its FK to
        // be dropped and re-added.
        sql("CREATE TABLE st_parent (ID BIGINT PRIMARY KEY, NAME VARCHAR(50), CODE VARCHAR(20) NOT NULL, PARENT_ID BIGINT REFERENCES st_parent (ID) ON DELETE CASCADE,"
                + " CONSTRAINT st_parent_uk1 UNIQUE (NAME), CONSTRAINT st_parent_uk2 UNIQUE (CODE));"
                + " CREATE TABLE st_child (ID BIGINT PRIMARY KEY, PARENT_CODE VARCHAR(20) REFERENCES st_parent (CODE) ON DELETE SET NULL);"
                + " INSERT INTO TableDetails (TABLE_ID, TABLE_NAME) VALUES (900, 'st_parent'), (901, 'st_child')");
    }

    /**
     * Writes a static field of ConstraintHandler by reflection; the null target is accepted
     * because the field is static. A renamed field makes getDeclaredField throw
     * NoSuchFieldException.
     */
    private static void set(String field, Object value) throws Exception {
        Field f = ConstraintHandler.class.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, value);
    }

    /**
     * install is expected to return 1, switch the AaaPassword.ALGORITHM column default and record
     * it in conf/CustomAttr/dynamic.attr. The test then writes the old algorithm to
     * Patch/product_stats.properties and expects revert to return 1 and put that value back as the
     * default.
     */
    @Test
    void pbkdf2PostProcessorSwitchesTheDefaultHashAndRevertsIt() throws Exception {
        home = new HATestHome(dir, null, "");
        // Created before install, which then writes dynamic.attr inside it.
        Files.createDirectories(home.home.resolve("conf/CustomAttr"));
        PBKDF2MigrationPostProcessor step = new PBKDF2MigrationPostProcessor();
        assertEquals(1, step.install(home.props()));
        // PostgreSQL reports a column default together with its cast, hence the ::character
        // varying suffix.
        assertEquals("'PBKDF2WithHmacSHA512'::character varying", sql("SELECT column_default FROM information_schema.columns WHERE table_name = 'aaapassword' AND column_name = 'algorithm'"));
        assertTrue(Files.readString(home.home.resolve("conf/CustomAttr/dynamic.attr")).contains("AaaPassword.ALGORITHM.defaultvalue=PBKDF2WithHmacSHA512"));
        Files.createDirectories(home.home.resolve("Patch"));
        Files.writeString(home.home.resolve("Patch/product_stats.properties"), "OldPasswordHashingAlgorithm=SHA-256\n");
        assertEquals(1, step.revert(home.props()));
        assertEquals("'SHA-256'::character varying", sql("SELECT column_default FROM information_schema.columns WHERE table_name = 'aaapassword' AND column_name = 'algorithm'"));
    }

    /**
     * The conf starts with a jTDS URL and driver. install is expected to return 9, copy the
     * untouched file under Patch/15140/backup/jtdsdbconf and rewrite the driver line. revert,
     * returning 1, must restore the original text exactly.
     */
    @Test
    void jdbcDriverMigrationBacksUpTheConfAndRevertRestoresIt() throws Exception {
        home = new HATestHome(dir, null, "");
        Path conf = home.home.resolve("conf/database_params.conf");
        String jtds = "url=jdbc:jtds:sqlserver://localhost:1/mspdesk;ssl=require\nusername=sa\ndrivername=net.sourceforge.jtds.jdbc.Driver\n";
        Files.writeString(conf, jtds);
        SQLServerJDBCDriverMigration step = new SQLServerJDBCDriverMigration();
        assertEquals(9, step.install(home.props()));
        assertEquals(jtds, Files.readString(home.home.resolve("Patch/15140/backup/jtdsdbconf/database_params.conf")));
        assertTrue(Files.readString(conf).contains("drivername=com.microsoft.sqlserver.jdbc.SQLServerDriver"));
        assertEquals(1, step.revert(home.props()));
        assertEquals(jtds, Files.readString(conf));
    }

    /**
     * Both constraint names are dropped first so the test can run again. The live key is added
     * under a name unlike the metadata's UVHValues_UK1, and its metadata positions are 5 and 7.
     * recreateUK must rebuild it under the lower-cased meta name, renumber the positions to 1 and
     * 2 in COLUMN_ID order, and set the RECREATE_UK_FOR_UVHVALUES state flag.
     */
    @Test
    void uvhKeysAreRecreatedUnderTheirMetaNames() throws Exception {
        home = new HATestHome(dir, null, "");
        sql("ALTER TABLE UVHValues DROP CONSTRAINT IF EXISTS uvhvalues_uk1; ALTER TABLE UVHValues DROP CONSTRAINT IF EXISTS old_uvh_key;"
                + " ALTER TABLE UVHValues ADD CONSTRAINT old_uvh_key UNIQUE (PATTERN, GENVALUES);"
                + " INSERT INTO TableDetails (TABLE_ID, TABLE_NAME) VALUES (900, 'UVHValues'); INSERT INTO ColumnDetails VALUES (900, 900, 'PATTERN'), (901, 900, 'GENVALUES');"
                + " INSERT INTO ConstraintDefinition VALUES (900, 900, 'UVHValues_UK1'); INSERT INTO UniqueKeyDefinition VALUES (900, 900, 5), (900, 901, 7)");
        UVHValuesCleanUp.recreateUK();
        assertEquals("uvhvalues_uk1", sql("SELECT conname FROM pg_constraint WHERE conrelid = 'uvhvalues'::regclass AND contype = 'u'"));
        assertEquals("1,2", sql("SELECT POSITION FROM UniqueKeyDefinition WHERE UNIQUE_CONS_ID = 900 ORDER BY COLUMN_ID"));
        assertTrue(StateKeeper.isSet("RECREATE_UK_FOR_UVHVALUES"));
        // Drops the recreated key, because restore only cleans the st_ tables.
        sql("ALTER TABLE UVHValues DROP CONSTRAINT uvhvalues_uk1");
    }

    /**
     * st_pk has primary key (A, B); uk1 is also (A, B), uk2 covers A alone and uk3 covers C.
     * Metadata registers st_pk_uk2 as constraint 900 over columns A and B. After the call only uk3
     * may remain in pg_constraint, and constraint 900 must be gone from the metadata.
     */
    @Test
    void uniqueKeysRepeatingThePrimaryKeyAreRemoved() throws Exception {
        home = new HATestHome(dir, null, "");
        sql("CREATE TABLE st_pk (A INTEGER, B INTEGER, C INTEGER, PRIMARY KEY (A, B), CONSTRAINT st_pk_uk1 UNIQUE (A, B), CONSTRAINT st_pk_uk2 UNIQUE (A), CONSTRAINT st_pk_uk3 UNIQUE (C));"
                + " INSERT INTO TableDetails (TABLE_ID, TABLE_NAME) VALUES (900, 'st_pk'); INSERT INTO ColumnDetails VALUES (900, 900, 'A'), (901, 900, 'B');"
                + " INSERT INTO ConstraintDefinition VALUES (900, 900, 'st_pk_uk2'); INSERT INTO UniqueKeyDefinition VALUES (900, 900, 1), (900, 901, 2)");
        MetaDataCorrector.removePrimaryKeyDuplicatingUniqueKeys(MetaDataUtil.getTableDefinitionByName("st_pk"));
        assertEquals("st_pk_uk3", sql("SELECT conname FROM pg_constraint WHERE conrelid = 'st_pk'::regclass AND contype = 'u'"));
        assertEquals("0", sql("SELECT COUNT(*) FROM ConstraintDefinition WHERE CONSTRAINT_ID = 900"));
    }

    /**
     * First call: uk2 on CODE is referenced by st_child, so the last four statements drop that FK,
     * drop the constraint, create a plain unique index (CODE is NOT NULL) and re-add the FK with
     * its ON DELETE rule. uk1 on the nullable NAME gets a WHERE NAME IS NOT NULL index, issued
     * only after its trigger is dropped. The test adds a SB_Applications index statement to the
     * list and sets no other state before the second call, which must add no statements.
     */
    @Test
    void onSqlServerUniqueKeysBecomeFilteredUniqueIndexesOnce() throws Exception {
        useMssql();
        ConstraintHandler.recreateUniqueKeyIfApplicable(null);
        // Copied so the comparison works on a snapshot of the list rather than on the shared list
        // itself.
        List<String> done = new ArrayList<>(MssqlDBAdapter.STATEMENTS);
        assertEquals(List.of(
                "ALTER TABLE st_child DROP CONSTRAINT st_child_parent_code_fkey",
                "ALTER TABLE st_parent DROP  CONSTRAINT \"st_parent_uk2\"",
                "CREATE UNIQUE INDEX st_parent_uk2 ON st_parent (CODE)",
                "ALTER TABLE st_child ADD CONSTRAINT st_child_parent_code_fkey FOREIGN KEY (PARENT_CODE) REFERENCES st_parent (CODE) ON DELETE SET NULL"),
                done.subList(done.size() - 4, done.size()));
        assertTrue(done.indexOf("DROP TRIGGER IF EXISTS st_parent_st_parent_uk1") < done.indexOf("CREATE UNIQUE INDEX st_parent_uk1 ON st_parent (NAME) WHERE NAME IS NOT NULL"));
        assertTrue(StateKeeper.isSet("UNIQUE_INDEX_CREATED"));
        MssqlDBAdapter.STATEMENTS.add("CREATE UNIQUE INDEX SB_Applications_UK0 ON SB_Applications (APPL_NAME)");
        int before = MssqlDBAdapter.STATEMENTS.size();
        ConstraintHandler.recreateUniqueKeyIfApplicable(null);
        assertEquals(before, MssqlDBAdapter.STATEMENTS.size());
    }

    /**
     * The test hands ConstraintHandler only this class's name. Its calls are recorded in CALLS so
     * the test can check which hooks ran.
     */
    public static class Listener implements SchemaChangeListener {
        /**
         * Static because the test never holds the listener instance that ConstraintHandler
         * creates; the test clears it before each use.
         */
        static final List<String> CALLS = new ArrayList<>();

        public void preInvokeForUniqueKeyRecreation(String table, UniqueKeyDefinition ukd) {
            CALLS.add("pre " + ukd.getName());
        }

        public void handleExceptionOnUniqueConstraintDeletion(String table, UniqueKeyDefinition ukd, Exception e) {
        }

        public void handleExceptionOnUniqueIndexCreation(String table, UniqueKeyDefinition ukd, Exception e) {
        }

        /**
         * Records the template name, then converts the concrete table, which is the template name
         * plus _1, as the test renames st_child to.
         */
        public void alterUniqueConstraintOrTriggerToUniqueIndexForTemplateTables(String table) throws Exception {
            CALLS.add("template " + table);
            ConstraintHandler.uniqueConstraintOrTriggerToUniqueIndex(table + "_1");
        }
    }

    /**
     * st_child becomes st_parent_1 and is unregistered (row 901 deleted), while st_parent is
     * marked as a template. A unique key is added on the nullable PARENT_CODE. The listener must
     * be called once with the template's name and never with a pre entry, and the converted key
     * must come out as a filtered index on st_parent_1.
     */
    @Test
    void templateTablesGoThroughTheSchemaChangeListener() throws Exception {
        useMssql();
        sql("ALTER TABLE st_child RENAME TO st_parent_1; UPDATE TableDetails SET IS_TEMPLATE = TRUE WHERE TABLE_ID = 900; DELETE FROM TableDetails WHERE TABLE_ID = 901;"
                + " ALTER TABLE st_parent_1 ADD CONSTRAINT st_parent_1_uk1 UNIQUE (PARENT_CODE)");
        Listener.CALLS.clear();
        try {
            ConstraintHandler.recreateUniqueKeyIfApplicable(Listener.class.getName());
            assertEquals(List.of("template st_parent"), Listener.CALLS);
            assertTrue(MssqlDBAdapter.STATEMENTS.contains("CREATE UNIQUE INDEX st_parent_1_uk1 ON st_parent_1 (PARENT_CODE) WHERE PARENT_CODE IS NOT NULL"));
        } finally {
            // Dropped here because restore drops st_child and st_parent but not this renamed
            // table.
            sql("DROP TABLE IF EXISTS st_parent_1");
        }
    }

    /**
     * st_child gains a second cascade FK to st_parent.ID, next to st_parent's own self-reference.
     * The last two statements must drop and then create an INSTEAD OF DELETE trigger on st_parent,
     * whose body handles every st_child reference before deleting the self-referencing parent
     * rows.
     */
    @Test
    void selfReferencingForeignKeysGetATriggerWithTheSelfReferenceLast() throws Exception {
        useMssql();
        sql("ALTER TABLE st_child ADD COLUMN PARENT_ID BIGINT REFERENCES st_parent (ID) ON DELETE CASCADE");
        ConstraintHandler.recreateSelfRefFKTriggers();
        String trigger = MssqlDBAdapter.STATEMENTS.get(MssqlDBAdapter.STATEMENTS.size() - 1);
        assertEquals("DROP TRIGGER IF EXISTS st_parent_FK_TRIGGER", MssqlDBAdapter.STATEMENTS.get(MssqlDBAdapter.STATEMENTS.size() - 2));
        assertTrue(trigger.startsWith("CREATE TRIGGER st_parent_FK_TRIGGER ON st_parent INSTEAD OF DELETE AS BEGIN\n"), trigger);
        assertTrue(trigger.lastIndexOf("st_child") < trigger.indexOf("DELETE FROM st_parent WHERE EXISTS (SELECT 1 FROM deleted WHERE deleted.ID = st_parent.PARENT_ID)"), trigger);
    }

    /**
     * treat.char.as.nchar=true makes start convert CODE to NVARCHAR(20) and keep its NOT NULL. The
     * FK from st_child on CODE must be dropped before that ALTER, and the CHAR_CONVERTED_TO_NCHAR
     * flag must be set. A second start, after the list is cleared, is still expected to issue
     * statements.
     */
    @Test
    void charColumnsBecomeNcharWithTheirKeysDroppedAndAddedAgainTwice() throws Exception {
        useMssql();
        Files.writeString(home.home.resolve("conf/database_params.conf"), "treat.char.as.nchar=true\n");
        DataTypeHandler.start();
        assertTrue(MssqlDBAdapter.STATEMENTS.contains("ALTER TABLE st_parent ALTER COLUMN CODE NVARCHAR(20) NOT NULL"));
        assertTrue(MssqlDBAdapter.STATEMENTS.indexOf("ALTER TABLE st_child DROP CONSTRAINT st_child_parent_code_fkey")
                < MssqlDBAdapter.STATEMENTS.indexOf("ALTER TABLE st_parent ALTER COLUMN CODE NVARCHAR(20) NOT NULL"));
        assertTrue(StateKeeper.isSet("CHAR_CONVERTED_TO_NCHAR"));
        MssqlDBAdapter.STATEMENTS.clear();
        DataTypeHandler.start();
        assertFalse(MssqlDBAdapter.STATEMENTS.isEmpty());
    }
}

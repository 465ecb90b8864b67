/*
 * Runs the CMDB post-migration task through the task engine's entry point and checks what it
 * wrote. Before each test, rows from earlier runs are removed and the sample CMDB SQL is loaded
 * again. Each test then starts the engine by reflection and reads the tables through the static
 * sql helper. One test checks a complete run; the other adds a configuration that cannot succeed
 * and checks the failure status and notifications.
 */
package com.calvodex.servicedesk.asset.task;

import static com.zoho.mickey.ha.HATestHome.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The CMDB post-migration task as the task engine runs it (TaskEngineExample, conf/task-engine.conf) on examples/cmdb-sample-data.sql. */
class CMDBPostMigrationScheduleTest {

    @BeforeEach
    void sampleData() throws Exception {
        // Deletes only the rows that the sample file or the task creates: ids of 1000 and above,
        // fixed sample ids, and CMDB settings. The cleanup runs before the load so the sample
        // inserts do not collide with rows from a previous run.
        sql("DELETE FROM CMDBMigrationConfig; DELETE FROM CMDBConfigAttributes; DELETE FROM CMDBModifyCiType; DELETE FROM DataSyncRule; DELETE FROM EntityDefinition WHERE ENTITY_ID >= 1000;"
                + " DELETE FROM ComponentType; DELETE FROM EntityFieldMapping WHERE ENTITY_ID IN (201, 202) OR ENTITY_ID >= 1000; DELETE FROM UDF_PickListValues WHERE PickListID >= 1000;"
                + " DELETE FROM ColumnAliases WHERE API_NAME = 'udf_pick_1' AND TABLENAME = 'Resources'; DELETE FROM Resources WHERE RESOURCEID IN (301, 302, 303);"
                + " DELETE FROM GlobalConfig WHERE CATEGORY = 'CMDB'; DELETE FROM DynamicNotifications; DELETE FROM UserNotifications;"
                + " DELETE FROM HelpDeskDetails WHERE ID <> 1; DELETE FROM EntityCategories WHERE NAME IN ('cmdb', 'asset', 'user') AND CATEGORY_ID NOT IN (901, 902, 903)");
        // The file is decoded with the platform default charset, because new String(byte[]) is
        // used without one.
        sql(new String(Files.readAllBytes(Path.of(System.getProperty("server.home"), "..", "examples", "cmdb-sample-data.sql"))));
    }

    /** The task engine's part: TaskEngineExample (in the default package) runs the task of conf/task-engine.conf. */
    static void runTaskEngine() throws Throwable {
        try {
            // The engine class is in the unnamed package, and Java cannot import such a type from
            // a named package, so it is loaded by name. invoke gets null because main is static.
            // The String array is cast to Object so it is passed as the single argument, not
            // spread as varargs.
            Class.forName("TaskEngineExample").getMethod("main", String[].class).invoke(null, (Object) new String[0]);
        } catch (java.lang.reflect.InvocationTargetException e) {
            // The reflective wrapper is removed, so callers and assertThrows see the exception the
            // task itself threw.
            throw e.getCause();
        }
    }

    @Test
    void ciTypesBecomeProductTypesWithTheirFieldsSyncRulesAndAssets() throws Throwable {
        runTaskEngine();

        // Both sample configurations are marked done after the run.
        assertEquals("true,true", sql("SELECT string_agg(STATUS::text, ',' ORDER BY CONFIG_ID) FROM CMDBMigrationConfig"));
        // The new product type's entity id is generated, so it is looked up by its name, parent
        // 202 and category, then spliced into the later queries.
        String blade = sql("SELECT ENTITY_ID FROM EntityDefinition WHERE NAME = 'custom_asset_blade' AND PARENT_ID = 202 AND CATEGORY_NAME = 'asset' AND DISPLAY_NAME = 'Blade'");
        assertEquals("10|21", sql("SELECT RESOURCECATEGORYID || '|' || RESOURCETYPEID FROM ComponentType WHERE COMPONENTTYPEID = " + blade));
        assertEquals("udf_sline_7", sql("SELECT a.API_NAME FROM EntityFieldMapping m JOIN ColumnAliases a ON a.COLUMNALIASESID = m.FIELD_ID WHERE m.ENTITY_ID = 201"));
        // The migrated pick-list field keeps its label, type and table, and its options are
        // aggregated in sorted order.
        assertEquals("Warranty Plan|Pick List|Resources|Gold,Silver", sql("SELECT a.ALIASNAME || '|' || a.FIELD_TYPE || '|' || a.TABLENAME || '|' || string_agg(o.VALUE, ',' ORDER BY o.VALUE)"
                + " FROM EntityFieldMapping m JOIN ColumnAliases a ON a.COLUMNALIASESID = m.FIELD_ID JOIN UDF_PickListValues o ON o.FIELD_ID = a.COLUMNALIASESID"
                + " WHERE m.ENTITY_ID = " + blade + " GROUP BY a.ALIASNAME, a.FIELD_TYPE, a.TABLENAME"));
        // Sync rules are created in both directions. The asset rules have already run (LAST_RUN is
        // set); the CI rules have not.
        assertEquals("asset_sync_rule:101>201:true,asset_sync_rule:106>" + blade + ":true,ci_sync_rule:201>101:false,ci_sync_rule:" + blade + ">106:false",
                sql("SELECT string_agg(RULE_TYPE || ':' || SUB_MODULE || '>' || DESTINATION_MODULE || ':' || (LAST_RUN IS NOT NULL), ',' ORDER BY RULE_TYPE, SUB_MODULE) FROM DataSyncRule"));
        // Spaces are removed so the JSON text's formatting does not matter. LIMIT 1 compares the
        // first field mapping only.
        assertEquals("{\"source_field\":{\"name\":\"udf_sline_1\"},\"destination_field\":{\"name\":\"udf_sline_7\"}}",
                sql("SELECT json_array_elements(DEFINITION::json -> 'field_mapping')::text FROM DataSyncRule WHERE RULE_TYPE = 'asset_sync_rule' AND SUB_MODULE = 101 LIMIT 1").replace(" ", ""));
        // Resource 301 moves to entity 201, and resources 302 and 303 move to the new product
        // type.
        assertEquals("201," + blade + "," + blade, sql("SELECT string_agg(ENTITY_ID::text, ',' ORDER BY RESOURCEID) FROM Resources WHERE RESOURCEID IN (301, 302, 303)"));
        assertEquals("true,true", sql("SELECT string_agg(Asset_ProductTypeModified::text || ',' || Scheduled_Reverse_Sync_Id::text, ';') FROM CMDBModifyCiType WHERE CiType = 106"));
        assertEquals("CI_DISCOVERY_RULE=true,CMDB_POST_MIGRATION_SCHEDULE_COMPLETED=true,CMDB_POST_MIGRATION_SCHEDULE_STATUS=success",
                sql("SELECT string_agg(PARAMETER || '=' || PARAMVALUE, ',' ORDER BY PARAMETER) FROM GlobalConfig WHERE CATEGORY = 'CMDB'"));
        // User 2 is notified when the run starts and when it completes.
        assertEquals("cmdb-post-migration-completed:2,cmdb-post-migration-started:2", sql("SELECT string_agg(n.NOTIFY_TYPE || ':' || u.USERID, ',' ORDER BY n.NOTIFY_TYPE)"
                + " FROM DynamicNotifications n JOIN UserNotifications u ON u.DYNAMICNOTIFICATIONID = n.DYNAMICNOTIFICATIONID"));
    }

    @Test
    void aConfigOfAMissingCITypeFailsTheRun() throws Throwable {
        // Configuration 0 points at CI type 999, which the sample data does not define. STATUS
        // FALSE leaves it pending, so the engine processes it.
        sql("INSERT INTO CMDBMigrationConfig (CONFIG_ID, SOURCE_CITYPE_ID, TARGET_PRODUCT_TYPE, COPY_WHOLE_HIERARCHY, STATUS, CONFIGED_BY) VALUES (0, 999, 203, FALSE, FALSE, 2)");
        // assertThrows also accepts subclasses of RuntimeException. This works because
        // runTaskEngine rethrows the task's own exception.
        assertThrows(RuntimeException.class, CMDBPostMigrationScheduleTest::runTaskEngine);
        // After the failure the status reads failed, and a failed notification replaces the
        // completed one.
        assertEquals("failed", sql("SELECT PARAMVALUE FROM GlobalConfig WHERE CATEGORY = 'CMDB' AND PARAMETER = 'CMDB_POST_MIGRATION_SCHEDULE_STATUS'"));
        assertEquals("cmdb-post-migration-failed:2,cmdb-post-migration-started:2", sql("SELECT string_agg(n.NOTIFY_TYPE || ':' || u.USERID, ',' ORDER BY n.NOTIFY_TYPE)"
                + " FROM DynamicNotifications n JOIN UserNotifications u ON u.DYNAMICNOTIFICATIONID = n.DYNAMICNOTIFICATIONID"));
    }
}

/*
 * Runs migration steps against the shared database and a temporary server home, and checks the
 * data they leave behind. Each test seeds the tables it reads: it clears them with DELETE and
 * fills them through UpgradeHome.sql. It then calls one or more steps on the shared util and
 * compares the rows, folded into one string with PostgreSQL's string_agg, against an expected
 * value. Steps that touch files get those files created under the same temp home. The class sets
 * the home up once, so every test runs on one database and must reset the rows it depends on.
 */
package com.calvodex.servicedesk.updatemgr.util;

import static com.calvodex.servicedesk.updatemgr.util.UpgradeHome.sql;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.persistence.ActionInfo;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.servicedesk.server.utils.ServerHomeCopy;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The migration steps of SDMigrationUtil and MSPMigrationUtil, through the util the product resolves. */
class SDMigrationUtilTest {
    /**
     * Static, so the one directory lasts for the whole class and everything set up in home()
     * points at it.
     */
    @TempDir
    static Path home;
    /**
     * Fetched once the home is in place; every test uses this same instance, and the first test
     * expects it to be the MSP util.
     */
    private static SDMigrationUtil util;

    @BeforeAll
    static void home() throws Exception {
        // Order matters: the home is installed before getInstance creates the util against it, and
        // userdir is swapped afterwards, so the file steps under test find their files in the temp
        // home.
        UpgradeHome.use(home);
        util = SDMigrationUtil.getInstance();
        ServerHomeCopy.swapStatic(SDMigrationUtil.class, "userdir", home.toString());
    }

    @AfterAll
    static void restore() {
        // Paired with UpgradeHome.use in home(); runs once after all tests.
        UpgradeHome.restore();
    }

    @BeforeEach
    void twoHelpdesks() throws Exception {
        // Every test starts from exactly two helpdesks, id 1 of type 1 and id 3 of type 3, with
        // their type definitions; rows in the tests that carry helpdesk 1 or 3 refer to these.
        sql("DELETE FROM HelpDeskDetails; INSERT INTO HelpDeskDetails (ID, TYPEID, NAME) VALUES (1, 1, 'IT Helpdesk'), (3, 3, 'Rooms');"
                + "DELETE FROM HelpDeskTypeDefinition; INSERT INTO HelpDeskTypeDefinition VALUES (1, 'it', 'IT'), (3, 'facility', 'Facilities')");
    }

    @Test
    void theMspProductResolvesTheMspUtilByName() throws Exception {
        // assertSame requires SDMigrationUtil.getInstance to hand back the very MSPMigrationUtil
        // singleton; its target build must read 15130.
        assertSame(MSPMigrationUtil.getInstance(), util);
        assertEquals(15130, util.getToBuildNumer());
    }

    @Test
    void ziaBotFilesExceptTheEntityPropertiesAreDeletedAndTheCopyrightLinkSecured() throws Exception {
        Path bot = Files.createDirectories(home.resolve("ZIA/bot"));
        Files.writeString(bot.resolve("sdpbot_3.json"), "{}");
        Files.writeString(bot.resolve("entity_properties.json"), "{}");
        // Only entity_properties.json may be left in ZIA/bot afterwards; sdpbot_3.json must be
        // gone.
        util.deleteSdpbotJSONFilesForZia();
        assertArrayEquals(new String[]{"entity_properties.json"}, bot.toFile().list());
        Path login = Files.createDirectories(home.resolve("custom/login"));
        Files.writeString(login.resolve("custom.html"), "<a href=\"http://www.vendor.example/products/service-desk/help-desk-software.html\">");
        util.replaceCopyrightUrl();
        // Besides switching http to https, the expected content ends with a newline that the
        // written file did not have.
        assertEquals("<a href=\"https://www.vendor.example/products/service-desk/help-desk-software.html\">\n", Files.readString(login.resolve("custom.html")));
    }

    @Test
    void solutionsAreQueuedForIndexingAndTheirListViewEntriesDropped() throws Exception {
        // SearchModule 30 maps module Solution to table Solution_Test, which holds solution 8; so
        // reIndexSolutions must queue record 8 of module 30, traced in the check as "8:30".
        sql("DROP TABLE IF EXISTS Solution_Test; CREATE TABLE Solution_Test (SOLUTIONID BIGINT PRIMARY KEY, HELPDESKID BIGINT); INSERT INTO Solution_Test VALUES (8, 1);"
                + "DELETE FROM SearchModule; INSERT INTO SearchModule VALUES (30, 'Solution', 'Solution_Test'); DELETE FROM PendingIndexRecords;"
                + "DELETE FROM ViewConfiguration; INSERT INTO ViewConfiguration VALUES ('SolutionToRequestListViewAPI_3'), ('RequestListView');"
                + "DELETE FROM ACColumnConfigurationList; INSERT INTO ACColumnConfigurationList VALUES ('SolutionToRequestListViewAPI_cols');"
                + "DELETE FROM UVHValues; INSERT INTO UVHValues (PATTERN, TABLE_NAME) VALUES ('ViewConfiguration:viewname:SolutionToRequestListViewAPI_3', 'ViewConfiguration'), ('ViewConfiguration:viewname:RequestListView', 'ViewConfiguration')");
        // Created only so that the later check can show the step deletes the Solution index
        // directory.
        Files.createDirectories(home.resolve("LuceneIndex/Solution_index"));
        util.reIndexSolutions();
        // Both steps run before any check, so the assertions see their joint effect.
        util.deleteSolutionToRequestListViewMickyClientEntries();
        assertFalse(Files.exists(home.resolve("LuceneIndex/Solution_index")));
        assertEquals("8:30", sql("SELECT RECORDID || ':' || MODULEID FROM PendingIndexRecords"));
        // Only the SolutionToRequestListViewAPI entries go: RequestListView stays in
        // ViewConfiguration, the column configuration count drops to 0, and only the
        // RequestListView pattern remains in UVHValues.
        assertEquals("RequestListView 0 ViewConfiguration:viewname:RequestListView", sql("SELECT (SELECT string_agg(VIEWNAME, ',') FROM ViewConfiguration) || ' '"
                + " || (SELECT COUNT(*) FROM ACColumnConfigurationList) || ' ' || (SELECT string_agg(PATTERN, ',') FROM UVHValues)"));
    }

    @Test
    void ziaModulesMoveToThePredictionMappingAndAiModuleIsDropped() throws Exception {
        // AI_Module is created if absent because this migration drops it, and a test run before
        // could have left it missing.
        sql("CREATE TABLE IF NOT EXISTS AI_Module (MODULEID BIGINT PRIMARY KEY, ACTIONNAME VARCHAR(100), ACTION_ENABLED BOOLEAN, HELPDESKID BIGINT);"
                + "DELETE FROM AI_Module; INSERT INTO AI_Module VALUES (5, 'parser', true, 1), (6, 'category', true, 1);"
                + "DELETE FROM ZIA_PREDICTIONS; INSERT INTO ZIA_PREDICTIONS VALUES (70, 'category');"
                + "DELETE FROM EntityDefinition; INSERT INTO EntityDefinition (ENTITY_ID, API_NAME) VALUES (90, 'Request');"
                + "DELETE FROM Zia_Module_Prediction_Mapping; INSERT INTO Zia_Module_Prediction_Mapping VALUES (700, 70, 90, false, 1);"
                + "DELETE FROM AI_TrainingJob; INSERT INTO AI_TrainingJob VALUES (1, 6), (2, 9);"
                + "DELETE FROM AdminAuditHistory; INSERT INTO AdminAuditHistory VALUES (1, 'ziaconfigurations', 6), (2, 'other', 6);"
                + "DELETE FROM SeqGenState; INSERT INTO SeqGenState VALUES ('AI_Module.MODULEID', 10), ('Other.ID', 10)");
        // disableZiaParser runs first, and module 5, the parser, is checked while the table still
        // exists.
        util.disableZiaParser();
        assertEquals("false", sql("SELECT CAST(ACTION_ENABLED AS TEXT) FROM AI_Module WHERE MODULEID = 5"));
        // Trace: AI_Module 6 has action 'category', prediction 70 is 'category', and mapping 700
        // links prediction 70 to entity 90; so references to module 6 are expected to become 700
        // and the mapping to be enabled.
        util.handleZiaPredictionMigration();
        assertEquals("true", sql("SELECT CAST(ENABLED AS TEXT) FROM Zia_Module_Prediction_Mapping"));
        // Training job 2 points at module 9, which is not in AI_Module, and keeps it.
        assertEquals("1:700,2:9", sql("SELECT string_agg(JOBID || ':' || MODULEID, ',' ORDER BY JOBID) FROM AI_TrainingJob"));
        // Only the audit row of type ziaconfigurations is remapped; the 'other' row keeps 6
        // although it names the same id.
        assertEquals("1:700,2:6", sql("SELECT string_agg(ID || ':' || ENTITYID, ',' ORDER BY ID) FROM AdminAuditHistory"));
        // The name is lower-case because PostgreSQL stores unquoted names folded down; the count
        // of 0 plus Other.ID alone in SeqGenState show that both the table and its sequence entry
        // are removed.
        assertEquals("0 Other.ID", sql("SELECT (SELECT COUNT(*) FROM information_schema.tables WHERE table_name = 'ai_module') || ' ' || (SELECT string_agg(SEQNAME, ',') FROM SeqGenState)"));
    }

    @Test
    void ziaBotNodesAndButtonsAreRenamedAndCountsRaised() throws Exception {
        sql("DELETE FROM ZiaBot_NodeType; INSERT INTO ZiaBot_NodeType VALUES (1, 'multiSelectNode'), (2, 'action');"
                + "DELETE FROM ZiaBot_NodeDetails; INSERT INTO ZiaBot_NodeDetails VALUES (1, 'Menu', 'my_menu', 1, true, 1), (2, 'Act', 'default_action_3', 2, true, 1),"
                + " (3, 'Err', 'error_assistance', 1, true, 1), (4, 'x', 'default_options_menu_16', 1, false, 1), (5, 'y', 'default_options_menu_17', 1, false, 1);"
                + "DELETE FROM ZiaBot_Properties; INSERT INTO ZiaBot_Properties (NAME, VALUE, HELPDESKID) VALUES ('workflow_multiselect_node_count', '16', 1), ('workflow_action_node_count', '20', 1);"
                + "DELETE FROM ZiaBot_ButtonDetails; INSERT INTO ZiaBot_ButtonDetails (NAME) VALUES ('I have an issue'), ('Other')");
        // The three steps run in this order, and the expectations reflect all of them together.
        util.handleZiaBotNodeInternalNameUpdate();
        util.handleZiaBotNodeMigration();
        util.handleZiaBotOldButtonNames();
        // Trace: node 1, a multiSelectNode with a custom internal name, takes my_menu as its name
        // and custom_options_menu as its internal name; default_options_menu_16 and _17 become
        // Options Menu 17 and 18, one above their suffix; action and error_assistance nodes keep
        // their names.
        assertEquals("1:my_menu:custom_options_menu,2:Act:default_action_3,3:Err:error_assistance,4:Options Menu 17:default_options_menu_16,5:Options Menu 18:default_options_menu_17",
                sql("SELECT string_agg(ID || ':' || NAME || ':' || INTERNAL_NAME, ',' ORDER BY ID) FROM ZiaBot_NodeDetails"));
        // The stored counts rise from 16 to 18 and from 20 to 23; the values are compared as text,
        // sorted by NAME.
        assertEquals("workflow_action_node_count=23,workflow_multiselect_node_count=18", sql("SELECT string_agg(NAME || '=' || VALUE, ',' ORDER BY NAME) FROM ZiaBot_Properties"));
        // Only 'I have an issue' gains the _old suffix; 'Other' is left as it is.
        assertEquals("I have an issue_old,Other", sql("SELECT string_agg(NAME, ',' ORDER BY NAME) FROM ZiaBot_ButtonDetails"));
    }

    @Test
    void platformAiOnceFlagsAreAddedWhereAVendorIsEnabled() throws Exception {
        // Only the row with true carries helpdesk 1, and the expected flags name helpdesk 1 twice
        // and helpdesk 3 never.
        sql("DELETE FROM PlatformAI_Vendor; INSERT INTO PlatformAI_Vendor VALUES (1, true, 1), (2, false, 3); DELETE FROM PlatformAI_Properties");
        util.handlePlatformAIProperties();
        assertEquals("1:is_solution_suggestion_curation_enabled_once,1:is_template_prediction_enabled_once", sql("SELECT string_agg(HELPDESKID || ':' || NAME, ',' ORDER BY NAME) FROM PlatformAI_Properties"));
    }

    @Test
    void ziaBotCountsAndAiModuleDeletesAreTakenOutOfTheXmlDiff() throws Exception {
        // An in-memory diff with no database: two ZiaBot_Properties updates and one AI_Module
        // delete, three operations in all.
        WritableDataObject diff = new WritableDataObject();
        Row count = new Row("ZiaBot_Properties");
        count.set("NAME", "workflow_action_node_count");
        Row other = new Row("ZiaBot_Properties");
        other.set("NAME", "bot_name");
        diff.addRow(count, ActionInfo.UPDATE);
        diff.addRow(other, ActionInfo.UPDATE);
        diff.addRow(new Row("AI_Module"), ActionInfo.DELETE);
        util.skipZiaBotPropertiesUpdate(diff);
        util.skipaimoduleDeletion(diff);
        // Both the count update and the AI_Module delete must be taken out, leaving one operation.
        assertEquals(1, diff.getOperations().size());
        // The remaining ZiaBot_Properties row must be the bot_name update that is not a count.
        assertEquals("bot_name", diff.getRow("ZiaBot_Properties").get("NAME"));
    }

    @Test
    void requestUdfLimitsAreRaisedWhereLower() throws Exception {
        // Trace: the admin PGSQL limit of 500 becomes 1000, the MSSQL limit of 3000 is left alone,
        // and the template value 'x', not a number, ends as 100.
        sql("DELETE FROM GlobalConfig WHERE CATEGORY LIKE 'Request_UDF%'; INSERT INTO GlobalConfig (CATEGORY, PARAMETER, PARAMVALUE) VALUES"
                + " ('Request_UDF_Admin_Limits', 'PGSQL_MAX_FIELDS', '500'), ('Request_UDF_Admin_Limits', 'MSSQL_MAX_FIELDS', '3000'), ('Request_UDF_Template_Limits', 'PGSQL_MAX_FIELDS', 'x')");
        util.increaseRequestUDFLimits();
        // Ordered by category and then parameter, so the admin rows come before the template row.
        assertEquals("MSSQL_MAX_FIELDS=3000,PGSQL_MAX_FIELDS=1000,PGSQL_MAX_FIELDS=100",
                sql("SELECT string_agg(PARAMETER || '=' || PARAMVALUE, ',' ORDER BY CATEGORY, PARAMETER) FROM GlobalConfig WHERE CATEGORY LIKE 'Request_UDF%'"));
    }

    @Test
    void referencesToMissingAttachmentsAndTemplatesAreCleared() throws Exception {
        // Only attachment 6 exists, RequestTemplate_List is emptied, and work order 1 recommends
        // template 44, which therefore does not exist.
        sql("DELETE FROM SDeskAttachment; INSERT INTO SDeskAttachment VALUES (6);"
                + "DELETE FROM WorkOrderToDescription; INSERT INTO WorkOrderToDescription VALUES (1, 5, 1), (2, 6, 1), (3, 5, 3);"
                + "DELETE FROM RequestTemplate_List; DELETE FROM Notify_WorkOrder; INSERT INTO Notify_WorkOrder VALUES (1, 44, 1)");
        util.removeOrphanReferences();
        // '-' marks NULL: work orders 1 and 3 pointed at attachment 5, which is absent, and are
        // cleared; work order 2 keeps attachment 6.
        assertEquals("1:-,2:6,3:-", sql("SELECT string_agg(WORKORDERID || ':' || COALESCE(CAST(ATTACHMENTID AS TEXT), '-'), ',' ORDER BY WORKORDERID) FROM WorkOrderToDescription"));
        // COUNT of a column counts only non-NULL values, so 0 means the reference to template 44
        // was cleared.
        assertEquals("0", sql("SELECT COUNT(RECOMMEND_TEMPLATEID) FROM Notify_WorkOrder"));
    }

    @Test
    void bookingFieldValuesMoveToTheFacilityAssetFile() throws Exception {
        sql("DELETE FROM ConfFile; INSERT INTO ConfFile VALUES (900501, 'conf/Asset/dynamic_config_files/3/mdh-facility-servicedesk.xml'), (900502, 'conf/Asset/dynamic_config_files/3/mdh-facility-asset-module-entries.xml');"
                + "DELETE FROM UVHValues; INSERT INTO UVHValues (PATTERN, TABLE_NAME, FILEID) VALUES ('BookingField:fieldid:100001', 'BookingField', 900501),"
                + " ('BookingField:fieldid:100099', 'bookingfield', 900501), ('BookingField:fieldid:100002', 'BookingField', 900502), ('GlobalConfig:id:1', 'GlobalConfig', 900501)");
        util.removeInvalidUVHValuesOfBookingField();
        util.updateConfIdForBookingFields();
        // Trace: BookingField 100001 and 100099 (note its lower-case table name) move from 900501
        // to 900502; 100002, already in 900502, is expected to be gone; the GlobalConfig row stays
        // in 900501.
        assertEquals("BookingField:fieldid:100001=900502,BookingField:fieldid:100099=900502,GlobalConfig:id:1=900501",
                sql("SELECT string_agg(PATTERN || '=' || FILEID, ',' ORDER BY PATTERN) FROM UVHValues"));
    }

    @Test
    void sitesWithoutSevenSettingsGetTheirSettingsAgain() throws Exception {
        // Site 1 starts with only configs 1 and 3, while site 2 holds the full seven ids 1, 2, 3,
        // 4, 6, 7 and 8.
        sql("DELETE FROM SiteDefinition; INSERT INTO SiteDefinition (SITEID, HELPDESKID) VALUES (1, 1), (2, 1);"
                + "DELETE FROM SiteConfigSettings; INSERT INTO SiteConfigSettings VALUES (1, 1, 'custom', NULL), (1, 3, 'refer', NULL),"
                + " (2, 1, 'x', NULL), (2, 2, 'x', NULL), (2, 3, 'x', NULL), (2, 4, 'x', NULL), (2, 6, 'x', NULL), (2, 7, 'x', NULL), (2, 8, 'x', NULL)");
        util.addMissingSiteConfigSettings();
        // After the step site 1 has the same seven ids as site 2.
        assertEquals("1,2,3,4,6,7,8", sql("SELECT string_agg(CAST(CONFIGID AS TEXT), ',' ORDER BY CONFIGID) FROM SiteConfigSettings WHERE SITEID = 1"));
        // Site 1's config 3 is expected with setting custom and a reference to site 1.
        assertEquals("3:custom:1", sql("SELECT CONFIGID || ':' || SETTINGDETAIL || ':' || REFER_TO_SITE_ID FROM SiteConfigSettings WHERE SITEID = 1 AND CONFIGID = 3"));
        // Site 2 already had all seven, and its rows stay as they were.
        assertEquals("7 x", sql("SELECT COUNT(*) || ' ' || MIN(SETTINGDETAIL) FROM SiteConfigSettings WHERE SITEID = 2"));
    }

    @Test
    void accountsWithoutCreatedTimeGetTheDefault() throws Exception {
        // Only organisations listed in AccountDefinition are expected to change: 2 with NULL and 3
        // with 0 both count as empty.
        sql("DELETE FROM AccountDefinition; INSERT INTO AccountDefinition (ORG_ID, ORG_NAME) VALUES (2, 'Acme'), (3, 'Globex');"
                + "DELETE FROM SDOrganization; INSERT INTO SDOrganization (ORG_ID, NAME, CREATEDTIME) VALUES (2, 'a', NULL), (3, 'b', 0), (4, 'c', NULL), (5, 'd', 77)");
        MSPMigrationUtil.getInstance().updateCreatedTimeForAccountsIfEmpty();
        // Organisations 2 and 3 get the default; 4 stays NULL as it is not an account, and 5 keeps
        // its 77.
        assertEquals("2:1096278444000,3:1096278444000,4:-,5:77", sql("SELECT string_agg(ORG_ID || ':' || COALESCE(CAST(CREATEDTIME AS TEXT), '-'), ',' ORDER BY ORG_ID) FROM SDOrganization"));
    }

    @Test
    void mspOrganisationAndRolesAreFoundAndImpliedOnce() throws Exception {
        sql("DELETE FROM AccountDefinition; INSERT INTO AccountDefinition (ORG_ID, ORG_NAME) VALUES (7, 'Initech'), (4, 'Hooli'); DELETE FROM PortalAccounts;"
                + "DELETE FROM AaaRole; INSERT INTO AaaRole VALUES (900011, 'SDAdmin'), (900012, 'SDGuest'), (900013, 'Other'); DELETE FROM AaaImpliedRole");
        MSPMigrationUtil msp = MSPMigrationUtil.getInstance();
        // Of the accounts 7 and 4 the expected MSP organisation is 4, the smaller id, even though
        // it is inserted second.
        assertEquals(4L, msp.getMSPOrganization());
        // The name is looked up case-insensitively: "sdadmin" finds SDAdmin.
        assertEquals(900011L, msp.getRoleIdByRoleName("sdadmin"));
        // Ids come back in the order of the names given, with mixed case accepted.
        assertEquals(Arrays.asList(900011L, 900012L), msp.getRoleIdsForRoleNames(new String[]{"SDAdmin", "sdguest"}));
        msp.checkAndUpdateImpliedRolesForRole(900011L, 900012L);
        // A second call with the same pair must not add a row, which is why the count below is 1.
        msp.checkAndUpdateImpliedRolesForRole(900011L, 900012L);
        assertTrue(msp.isRoleImplied(900011L, 900012L));
        assertEquals("1", sql("SELECT COUNT(*) FROM AaaImpliedRole"));
    }

    @Test
    void aDummyConfXmlIsLoadedAndItsValuesMoveToTheDestinationFile() throws Exception {
        // The root of the test classes on the classpath; the source XML goes under its conf
        // directory, where the test expects populateDummyXML to find it by its bare name.
        Path classes = Path.of(SDMigrationUtilTest.class.getResource("/").toURI());
        Files.createDirectories(classes.resolve("conf"));
        Files.writeString(classes.resolve("conf/dummy-src.xml"), "<data-object><TimecardType NAME=\"Dummy\"/></data-object>");
        sql("DELETE FROM TimecardType; DELETE FROM ConfFile; INSERT INTO ConfFile VALUES (900601, 'conf/Helpdesk/dummy-src.xml'), (900602, 'conf/Helpdesk/dummy-dest.xml');"
                + "DELETE FROM UVHValues; INSERT INTO UVHValues (PATTERN, GENVALUES, FILEID) VALUES ('TimecardType:id:1', 41, 900601), ('TimecardType:id:2', 42, 900602)");
        MSPMigrationUtil msp = MSPMigrationUtil.getInstance();
        msp.populateDummyXML("dummy-src.xml", "dummy-dest.xml");
        // The one TimecardType row comes from the XML written above.
        assertEquals("Dummy", sql("SELECT NAME FROM TimecardType"));
        // The source file's ConfFile row 900601 is gone and only the destination 900602 is left.
        assertEquals("900602", sql("SELECT string_agg(CAST(FILEID AS TEXT), ',' ORDER BY FILEID) FROM ConfFile"));
        // The source's UVHValues row now points at the destination id as well.
        assertEquals("900602,900602", sql("SELECT string_agg(CAST(FILEID AS TEXT), ',') FROM UVHValues"));
        Object[] genValues = msp.getGenvalueofmultiplepattern(new String[]{"TimecardType:id:1", "TimecardType:id:2"});
        // Sorted because the order of the returned values is not part of the contract; the two
        // patterns yield 41 and 42 as Long.
        Arrays.sort(genValues);
        assertArrayEquals(new Object[]{41L, 42L}, genValues);
    }
}

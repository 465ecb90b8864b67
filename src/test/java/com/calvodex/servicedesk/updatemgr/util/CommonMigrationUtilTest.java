/*
 * Tests the upgrade and migration steps that SDMigrationUtil.getInstance() exposes, running each
 * against a database reached through UpgradeHome.sql and a temporary installation home. A shared
 * SDMigrationUtil instance is fetched once, after the home is switched to the temp directory.
 * Before each test the helpdesk tables are reset to a single helpdesk with id 1 and UpgradeHistory
 * is emptied. Each test seeds its own rows or files, calls one or more util steps, and checks the
 * result with SQL that folds rows into one comma-joined string, or by reading the files back.
 */
package com.calvodex.servicedesk.updatemgr.util;

import static com.calvodex.servicedesk.updatemgr.util.UpgradeHome.sql;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.persistence.ActionInfo;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.persistence.migration.XmlChangeNotifyObject;

import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.time.LocalDateTime;
import java.util.Arrays;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The migration steps of CommonMigrationUtil, as the product's migration util (SDMigrationUtil.getInstance()) runs them. */
class CommonMigrationUtilTest {
    /**
     * Static and shared by every test in the class, so files one test writes (run.sh,
     * update-manager.conf, the keystore) are still there in later tests. Tests that need a file to
     * be absent delete it first.
     */
    @TempDir
    static Path home;
    /**
     * Set once in home() and reused by every test, so any state it holds carries over between
     * tests.
     */
    private static SDMigrationUtil util;

    @BeforeAll
    static void home() throws Exception {
        // The home must be switched before the singleton is fetched, so the util works under the
        // temp directory and not the real installation.
        UpgradeHome.use(home);
        util = SDMigrationUtil.getInstance();
    }

    @AfterAll
    static void restore() {
        // Undoes UpgradeHome.use after all tests, so other test classes in the same JVM see the
        // normal home again.
        UpgradeHome.restore();
    }

    @BeforeEach
    void oneHelpdeskAndNoUpgrades() throws Exception {
        // Clearing UpgradeHistory here matters: tests such as upgradeRowIsTheFirstRowToTheBuild
        // and the patch-gated steps insert the only history row they want the util to see.
        // Helpdesk id 1 is the helpdesk that later seeds tie their HELPDESKID columns to.
        sql("DELETE FROM HelpDeskDetails; INSERT INTO HelpDeskDetails (ID, TYPEID, NAME) VALUES (1, 1, 'IT Helpdesk'); DELETE FROM UpgradeHistory;"
                + "DELETE FROM HelpDeskTypeDefinition; INSERT INTO HelpDeskTypeDefinition VALUES (1, 'it', 'IT')");
    }

    /**
     * Builds a Row from alternating column-name/value pairs, e.g. row("Protocols", "PROTOCOLID",
     * 9L) sets one column. An odd number of varargs throws ArrayIndexOutOfBoundsException at
     * columnValues[i + 1]. A non-String name throws ClassCastException.
     */
    private static Row row(String table, Object... columnValues) {
        Row row = new Row(table);
        // Steps by two, so index i is always a name and i + 1 is its value.
        for (int i = 0; i < columnValues.length; i += 2) {
            row.set((String) columnValues[i], columnValues[i + 1]);
        }
        return row;
    }

    @Test
    void preUpgradeChecksReadTheUpdateManagerVersionAndTheStartScript() throws Exception {
        // Checked against whatever conf UpgradeHome.use put in place, before this test writes its
        // own update-manager.conf.
        assertTrue(util.checkUMVersion());
        // A version line of 2050 is expected to make the check fail.
        Files.writeString(home.resolve("conf/update-manager.conf"), "version=2050\n");
        assertFalse(util.checkUMVersion());
        // With no version key left in the file, the check is expected to pass again.
        Files.writeString(home.resolve("conf/update-manager.conf"), "hotswap.handler=x\n");
        assertTrue(util.checkUMVersion(), "an unreadable version never blocks");
        // The script may be left over from another test because the home is shared, so it is
        // removed to test the missing case.
        Files.deleteIfExists(home.resolve("bin/run.sh"));
        assertFalse(util.checkRunFileExists());
        Files.createDirectories(home.resolve("bin"));
        Files.writeString(home.resolve("bin/run.sh"), "java -Djava.locale.providers=JRE Start\n");
        assertTrue(util.checkRunFileExists());
    }

    @Test
    void linuxKeystoreTypeBecomesJksOnceAndTheDefaultKeystoreIsConverted() throws Exception {
        // The JRE security file sits under the temp home, so the util edits this copy and not the
        // JDK running the test.
        Path security = Files.createDirectories(home.resolve("jre/conf/security")).resolve("java.security");
        // The commented line comes first, so the assertion below can show that only the active
        // keystore.type line is rewritten.
        Files.writeString(security, "# keystore.type=pkcs12\nkeystore.type=pkcs12\n");
        // Creates a PKCS12 keystore holding one key pair under alias sdp. Its password is the one
        // the JKS load below uses, so the converted store must keep the same password.
        Process keytool = new ProcessBuilder("keytool", "-genkeypair", "-alias", "sdp", "-keyalg", "RSA", "-dname", "CN=desk",
                "-keystore", home.resolve("conf/sdp.keystore").toString(), "-storetype", "PKCS12", "-storepass", "sdpsecured").inheritIO().start();
        // A non-zero keytool exit fails here, before the util is called on a missing or partial
        // keystore.
        assertEquals(0, keytool.waitFor());
        util.handleDefaultKeystoreTypeForLinux();
        // The comment line is kept word for word, and only the value on the live line changes from
        // pkcs12 to jks.
        assertEquals("# keystore.type=pkcs12\nkeystore.type=jks\n", Files.readString(security));
        KeyStore jks = KeyStore.getInstance("JKS");
        try (FileInputStream in = new FileInputStream(home.resolve("conf/sdp.keystore").toFile())) {
            jks.load(in, "sdpsecured".toCharArray());
        }
        assertTrue(jks.isKeyEntry("sdp"));
        long converted = Files.getLastModifiedTime(home.resolve("conf/sdp.keystore")).toMillis();
        // The pause makes a second write of the keystore show a later modification time, so the
        // equality below really proves the file was not rewritten.
        Thread.sleep(20);
        util.handleDefaultKeystoreTypeForLinux();
        // On this second call the security file already says jks, and the keystore's modification
        // time is expected to stay the same.
        assertEquals(converted, Files.getLastModifiedTime(home.resolve("conf/sdp.keystore")).toMillis(), "converted only once");
    }

    @Test
    void aKeystoreWithATrustedCertificateIsConvertedWithIt() throws Exception {
        Path security = Files.createDirectories(home.resolve("jre/conf/security")).resolve("java.security");
        Files.writeString(security, "keystore.type=pkcs12\n");
        Path keystore = home.resolve("conf/sdp.keystore");
        // Removed first because the shared home may still hold the keystore from the previous
        // test. genkeypair would fail on an existing sdp alias.
        Files.deleteIfExists(keystore);
        // The finally block deletes the keystore even when an assertion fails, so later tests
        // start without it.
        try {
            String[] store = {"-keystore", keystore.toString(), "-storetype", "PKCS12", "-storepass", "sdpsecured"};
            keytool(store, "-genkeypair", "-alias", "sdp", "-keyalg", "RSA", "-dname", "CN=desk");
            keytool(store, "-exportcert", "-alias", "sdp", "-file", home.resolve("ca.cer").toString());
            // Re-imports the key pair's own certificate under alias ca, so the store holds one key
            // entry and one trusted-certificate entry of different kinds.
            keytool(store, "-importcert", "-noprompt", "-alias", "ca", "-file", home.resolve("ca.cer").toString());
            util.handleDefaultKeystoreTypeForLinux();
            KeyStore jks = KeyStore.getInstance("JKS");
            try (FileInputStream in = new FileInputStream(keystore.toFile())) {
                jks.load(in, "sdpsecured".toCharArray());
            }
            assertTrue(jks.isKeyEntry("sdp"));
            assertTrue(jks.isCertificateEntry("ca"));
        } finally {
            Files.deleteIfExists(keystore);
        }
    }

    /**
     * Runs keytool with the command first, then the options in args, then the shared keystore
     * options. For the genkeypair call, args has 7 items and store has 6, giving a 14-element
     * command.
     */
    private static void keytool(String[] store, String... args) throws Exception {
        String[] command = new String[1 + args.length + store.length];
        command[0] = "keytool";
        System.arraycopy(args, 0, command, 1, args.length);
        System.arraycopy(store, 0, command, 1 + args.length, store.length);
        // inheritIO sends keytool's output to the test log. waitFor blocks until it exits, and any
        // non-zero exit fails the test.
        assertEquals(0, new ProcessBuilder(command).inheritIO().start().waitFor());
    }

    @Test
    void reportSettingsAreSetInTheParamsFileAndTheConfiguration() throws Exception {
        Path params = Files.createDirectories(home.resolve("zreports/uploadtool/conf")).resolve("common_params.conf");
        Files.writeString(params, "HOST=x\nCSV_PUSH_LIMIT=500\n");
        // An existing key is expected to be overwritten in place, and an absent key appended at
        // the end.
        util.addUpdateCommon_ParamsFile("CSV_PUSH_LIMIT", "-1");
        util.addUpdateCommon_ParamsFile("BATCH", "10");
        // HOST keeps its first position, CSV_PUSH_LIMIT changes from 500 to -1, and BATCH=10 goes
        // last with a trailing newline.
        assertEquals("HOST=x\nCSV_PUSH_LIMIT=-1\nBATCH=10\n", Files.readString(params));
        // Two rows share the parameter name InitialSync but differ in category, so the check below
        // shows that only the Upgrade row changes.
        sql("DELETE FROM ZohoReportsConfiguration; INSERT INTO ZohoReportsConfiguration VALUES ('Upgrade', 'InitialSync', 'true'), ('Other', 'InitialSync', 'true')");
        util.updateParamsInZohoReportConfiguration("Upgrade", "InitialSync", "false");
        assertEquals("Other=true,Upgrade=false", sql("SELECT string_agg(CATEGORY || '=' || PARAM_VALUE, ',' ORDER BY CATEGORY) FROM ZohoReportsConfiguration"));
    }

    @Test
    void mailDebuggingGetsAOneTimeScheduleTwoDaysLater() throws Exception {
        // Only row 1 has the flag set to true. The expected schedule name ends in that row's third
        // value, 3, and row 2 (false, 4) must produce no schedule.
        sql("DELETE FROM CalendarSchedule; DELETE FROM CommonMailProperties; INSERT INTO CommonMailProperties VALUES (1, true, 3), (2, false, 4)");
        util.checkAndAddEmailDebuggingSchedule();
        assertEquals("EmailDebugSchedule_3 EmailDebugScheduleTemplate Once", sql("SELECT SCHEDULENAME || ' ' || WORKFLOWNAME || ' ' || SCHEDULETYPE FROM CalendarSchedule"));
        // The schedule's RUNTIME is expected to fall on the calendar date two days from now. Only
        // the date part is compared.
        LocalDateTime due = LocalDateTime.now().plusDays(2);
        assertEquals(due.toLocalDate().toString(), sql("SELECT CAST(RUNTIME AS DATE) FROM CalendarSchedule"));
    }

    @Test
    void upgradeRowIsTheFirstRowToTheBuild() throws Exception {
        // With UpgradeHistory emptied before each test, these two rows are the only history.
        sql("INSERT INTO UpgradeHistory VALUES (7700, '2'), (7750, '1')");
        assertEquals("2", util.getUpgradeRow(7700L).getString("PATCH_NUMBER"));
        // No history row has build 7800, so the lookup is expected to return null rather than
        // throw.
        assertNull(util.getUpgradeRow(7800L));
    }

    @Test
    void failedAssetAndAuditMigrationTasksAreResetFor15100Patch1() throws Exception {
        // The 15100 patch 1 history row is the gate for this step. AssetMigration rows 11 and 12
        // share the fourth value 1, while 13 has 2 and serves as the row expected to stay
        // unchanged.
        sql("INSERT INTO UpgradeHistory VALUES (15100, '1'); DELETE FROM GlobalConfig WHERE CATEGORY = 'Migration';"
                + "INSERT INTO GlobalConfig (CATEGORY, PARAMETER, PARAMVALUE) VALUES ('Migration', 'AssetCMMigrationStatus', 'Failed'), ('Migration', 'AuditHistoryMigrationTaskStatus', 'Completed');"
                + "DELETE FROM AuditHistory; INSERT INTO AuditHistory VALUES (11, true, false), (12, false, true);"
                + "DELETE FROM AssetMigration; INSERT INTO AssetMigration VALUES (11, true, true, 1), (12, true, true, 1), (13, true, true, 2)");
        util.rescheduleOperationsFor15100();
        // The Failed asset status is expected to become Created, and the Completed audit status to
        // become Restart.
        assertEquals("AssetCMMigrationStatus=Created,AuditHistoryMigrationTaskStatus=Restart",
                sql("SELECT string_agg(PARAMETER || '=' || PARAMVALUE, ',' ORDER BY PARAMETER) FROM GlobalConfig WHERE CATEGORY = 'Migration'"));
        assertEquals("0", sql("SELECT COUNT(*) FROM AuditHistory WHERE IS_ASSET_SCHEDULE_FAILED"));
        // Rows 11 and 12 lose their failed flag. Only 11 also has its migrated flag cleared, and
        // 13 keeps true:true.
        assertEquals("11:false:false,12:false:true,13:true:true",
                sql("SELECT string_agg(RESOURCEID || ':' || IS_AUDIT_FAILED || ':' || IS_AUDIT_MIGRATED, ',' ORDER BY RESOURCEID) FROM AssetMigration"));
    }

    @Test
    void customLoginPageGetsTheOauthPlaceholderAfterTheSamlOne() throws Exception {
        Path login = Files.createDirectories(home.resolve("custom/login"));
        // The page holds only the SAML placeholder, which is where the OAuth one is expected to be
        // inserted.
        Files.writeString(login.resolve("custom.html"), "<div>{{saml_div}}</div>");
        util.handleOauthLoginCustomizationChanges();
        assertEquals("<div>{{saml_div}}\n{{oauth_div}}</div>", Files.readString(login.resolve("custom.html")));
        // The page's content from before the change is expected in a separate file next to it.
        assertEquals("<div>{{saml_div}}</div>", Files.readString(login.resolve("custom_oauth_div_changes.html")));
    }

    @Test
    void softwarePersonalizationIsDropped() throws Exception {
        // Personalization rows are keyed by user id and key. Three keys contain "softwares" in
        // some form, and assets is unrelated.
        sql("DELETE FROM UserPersonalize; INSERT INTO UserPersonalize VALUES (1, 'softwares'), (1, 'softwares_list'), (1, 'assets'), (2, 'my_softwares')");
        util.handleSoftwarePersonalizationDrop();
        // my_softwares survives, so the removal cannot be a plain match on the substring
        // "softwares".
        assertEquals("assets,my_softwares", sql("SELECT string_agg(PERSONALIZEKEY, ',' ORDER BY PERSONALIZEKEY) FROM UserPersonalize"));
    }

    @Test
    void breakageFixesIndexAuditsAndMendProductTypeLayouts() throws Exception {
        // Chair (501) and Router (502) are given different ComponentType values. Chair carries an
        // snmp section and a network_adapters mapping and sub-entity, while Router has only a
        // general section. ColumnAliases 900041 is the sys_name field the snmp section refers to.
        sql("INSERT INTO UpgradeHistory VALUES (7700, '4'); DROP INDEX IF EXISTS SwAuditHistory_AUDITID_idx;"
                + "DELETE FROM ResourceType; INSERT INTO ResourceType VALUES (1, 'Asset'); DELETE FROM ResourceCategory; INSERT INTO ResourceCategory VALUES (1, 'Non-IT'), (2, 'IT');"
                + "DELETE FROM ComponentType; INSERT INTO ComponentType VALUES (501, NULL, 9, 1, 1), (502, NULL, 8, 1, 2);"
                + "DELETE FROM EntityDefinition; INSERT INTO EntityDefinition (ENTITY_ID, DISPLAY_NAME) VALUES (501, 'Chair'), (502, 'Router');"
                + "DELETE FROM EntityLayoutMapping; INSERT INTO EntityLayoutMapping VALUES (61, 501), (62, 502);"
                + "DELETE FROM SectionConfig; INSERT INTO SectionConfig (SECTION_ID, NAME, FIELDATTRIBUTES, ENTITY_ID) VALUES"
                + " (900071, 'snmp', '[{\"name\":\"sys_name\"}]', 501), (900072, 'general', '[{\"name\":\"cost\"}]', 501), (900073, 'general', '[]', 502);"
                + "DELETE FROM LayoutSectionMapping; INSERT INTO LayoutSectionMapping (SECTION_MAPPING_ID, LAYOUT_ID, SECTION_ID, REFERRER) VALUES"
                + " (900081, 61, 900074, 'network_adapters'), (900082, 61, 900071, NULL), (900083, 61, 900072, NULL), (900084, 62, 900073, NULL), (900085, 62, 900075, 'network_adapters');"
                + "DELETE FROM SubEntityMapping; INSERT INTO SubEntityMapping (MAPPING_ID, PARENT_ENTITY_ID, NAME, SINGULAR_NAME, RELATIONAL_MAPPING)"
                + " VALUES (900091, 501, 'network_adapters', 'network_adapter', 'NetworkInfo.NETWORKID');"
                + "DELETE FROM ColumnAliases; INSERT INTO ColumnAliases (COLUMNALIASESID, TABLENAME, COLUMNNAME, API_NAME) VALUES (900041, 'Resources', 'SYSNAME', 'sys_name');"
                + "DELETE FROM EntityFieldMapping");
        // One call is expected to do every fix checked below: rebuild the index, remove Chair's
        // snmp parts, and give Router its own snmp section and field mapping.
        util.breakageIssueFixes();
        // PostgreSQL folds unquoted identifiers to lower case, so the dropped
        // SwAuditHistory_AUDITID_idx is looked up in lower case.
        assertEquals("1", sql("SELECT COUNT(*) FROM pg_indexes WHERE indexname = 'swaudithistory_auditid_idx'"));
        // Seeded sections use ids from 900000 up, so this filter covers only test data. Chair's
        // snmp section 900071 is expected to be gone.
        assertEquals("900072,900073", sql("SELECT string_agg(CAST(SECTION_ID AS TEXT), ',' ORDER BY SECTION_ID) FROM SectionConfig WHERE SECTION_ID >= 900000"));
        assertEquals("0", sql("SELECT COUNT(*) FROM SubEntityMapping"));
        // Finds the new section by the Router entity, its name and a sys_uptime field. The next
        // assertion then checks that it is placed in Router's layout 62.
        String snmpSection = sql("SELECT SECTION_ID FROM SectionConfig WHERE ENTITY_ID = 502 AND NAME = 'Router' AND FIELDATTRIBUTES LIKE '%sys_uptime%'");
        assertEquals("62", sql("SELECT LAYOUT_ID FROM LayoutSectionMapping WHERE SECTION_ID = " + snmpSection));
        // The test expects this text inside the POSITION of Router's network_adapters mapping,
        // without checking the whole value.
        assertTrue(sql("SELECT POSITION FROM LayoutSectionMapping WHERE SECTION_MAPPING_ID = 900085").contains("9502"));
        // The sys_name alias 900041 is expected to be mapped to Router, and the mapping table was
        // emptied in the seed, so this is the only row.
        assertEquals("502:900041", sql("SELECT ENTITY_ID || ':' || FIELD_ID FROM EntityFieldMapping"));
        // Only 900081, the network_adapters mapping of Chair's layout 61, is removed. Router's
        // 900085 of the same name stays.
        assertEquals("900082,900083,900084,900085", sql("SELECT string_agg(CAST(SECTION_MAPPING_ID AS TEXT), ',' ORDER BY SECTION_MAPPING_ID) FROM LayoutSectionMapping WHERE SECTION_MAPPING_ID >= 900000"));
    }

    @Test
    void office365OldDependenciesAreRemovedAndItsSequenceRaised() throws Exception {
        // Credential 450 shares its id with the O365 account, and 7 does not. The pattern ending
        // in 9 and the O365LicenseSKU pattern are the ones expected to go, while protocolid 2
        // stays. ON CONFLICT DO NOTHING keeps any existing prerequisite row.
        sql("DELETE FROM O365Account; INSERT INTO O365Account VALUES (450); DELETE FROM Credentials; INSERT INTO Credentials VALUES (450), (7);"
                + "INSERT INTO GlobalConfig (CATEGORY, PARAMETER, PARAMVALUE) VALUES ('O365PrerequisiteCheck', 'done', 'true') ON CONFLICT DO NOTHING;"
                + "DELETE FROM Protocols; INSERT INTO Protocols (PROTOCOLNAME) VALUES ('office 365'), ('SNMP');"
                + "DELETE FROM UVHValues; INSERT INTO UVHValues (PATTERN) VALUES ('Protocols:protocolid:9'), ('O365LicenseSKU:skuid:3'), ('Protocols:protocolid:2');"
                + "DELETE FROM SeqGenState; INSERT INTO SeqGenState VALUES ('O365Account.ACCOUNTID', 100)");
        Files.createDirectories(home.resolve("logs"));
        Files.writeString(home.resolve("logs/O365Logs.txt"), "old");
        // Called before the removal, in the order the upgrade runs them. Only the effects of
        // removeO365OldDependencies are checked.
        util.showMsgForO365();
        util.removeO365OldDependencies();
        assertEquals("7", sql("SELECT string_agg(CAST(CREDENTIALID AS TEXT), ',') FROM Credentials"));
        assertEquals("0", sql("SELECT COUNT(*) FROM GlobalConfig WHERE CATEGORY = 'O365PrerequisiteCheck'"));
        assertEquals("SNMP", sql("SELECT string_agg(PROTOCOLNAME, ',') FROM Protocols"));
        assertEquals("Protocols:protocolid:2", sql("SELECT string_agg(PATTERN, ',') FROM UVHValues"));
        assertFalse(Files.exists(home.resolve("logs/O365Logs.txt")));
        // The O365Account.ACCOUNTID batch end is expected to move from 100 to 600.
        assertEquals("600", sql("SELECT CURRENTBATCHEND FROM SeqGenState"));
    }

    @Test
    void office365DeletesOfTheGivenPatternsAreSkippedInTheConfXmlDiff() throws Exception {
        WritableDataObject diff = new WritableDataObject();
        // GENVALUES holds the id at the end of PATTERN, 9 or 4, pairing each UVH delete with a
        // Protocols delete of the same id.
        diff.addRow(row("UVHValues", "PATTERN", "Protocols:protocolid:9", "TABLE_NAME", "protocols", "COLUMN_NAME", "protocolid", "GENVALUES", 9L), ActionInfo.DELETE);
        diff.addRow(row("UVHValues", "PATTERN", "Protocols:protocolid:4", "TABLE_NAME", "protocols", "COLUMN_NAME", "protocolid", "GENVALUES", 4L), ActionInfo.DELETE);
        diff.addRow(row("Protocols", "PROTOCOLID", 9L), ActionInfo.DELETE);
        diff.addRow(row("Protocols", "PROTOCOLID", 4L), ActionInfo.DELETE);
        // Only the pattern list decides which deletes are dropped. Here the list names id 9, and
        // id 4 is the control.
        util.skipActionInfoForM365(new XmlChangeNotifyObject(diff), "mdh-it-CredentialsLibrary.xml", 3, Arrays.asList("Protocols:protocolid:9"));
        // After the call, the Protocols delete list should hold only id 4. Reading PROTOCOLID from
        // each action's row shows which one survived.
        assertEquals("[4]", diff.getActionsFor("delete").get("Protocols").stream().map(a -> a.getValue().get("PROTOCOLID")).toList().toString());
        assertEquals(1, diff.getActionsFor("delete").get("UVHValues").size());
    }

    @Test
    void additionalFieldColumnsLoseTheirMaximumLength() throws Exception {
        // Each table has one UDF column (IS_UDF true) and one non-UDF column. The CI table's
        // category points at the cmdb EntityCategories row, while the asset table's category is
        // NULL.
        sql("INSERT INTO UpgradeHistory VALUES (7700, '0'); DROP TABLE IF EXISTS AssetAdditionalFields1; CREATE TABLE AssetAdditionalFields1 (UDF_CHAR1 VARCHAR(50), UDF_CHAR2 VARCHAR(50));"
                + "DROP TABLE IF EXISTS CIAdditionalFields1; CREATE TABLE CIAdditionalFields1 (CIID BIGINT, UDF_CHAR1 VARCHAR(50));"
                + "DELETE FROM EntityCategories; INSERT INTO EntityCategories VALUES (1, 'cmdb'), (2, 'ci_type_association');"
                + "DELETE FROM ColumnAliases; INSERT INTO ColumnAliases (TABLENAME, COLUMNNAME, IS_UDF, CATEGORY_ID) VALUES"
                + " ('AssetAdditionalFields1', 'UDF_CHAR1', true, NULL), ('AssetAdditionalFields1', 'UDF_CHAR2', false, NULL),"
                + " ('CIAdditionalFields1', 'UDF_CHAR1', true, 1), ('CIAdditionalFields1', 'CIID', false, 1)");
        util.increaseMaxSizeOfAdditionalFields();
        util.changeMaxLenConstraintForAdditionalFields();
        // Both UDF_CHAR1 columns are expected to become text. UDF_CHAR2 and CIID keep their types
        // because their IS_UDF is false. Names come back in lower case because unquoted
        // identifiers are folded in PostgreSQL.
        assertEquals("assetadditionalfields1.udf_char1:text,assetadditionalfields1.udf_char2:character varying,ciadditionalfields1.ciid:bigint,ciadditionalfields1.udf_char1:text",
                sql("SELECT string_agg(table_name || '.' || column_name || ':' || data_type, ',' ORDER BY table_name, column_name) FROM information_schema.columns"
                        + " WHERE table_name IN ('assetadditionalfields1', 'ciadditionalfields1')"));
    }

    @Test
    void switchPortsOfTheDefaultHelpdeskGetATupleLimit() throws Exception {
        // The two rows differ only in HELPDESKID: 1 is the helpdesk kept by the per-test reset,
        // and 2 has no HelpDeskDetails row.
        sql("DELETE FROM SubEntityMapping; INSERT INTO SubEntityMapping (NAME, DISPLAY_NAME, SINGULAR_NAME, RELATIONAL_MAPPING, HELPDESKID) VALUES"
                + " ('switch_ports', 'sdp.inventory.switch.port', 'switch_port', 'SwitchPort.SWITCHPORTID', 1), ('switch_ports', 'sdp.inventory.switch.port', 'switch_port', 'SwitchPort.SWITCHPORTID', 2)");
        util.switchPortTupleProperty();
        // Only helpdesk 1 gets the limit JSON. COALESCE turns helpdesk 2's NULL into an empty
        // string after the colon.
        assertEquals("1:{\"limit\":1000},2:", sql("SELECT string_agg(HELPDESKID || ':' || COALESCE(TUPLE_PROPERTIES, ''), ',' ORDER BY HELPDESKID) FROM SubEntityMapping"));
    }

    @Test
    void scannedResourcesGetTheScanSourceAsLastModifiedSource() throws Exception {
        // Only resource 1 has a SystemInfo row, and OperationSource 2 is named SCAN.
        sql("DELETE FROM OperationSource; INSERT INTO OperationSource VALUES (2, 'SCAN'), (3, 'MANUAL');"
                + "DELETE FROM Resources; INSERT INTO Resources (RESOURCEID, RESOURCENAME) VALUES (1, 'pc1'), (2, 'chair');"
                + "DELETE FROM SystemInfo; INSERT INTO SystemInfo (WORKSTATIONID) VALUES (1)");
        sql("INSERT INTO UpgradeHistory VALUES (15100, '3')");
        util.updateLastModifiedSourceFor15100();
        // Resource 1 is expected to get source 2, and resource 2 to keep NULL, shown as "-".
        assertEquals("1:2,2:-", sql("SELECT string_agg(RESOURCEID || ':' || COALESCE(CAST(PRODUCT_TYPE_LAST_MODIFIED_SOURCE AS TEXT), '-'), ',' ORDER BY RESOURCEID) FROM Resources"));
    }

    @Test
    void startScriptGetsTheAddOpensFlag() throws Exception {
        Files.createDirectories(home.resolve("bin"));
        Files.writeString(home.resolve("bin/run.sh"), "java -Djava.locale.providers=JRE Start\n");
        // Both wrapper steps run on the same script. The assertion below shows that the second
        // step leaves this run.sh alone and no flag is added twice.
        util.modifyWrapperAndRunForMetrack();
        util.addCustomErrorCodeForGenKeyInWrapper();
        // The flag is expected right after the java command, before the existing -D option.
        assertEquals("java --add-opens=jdk.management/com.sun.management.internal=ALL-UNNAMED -Djava.locale.providers=JRE Start\n",
                Files.readString(home.resolve("bin/run.sh")));
    }

    @Test
    void softwareWithoutManufacturerOrVersionIsNormalised() throws Exception {
        // Row 1 has a NULL manufacturer and an empty product version. Row 2 has a manufacturer (6,
        // Acme) and an empty file version.
        sql("DELETE FROM SoftwareManufacturer; INSERT INTO SoftwareManufacturer VALUES (5, 'Others'), (6, 'Acme');"
                + "DELETE FROM SoftwareList; INSERT INTO SoftwareList VALUES (1, NULL, '', '1.0'), (2, 6, '2.0', '')");
        util.updateSWManufacturerAndProductVersion();
        // A NULL manufacturer becomes 5, the Others row, and each empty version becomes "-".
        // Non-empty values stay as they were.
        assertEquals("1:5:-:1.0,2:6:2.0:-", sql("SELECT string_agg(SOFTWAREID || ':' || SWMANUFACTURERID || ':' || PRODUCTVERSION || ':' || FILEVERSION, ',' ORDER BY SOFTWAREID) FROM SoftwareList"));
    }

    @Test
    void locationMappingsOfOtherEntitiesAreRemovedAtPatch6Only() throws Exception {
        // asset_asset (1) and asset_chair (2) both map the LOCATION alias 900030. Entity 2 also
        // maps 900031. The history row sets patch 5.
        sql("DELETE FROM EntityDefinition; INSERT INTO EntityDefinition (ENTITY_ID, API_NAME, HELPDESKID) VALUES (1, 'asset_asset', 1), (2, 'asset_chair', 1);"
                + "DELETE FROM ColumnAliases; INSERT INTO ColumnAliases (COLUMNALIASESID, TABLENAME, COLUMNNAME, API_NAME, HELPDESKID) VALUES (900030, 'Resources', 'LOCATION', 'location', 1);"
                + "DELETE FROM EntityFieldMapping; INSERT INTO EntityFieldMapping VALUES (1, 900030, 1), (2, 900030, 1), (2, 900031, 1);"
                + "INSERT INTO UpgradeHistory VALUES (7700, '5')");
        util.removeInvalidEntityFieldMappingEntries();
        // At patch 5 nothing is removed, so all three mappings remain.
        assertEquals("3", sql("SELECT COUNT(*) FROM EntityFieldMapping"));
        // Raises the only history row to patch 6 so the same call runs again, this time past its
        // patch check.
        sql("UPDATE UpgradeHistory SET PATCH_NUMBER = '6'");
        util.removeInvalidEntityFieldMappingEntries();
        assertEquals("1:900030,2:900031", sql("SELECT string_agg(ENTITY_ID || ':' || FIELD_ID, ',' ORDER BY ENTITY_ID) FROM EntityFieldMapping"));
    }

    @Test
    void reIndexQueuesTheModuleRowsAndMovesTheRecordSequencePastThem() throws Exception {
        // A throwaway table stands in as the module's table, and SearchModule 17 points
        // Announcement at it. The existing pending row for module 17 has a different operation
        // value, so the query below lists only records the util queues.
        sql("DROP TABLE IF EXISTS Announcement_Test; CREATE TABLE Announcement_Test (ANNOUNCEMENTID BIGINT PRIMARY KEY, HELPDESKID BIGINT);"
                + "INSERT INTO Announcement_Test VALUES (4100, 1), (4200, 1);"
                + "DELETE FROM SearchModule; INSERT INTO SearchModule VALUES (17, 'Announcement', 'Announcement_Test');"
                + "DELETE FROM PendingIndexRecords; INSERT INTO PendingIndexRecords VALUES (1, 17, 1, 2, 1);"
                + "DELETE FROM SeqGenState; DELETE FROM ESMSequenceConfig");
        Path index = Files.createDirectories(home.resolve("LuceneIndex/Announcement_index"));
        Files.writeString(index.resolve("segments"), "x");
        // The module is named as in SearchModule, not by its id.
        util.reIndexModule(new String[]{"Announcement"});
        assertFalse(Files.exists(index));
        assertEquals("4100,4200", sql("SELECT string_agg(CAST(RECORDID AS TEXT), ',' ORDER BY RECORDID) FROM PendingIndexRecords WHERE MODULEID = 17 AND OPERATIONID = 1"));
        // The PendingIndexRecords.RECORDID batch end is expected past the highest queued record
        // id, 4200. SeqGenState was emptied, so this row comes from the util.
        assertEquals("4500", sql("SELECT CURRENTBATCHEND FROM SeqGenState WHERE SEQNAME = 'PendingIndexRecords.RECORDID'"));
    }

    @Test
    void siteMappingsOfUsersWhoAreNoTechniciansAreRemoved() throws Exception {
        // User 10 is a portal technician and user 11 is not. PortalUsers is emptied so no other
        // table accounts for user 11.
        sql("DELETE FROM UserSiteMapping; INSERT INTO UserSiteMapping (USERID, SITEID, HELPDESKID) VALUES (10, 1, 1), (11, 1, 1);"
                + "DELETE FROM PortalTechnicians; INSERT INTO PortalTechnicians (ID, USERID) VALUES (900001, 10); DELETE FROM PortalUsers");
        util.removeInconsistentDataFromUserSiteMapping();
        assertEquals("10", sql("SELECT string_agg(CAST(USERID AS TEXT), ',') FROM UserSiteMapping"));
    }

    @Test
    void pendingIndexRecordsOfUnlicensedModulesAreDeleted() throws Exception {
        // One pending record per module: asset_asset, cmdb and request.
        sql("DELETE FROM SearchModule; INSERT INTO SearchModule VALUES (1, 'asset_asset', 'Resources'), (2, 'cmdb', 'CI'), (3, 'request', 'WorkOrder');"
                + "DELETE FROM PendingIndexRecords; INSERT INTO PendingIndexRecords VALUES (1, 1, 1, 1, 1), (1, 2, 1, 1, 1), (1, 3, 1, 1, 1)");
        util.deleteInvalidLicenseRecords();
        // Only the request module's record (MODULEID 3) is expected to remain.
        assertEquals("3", sql("SELECT string_agg(CAST(MODULEID AS TEXT), ',') FROM PendingIndexRecords"));
    }

    @Test
    void auditHistorySubReportsGetTheirNewQueries() throws Exception {
        // Ids 1 and 4 are expected to be rewritten, and 6 works as the control that must stay as
        // kept.
        sql("DELETE FROM SubQueryReport; INSERT INTO SubQueryReport VALUES (1, 'old'), (4, 'old'), (6, 'kept')");
        util.updateAuditHistoryQueries();
        assertEquals("kept", sql("SELECT QUERY FROM SubQueryReport WHERE SUBQUERYID = 6"));
        String query4 = sql("SELECT QUERY FROM SubQueryReport WHERE SUBQUERYID = 4");
        // Only a marker fragment of the new query is checked, not its full text.
        assertTrue(query4.contains("AssetHistoryDiff.TABLE_NAME = 'OsInfo' and AssetSubHistory.OPERATION = 'add'"), "OsInfo additions are labelled");
        assertTrue(sql("SELECT QUERY FROM SubQueryReport WHERE SUBQUERYID = 1").startsWith("select max(AssetHistoryGroup.RESOURCEID)"));
    }

    @Test
    void moveAssociatedAssetsMappingIsRemovedFromBothAdTables() throws Exception {
        // The MoveAssociatedAssetsTo value appears in both AD tables next to one unrelated row.
        sql("DELETE FROM SDADFieldMap; INSERT INTO SDADFieldMap VALUES ('MoveAssociatedAssetsTo'), ('Department');"
                + "DELETE FROM ADSADSyncObjAttributes; INSERT INTO ADSADSyncObjAttributes VALUES ('MoveAssociatedAssetsTo'), ('mail')");
        util.removeMoveAssetMapping();
        assertEquals("Department mail", sql("SELECT (SELECT string_agg(SDFIELDNAME, ',') FROM SDADFieldMap) || ' ' || (SELECT string_agg(ATTRIB_LDAP_NAME, ',') FROM ADSADSyncObjAttributes)"));
    }

    @Test
    void laptopsGetACopyOfTheWorkstationSyncRule() throws Exception {
        // The workstation rule 900900 has one field mapping and one relationship. Desktop (entity
        // 3) already has its own rule, so copying is expected only for laptop (entity 2).
        sql("INSERT INTO UpgradeHistory VALUES (7700, '0');"
                + "DELETE FROM EntityDefinition; INSERT INTO EntityDefinition (ENTITY_ID, API_NAME, HELPDESKID) VALUES (1, 'asset_workstation', 1), (2, 'asset_laptop', 1), (3, 'asset_desktop', 1);"
                + "DELETE FROM DataSync; INSERT INTO DataSync VALUES (900900, 'ws rule', 1, 1), (900901, 'desktop rule', 3, 1);"
                + "DELETE FROM FieldMapping; INSERT INTO FieldMapping VALUES (900950, 900900, 'name');"
                + "DELETE FROM FieldRelationships; INSERT INTO FieldRelationships VALUES (900960, 900900, 'owner')");
        util.createSyncRules();
        // The copy is found by the laptop sub-module and the original rule name. Its new id is
        // then used to check the child rows.
        String copy = sql("SELECT DATASYNC_ID FROM DataSync WHERE SUB_MODULE = 2 AND NAME = 'ws rule'");
        // The desktop still has exactly one rule, so no copy was added for it.
        assertEquals("1", sql("SELECT COUNT(*) FROM DataSync WHERE SUB_MODULE = 3"));
        assertEquals("name", sql("SELECT FIELDNAME FROM FieldMapping WHERE DATASYNC_ID = " + copy));
        assertEquals("owner", sql("SELECT RELATIONSHIP FROM FieldRelationships WHERE DATASYNC_ID = " + copy));
    }

    @Test
    void computersGetSystemInfoRowsWithTheirDomain() throws Exception {
        // Resource 10 is a laptop, linked to asset_computer through the ProductTypeHierarchy row
        // (1, 2), and 11 is a chair. Only 10 has a SystemInfoDomain row, with domain 9.
        sql("DELETE FROM EntityDefinition; INSERT INTO EntityDefinition (ENTITY_ID, API_NAME) VALUES (1, 'asset_computer'), (2, 'asset_laptop'), (3, 'asset_chair');"
                + "DELETE FROM ProductTypeHierarchy; INSERT INTO ProductTypeHierarchy VALUES (1, 2);"
                + "DELETE FROM Resources; INSERT INTO Resources (RESOURCEID, RESOURCENAME, ENTITY_ID) VALUES (10, 'lap', 2), (11, 'chair', 3);"
                + "DELETE FROM SystemInfo; DELETE FROM SystemInfoDomain; INSERT INTO SystemInfoDomain VALUES (10, 9)");
        util.moveSystemInfoDomainData();
        // Exactly one SystemInfo row is expected, carrying resource 10's name and domain. The
        // chair gets none.
        assertEquals("10:lap:9", sql("SELECT string_agg(WORKSTATIONID || ':' || WORKSTATIONNAME || ':' || DOMAINID, ',') FROM SystemInfo"));
    }

    @Test
    void copiedCiHierarchyBecomesDiscoveryRules() throws Exception {
        // The two custom product types differ in OS-style naming. The CMDBMigrationConfig flag and
        // the sync setting are the gates this step reads.
        sql("DELETE FROM EntityDefinition; INSERT INTO EntityDefinition (ENTITY_ID, API_NAME, HELPDESKID) VALUES (1, 'asset_workstation', 1), (5, 'custom_asset_linuxworkstation', 1), (6, 'custom_asset_windowsserver', 1);"
                + "DELETE FROM CMDBMigrationConfig; INSERT INTO CMDBMigrationConfig VALUES (1, true);"
                + "DELETE FROM DiscoveryCriteria; DELETE FROM DiscoveryFormula; DELETE FROM DiscoveryRule;"
                + "INSERT INTO GlobalConfig (CATEGORY, PARAMETER, PARAMVALUE) VALUES ('SCAN', 'ALLOW_TO_SYNC_CMDB_HIERARCHY_DR', 'true') ON CONFLICT DO NOTHING");
        util.implyCIDiscoveryRule();
        // The Linux workstation gets one rule with priority 350, and the Windows server two rules
        // with priority 250 each.
        assertEquals("5:350,6:250,6:250", sql("SELECT string_agg(COMPONENTTYPEID || ':' || PRIORITY, ',' ORDER BY COMPONENTTYPEID) FROM DiscoveryRule"));
        String linuxFormula = sql("SELECT DISCOVERYFORMULAID FROM DiscoveryRule WHERE COMPONENTTYPEID = 5");
        assertEquals("OR", sql("SELECT OPERATOR FROM DiscoveryFormula WHERE DISCOVERYFORMULAID = " + linuxFormula));
        assertEquals("Linux", sql("SELECT c.PROPERTYVALUE FROM DiscoveryFormula f JOIN DiscoveryCriteria c ON c.DISCOVERYCRITERIAID = f.DISCOVERYCRITERIAID1 WHERE f.DISCOVERYFORMULAID = " + linuxFormula));
        // The sync setting is switched off after rules are made, so the flag in GlobalConfig
        // records that the step ran.
        assertEquals("false", sql("SELECT PARAMVALUE FROM GlobalConfig WHERE PARAMETER = 'ALLOW_TO_SYNC_CMDB_HIERARCHY_DR'"));
    }

    @Test
    void ziaParserEntriesMoveToThePredictionConfFile() throws Exception {
        // Both patterns start in the servicedesk conf file (900021). 900022 is the zia-prediction
        // file they may move to.
        sql("DELETE FROM ConfFile; INSERT INTO ConfFile VALUES (900021, 'conf/Helpdesk/mdh-it-servicedesk.xml'), (900022, 'conf/Helpdesk/mdh-it-zia-prediction.xml');"
                + "DELETE FROM UVHValues; INSERT INTO UVHValues (PATTERN, FILEID) VALUES ('ZIA_PARSER:id:1', 900021), ('GlobalConfig:id:1', 900021)");
        WritableDataObject diff = new WritableDataObject();
        diff.addRow(row("UVHValues", "PATTERN", "ZIA_PARSER:id:1"), ActionInfo.DELETE);
        // The diff holds only a delete for the ZIA_PARSER pattern, as an XML diff of the
        // servicedesk file would.
        util.transferXmlWithPattern("conf/Helpdesk/mdh-it-servicedesk.xml", new XmlChangeNotifyObject(diff));
        // The ZIA delete is expected to be taken out of the diff, so the merge that follows will
        // not remove the row.
        assertTrue(diff.getActionsFor("delete").get("UVHValues").isEmpty());
        // The ZIA_PARSER row is expected to move to the prediction file, and the GlobalConfig
        // pattern to stay with the servicedesk file.
        assertEquals("GlobalConfig:id:1=900021,ZIA_PARSER:id:1=900022", sql("SELECT string_agg(PATTERN || '=' || FILEID, ',' ORDER BY PATTERN) FROM UVHValues"));
    }
}

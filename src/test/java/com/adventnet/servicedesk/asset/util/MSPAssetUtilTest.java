/*
 * Calls MSPAssetUtil, got by casting AssetUtil.getInstance(), over sample-data-010.sql, which is
 * loaded once into an AccountsServer. Some tests also drive the same code through the server's v3
 * API. account() sets the thread's account by putting a one-entry map into MSPThreadLocal,
 * MDHThreadLocal.setUserId sets the user, and both are reset after each test. The database is not
 * reloaded between tests, so a change made by one test stays visible to the next. The site-move
 * test therefore puts its asset back, and inserts use ON CONFLICT so repeating them does not fail.
 * Results are read through q, which the assertions show joining columns with commas and rows with
 * semicolons.
 */
package com.adventnet.servicedesk.asset.util;

import static com.calvodex.sdpod.v3api.AccountsServer.q;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.mspdesk.server.TestServer;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.servicedesk.utils.MSPThreadLocal;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.AccountsServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The MSP asset util, which the platform's asset code gets as its AssetUtil
 * (ASSET_UTIL of conf/util-classes.conf) and the MSP classes call; its callers are not in the
 * tree, so the tests call it as they would, over the sample data.
 */
class MSPAssetUtilTest {
    @TempDir
    static Path home;
    static AccountsServer server;
    static MSPAssetUtil util;

    @BeforeAll
    static void start() throws Exception {
        // The sample script is found relative to the server.home system property, one directory
        // up, under examples.
        String data = Files.readString(Path.of(System.getProperty("server.home"), "..", "examples", "sample-data-010.sql"));
        // The server is created before the script is run through TestServer.sql.
        server = new AccountsServer(home);
        TestServer.sql(data);
        // The cast throws ClassCastException if the configured AssetUtil is not the MSP one.
        util = (MSPAssetUtil) AssetUtil.getInstance();
    }

    @AfterAll
    static void stop() throws Exception {
        server.stop();
    }

    @AfterEach
    void clearThread() {
        // Clearing both thread locals keeps one test's account or user from reaching the next.
        MSPThreadLocal.set(null);
        MDHThreadLocal.setUserId(null);
    }

    /**
     * Replaces any earlier thread map with a new one holding only the account id, as text, under
     * key "1".
     */
    static void account(String accountId) {
        HashMap<String, Object> thread = new HashMap<>();
        thread.put("1", accountId);
        MSPThreadLocal.set(thread);
    }

    @Test
    void aReferencedDepartmentIsMarkedDeletedAndRefused() throws Exception {
        // Department 1 is refused with error code 1451, yet the next query shows it marked deleted
        // while department 3 stays unmarked.
        DataAccessException refused = assertThrows(DataAccessException.class, () -> util.handleDepartmentDeletion(1L, 2L));
        assertEquals(1451, refused.getErrorCode());
        util.handleDepartmentDeletion(3L, 2L);
        assertEquals("1,true;3,false", q("SELECT DEPTID, ISDELETED FROM DepartmentDefinition WHERE DEPTID IN (1, 3) ORDER BY DEPTID"));
        // A delete through the program asks the util: the referenced department stays, marked deleted.
        TestServer.sql("UPDATE DepartmentDefinition SET ISDELETED = FALSE WHERE DEPTID = 1");
        // failure returns 0 here, so the v3 delete reply counts as no failure even though the
        // department row stays.
        assertEquals(0, AccountsServer.failure(server.v3("DELETE", "department/1", "admin", null)));
        assertEquals("true", q("SELECT ISDELETED FROM DepartmentDefinition WHERE DEPTID = 1"));
    }

    @Test
    void theSiteOfAUserIsFoundWhateverTheAccountOfTheThread() throws Exception {
        account("3");
        HashMap thread = MSPThreadLocal.get();
        assertEquals(21L, util.getSiteId(3L, null));
        // assertSame checks the very same map object is back on the thread after the lookup, not
        // only equal content.
        assertSame(thread, MSPThreadLocal.get());
        // Two site ids give two DepartmentDefinition rows in the returned DataObject.
        assertEquals(2, util.getSiteDeptList(new Object[]{21L, 22L}).size("DepartmentDefinition"));
    }

    @Test
    void anAssetMovedToAnotherAccountsSiteGoesInStore() throws Exception {
        // Asset 4 moves from site 21 to 22 and its state becomes 1.
        util.handleSiteChange(4L, 22L, 21L, false, false);
        assertEquals("22,1", q("SELECT SITEID, RESOURCESTATEID FROM Resources WHERE RESOURCEID = 4"));
        // An association change onto site 31 sets the state to 2.
        util.handleAssociationChange(4L, "Acme Desk", null, 2L, 31L, 22L, null);
        assertEquals("31,2", q("SELECT SITEID, RESOURCESTATEID FROM Resources WHERE RESOURCEID = 4"));
        util.handleAssociationChange(4L, "Acme Desk", 1L, 2L, null, 31L, null);
        // A site change with no new site leaves asset 4 on 31 and its state goes back to 1.
        util.handleSiteChange(4L, null, 31L, false, false);
        assertEquals("31,1", q("SELECT SITEID, RESOURCESTATEID FROM Resources WHERE RESOURCEID = 4"));
        // An update through the program that moves the asset to another account's site runs the util.
        server.v3("PUT", "asset/4", "admin", "{\"asset\":{\"site\":{\"id\":\"21\"}}}");
        // The API move to site 21 ends in state 2, as the direct call did for site 31.
        assertEquals("21,2", q("SELECT SITEID, RESOURCESTATEID FROM Resources WHERE RESOURCEID = 4"));
        // Puts asset 4 back on site 21 with state 1 in both Resources and ResourceLocation,
        // because later tests share this database.
        TestServer.sql("UPDATE Resources SET SITEID = 21, RESOURCESTATEID = 1 WHERE RESOURCEID = 4; UPDATE ResourceLocation SET SITEID = 21 WHERE RESOURCEID = 4");
    }

    @Test
    void theMSPsAssetsOwnedInAnArchivedAccountAreFreed() throws Exception {
        // The upsert makes user 3 the owner of resource 2 whether or not it already had one.
        TestServer.sql("INSERT INTO ResourceOwner (RESOURCEID, USERID) VALUES (2, 3) ON CONFLICT (RESOURCEID) DO UPDATE SET USERID = 3");
        util.handleMSPAssetsDuringAccountArchive(new Object[]{21L});
        // Archiving site 21 clears resource 2's owner user and department and sets its state to 2.
        assertEquals("null,null,2", q("SELECT o.USERID, o.DEPTID, r.RESOURCESTATEID FROM ResourceOwner o JOIN Resources r ON r.RESOURCEID = o.RESOURCEID WHERE o.RESOURCEID = 2"));
        // Resource 1 keeps its owner, user 3.
        assertEquals("3", q("SELECT USERID FROM ResourceOwner WHERE RESOURCEID = 1"));
    }

    @Test
    void theAccountsOwningAssetsDirectoriesSoftwareDomainsAndNetworks() throws Exception {
        TestServer.sql("INSERT INTO DomainAccountMapping (DOMAINID, ACCOUNTID) VALUES (41, 3) ON CONFLICT DO NOTHING");
        // Five lookups are compared as one list; getAssetAccountID takes the asset id as text.
        assertEquals(Arrays.asList(2L, 2L, 3L, 3L, 3L), Arrays.asList(util.getResourceAccount(1L), util.getLDAPAccount(5L), util.getAssetAccountID("3"),
                util.getAccountForDomain(41L), util.getAccountForNetwork(7L)));
        assertEquals("Globex", util.getSoftwareAccount(3L));
        // A blank id gives null instead of an account.
        assertNull(util.getAssetAccountID(" "));
    }

    @Test
    void anOUOfASharedDomainGivesItsAccount() throws Exception {
        // The OU named in the distinguished name picks the account, and an unknown OU gives null.
        assertEquals(2L, util.getAccIdFromOUname("CN=Jane,OU=Acme,DC=shared,DC=test"));
        assertNull(util.getAccIdFromOUname("CN=Bob,OU=Other,DC=shared,DC=test"));
        assertTrue(util.isSharedDomain(40L) && util.isDomainSharedForAccount(40L, 3L));
        assertEquals(List.of(2L, 3L), util.getAccountsForDomain(40L));
        assertEquals(2, util.getsharedDomainDO(40L).size("SharedDomainAccMapping"));
        TestServer.sql("INSERT INTO DomainAccountMapping (DOMAINID, ACCOUNTID) VALUES (41, 3) ON CONFLICT DO NOTHING");
        // A domain that is not shared gives the single account from DomainAccountMapping.
        assertEquals(List.of(3L), util.getAccountsForDomain(41L));
    }

    @Test
    void theImportedDirectoriesOfAnAccount() throws Exception {
        // The map goes from domain name to a number; a null account lists the domains of every
        // account.
        assertEquals("{acme.test=0}", util.getDomainsForLDAP(2L).toString());
        assertEquals("{acme.test=0, globex.test=1}", util.getDomainsForLDAP((Long) null).toString());
        assertTrue(util.isLdapDomain("globex.test"));
        assertFalse(util.isLdapDomain("initech.test"));
    }

    @Test
    void theOUsOfASharedDomainChosenForAnAccount() throws Exception {
        TestServer.sql("INSERT INTO ADOrganizationalUnits (OUID, DOMAINID, OUNAME, DISTINGUISHED_NAME) VALUES (61, 40, 'Globex', 'OU=Globex,DC=shared,DC=test'),"
                + " (62, 40, 'Globex IT', 'OU=IT,OU=Globex,DC=shared,DC=test') ON CONFLICT DO NOTHING");
        account("3");
        // With "computer", only the computer flag is set on account 3's mapping and the user flag
        // stays false.
        util.markSelectedSharedOus(40L, new long[]{61L, 62L}, "computer");
        assertEquals("61,false,true;62,false,true", q("SELECT o.OUID, o.ISUSERIMPORTED, o.ISCOMPUTERIMPORTED FROM SharedDomainOUMapping o"
                + " JOIN SharedDomainAccMapping m ON m.MAPPINGID = o.OUMAPPINGID WHERE m.ACCOUNTID = 3 ORDER BY o.OUID"));
        // The ids passed are matched as OU ids, as the next query shows: 62 goes and 61 stays.
        util.deleteSharedDomainOUMapping(new Object[]{62L});
        assertEquals("61", q("SELECT OUID FROM SharedDomainOUMapping WHERE OUID IN (61, 62)"));
    }

    /** The util as AssetUtilExample asks it for the asset and directory pages: the account's OUs of a shared domain chosen again for computers. */
    @Test
    void assetUtilExampleDropsDeletedOUsAndSavesTheAccountsOUsForComputers() throws Exception {
        // The example class is in the default package, so it can only be reached by reflection;
        // run returns its whole report as one string.
        String out = (String) Class.forName("AssetUtilExample").getMethod("run", String[].class)
                .invoke(null, (Object) new String[]{"3", "2", "1", "40", "7", "CN=Jane,OU=Acme,DC=shared,DC=test"});
        // Each fragment only has to appear somewhere in the output; their order is not checked.
        for (String line : new String[]{"account of asset 1: 2, of its workstation: 2,", "domain 40 shared with the accounts [2, 3]\n",
                "as the import page asks for them (the account's id as text, the MSP licence refused: all): {acme.test=0, globex.test=1},",
                "OUs of domain 40 deleted in the directory: [65], their mappings dropped\n", "OUs of account 2 in domain 40 unmarked for computers first: [60: false]\n",
                "the users flag dropped): 60 [60: users false, computers true (the OU marked for computers: true)]\n"}) {
            assertTrue(out.contains(line), line + " in " + out);
        }
        assertEquals("", q("SELECT OUID FROM SharedDomainOUMapping WHERE OUID = 65"));
    }

    @Test
    void remoteDesktopMethodsAndAnAssetByNameInAnAccount() throws Exception {
        assertEquals(1, util.getRDSMethods("Windows").size());
        // The name matches regardless of letter case within account 2; the same name under account
        // 3 gives null, and a null account searches every account.
        assertEquals(1L, util.getResourceIDForAccount("ACME LAPTOP 1", 2L));
        assertNull(util.getResourceIDForAccount("Acme Laptop 1", 3L));
        assertEquals(3L, util.getResourceIDForAccount("globex server", null));
    }

    @Test
    void aTechnicianActsOnlyOnTheNetworksOfTheirAccounts() throws Exception {
        // Network 8 is mapped to account 2, so user 5 passes for it but not for network 7.
        TestServer.sql("INSERT INTO DiscoveryConfigMapping (NETWORKID, ACCOUNTID) VALUES (8, 2) ON CONFLICT DO NOTHING");
        MDHThreadLocal.setUserId(5L);
        util.checkAccountMappedToUser(8L);
        assertThrows(Exception.class, () -> util.checkAccountMappedToUser(7L));
    }

    @Test
    void theAssetsOfAUserADepartmentAndAnAccountsCategory() throws Exception {
        assertEquals(Map.of(1L, "Acme Laptop 1"), util.getAssetsByUser(3L));
        assertEquals(Map.of(4L, "Acme Desk"), util.getAssetsByDept(1L));
        assertEquals(List.of(1L), util.getAllAssetsForAccount(2L, "IT"));
        assertEquals(List.of(4L), util.getAllAssetsForAccount(2L, "Non-IT"));
        assertEquals(2L, util.getResourceCategoryId("Non-IT"));
        // The category name must match its case exactly, so "non-it" finds nothing.
        assertNull(util.getResourceCategoryId("non-it"));
    }
}

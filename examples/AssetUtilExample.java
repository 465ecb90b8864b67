import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.asset.util.MSPAssetUtil;
import com.adventnet.servicedesk.utils.MSPFactory;
import com.adventnet.servicedesk.utils.MSPThreadLocal;
import com.calvodex.mdh.MDHThreadLocal;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Does the part of the platform's asset, directory and network-discovery code that asks the MSP
 * asset util (the class conf/util-classes.conf names under ASSET_UTIL, which MSPFactory hands out
 * too), as the given user: the site of the user's department whatever the account of the thread,
 * the accounts owning an asset, its directory, workstation, software, domain and network, the
 * account of a user's OU in a shared domain, the directories of an account and of the login page,
 * the shared domain's accounts and its mappings, the mappings of the OUs the directory deleted
 * dropped, the account's OUs chosen again for the computer import (the account's earlier choice
 * unmarked first), the remote-desktop methods,
 * an asset found by name in the account, the user's right on the network, the assets of a user and
 * of a department.
 * Run from server/bin: java -cp ... -Dserver.home=.. AssetUtilExample <userId> <accountId> <resourceId> <domainId> <networkId> <distinguishedName>
 */
public class AssetUtilExample {
    public static void main(String[] args) throws Exception {
        System.out.print(run(args));
        System.exit(0);
    }

    /** What the example prints, a line each. */
    public static String run(String... args) throws Exception {
        StringBuilder out = new StringBuilder();
        Long userId = Long.valueOf(args[0]);
        Long accountId = Long.valueOf(args[1]);
        Long resourceId = Long.valueOf(args[2]);
        Long domainId = Long.valueOf(args[3]);
        Long networkId = Long.valueOf(args[4]);
        MDHThreadLocal.setUserId(userId);
        MSPAssetUtil assets = (MSPAssetUtil) AssetUtil.getInstance();
        println(out, "asset util: " + assets.getClass().getSimpleName() + (assets == MSPFactory.getMSPAssetUtil() ? ", as MSPFactory's" : ""));
        HashMap<String, Object> thread = new HashMap<>();
        thread.put("1", String.valueOf(AccountUtil.getInstance().getMSPOrganization()));
        MSPThreadLocal.set(thread);
        println(out, "site of user " + userId + ": " + assets.getSiteId(userId, null));
        MSPThreadLocal.set(null);
        println(out, "account of asset " + resourceId + ": " + assets.getResourceAccount(resourceId) + ", of its workstation: " + assets.getAssetAccountID(args[2])
                + ", of its software licence: " + assets.getSoftwareAccount(resourceId));
        println(out, "account of domain " + domainId + ": " + assets.getAccountForDomain(domainId) + ", shared: " + assets.isSharedDomain(domainId)
                + ", accounts: " + assets.getAccountsForDomain(domainId) + ", shared with account " + accountId + ": " + assets.isDomainSharedForAccount(domainId, accountId));
        println(out, "account of network " + networkId + ": " + assets.getAccountForNetwork(networkId));
        println(out, "account of " + args[5] + ": " + assets.getAccIdFromOUname(args[5]));
        println(out, "directories of account " + accountId + ": " + assets.getDomainsForLDAP(accountId) + ", as the import page asks for them (the account's id as text, the MSP"
                + " licence refused: all): " + assets.getDomainsForLDAP(args[1]) + ", of the login page: " + assets.getAllDomainsForLogin(null));
        java.util.Iterator directories = com.adventnet.persistence.DataAccess.get("LDAPAdapter", (com.adventnet.ds.query.Criteria) null).getRows("LDAPAdapter");
        while (directories.hasNext()) {
            com.adventnet.persistence.Row directory = (com.adventnet.persistence.Row) directories.next();
            println(out, "directory " + directory.get("DOMAINNAME") + ": imported " + assets.isLdapDomain((String) directory.get("DOMAINNAME"))
                    + ", account " + assets.getLDAPAccount((Long) directory.get("LDAP_ID")));
        }
        List<Object> sharedWith = new ArrayList<>();
        java.util.Iterator mappings = assets.getsharedDomainDO(domainId).getRows("SharedDomainAccMapping");
        while (mappings.hasNext()) {
            sharedWith.add(((com.adventnet.persistence.Row) mappings.next()).get("ACCOUNTID"));
        }
        println(out, "domain " + domainId + " shared with the accounts " + sharedWith);
        // The directory page: the OUs the directory deleted lose their shared-domain mappings.
        List<Object> deleted = new ArrayList<>();
        java.util.Iterator gone = com.adventnet.persistence.DataAccess.get("ADOrganizationalUnits", new com.adventnet.ds.query.Criteria(
                com.adventnet.ds.query.Column.getColumn("ADOrganizationalUnits", "DOMAINID"), domainId, com.adventnet.ds.query.Criteria.EQUAL)
                .and(new com.adventnet.ds.query.Criteria(com.adventnet.ds.query.Column.getColumn("ADOrganizationalUnits", "IS_DELETED"), 1, com.adventnet.ds.query.Criteria.EQUAL)))
                .getRows("ADOrganizationalUnits");
        while (gone.hasNext()) {
            deleted.add(((com.adventnet.persistence.Row) gone.next()).get("OUID"));
        }
        if (!deleted.isEmpty()) {
            assets.deleteSharedDomainOUMapping(deleted.toArray());
        }
        println(out, "OUs of domain " + domainId + " deleted in the directory: " + deleted + ", their mappings dropped");
        // The OU page of the account (the account the technician works in): its OUs chosen again for the computer import.
        thread = new HashMap<>();
        thread.put("1", String.valueOf(accountId));
        MSPThreadLocal.set(thread);
        String ous = AccountUtil.getInstance().getOusForAccount(String.valueOf(accountId), domainId);
        assets.unSelectOusOfAccount(domainId, "computer");
        println(out, "OUs of account " + accountId + " in domain " + domainId + " unmarked for computers first: " + computerMarks(ous));
        if (!ous.isEmpty()) {
            String[] ids = ous.split(",");
            long[] ouIds = new long[ids.length];
            for (int i = 0; i < ids.length; i++) {
                ouIds[i] = Long.parseLong(ids[i]);
            }
            assets.markSelectedSharedOus(domainId, ouIds, "computer");
            new com.adventnet.servicedesk.asset.OUHandler().markOUs(domainId, ids, "computer", true);
        }
        println(out, "OUs of account " + accountId + " in domain " + domainId + " chosen for computers (their mappings now keep the computers flag only,"
                + " the users flag dropped): " + ous + " " + ouFlags(domainId, accountId));
        MSPThreadLocal.set(null);
        println(out, "remote-desktop methods: " + assets.getRDSMethods("Windows"));
        String name = (String) assets.getAssetsByUser(userId).values().stream().findFirst().orElse("none");
        println(out, "assets of user " + userId + ": " + assets.getAssetsByUser(userId) + "; '" + name + "' in account " + accountId + ": "
                + assets.getResourceIDForAccount(name, accountId));
        Long deptId = com.adventnet.servicedesk.utils.ServiceDeskUtil.getInstance().getUserDeptID(userId);
        println(out, "assets of department " + deptId + ": " + assets.getAssetsByDept(deptId));
        try {
            assets.checkAccountMappedToUser(networkId);
            println(out, "user " + userId + " may act on network " + networkId);
        } catch (Exception e) {
            println(out, "user " + userId + " may not act on network " + networkId + ": " + e.getMessage());
        }
        return out.toString();
    }

    /** Whether each OU of the list (ids, comma-separated) is marked for the computer import (ADOrganizationalUnits.ISCOMPUTERSIMPORTED). */
    private static List<String> computerMarks(String ous) throws Exception {
        List<String> marks = new ArrayList<>();
        for (String ou : ous.isEmpty() ? new String[0] : ous.split(",")) {
            marks.add(ou + ": " + com.adventnet.persistence.DataAccess.get("ADOrganizationalUnits", new com.adventnet.ds.query.Criteria(com.adventnet.ds.query.Column.getColumn(
                    "ADOrganizationalUnits", "OUID"), Long.valueOf(ou), com.adventnet.ds.query.Criteria.EQUAL)).getFirstValue("ADOrganizationalUnits", "ISCOMPUTERSIMPORTED"));
        }
        return marks;
    }

    /** The account's OU mappings in the domain (SharedDomainOUMapping of its SharedDomainAccMapping) with their flags. */
    private static List<String> ouFlags(Long domainId, Long accountId) throws Exception {
        com.adventnet.ds.query.SelectQueryImpl query = new com.adventnet.ds.query.SelectQueryImpl(com.adventnet.ds.query.Table.getTable("SharedDomainOUMapping"));
        query.addJoin(new com.adventnet.ds.query.Join("SharedDomainOUMapping", "SharedDomainAccMapping", new String[]{"OUMAPPINGID"}, new String[]{"MAPPINGID"},
                com.adventnet.ds.query.Join.INNER_JOIN));
        query.addSelectColumn(com.adventnet.ds.query.Column.getColumn("SharedDomainOUMapping", "*"));
        query.setCriteria(new com.adventnet.ds.query.Criteria(com.adventnet.ds.query.Column.getColumn("SharedDomainAccMapping", "DOMAINID"), domainId, com.adventnet.ds.query.Criteria.EQUAL)
                .and(new com.adventnet.ds.query.Criteria(com.adventnet.ds.query.Column.getColumn("SharedDomainAccMapping", "ACCOUNTID"), accountId, com.adventnet.ds.query.Criteria.EQUAL)));
        List<String> flags = new ArrayList<>();
        java.util.Iterator rows = com.adventnet.persistence.DataAccess.get(query).getRows("SharedDomainOUMapping");
        while (rows.hasNext()) {
            com.adventnet.persistence.Row row = (com.adventnet.persistence.Row) rows.next();
            Object marked = com.adventnet.persistence.DataAccess.get("ADOrganizationalUnits", new com.adventnet.ds.query.Criteria(com.adventnet.ds.query.Column.getColumn(
                    "ADOrganizationalUnits", "OUID"), row.get("OUID"), com.adventnet.ds.query.Criteria.EQUAL)).getFirstValue("ADOrganizationalUnits", "ISCOMPUTERSIMPORTED");
            flags.add(row.get("OUID") + ": users " + row.get("ISUSERIMPORTED") + ", computers " + row.get("ISCOMPUTERIMPORTED") + " (the OU marked for computers: " + marked + ")");
        }
        return flags;
    }

    private static void println(StringBuilder out, Object line) {
        out.append(line).append('\n');
    }
}

import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.servicedesk.asset.util.AssetUtil;
import com.adventnet.servicedesk.asset.util.MSPAssetUtil;
import com.adventnet.servicedesk.utils.MSPFactory;
import com.adventnet.servicedesk.utils.MSPThreadLocal;
import com.calvodex.mdh.MDHThreadLocal;

import java.util.HashMap;

/**
 * Does the part of the platform's asset, directory and network-discovery code that asks the MSP
 * asset util (the class conf/util-classes.conf names under ASSET_UTIL, which MSPFactory hands out
 * too), as the given user: the site of the user's department whatever the account of the thread,
 * the accounts owning an asset, its directory, workstation, software, domain and network, the
 * account of a user's OU in a shared domain, the directories of an account and of the login page,
 * the shared domain's accounts, the OUs an account imports users from, the remote-desktop methods,
 * an asset found by name in the account, the user's right on the network, the assets of a user and
 * of a department.
 * Run from server/bin: java -cp ... -Dserver.home=.. AssetUtilExample <userId> <accountId> <resourceId> <domainId> <networkId> <distinguishedName>
 */
public class AssetUtilExample {
    public static void main(String[] args) throws Exception {
        Long userId = Long.valueOf(args[0]);
        Long accountId = Long.valueOf(args[1]);
        Long resourceId = Long.valueOf(args[2]);
        Long domainId = Long.valueOf(args[3]);
        Long networkId = Long.valueOf(args[4]);
        MDHThreadLocal.setUserId(userId);
        MSPAssetUtil assets = (MSPAssetUtil) AssetUtil.getInstance();
        System.out.println("asset util: " + assets.getClass().getSimpleName() + (assets == MSPFactory.getMSPAssetUtil() ? ", as MSPFactory's" : ""));
        HashMap<String, Object> thread = new HashMap<>();
        thread.put("1", String.valueOf(AccountUtil.getInstance().getMSPOrganization()));
        MSPThreadLocal.set(thread);
        System.out.println("site of user " + userId + ": " + assets.getSiteId(userId, null));
        MSPThreadLocal.set(null);
        System.out.println("account of asset " + resourceId + ": " + assets.getResourceAccount(resourceId) + ", of its workstation: " + assets.getAssetAccountID(resourceId)
                + ", of its software licence: " + assets.getSoftwareAccount(resourceId));
        System.out.println("account of domain " + domainId + ": " + assets.getAccountForDomain(domainId) + ", shared: " + assets.isSharedDomain(domainId)
                + ", accounts: " + assets.getAccountsForDomain(domainId) + ", shared with account " + accountId + ": " + assets.isDomainSharedForAccount(domainId, accountId));
        System.out.println("account of network " + networkId + ": " + assets.getAccountForNetwork(networkId));
        System.out.println("account of " + args[5] + ": " + assets.getAccIdFromOUname(args[5]));
        System.out.println("directories of account " + accountId + ": " + assets.getDomainsForLDAP(accountId) + ", of the login page: " + assets.getAllDomainsForLogin(null));
        java.util.Iterator directories = com.adventnet.persistence.DataAccess.get("LDAPAdapter", (com.adventnet.ds.query.Criteria) null).getRows("LDAPAdapter");
        while (directories.hasNext()) {
            com.adventnet.persistence.Row directory = (com.adventnet.persistence.Row) directories.next();
            System.out.println("directory " + directory.get("DOMAINNAME") + ": imported " + assets.isLdapDomain((String) directory.get("DOMAINNAME"))
                    + ", account " + assets.getLDAPAccount((Long) directory.get("LDAP_ID")));
        }
        thread = new HashMap<>();
        thread.put("1", String.valueOf(accountId));
        MSPThreadLocal.set(thread);
        String ous = AccountUtil.getInstance().getOusForAccount(String.valueOf(accountId), domainId);
        if (!ous.isEmpty()) {
            String[] ids = ous.split(",");
            long[] ouIds = new long[ids.length];
            for (int i = 0; i < ids.length; i++) {
                ouIds[i] = Long.parseLong(ids[i]);
            }
            assets.markSelectedSharedOus(domainId, ouIds, "computer");
        }
        System.out.println("OUs of account " + accountId + " in domain " + domainId + " (now for users and computers): " + ous);
        MSPThreadLocal.set(null);
        System.out.println("remote-desktop methods: " + assets.getRDSMethods("Windows"));
        String name = (String) assets.getAssetsByUser(userId).values().stream().findFirst().orElse("none");
        System.out.println("assets of user " + userId + ": " + assets.getAssetsByUser(userId) + "; '" + name + "' in account " + accountId + ": "
                + assets.getResourceIDForAccount(name, accountId));
        Long deptId = com.adventnet.servicedesk.utils.ServiceDeskUtil.getInstance().getUserDeptID(userId);
        System.out.println("assets of department " + deptId + ": " + assets.getAssetsByDept(deptId));
        try {
            assets.checkAccountMappedToUser(networkId);
            System.out.println("user " + userId + " may act on network " + networkId);
        } catch (Exception e) {
            System.out.println("user " + userId + " may not act on network " + networkId + ": " + e.getMessage());
        }
        System.exit(0);
    }
}

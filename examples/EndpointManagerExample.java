import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.setup.util.DCCommonUtil;
import com.adventnet.servicedesk.setup.util.MSPDCCommonUtil;
import com.calvodex.mdh.MDHThreadLocal;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Does the part of the platform's endpoint-manager (DC) integration pages for the class
 * conf/util-classes.conf names under DC_COMMON_UTIL (MSPDCCommonUtil), as the given user: the bulk
 * sync of the accounts linked to DC customers and their sites, the outgoing mail server settings
 * sent along, the sites and the default site of the request's account, the workstations and users of a request's account, the request's account name, a DC
 * status text, the menus left out and the DC dashboard permission. The calls go to the plug-in
 * servlet of conf/endpoint-manager.json (the program's /dcapi stand-in records them while it runs).
 * Run from server/bin: java -cp ... -Dserver.home=.. EndpointManagerExample <userId> <requestId> <dcStatus>
 */
public class EndpointManagerExample {
    public static void main(String[] args) throws Exception {
        MDHThreadLocal.setUserId(Long.valueOf(args[0]));
        Long requestId = Long.valueOf(args[1]);
        DCCommonUtil dc = DCCommonUtil.getInstance();
        System.out.println("integration util: " + dc.getClass().getSimpleName());
        System.out.println("accounts and sites synced: " + ((MSPDCCommonUtil) dc).syncronizeAllSitestoDC(null));
        System.out.println("mail server settings sent: " + dc.updateMailServerSettings(null));
        Long accountId = com.adventnet.mspdesk.util.MSPDeskUtil.getInstance().getWOAccountId(requestId);
        System.out.println("sites of the request's account " + accountId + " synced: " + ((MSPDCCommonUtil) dc).syncronizeSitesforAccount(accountId)
                + ", its default site: " + ((MSPDCCommonUtil) dc).synchronizeSiteToDC(accountId));
        SelectQueryImpl workstations = dc.getWorkstationListQuery(query("SystemInfo"));
        workstations.setCriteria(dc.getAccountCrit(new Criteria(Column.getColumn("SystemInfo", "WORKSTATIONID"), -1L, Criteria.NOT_EQUAL), requestId));
        System.out.println("workstations of the request's account: " + names(workstations, "SystemInfo", "WORKSTATIONNAME"));
        SelectQueryImpl users = dc.getUserListquery(query("AaaLogin"));
        users.setCriteria(dc.getAccountCrit(new Criteria(Column.getColumn("AaaLogin", "LOGIN_ID"), -1L, Criteria.NOT_EQUAL), requestId));
        System.out.println("users of the request's account: " + names(users, "AaaLogin", "NAME"));
        System.out.println("account of the request: " + dc.getAccountName(args[1]));
        System.out.println("status '" + args[2] + "': " + dc.getSDPStatus(args[2]));
        System.out.println("menus: " + MSPDCCommonUtil.excludeUnimplementedMenus(null));
        System.out.println("DC dashboard permitted: " + MSPDCCommonUtil.isUserPermittedToViewDcDashBoard());
        System.exit(0);
    }

    private static SelectQueryImpl query(String table) {
        SelectQueryImpl query = new SelectQueryImpl(Table.getTable(table));
        query.addSelectColumn(Column.getColumn(table, "*"));
        return query;
    }

    private static List<Object> names(SelectQueryImpl query, String table, String column) throws Exception {
        List<Object> names = new ArrayList<>();
        Iterator rows = DataAccess.get(query).getRows(table);
        while (rows.hasNext()) {
            names.add(((Row) rows.next()).get(column));
        }
        return names;
    }
}

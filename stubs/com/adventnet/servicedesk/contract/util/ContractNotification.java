// Stand-in for the help desk platform's ContractNotification: only the members this code calls.
package com.adventnet.servicedesk.contract.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;

/** The data of a maintenance contract's notification mail. */
public class ContractNotification {

    /** The contract notification of the key CONTRACT_NOTIFICATION (conf/util-classes.conf), else this class. */
    public static ContractNotification getInstance() throws Exception {
        ContractNotification notification = (ContractNotification) com.adventnet.servicedesk.utils.ServiceDeskUtil.getUtilClassInstance("CONTRACT_NOTIFICATION", null);
        return (notification == null) ? new ContractNotification() : notification;
    }

    /** The contract's row (MaintenanceContract); without an id, every contract. */
    public SelectQueryImpl getSelectContractDetails(Long contractId) {
        SelectQueryImpl query = new SelectQueryImpl(Table.getTable("MaintenanceContract"));
        query.addSelectColumn(Column.getColumn("MaintenanceContract", "*"));
        if (contractId != null) {
            query.setCriteria(new Criteria(Column.getColumn("MaintenanceContract", "CONTRACTID"), contractId, Criteria.EQUAL));
        }
        return query;
    }
}

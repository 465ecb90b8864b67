// Stand-in for the help desk platform's ContractNotification: only the members this code calls.
package com.adventnet.servicedesk.contract.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;

/** The data of a maintenance contract's notification mail. */
public class ContractNotification {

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

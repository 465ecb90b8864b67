/*
 * Extends the contract-notification query so that a contract's details also carry the account it
 * is mapped to; one shared instance is created on first request.
 */
package com.adventnet.servicedesk.contract.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;

import java.util.logging.Logger;

public class MSPContractNotification extends ContractNotification {
    private Logger logger = Logger.getLogger(MSPContractNotification.class.getName());
    private static MSPContractNotification mspContractNotification = null;

    public static MSPContractNotification getInstance() {
        if (mspContractNotification == null) {
            mspContractNotification = new MSPContractNotification();
        }
        return mspContractNotification;
    }

    @Override
    public SelectQueryImpl getSelectContractDetails(Long contractId) {
        SelectQueryImpl sq = super.getSelectContractDetails(contractId);
        // The joins are added only for a given contract; a null id returns the parent's query
        // unchanged.
        if (contractId != null) {
            // Both joins are left joins, so a contract with no account mapping still comes back,
            // with empty AccountDefinition columns; the mapping's ACCOUNTID is matched against
            // ORG_ID.
            Join j6 = new Join("MaintenanceContract", "ContractAccountMapping", new String[]{"CONTRACTID"}, new String[]{"CONTRACTID"}, Join.LEFT_JOIN);
            sq.addJoin(j6);
            Join j7 = new Join("ContractAccountMapping", "AccountDefinition", new String[]{"ACCOUNTID"}, new String[]{"ORG_ID"}, Join.LEFT_JOIN);
            sq.addJoin(j7);
            sq.addSelectColumn(Column.getColumn("AccountDefinition", "*"));
        }
        return sq;
    }
}

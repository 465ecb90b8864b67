/*
 * Extends the archived work-order utility with account details. One method adds contract and
 * billing-status columns from archived worklog tables to a caller's select query through left
 * joins. A protected method copies the archived request's account name into the work-order hash,
 * HTML-encoded, and also the sub-account name under an SCP license. Callers get the object through
 * a shared instance created on first use.
 */
package com.adventnet.servicedesk.archive.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.security.XSSEncoder;

import java.util.Hashtable;
import java.util.logging.Logger;

public class MSPSDArchiveWOUtil extends SDArchiveWOUtil {
	
	public Logger logger = Logger.getLogger(MSPSDArchiveWOUtil.class.getName());
	
	public MSPSDArchiveWOUtil() throws Exception {
    }

    private static MSPSDArchiveWOUtil mspSDArchiveWOUtil = null;

    /**
     * Creates the shared instance on the first call and returns that same object on later calls.
     */
    public static MSPSDArchiveWOUtil getInstance() throws Exception {
        if (mspSDArchiveWOUtil == null) {
        	mspSDArchiveWOUtil = new MSPSDArchiveWOUtil();
        }
        return mspSDArchiveWOUtil;
    }

	/**
	 * Changes the given query in place and returns it. Both joins match CHARGEID from
	 * Arc_ChargesTable, so the query must already include that table. The left joins keep charges
	 * that have no contract or billing row, and for those the Contract, BillingStatus and BillMode
	 * columns come back null.
	 */
	public SelectQueryImpl addMSPWLContractJoin(SelectQueryImpl sqi) throws Exception {
		sqi.addSelectColumn(Column.getColumn("Arc_WorklogToContract", "CONTRACTID", "Contract"));
        sqi.addSelectColumn(Column.getColumn("Arc_WorklogBillingStatus", "BILLINGSTATUS", "BillingStatus"));
        sqi.addSelectColumn(Column.getColumn("Arc_WorklogBillingStatus", "BILLEDTHROUGH", "BillMode"));
        String[] baseTblCol = {"CHARGEID"};
        String[] refTblCol = {"CHARGEID"};
        Join join1 = new Join("Arc_ChargesTable", "Arc_WorklogToContract", baseTblCol, refTblCol, Join.LEFT_JOIN);
        Join join2 = new Join("Arc_ChargesTable", "Arc_WorklogBillingStatus", baseTblCol, refTblCol, Join.LEFT_JOIN);
        sqi.addJoin(join1);
        sqi.addJoin(join2);
		return sqi;
	}
	
	protected void setAdditionalDetailsInRequest(Hashtable woHash, DataObject arcDO) throws Exception {
		if(arcDO != null && arcDO.containsTable("Arc_WorkOrderAccountMapping"))
		{
			// Only the first mapping row is read. A null ACCOUNTID skips the account name, but the
			// sub-account is still checked under an SCP license.
			Row accountRow = arcDO.getFirstRow("Arc_WorkOrderAccountMapping");
			Long accountID = (Long) accountRow.get("ACCOUNTID");
			if(accountID != null){		
				String accountName = AccountUtil.getInstance().getAccountName(accountID);
				woHash.put("ACCOUNTNAME", XSSEncoder.getInstance().encodeHTML(accountName));
			}
			if (ServiceDeskUtil.isSCPLicense()) {
				Long subAccountID = (Long) accountRow.get("SUBACCOUNTID");
				if(subAccountID != null) {
					String subAccountName = AccountUtil.getInstance().getAccountName(subAccountID);
					woHash.put("SUBACCOUNTNAME", XSSEncoder.getInstance().encodeHTML(subAccountName));
				}
			}
		}
	}
	
}

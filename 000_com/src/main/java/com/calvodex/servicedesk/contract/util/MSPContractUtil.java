package com.calvodex.servicedesk.contract.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;

/** MSP lookups: the account of a contract (ContractAccountMapping.ACCOUNTID). */
public class MSPContractUtil {

	private static MSPContractUtil instance = null;

	public static synchronized MSPContractUtil getInstance() {
		if (instance == null) {
			instance = new MSPContractUtil();
		}
		return instance;
	}

	/** The ACCOUNTID of the CONTRACTID, or null. */
	public Long getContractAccountID(Long id) throws Exception {
		Row row = DataAccess.get("ContractAccountMapping", new Criteria(Column.getColumn("ContractAccountMapping", "CONTRACTID"), id, Criteria.EQUAL)).getRow("ContractAccountMapping");
		return (row == null) ? null : (Long) row.get("ACCOUNTID");
	}
}

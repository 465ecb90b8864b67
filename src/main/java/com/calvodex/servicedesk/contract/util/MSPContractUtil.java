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

	/** The maintenance contracts of the account (ContractAccountMapping) that may be the parent of the contract given (null: of a new one): all but that one. */
	public com.adventnet.persistence.DataObject getParentContractForAcc(Long accountId, Long contractId) throws Exception {
		com.adventnet.ds.query.SelectQuery query = new com.adventnet.ds.query.SelectQueryImpl(com.adventnet.ds.query.Table.getTable("MaintenanceContract"));
		query.addJoin(new com.adventnet.ds.query.Join("MaintenanceContract", "ContractAccountMapping", new String[]{"CONTRACTID"}, new String[]{"CONTRACTID"}, com.adventnet.ds.query.Join.INNER_JOIN));
		query.addSelectColumn(Column.getColumn("MaintenanceContract", "CONTRACTID"));
		query.addSelectColumn(Column.getColumn("MaintenanceContract", "CONTRACTNAME"));
		query.addSortColumn(new com.adventnet.ds.query.SortColumn(Column.getColumn("MaintenanceContract", "CONTRACTNAME"), true));
		Criteria criteria = new Criteria(Column.getColumn("ContractAccountMapping", "ACCOUNTID"), accountId, Criteria.EQUAL);
		query.setCriteria((contractId == null) ? criteria : criteria.and(new Criteria(Column.getColumn("MaintenanceContract", "CONTRACTID"), contractId, Criteria.NOT_EQUAL)));
		return DataAccess.get(query);
	}
}

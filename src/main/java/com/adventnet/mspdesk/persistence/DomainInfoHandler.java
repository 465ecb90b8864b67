/*
 * Adds account-mapping rows when domains are created and keeps AllDomainInfo entries in step with
 * DomainInfo rows. handleDataObject runs the account-mapping step first and the AllDomainInfo step
 * second; both branch on the operation string. The mapping step reads the account id and the
 * servlet request from MSPThreadLocal under keys "1" and "15". On insert, new rows are added to
 * the passed data object so they are saved along with it. On other operations, existing
 * AllDomainInfo rows are loaded, renamed and written back through ResourcesUtil.
 */
package com.adventnet.mspdesk.persistence;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.internal.UniqueValueHolder;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.MSPThreadLocal;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class DomainInfoHandler  implements MultiValueCustomHandler{
	private static final String CLASS_NAME = DomainInfoHandler.class.getName();
	private static Logger logger = Logger.getLogger(CLASS_NAME);
	@Override
	public void handleDataObject(DataObject dObj, DataRow dataTable, String tblName, String operation) throws Exception {
		handleDomainAccountMapping(dObj, operation);
		handleAllDomainInfoEntries(dObj, operation);
	}
	
	private void handleDomainAccountMapping(DataObject dObj, String operation) throws Exception{
		if(!ServiceDeskUtil.getInstance().isSCPLicense() && operation.equals("insert")){
			logger.log(Level.INFO, "DomainAccountMappingHandler DOBJ is: {0}", dObj);
			// The thread-local entry "1" must be a numeric String; any other value makes the Long
			// constructor throw NumberFormatException.
			Long accountId = new Long((String)MSPThreadLocal.get().get("1"));				
			if (ServiceDeskUtil.getInstance().isSCPLicense()) {
				accountId = AccountUtil.getInstance().getMSPOrganization();
			}
			Row DomInfoRow = dObj.getRow("DomainInfo");
			// On insert DOMAINID holds a UniqueValueHolder rather than a number, so every mapping
			// row shares the id that is generated when dObj is saved.
			UniqueValueHolder domId = (UniqueValueHolder)DomInfoRow.get("DOMAINID");
			Row domainAccMappingRow = new Row("DomainAccountMapping");

			domainAccMappingRow.set("DOMAINID",domId);
			domainAccMappingRow.set("ACCOUNTID",accountId);
			dObj.addRow(domainAccMappingRow);
			logger.log(Level.INFO, "DomainAccMappingRow Row added is: {0}", domainAccMappingRow);
			HttpServletRequest req =(HttpServletRequest) MSPThreadLocal.get().get("15");
			String selectedAccounts = req.getParameter("selectedAccounts");
			if(selectedAccounts != null && !"".equals(selectedAccounts)){
				// selectedAccounts is a list of account ids joined by "#----#"; for example
				// "5#----#9" adds two SharedDomainAccMapping rows, one for account 5 and one for
				// account 9.
				String[] accIdarray = selectedAccounts.split("#----#");
				for(int i =0;i<accIdarray.length;i++){
					Row sharedDomainRow = new Row("SharedDomainAccMapping");
					Long saccountId = Long.parseLong(accIdarray[i]);
					sharedDomainRow.set("DOMAINID",domId);
					sharedDomainRow.set("ACCOUNTID",saccountId);
					dObj.addRow(sharedDomainRow);
				}
			}
		}
	}
	  
	private void handleAllDomainInfoEntries(DataObject dObj, String operation) throws Exception{
		// Every AllDomainInfo row is loaded up front, although only the non-insert branch looks
		// rows up in this set.
		SelectQuery sql = new SelectQueryImpl(Table.getTable("AllDomainInfo"));
		sql.addSelectColumn(Column.getColumn("AllDomainInfo", "*"));
		DataObject allDomainInfoDo = DataAccessUtil.getInstance().get(sql);
		boolean flag = false;
		if(dObj.containsTable("DomainInfo")){
			logger.log(Level.INFO, "contains domainInfo");
			Iterator itr = dObj.getRows("DomainInfo");
			if(operation.equals("insert")){
				while(itr.hasNext()){
					Row row = (Row)itr.next();
					Row toInsert = new Row("AllDomainInfo");
					// Entries created here have no LDAP link, and AD_ID ties each entry back to
					// its DomainInfo row.
					toInsert.set("LDAP_ID", null);
					toInsert.set("DOMAIN_NAME", row.get("DOMAINNAME"));
					toInsert.set("AD_ID", row.get("DOMAINID"));
					dObj.addRow(toInsert);
				}
			}
			else{
				while(itr.hasNext()){
					flag = true;
					Row row = (Row)itr.next();
					long adId = row.getLong("DOMAINID");
					String domainName = row.getString("DOMAINNAME");
					// Finds the preloaded AllDomainInfo entry whose AD_ID equals this domain's id,
					// so that only its name changes.
					Row domainInfoRow = allDomainInfoDo.getRow("AllDomainInfo", new Criteria(Column.getColumn("AllDomainInfo", "AD_ID"), adId, Criteria.EQUAL));
					domainInfoRow.set("DOMAIN_NAME", domainName);
					allDomainInfoDo.updateRow(domainInfoRow);
				}
			}
		}
		// flag is set only in the non-insert branch and only when at least one DomainInfo row
		// exists, so inserts and empty inputs skip the write-back.
		if(flag){
			ResourcesUtil.getInstance().update(allDomainInfoDo);
		}
	}
}

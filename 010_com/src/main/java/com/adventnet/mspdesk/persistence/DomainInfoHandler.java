/*
 * Adds rows to a DomainInfo data object as it is saved and keeps the AllDomainInfo table in step
 * with it. handleDataObject first runs the account-mapping step and then the AllDomainInfo step.
 * The account-mapping step acts only on insert without an SCP license, and adds
 * DomainAccountMapping and SharedDomainAccMapping rows. On insert, the new AllDomainInfo rows are
 * added to the same data object. On any other operation, the existing AllDomainInfo rows are
 * renamed and written back separately through ResourcesUtil.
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
import com.calvodex.mdh.MDHThreadLocal;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class DomainInfoHandler implements MultiValueCustomHandler
{
  private static final String CLASS_NAME = DomainInfoHandler.class.getName();
  
  private static Logger logger = Logger.getLogger(CLASS_NAME);

  public void handleDataObject(DataObject dObj,DataRow dataTable ,String tblName,String operation) throws Exception { 
    handleDomainAccountMapping(dObj,operation);
    handleAllDomainInfoEntries(dObj, operation);
  }
  private void handleDomainAccountMapping(DataObject dObj,String operation) throws Exception{
    if (!ServiceDeskUtil.getInstance().isSCPLicense() && operation.equals("insert")) {
      logger.log(Level.FINE, "DomainAccountMappingHandler DOBJ is: {0}", dObj);
      Long accountId = new Long((String)MSPThreadLocal.get().get("1"));
      if (ServiceDeskUtil.getInstance().isSCPLicense()){
        accountId = AccountUtil.getInstance().getMSPOrganization();
      }
      Row DomInfoRow = dObj.getRow("DomainInfo");
      UniqueValueHolder domId = (UniqueValueHolder) DomInfoRow.get("DOMAINID");
      Row domainAccMappingRow = new Row("DomainAccountMapping");
      domainAccMappingRow.set("DOMAINID",domId);
      domainAccMappingRow.set("ACCOUNTID", accountId);
      dObj.addRow(domainAccMappingRow);
      logger.log(Level.INFO, "DomainAccMappingRow Row added is: {0}", domainAccMappingRow);
      // Any non-null isAzureDomain entry in MDHThreadLocal marks the domain as Azure, and then no
      // SharedDomainAccMapping rows are added.
      boolean isAzureDomain = MDHThreadLocal.getAdditionalInfo("isAzureDomain") != null;
      if(!isAzureDomain) {
    	  HttpServletRequest req = (HttpServletRequest) MSPThreadLocal.get().get("15");
    	  // When the thread-local holds no request, the id string under key "1" is used instead,
    	  // so the domain is shared with that single account.
    	  String selectedAccounts = req != null ? req.getParameter("selectedAccounts") : MSPThreadLocal.get().get("1").toString();
   		  if(selectedAccounts != null && !"".equals(selectedAccounts)){
   			// Account ids are joined by the literal separator "#----#", so "3#----#7" adds two
   			// rows, for accounts 3 and 7. A part that is not a valid long makes parseLong throw,
   			// and the exception leaves this method.
   			String[] accIdarray = selectedAccounts.split("#----#"); 
   			for(int i = 0; i < accIdarray.length; i++){
				Row sharedDomainRow = new Row("SharedDomainAccMapping");
				Long saccountId  = Long.parseLong(accIdarray[i]);
				sharedDomainRow.set("DOMAINID",domId );
				sharedDomainRow.set("ACCOUNTID",saccountId);
				dObj.addRow(sharedDomainRow);
			} 
   		}
      }
    }
  }
  private void handleAllDomainInfoEntries(DataObject dObj ,String operation) throws Exception{
	  
	  // The whole AllDomainInfo table is loaded before the branch below, and the update branch
	  // looks rows up in this loaded copy by AD_ID.
	  SelectQuery sql = new SelectQueryImpl(Table.getTable("AllDomainInfo"));
	  sql.addSelectColumn(Column.getColumn("AllDomainInfo", "*"));
	  DataObject allDomainInfoDo = DataAccessUtil.getInstance().get(sql);
      boolean flag=false;
    	if(dObj.containsTable("DomainInfo")){
    			logger.log(Level.INFO, "contains domainInfo");

    		  Iterator itr = dObj.getRows("DomainInfo");
    		  
    		  // Each DomainInfo row becomes an AllDomainInfo row with DOMAINID as AD_ID,
    		  // DOMAINNAME as DOMAIN_NAME and LDAP_ID null, and these rows are added to dObj
    		  // rather than saved here.
    		  if(operation.equals("insert")){
    			  while(itr.hasNext()){
    				  Row row = (Row)itr.next();
    				  Row toInsert = new Row("AllDomainInfo");
    				  toInsert.set("LDAP_ID", null);
    				  toInsert.set("DOMAIN_NAME", row.get("DOMAINNAME"));
    				  toInsert.set("AD_ID", row.get("DOMAINID"));
    				  dObj.addRow(toInsert);
    			  }
    		  }
    		  else{
    			  // Any operation other than insert renames the matching entry: a DomainInfo row
    			  // with DOMAINID 5 and DOMAINNAME "corp" sets DOMAIN_NAME to "corp" on the
    			  // AllDomainInfo row whose AD_ID is 5.
    			  while(itr.hasNext()){
    				  flag=true;
        			  Row row = (Row)itr.next();
        			  long adId = row.getLong("DOMAINID");
        			  String domainName = row.getString("DOMAINNAME");
        			  Row domainInfoRow = allDomainInfoDo.getRow("AllDomainInfo", new Criteria(Column.getColumn("AllDomainInfo","AD_ID"),adId,Criteria.EQUAL) );
        			  domainInfoRow.set("DOMAIN_NAME", domainName);
        			  allDomainInfoDo.updateRow(domainInfoRow);
    			  }
    		  }
    	  }
    	// flag is set only after the update branch has visited at least one row, so the loaded
    	// copy is written back only in that case.
    	if(flag) {
			ResourcesUtil.getInstance().update(allDomainInfoDo);
		}
  }
}

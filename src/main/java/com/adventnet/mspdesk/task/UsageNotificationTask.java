/*
 * Sends a one-time usage-limit mail for each active contract whose consumed units in its bill
 * cycle reach a set percentage of the contract's fixed allowance. checkForNotification queries
 * contracts joined with BillCycle and computes each threshold. It then mails the contract's notify
 * address and marks the row ISNOTIFIED in memory, and all marks are written back in one update at
 * the end. executeTask only prints any exception, so a failed run is not reported to the task
 * engine.
 */
package com.adventnet.mspdesk.task;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.mspdesk.util.AccountContractNotification;
import com.adventnet.mspdesk.util.MSPBillingUtil;
import com.adventnet.mspdesk.util.ServicePlanDetails;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

public class UsageNotificationTask implements Task {

	private Logger logger = Logger.getLogger("com.adventnet.mspdesk.billing.UsageNotificationTask"); //NO I18N
	public UsageNotificationTask(){
	}
	
	@Override
	public void executeTask(TaskContext tc) throws TaskExecutionException {
		try{
			checkForNotification();
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	@Override
	public void stopTask() throws TaskExecutionException {
		logger.log(Level.INFO,"UsageNotificationTask is stopped "); //NO I18N
	}

	private void checkForNotification() throws Exception{
		SelectQuery sq = new SelectQueryImpl(Table.getTable("AccountContract")); //NO I18N
		sq.addJoin(new Join("AccountContract","BillCycle",new String[] {"CONTRACTID"},new String[] {"CONTRACTID"},Join.INNER_JOIN));//NO I18N
		sq.addSelectColumn(Column.getColumn("AccountContract", "*"));//NO I18N
		sq.addSelectColumn(Column.getColumn("BillCycle", "*"));//NO I18N
		// Only active, not-yet-notified contracts with a positive limit are fetched, and the inner
		// join drops contracts that have no BillCycle row.
		Criteria crit = new Criteria(Column.getColumn("AccountContract", "ISACTIVECONTRACT"),true,Criteria.EQUAL);//NO I18N
		crit = crit.and(new Criteria(Column.getColumn("AccountContract", "ISNOTIFIED"),false,Criteria.EQUAL));//NO I18N
		crit = crit.and(new Criteria(Column.getColumn("AccountContract", "USAGENOTIFYLIMIT"),0,Criteria.GREATER_THAN));//NO I18N
		sq.setCriteria(crit);
		DataObject dobj = DataAccessUtil.getInstance().get(sq);
		// With no matching contracts the method returns here, before the try whose finally runs
		// the update.
		if(dobj.isEmpty()){
			return;
		}
		Iterator it = dobj.getRows("AccountContract");//NO I18N
		Long contractId = null;
		String mailAddress = null;
		Integer usagePercentage = null;
		boolean isNotified = true;
		try{
		while(it.hasNext()){
			Row contractRow = (Row) it.next();
			contractId = (Long) contractRow.get("CONTRACTID");//NO I18N
			mailAddress = (String) contractRow.get("USAGENOTIFYEMAIL");//NO I18N
			usagePercentage = (Integer) contractRow.get("USAGENOTIFYLIMIT");//NO I18N
			isNotified = (Boolean) contractRow.get("ISNOTIFIED");// NO I18N
			ServicePlanDetails spDet = MSPBillingUtil.getInstance().getServicePlanForContract(contractId);
			Long fixedAllowence = MSPBillingUtil.getInstance().getFixedAllowance(contractId, true);
			// The threshold in units is truncated by integer division: a 75 percent limit on an
			// allowance of 10 gives 750/100 = 7 units.
			Long notifyUnits = ((usagePercentage*fixedAllowence)/100l);
			Long consumedUnits = null;
			// The null check keeps a missing option from being unboxed; unless the option is set
			// to true, the full CONSUMEDUNITS count is compared.
			if( (spDet.getAdditionalOption("deductOnlyOperHours") != null) && spDet.getAdditionalOption("deductOnlyOperHours") ){//NO I18N
				// Reads this contract's BillCycle value from the already joined DataObject instead
				// of querying again.
				consumedUnits  = (Long) dobj.getValue("BillCycle", "OPERATIONALCONSUMEDUNITS", new Criteria(Column.getColumn("BillCycle", "CONTRACTID"), contractId, Criteria.EQUAL));//NO I18N
			}else{
				consumedUnits  = (Long) dobj.getValue("BillCycle", "CONSUMEDUNITS", new Criteria(Column.getColumn("BillCycle", "CONTRACTID"), contractId, Criteria.EQUAL));//NO I18N
			}
			
			if((consumedUnits>= notifyUnits) && (!isNotified)){
				try{
					// ISNOTIFIED is set only after localMailSend returns, so a failed send leaves
					// the contract unmarked and eligible again on the next run.
					AccountContractNotification.getInstance().localMailSend(contractId, mailAddress, "Usage_Limit_Notify");
					//update ISNOTIFIED = true 
					contractRow.set("ISNOTIFIED", true);//NO I18N
					dobj.updateRow(contractRow);
				}catch(Exception e){
					e.printStackTrace();
				}
			}
		}
		}finally{
		// Persists every row marked so far, even when a later contract throws; that exception
		// still propagates to executeTask after the update.
		ResourcesUtil.getInstance().update(dobj);
		}
	}
	
}

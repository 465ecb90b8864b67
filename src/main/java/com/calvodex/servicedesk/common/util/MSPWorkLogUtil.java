/*
 * Adds contract billing to worklog handling by wrapping WorkLogUtil's load, add, update and delete
 * hooks. Before each super call it stores isAssociatedEntityInContract, nonBillable and planType
 * in MSPCustomThreadLocal. getWorkLogDBTOJForm reads those values to choose the contract, charge
 * and differential-hour mappings. For request worklogs, getMSPForm prices the time per hour bucket
 * and getMSPRequestChargesDO builds additional-cost rows and history. After persistence, the
 * contract's consumed units, the billability and the worklog meta are adjusted. It also builds
 * list and time-entry queries, writes an IIF time export, caches per-site operational-hour flags
 * and restricts v3 API edits of contract worklogs.
 */
package com.calvodex.servicedesk.common.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.MetaDataException;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.CaseExpression;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.mspdesk.servlet.MSPCustomThreadLocal;
import com.adventnet.mspdesk.util.CostDetails;
import com.adventnet.mspdesk.util.CriteriaBasedBillingUtil;
import com.adventnet.mspdesk.util.DifferentialHours;
import com.adventnet.mspdesk.util.MSPBillingUtil;
import com.adventnet.mspdesk.util.MSPDeskUtil;
import com.adventnet.mspdesk.util.SPBillRuleDetails;
import com.adventnet.mspdesk.util.ServicePlanDetails;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.common.DateTime;
import com.adventnet.servicedesk.setup.util.MSPUserAdminUtil;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.MSPWorkOrderUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WorkOrderUtil;
import com.adventnet.servicedesk.workorder.util.BillingTimerUtil;
import com.calvodex.servicedesk.common.action.MSPWorkLogAction;
import com.calvodex.servicedesk.common.form.MSPWorkLogForm;
import com.calvodex.servicedesk.common.form.WorkLogForm;
import com.calvodex.servicedesk.framework.util.MessageUtil;
import com.calvodex.servicedesk.framework.util.SDRequestWrapper;
import com.calvodex.servicedesk.sdpapi.v2.form.SDPAPIForm;
import com.calvodex.servicedesk.utils.WorklogAdditionalCostItemUtil;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.Writer;
import java.sql.Connection;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Singleton reached only through getInstance; the private constructor also fills the shared
 * messageUtil used by the error and list-delete message paths.
 */
public class MSPWorkLogUtil extends WorkLogUtil
{
	private static Logger logger=Logger.getLogger("com.calvodex.servicedesk.common.util.MSPWorkLogUtil");
	
	private static MSPWorkLogUtil util    = null;
	/**
	 * Static but assigned in the private constructor, so it is set once getInstance has built the
	 * instance.
	 */
	private static MessageUtil messageUtil = null;
	
	private MSPWorkLogUtil(){
		messageUtil = MessageUtil.getInstance();
	}
	
	/**
	 * Synchronized so that concurrent first callers still end up sharing a single lazily created
	 * instance.
	 */
	public static synchronized MSPWorkLogUtil getInstance()
	{
		if(util==null)
			util=new MSPWorkLogUtil();

		return util;
	}

	/**
	 * Supplies MSPWorkLogForm as the worklog form type; the many casts to MSPWorkLogForm in this
	 * class need that subtype.
	 */
	protected WorkLogForm getWorkLogForm() throws Exception {
		return new MSPWorkLogForm();
	}

	/**
	 * Matches the exact message thrown by loadHTMLTOJForm when a contract request arrives without
	 * a contractId, and turns it into the localized "msp.nocontract.exception" error; every other
	 * exception goes to the superclass handler.
	 */
	@Override
	public void handleAddWorkLogException(SDRequestWrapper request,Exception e) throws Exception
	{
		if("No Contract Exception".equals(e.getMessage())){
			messageUtil.appendMessageForm(request, messageUtil.constructMSGForm("error", "msp.nocontract.exception"));
		} else {
			super.handleAddWorkLogException(request, e);
		}
	}

	/**
	 * Reads the HTML request into the form under MSP rules. It rejects a contract request that
	 * lacks a contractId and sets the thread-local billing context before the superclass load. It
	 * then copies onto the form the four hour-bucket enable flags, the previous-bill-rule flag
	 * and, for users who may not pick contracts, a server-chosen contract id.
	 */
	@Override
	protected void loadHTMLTOJForm(WorkLogForm form, SDRequestWrapper request) throws Exception
	{		
		// Only request worklogs are checked; a request whose contract lookup is non-zero but with
		// no contractId parameter raises "No Contract Exception", which handleAddWorkLogException
		// reports as an error message.
		if("request".equals(request.getParameter("associatedEntity"))){
			if(MSPBillingUtil.getInstance().getContractId(new Long(request.getParameter("associatedEntityID")))!=0){
				if(request.getParameter("contractId") == null){
					throw new Exception("No Contract Exception");
				}
			}
		}
		Long spBrId = ((MSPWorkLogForm)form).getSpBrId();
		Boolean nonBillable = ((MSPWorkLogForm)form).getNonBillable();
		Long workorderId = form.getAssociatedEntityID();
		
		// The plan is the workorder's recent plan, but a contract id on the form overrides it, and
		// the contract's plan is also tried when the workorder has none.
		ServicePlanDetails spDetails = MSPBillingUtil.getInstance().getRecentServicePlanDetails(workorderId);
		//added this condition for giving the user option to create worklog billable for fixed charge and charge per incident plan
		if (spDetails == null || ((MSPWorkLogForm)form).getContractId()!=null) {
		    spDetails = MSPBillingUtil.getInstance().getServicePlan(MSPBillingUtil.getInstance().getServicePlanIdFromContId(((MSPWorkLogForm)form).getContractId()));
		}
		// "NOCONTRACT" is the fallback when neither lookup yields a plan; none of the plan-type
		// checks in this class match it, so no per-hour pricing or unit counting follows from it.
		String planType="NOCONTRACT";
		if(spDetails != null){
			planType = spDetails.getPlanType();
		}

		// Set before the super call so that getWorkLogDBTOJForm, which reads these keys, sees this
		// worklog's context. Non-request entities get in-contract false and nonBillable false,
		// which keeps the contract, charge and differential mappings out.
		if("request".equals(form.getAssociatedEntity()))
		{
			boolean isAssociatedEntityInContract=MSPBillingUtil.getInstance().isRequestInContract(form.getAssociatedEntityID());
			MSPCustomThreadLocal.set("isAssociatedEntityInContract",isAssociatedEntityInContract);
			
			MSPCustomThreadLocal.set("nonBillable", nonBillable);
			MSPCustomThreadLocal.set("planType", planType);
		}
		else
		{
			MSPCustomThreadLocal.set("isAssociatedEntityInContract",false);
			
			MSPCustomThreadLocal.set("nonBillable", false);
		}
		super.loadHTMLTOJForm(form,request);
		
		if("request".equals(form.getAssociatedEntity()))
		{
			MSPWorkLogForm f = (MSPWorkLogForm)form;
     		// Each enable parameter follows the same rule: the literal string "null" leaves the
     		// flag as the superclass set it, a missing parameter or "false" in any case clears it,
     		// and any other value sets it; for example "true" gives true and "FALSE" gives false.
     		if(!"null".equals(request.getParameter("operationalEnable"))){
				if((request.getParameter("operationalEnable")!=null) && (!"false".equalsIgnoreCase(request.getParameter("operationalEnable")))){
					f.setOperationalEnable(true);
				}
				else{
					f.setOperationalEnable(false);
				}
			}
     		if(!"null".equals(request.getParameter("nonOperationalEnable"))){
				if((request.getParameter("nonOperationalEnable")!=null) && (!"false".equalsIgnoreCase(request.getParameter("nonOperationalEnable")))){
					f.setNonOperationalEnable(true);
				}
				else{
					f.setNonOperationalEnable(false);
				}
			}
     		if(!"null".equals(request.getParameter("holidayEnable"))){
				if((request.getParameter("holidayEnable")!=null) && (!"false".equalsIgnoreCase(request.getParameter("holidayEnable")))){
					f.setHolidayEnable(true);
				}
				else{
					f.setHolidayEnable(false);
				}
			}
     		if(!"null".equals(request.getParameter("weekendEnable"))){
				if((request.getParameter("weekendEnable")!=null) && (!"false".equalsIgnoreCase(request.getParameter("weekendEnable")))){
					f.setWeekendEnable(true);
				}
				else{
					f.setWeekendEnable(false);
				}
			}
     		// Presence alone counts: any value, even "false", sets usePreviousBRCost, which makes
     		// getMSPForm reuse the stored bill rule on edit.
     		if(request.getParameter("usePreviousBRCost") != null){
     			f.setUsePreviousBRCost(true);
     		} else {
     			f.setUsePreviousBRCost(false);
     		}
     		
     		//updating contract id
			if(!MSPDeskUtil.getInstance().hasPermissionToAssociateContract() && MSPBillingUtil.getInstance().isRequestInContract(workorderId)){
				if(f.getChargeid()!=null){
					f.setContractId(MSPBillingUtil.getInstance().getContractIdFromChargeId(f.getChargeid()));
				}else{
					f.setContractId(MSPBillingUtil.getInstance().getContractId(f.getAssociatedEntityID()));
				}
			}
		}
	}

	/**
	 * Loads one worklog by charge id together with its additional-cost, differential-hour,
	 * billability, worklog-charge and contract rows. The inner join on NoBillRequestCharges means
	 * a charge without a billability row yields no ChargesTable row. The other joins are left
	 * joins, so missing optional rows are tolerated, and AddRequestCharges can contribute several
	 * rows per charge.
	 */
	public DataObject getWorkLogDO(Long worklogId) throws Exception
	{
			SelectQuery query = getWorkLogSelectQuery();
			query.setCriteria( new Criteria( Column.getColumn("ChargesTable","CHARGEID") , worklogId , Criteria.EQUAL) );
	
			query.addJoin( new Join("ChargesTable" , "AddRequestCharges" , new String[]{"CHARGEID"} , new String[]{"REQUESTCHARGEID"} , Join.LEFT_JOIN) );
			query.addSelectColumn( Column.getColumn("AddRequestCharges" ,"ADDREQUESTCHARGEID" ));
			query.addSelectColumn( Column.getColumn("AddRequestCharges" ,"DESCRIPTION" , "Desc"));
			query.addSelectColumn( Column.getColumn("AddRequestCharges" ,"PRICE" ));
			query.addSelectColumn( Column.getColumn("AddRequestCharges" ,"QUANTITY" ));
			query.addSelectColumn( Column.getColumn("AddRequestCharges" ,"REQUESTCHARGEID" ));
			
			query.addJoin( new Join("ChargesTable" , "DiffRequestCharges" , new String[]{"CHARGEID"} , new String[]{"REQUESTCHARGEID"} , Join.LEFT_JOIN) );
			query.addSelectColumn( Column.getColumn("DiffRequestCharges" ,"*" ));
			
			query.addJoin( new Join("ChargesTable" , "NoBillRequestCharges" , new String[]{"CHARGEID"} , new String[]{"REQUESTCHARGEID"} , Join.INNER_JOIN) );
			query.addSelectColumn( Column.getColumn("NoBillRequestCharges" ,"*" ));
			
			query.addJoin( new Join("ChargesTable" , "WorkLogCharges" , new String[]{"CHARGEID"} , new String[]{"REQUESTCHARGEID"} , Join.LEFT_JOIN) );
			query.addSelectColumn( Column.getColumn("WorkLogCharges" ,"*" ));
			
			query.addJoin( new Join("ChargesTable" , "WorklogToContract" , new String[]{"CHARGEID"} , new String[]{"CHARGEID"} , Join.LEFT_JOIN) );
			query.addSelectColumn( Column.getColumn("WorklogToContract" ,"*" ));
			
			return  DataAccessUtil.getInstance().get(query);
		
	}
	
	/**
	 * The entity id is read only when associatedEntity is present; a lone associatedEntityID
	 * parameter is ignored.
	 */
	protected void loadInitialParametersFromRequest(WorkLogForm form, SDRequestWrapper request) throws Exception
	{
		if( request.getParameter("associatedEntity") != null)
		{
				form.setAssociatedEntity(request.getParameter("associatedEntity"));
				if(request.getParameter("associatedEntityID") != null)
				{
					form.setAssociatedEntityID(request.getParameter("associatedEntityID"));
				}
		}

	}

	/**
	 * Loads a stored worklog into the form for viewing, with the same plan selection and
	 * thread-local setup as loadHTMLTOJForm. After the superclass load, a request worklog whose
	 * form reports in-contract is filled by MSPWorkLogAction.setDOtoForm; any other worklog only
	 * gets its non-billable flag from the DataObject.
	 */
	@Override
	public void loadViewWorkLogForm(DataObject dob, WorkLogForm form) throws Exception
	{
		Boolean nonBillable = ((MSPWorkLogForm)form).getNonBillable();
		Long workorderId = form.getAssociatedEntityID();
		ServicePlanDetails spDetails = MSPBillingUtil.getInstance().getRecentServicePlanDetails(workorderId);
		//added this condition for giving the user option to create worklog billable for fixed charge and charge per incident plan
		if (spDetails == null || ((MSPWorkLogForm)form).getContractId()!=null) {
		    spDetails = MSPBillingUtil.getInstance().getServicePlan(MSPBillingUtil.getInstance().getServicePlanIdFromContId(((MSPWorkLogForm)form).getContractId()));
		}
		String planType="NOCONTRACT";
		if(spDetails != null){
			planType = spDetails.getPlanType();
		}
		
		if("request".equals(form.getAssociatedEntity()))
		{
			boolean isAssociatedEntityInContract=MSPBillingUtil.getInstance().isRequestInContract(form.getAssociatedEntityID());
			MSPCustomThreadLocal.set("isAssociatedEntityInContract",isAssociatedEntityInContract);
			
			MSPCustomThreadLocal.set("nonBillable", nonBillable);
			MSPCustomThreadLocal.set("planType", planType);
		}
		else
		{
			MSPCustomThreadLocal.set("isAssociatedEntityInContract",false);
			
			MSPCustomThreadLocal.set("nonBillable", false);
		}
		super.loadViewWorkLogForm(dob,(MSPWorkLogForm)form);
	
		if("request".equals(form.getAssociatedEntity()) && form.getInContract())
		{
			MSPWorkLogAction workLogAction = new MSPWorkLogAction();
			workLogAction.setDOtoForm(dob,form);
		}
		else
		{
			setMSPWorkLogFields(dob,form);
		}
	}

	private void setMSPWorkLogFields(DataObject dob, WorkLogForm form)throws Exception {
		
		setNonBillableField(dob, form);	
		
	}

	/**
	 * Only ever sets nonBillable to true; a billable worklog leaves the form's current value
	 * untouched.
	 */
	private void setNonBillableField(DataObject dob, WorkLogForm form) throws Exception {
		
		if( ! MSPBillingUtil.getInstance().isBillableWorkLog(dob) ){
			((MSPWorkLogForm)form).setNonBillable(true);
		}
	}

	/**
	 * Stores a new worklog, then its billing side data: billability, consumed units and meta all
	 * use the charge id read from the form after super.addWorkLogToDB. Unlike the load paths, the
	 * plan type here comes only from the workorder's recent plan, not from the form's contract.
	 */
	@Override
	protected void addWorkLogToDB(WorkLogForm presentForm) throws Exception
	{
		Boolean nonBillable = ((MSPWorkLogForm)presentForm).getNonBillable();
		Long workorderId = presentForm.getAssociatedEntityID();
		ServicePlanDetails spDetails = MSPBillingUtil.getInstance().getRecentServicePlanDetails(workorderId);
		String planType="NOCONTRACT";
		if(spDetails != null){
			planType = spDetails.getPlanType();
		}
		
		if("request".equals(presentForm.getAssociatedEntity()))
		{
			boolean isAssociatedEntityInContract=MSPBillingUtil.getInstance().isRequestInContract(presentForm.getAssociatedEntityID());
			MSPCustomThreadLocal.set("isAssociatedEntityInContract",isAssociatedEntityInContract);
			
			MSPCustomThreadLocal.set("nonBillable", nonBillable);
			MSPCustomThreadLocal.set("planType", planType);
		}
		else
		{
			MSPCustomThreadLocal.set("isAssociatedEntityInContract",false);
			
			MSPCustomThreadLocal.set("nonBillable", false);
		}
		super.addWorkLogToDB(presentForm);  
		boolean markAsBillable = true;
		// A request on an incident-based plan whose workorder is not billable is stored
		// non-billable whatever the form says; otherwise the form's nonBillable flag decides. The
		// result becomes the billability record of the new charge.
		if("request".equals(presentForm.getAssociatedEntity()) && ((MSPBillingUtil.getInstance().isIncidentBasedServicePlan(planType)) && !MSPBillingUtil.getInstance().isBillable(workorderId))) {
		    markAsBillable = false;
		} else if (nonBillable) {
		    markAsBillable = false;
		}
		
		MSPBillingUtil.getInstance().addWorkLogBillability(presentForm.getChargeid(), markAsBillable);  
		

		if("request".equals(presentForm.getAssociatedEntity()) && "Charge Per Hour".equals(planType))
		{
			MSPWorkLogForm form = (MSPWorkLogForm)presentForm;

			Long woId = form.getAssociatedEntityID();
			Long chargeId = presentForm.getChargeid();

			MSPBillingUtil mspBillingUtil = MSPBillingUtil.getInstance();

			Boolean chkReqInBillCycle = mspBillingUtil.checkReqInBillCycle(woId);
			MSPDeskUtil.getInstance().getWOAccountId(woId);

			Long wlContractId = ((MSPWorkLogForm)presentForm).getContractId();

			// Consumed units are added only for a billable worklog of a request in contract. One
			// of two conditions must also hold: the workorder is closed and in the bill cycle, or
			// billUnclosed holds for the contract and this worklog is in its bill cycle. Otherwise
			// nothing is added here.
			if(!nonBillable && ((MSPWorkOrderUtil.getInstance().isWorkOrderClosed(woId) && chkReqInBillCycle) || 
					(mspBillingUtil.billUnclosed(wlContractId) && mspBillingUtil.checkWorkLogInBillCycle(form.getChargeid(), wlContractId)))
					&& mspBillingUtil.isRequestInContract(woId)) {

				// The units are the raw work milliseconds, or the rounded billable time when the
				// contract applies round-off; operational units count only when the operational
				// bucket is enabled, else 0. For example workMillis 5,400,000 with operational
				// 3,600,000 enabled adds 5,400,000 and 3,600,000.
				Long presentUnits =  form.getWorkMillis();
				if (MSPBillingUtil.getInstance().isRoundOffApplicable(wlContractId)) {
					presentUnits = form.getBillableTimeSpent();
				}
				Long operPresentUnits = 0L;
				if(form.getOperationalEnable()){
					operPresentUnits = form.getOperationalMillis();
				}
				mspBillingUtil.addConsumedUnits( wlContractId, presentUnits, operPresentUnits);
			}	
		}

		if("request".equals(presentForm.getAssociatedEntity())){
		    // Meta is rebuilt from the worklog read back by charge id, so it reflects what was
		    // just persisted.
		    MSPBillingUtil.getInstance().addOrUpdateWorklogsMeta(MSPBillingUtil.getInstance().getWorklogDOForMeta(presentForm.getChargeid()), workorderId);
		}
	}

	/**
	 * Builds the DataObject for a new worklog. For a request worklog, getMSPForm first prices the
	 * time and fills the cost fields. The thread-local context is then set and the superclass
	 * builds the base rows. Finally getMSPRequestChargesDO adds additional-cost rows and history
	 * for the generated charge id.
	 */
	@Override
	protected DataObject getAddWorkLogDO(WorkLogForm form) throws Exception
	{
		if("request".equals(form.getAssociatedEntity())){
			form=getMSPForm(form);
		}
		Long contractId = ((MSPWorkLogForm)form).getContractId();
		Boolean nonBillable = ((MSPWorkLogForm)form).getNonBillable();
		Long workorderId = form.getAssociatedEntityID();
		ServicePlanDetails spDetails = MSPBillingUtil.getInstance().getRecentServicePlanDetails(workorderId);
		String planType="NOCONTRACT";
		if(spDetails != null){
			planType = spDetails.getPlanType();
		}
		
		if("request".equals(form.getAssociatedEntity()))
		{
			// The in-contract flag is true only when the request is in contract and the form names
			// a contract; a request in contract submitted without contractId is built without
			// WorklogToContract, WorkLogCharges or DiffRequestCharges mappings.
			boolean isAssociatedEntityInContract=MSPBillingUtil.getInstance().isRequestInContract(form.getAssociatedEntityID());
			
			//Check if there is contract associated or not
			if(contractId!=null) {
			    MSPCustomThreadLocal.set("isAssociatedEntityInContract",isAssociatedEntityInContract);
			} else {
			    MSPCustomThreadLocal.set("isAssociatedEntityInContract",false);
			}
			MSPCustomThreadLocal.set("nonBillable", nonBillable);
			MSPCustomThreadLocal.set("planType", planType);
		}
		else
		{
			MSPCustomThreadLocal.set("isAssociatedEntityInContract",false);
			
			MSPCustomThreadLocal.set("nonBillable", false);
		}
		DataObject addWorklogDO = super.getAddWorkLogDO(form);
		if(form instanceof MSPWorkLogForm && "request".equals(form.getAssociatedEntity())){
			
			Long requestChargeId = 0L;
			
			// Generated values are filled before the rows are saved so the ChargesTable row
			// already carries its CHARGEID; if that table is absent requestChargeId stays 0.
			addWorklogDO = DataAccess.fillGeneratedValues(addWorklogDO);
			//getMSPRequestChargesDO needs requestChargeId
			if( addWorklogDO.containsTable("ChargesTable") ){
				requestChargeId = (Long) addWorklogDO.getRow("ChargesTable" ).get("CHARGEID");
			}
			addWorklogDO = getMSPRequestChargesDO( (MSPWorkLogForm) form , requestChargeId ,addWorklogDO, false);	
		}
		return addWorklogDO;
	}
	
	/**
	 * Keeps the total charge the form had before the superclass check. The exception is a user who
	 * may not see cost per hour, working on a worklog outside a contract: then the total is
	 * recomputed from the technician's hourly cost. Either way the final value is written back
	 * over whatever the superclass set.
	 */
	@Override
	protected void checkWorkLogTech_TotalCharges(WorkLogForm form) throws Exception {
		
		
		Double total_charge = form.getTotal_charge();
		super.checkWorkLogTech_TotalCharges(form);
		
		boolean isAllowedToViewCPH =  CommonUtil.getInstance().isAllowedToViewCostPerHour();
		if(!isAllowedToViewCPH)
		{
			boolean isAssociatedEntityInContract=false;
			
			if("request".equals(form.getAssociatedEntity()))
				isAssociatedEntityInContract=MSPBillingUtil.getInstance().isRequestInContract(form.getAssociatedEntityID());
			
			if(!isAssociatedEntityInContract)
			{
				
				Double other_charge = form.getOther_charge();
				
				ArrayList tech = new ArrayList();
				tech.add(form.getTechnicianid());

				HashMap techMap = CommonUtil.getInstance().getUserCostMap(tech);

				DecimalFormat dtime = new DecimalFormat("#.##", new java.text.DecimalFormatSymbols(Locale.US));
				// Technician cost per hour divided by 60, times whole minutes, rounded to two
				// decimals; the minute count uses integer division, so seconds are dropped.
				// Example: cost 30 and timespent 5,430,000 ms give 90 minutes and 45.0, and other
				// charge 10.0 makes 55.0. Locale.US keeps the "." that Double.valueOf parses.
				Double techChargeForTimeSpet = Double
						.valueOf(dtime
								.format((((Double) techMap.get(form
										.getTechnicianid())).doubleValue() / 60.0D)
										* (form.getTimespent().longValue() / 60000L)));

				total_charge = other_charge + techChargeForTimeSpet;
			}
			
		}
		
		form.setTotal_charge(total_charge);
		
	}

	/**
	 * Updates a stored worklog, then reconciles contract consumed units, billability and meta. The
	 * previous units, contract and meta are read before super.updateWorkLogTODB so that they
	 * describe the stored state before this update. The steps below add or subtract against them.
	 */
	@Override
	public void updateWorkLogTODB(DataObject dob, WorkLogForm presentForm) throws Exception
	{
		Long previousUnits = null, operPreviousUnits = null, prevContractId = null;
		DataObject wlMetaData = null;
		
		if("request".equals(presentForm.getAssociatedEntity()))
		{
			previousUnits=MSPBillingUtil.getInstance().getConsumedUnitsForWorkLog(presentForm.getChargeid());
			operPreviousUnits=MSPBillingUtil.getInstance().getOperConsumedUnitsForWorkLog(presentForm.getChargeid());
			prevContractId = MSPBillingUtil.getInstance().getContractIdFromChargeId(presentForm.getChargeid());	
			wlMetaData = MSPBillingUtil.getInstance().getWorklogDOForMeta(presentForm.getChargeid());
		}
		super.updateWorkLogTODB(dob, presentForm);

		 MSPWorkLogForm form = (MSPWorkLogForm)presentForm;
		 Long chargeID = presentForm.getChargeid();
		 

		 boolean nonBillable = form.getNonBillable();
		 Long woId = form.getAssociatedEntityID();
		 // Queried before the billability update at the end, so the branches below treat it as the
		 // worklog's previous non-billable state.
		 boolean isNonBillableRequestCharge = MSPBillingUtil.getInstance().isNonBillableRequestCharge(chargeID);
		 if("request".equals(presentForm.getAssociatedEntity()))
			{
				
				ServicePlanDetails servicePDetails = MSPBillingUtil.getInstance().getRecentServicePlanDetails(presentForm.getAssociatedEntityID());					
				String planType="NOCONTRACT";

				//added this condition for making request worklog billable for fixed charge and charge per incident plan and vice versa
	                        if (servicePDetails == null || ((MSPWorkLogForm)presentForm).getContractId()!=null) {
	                            // As in the load paths, a contract on the form replaces the
	                            // workorder's recent plan.
	                            servicePDetails = MSPBillingUtil.getInstance().getServicePlan(MSPBillingUtil.getInstance().getServicePlanIdFromContId(((MSPWorkLogForm)presentForm).getContractId()));
	                        }
	            		
	            		if(servicePDetails != null){
	            			planType = servicePDetails.getPlanType();
	            		}
				Boolean isMerge=form.getIsMerge();
				 if("Charge Per Hour".equals(planType))
				 {
					MSPBillingUtil mspBillingUtil = MSPBillingUtil.getInstance();
					 
				      Boolean isWOClosedBillUnclose = mspBillingUtil.checkReqInBillCycle(woId);
					 
					Long wlAccountId = MSPDeskUtil.getInstance().getWOAccountId( woId);	

					Long wlContractId = form.getContractId();
					
					 // Present units are the raw work millis, or the rounded billable time under
					 // round-off; operational units count only with the operational bucket
					 // enabled.
					 Long presentUnits =  form.getWorkMillis();
			    	if(MSPBillingUtil.getInstance().isRoundOffApplicable(wlContractId)){
			    		presentUnits = form.getBillableTimeSpent(); 
			    	}
					Long operPresentUnits = 0L;
					if(form.getOperationalEnable()){
						operPresentUnits = form.getOperationalMillis();
					}

					
			      // Units move only when the workorder is closed or either contract has
			      // billUnclosed, and not when the worklog stays non-billable. Billable turned
			      // non-billable subtracts the previous units from the previous contract, and
			      // non-billable turned billable adds the present units to the current contract. A
			      // worklog that stays billable goes to the contract comparison below.
			      if((MSPWorkOrderUtil.getInstance().isWorkOrderClosed(woId) || mspBillingUtil.billUnclosed(wlContractId) || mspBillingUtil.billUnclosed(prevContractId)) && !(nonBillable && isNonBillableRequestCharge)){
			    	  if(nonBillable && (mspBillingUtil.billUnclosed(prevContractId)|| MSPWorkOrderUtil.getInstance().isWorkOrderClosed(woId))){
			    		  // Request closed or bill unclosed, bill entry exists earlier , and now worklogis non billable(billable slipped  to non-billable)
			    		  mspBillingUtil.addConsumedUnits(prevContractId,( 0-previousUnits), ( 0-operPreviousUnits));
			    	  }else if(isNonBillableRequestCharge && (mspBillingUtil.billUnclosed(wlContractId) || MSPWorkOrderUtil.getInstance().isWorkOrderClosed(woId))){
			    		  //Request closed or bill unclosed and now worklogis billable(non-billable slipped to billable)
			    		  mspBillingUtil.addConsumedUnits(wlContractId, presentUnits, operPresentUnits);
			    	  }else{
			        // A change of contract moves units: the new contract gains the present units
			        // and the old one loses the previous units, each only when its own condition
			        // holds, and a merged worklog checks the parent workorder's closure for the
			        // new contract. With the same contract only the difference is applied:
			        // previous 3,600,000 and present 5,400,000 add 1,800,000.
			        if (!wlContractId.equals(prevContractId)){
			        	if(mspBillingUtil.billUnclosed(wlContractId) || (MSPWorkOrderUtil.getInstance().isWorkOrderClosed(woId)&& !isMerge) || (isMerge && MSPWorkOrderUtil.getInstance().isWorkOrderClosed(form.getParentWOId())))
			        	mspBillingUtil.addConsumedUnits(wlContractId, presentUnits, operPresentUnits);
			        	if(mspBillingUtil.billUnclosed(prevContractId) || (MSPWorkOrderUtil.getInstance().isWorkOrderClosed(woId)&& !isMerge))
			        	mspBillingUtil.addConsumedUnits(prevContractId, (0-previousUnits), (0-operPreviousUnits));
			        }
			        else {
			        	mspBillingUtil.addConsumedUnits(wlContractId, (presentUnits - previousUnits), (operPresentUnits - operPreviousUnits));
			        }
			       }
			      }
				 }
				 else if("Charge Per Incident".equals(planType)||"Fixed Charge".equals(planType)) {
					 String prevPlan = MSPBillingUtil.getInstance().getPlanType(prevContractId);
					 if("Charge Per Hour".equals(prevPlan)){
					 	if(MSPBillingUtil.getInstance().billUnclosed(prevContractId)|| (MSPWorkOrderUtil.getInstance().isWorkOrderClosed(woId)&& !isMerge))
					 	MSPBillingUtil.getInstance().addConsumedUnits(prevContractId, (0-previousUnits), (0-operPreviousUnits));
					 }
					 if(MSPBillingUtil.getInstance().isBillable(woId)){
						 nonBillable = false;
					 }
				 }
			}
			
		 //WorklogBillability
	    	if( nonBillable && !isNonBillableRequestCharge ){
	    	    	// The billability record changes only on a real toggle. Non-billable over a
	    	    	// previously billable charge sets it false, and billable over a previously
	    	    	// non-billable charge sets it true. Matching states leave it alone.
	    	    	MSPBillingUtil.getInstance().updateWorkLogBillability( chargeID.longValue() , false  );
	    	}else if( ! nonBillable && isNonBillableRequestCharge ){
	    		MSPBillingUtil.getInstance().updateWorkLogBillability( chargeID.longValue() , true  );
	    	}
		
		// The old meta is removed from this workorder. The current meta, read back after the
		// update, is added to the parent workorder for a merged worklog, or to this workorder
		// otherwise.
		if("request".equals(presentForm.getAssociatedEntity())){
		    MSPBillingUtil.getInstance().removeWorklogsMeta(woId, wlMetaData);
		    wlMetaData = MSPBillingUtil.getInstance().getWorklogDOForMeta(chargeID);
		    if(form.getIsMerge()){
		        MSPBillingUtil.getInstance().addOrUpdateWorklogsMeta(wlMetaData, form.getParentWOId());
		    }else
		        MSPBillingUtil.getInstance().addOrUpdateWorklogsMeta(wlMetaData, woId);
		}
	}

	/**
	 * Builds the update DataObject with the same MSP preparation as getAddWorkLogDO. A merged
	 * worklog takes its plan and its in-contract check from the parent workorder, and additional
	 * costs are built in edit mode for the existing charge id.
	 */
	protected DataObject getUpdateWorkLogDO(DataObject dob, WorkLogForm worklogForm) throws Exception {
		if("request".equals(worklogForm.getAssociatedEntity())){
			worklogForm = getMSPForm(worklogForm);
		}
		Boolean nonBillable = ((MSPWorkLogForm)worklogForm).getNonBillable();
		Boolean isMerge = ((MSPWorkLogForm)worklogForm).getIsMerge();
		//Workorder can be merged and timesheet updated.
		Long workorderId = worklogForm.getAssociatedEntityID();
		if(isMerge){
			workorderId = ((MSPWorkLogForm)worklogForm).getParentWOId();
		}
		ServicePlanDetails spDetails = MSPBillingUtil.getInstance().getRecentServicePlanDetails(workorderId);
		if (spDetails == null || ((MSPWorkLogForm)worklogForm).getContractId()!=null) {
		    spDetails = MSPBillingUtil.getInstance().getServicePlan(MSPBillingUtil.getInstance().getServicePlanIdFromContId(((MSPWorkLogForm)worklogForm).getContractId()));
		}
		String planType="NOCONTRACT";
		if(spDetails != null){
			planType = spDetails.getPlanType();
		}
		
		if("request".equals(worklogForm.getAssociatedEntity()))
		{
			boolean isAssociatedEntityInContract=MSPBillingUtil.getInstance().isRequestInContract(workorderId);
			MSPCustomThreadLocal.set("isAssociatedEntityInContract",isAssociatedEntityInContract);
			
			MSPCustomThreadLocal.set("nonBillable", nonBillable);
			MSPCustomThreadLocal.set("planType", planType);
		}
		else
		{
			MSPCustomThreadLocal.set("isAssociatedEntityInContract",false);
			
			MSPCustomThreadLocal.set("nonBillable", false);
		}
		
		DataObject updateWorkLogDO = super.getUpdateWorkLogDO(dob, worklogForm, true);
		if("request".equals(worklogForm.getAssociatedEntity())){
			
			
			MSPWorkLogForm mspWorkLogForm = (MSPWorkLogForm)worklogForm;
			
			updateWorkLogDO = getMSPRequestChargesDO( mspWorkLogForm , mspWorkLogForm.getChargeid(), updateWorkLogDO , true);
		}
		
		return updateWorkLogDO;
	}
	
	/**
	 * Removes the billing side data before super.deleteWorkLog, since the plan, billability and
	 * meta lookups read the worklog's stored rows. Consumed units are removed only for a billable
	 * worklog on an hourly contract; meta is removed for every request worklog.
	 */
	@Override
	public void deleteWorkLog(Long worklogid,WorkLogForm form) throws Exception
	{
		if( "request".equals( form.getAssociatedEntity() ) ){
		    MSPBillingUtil billingUtil = MSPBillingUtil.getInstance();
		    Long woId = form.getAssociatedEntityID();
		    DataObject wlMetaData = MSPBillingUtil.getInstance().getWorklogDOForMeta(form.getChargeid());
			String planType = billingUtil.getPlanType(MSPBillingUtil.getInstance().getContractIdFromChargeId(worklogid));

			if("Charge Per Hour".equals(planType)){
		    	 if (!MSPBillingUtil.getInstance().isNonBillableRequestCharge(worklogid, woId)){
			    	billingUtil.removeConsumedUnits(form);
				}
			}
			billingUtil.removeWorklogsMeta(woId, wlMetaData);
		}
		super.deleteWorkLog(worklogid, form);
				
	}

	/**
	 * Reports a change when any of the four bucket enable flags differs from the stored row, or,
	 * with all flags equal, when any of the four millisecond values differs. Example: equal flags
	 * with stored weekend 0 and form weekend 1,800,000 give true.
	 */
	private boolean isWorklogTimeChanged(Row diffRequestChargesRow,MSPWorkLogForm form){
		boolean worklogTimeChanged = false;
		if(form.getOperationalEnable()==((Boolean)diffRequestChargesRow.get("OPERATIONALENABLE")).booleanValue() &&
				form.getNonOperationalEnable()==((Boolean)diffRequestChargesRow.get("NONOPERATIONALENABLE")).booleanValue() &&
				form.getWeekendEnable()==((Boolean)diffRequestChargesRow.get("WEEKENDENABLE")).booleanValue() &&
				form.getHolidayEnable()==((Boolean)diffRequestChargesRow.get("HOLIDAYENABLE")).booleanValue()){
			
			if(form.getOperationalMillis().longValue() != ((Long)diffRequestChargesRow.get("OPERATIONALHOURS")).longValue()||
					form.getNonOperationalMillis().longValue() != ((Long)diffRequestChargesRow.get("NONOPERATIONALHOURS")).longValue()||
					form.getWeekendMillis().longValue() != ((Long)diffRequestChargesRow.get("WEEKENDHOURS")).longValue()||
					form.getHolidayMillis().longValue() != ((Long)diffRequestChargesRow.get("HOLIDAYHOURS")).longValue()){
		
				worklogTimeChanged = true;
			}
		} else {
			worklogTimeChanged = true;
		}
		logger.log(Level.INFO, "isWorklogTimeChanged: {0} ", worklogTimeChanged);
		return worklogTimeChanged;
	}

	/**
	 * Adds additional-cost items and their history to a request worklog's DataObject when the
	 * request is in contract; otherwise it returns sdpDO unchanged. The returned object merges
	 * history diff rows, the new AddRequestCharges rows and sdpDO, whose ChargesTable and
	 * WorkLogCharges totals are updated here. isEditWorkLog only chooses the history event name.
	 */
	private DataObject getMSPRequestChargesDO(MSPWorkLogForm f ,Long requestChargeId,DataObject sdpDO, Boolean isEditWorkLog) throws Exception {
		
		
		DataObject rcDO=null;
		Long workorderId = f.getAssociatedEntityID();
		String contractName = null;
		if(f.getContractId() != null){
			contractName = MSPBillingUtil.getInstance().getContractNameFromContractId(f.getContractId());
		}
		if( MSPBillingUtil.getInstance().isRequestInContract( workorderId ) ){
			

			double itemPrice=0.0, totalCost = 0.0, totalAdditionalCost = 0.0;
			long itemQuantity = 0l;
			Boolean nonBillable = f.getNonBillable();

			DecimalFormat dtime = new DecimalFormat("#.##");
			Long woId = f.getAssociatedEntityID();
			long totalHours = 0l;
			
			rcDO = ResourcesUtil.getInstance().constructDataObject();

			ServicePlanDetails spDetails = MSPBillingUtil.getInstance().getRecentServicePlanDetails(workorderId);
			//added this condition for storing the worklog cost per hour for fixed charge and charge per incident plan
			if (spDetails == null || f.getContractId()!=null) {
			    spDetails = MSPBillingUtil.getInstance().getServicePlan(MSPBillingUtil.getInstance().getServicePlanIdFromContId(f.getContractId()));
			}
			String planType="NOCONTRACT";
			if(spDetails != null){
				planType = spDetails.getPlanType();
			}
			
			// Bill-rule history is written only for billable hourly worklogs, using the rule
			// getMSPForm left in the thread-local; adds and edits are recorded under different
			// event names.
			if( "Charge Per Hour".equals(planType) && !nonBillable){
				SPBillRuleDetails matchedSPBillRuleDetails = (SPBillRuleDetails) MSPCustomThreadLocal.get("matchedSPBillRuleDetails");
				
				if(spDetails != null){
					if(isEditWorkLog){
						CriteriaBasedBillingUtil.getInstance().updateBillRuleDetailsInRequestHistory(workorderId, requestChargeId, spDetails.getServicePlanName(), matchedSPBillRuleDetails, "UPDATE_requestworklog",contractName);
					}else{
						CriteriaBasedBillingUtil.getInstance().updateBillRuleDetailsInRequestHistory(workorderId, requestChargeId, spDetails.getServicePlanName(), matchedSPBillRuleDetails, "ADD_requestworklog",contractName);
					}
				}
			}
			
			// The three item fields are parallel lists joined with SEP, so item i is descArray[i],
			// quantityArray[i] and priceArray[i], and an empty description means no items.
			// Example: "Cable#----#Adapter", "2#----#1" and "5.5#----#12" give two items.
			String SEP = "#----#";
			String descriptionString = f.getAdditionalCostDescription();
			String quantityString = f.getAdditionalCostQuantity();
			String priceString = f.getAdditionalCostPrice();
			String addOrUpdateItemAndPriceString = f.getAddOrUpdateItemPrice();
			String[] descArray = new String[0], quantityArray = new String[0], priceArray = new String[0], 
					addOrUpdateItemAndPriceArray = new String[0];

			if(!"".equals(descriptionString)){

				descArray= descriptionString.split(SEP);
				quantityArray= quantityString.split(SEP);
				priceArray=priceString.split(SEP);
				if(!"".equals(addOrUpdateItemAndPriceString)){
					addOrUpdateItemAndPriceArray=addOrUpdateItemAndPriceString.split(SEP);
				}
			}

			Column col = Column.getColumn("AddRequestCharges", "REQUESTCHARGEID");
   			Criteria crt = new Criteria(col, requestChargeId, Criteria.EQUAL);

			// allowTechAddCharges gates both the history and the new item rows; when it is false
			// the stored items are still deleted below and totalAdditionalCost stays 0.
			Boolean allowTechAddCharges = MSPBillingUtil.getInstance().getServicePlanForContract(f.getContractId()).getAdditionalOption("allowTechAddCharges");
			// An add passes the generated CHARGEID, so this block runs for adds as well as edits;
			// only a null or -1 id skips it.
			if(requestChargeId != null && requestChargeId.longValue() != -1l ){
				
				if(allowTechAddCharges){
					// The history row is created up front but added only if at least one diff row
					// was written for it.
					Row historyRow = WorkOrderUtil.getInstance().createHistoryRow(woId, HdServiceDeskUtil.getInstance().getUserId(), "UPDATE_requestworklog");
					historyRow.set("DESCRIPTION", requestChargeId.toString());
					DataObject existingAddChargesDO = DataAccessUtil.getInstance().get("AddRequestCharges", crt);
					
					boolean addAdnlHistoryDO = false;
					if(existingAddChargesDO.containsTable("AddRequestCharges")){
						Iterator addCost = existingAddChargesDO.getRows("AddRequestCharges");
						int i = 0;
						while (addCost.hasNext()) {
							Row row1 = (Row) addCost.next();
							
							// Each stored row is compared with the submitted item at its position,
							// writing three history diff rows for the pair.
							if (i < descArray.length) {
								// Only positions present in both lists are compared; stored rows
								// beyond the submitted count, and submitted items beyond the
								// stored count, produce no diff.
								String des = descArray[i];
								String quan = quantityArray[i];
								String pri = priceArray[i];

								MSPWorkOrderUtil.getInstance().insertHistoryDiffRow(rcDO, historyRow.get("HISTORYID"), "Additional Cost Descritpion", (String) row1.get("DESCRIPTION"), des);
								MSPWorkOrderUtil.getInstance().insertHistoryDiffRow(rcDO, historyRow.get("HISTORYID"), "Additional Cost Quantity", row1.get("QUANTITY").toString(), quan);
								MSPWorkOrderUtil.getInstance().insertHistoryDiffRow(rcDO, historyRow.get("HISTORYID"), "Additional Cost Price", row1.get("PRICE").toString(), pri);

								addAdnlHistoryDO = true;
							}
							i++;
						}
					}else{
						// If Item added by the technician - fetch price if it is available in the configured items table
						// and compare the prices
						Hashtable<String, Double> ht = WorklogAdditionalCostItemUtil.getInstance().getMatchingWorklogAdnlCostItemNameAndCostAsHT(Arrays.asList(descArray));
						
						// Only a price that differs from the configured one writes a diff.
						// Example: configured "Cable" at 5.0 and a submitted "5.5" write one price
						// diff from "5.0" to "5.5"; an item name that is not configured is
						// skipped.
						for (int i = 0; i < descArray.length; i++) {

							String des = descArray[i];
							if(ht.containsKey(des)){
								Double defaultPrice = ht.get(des);
								String pri = priceArray[i];
								Double priDouble = new Double(pri);
								if(! priDouble.equals(defaultPrice)){
									MSPWorkOrderUtil.getInstance().insertHistoryDiffRow(rcDO, historyRow.get("HISTORYID"), "Additional Cost Price", defaultPrice.toString(), priDouble.toString());
									addAdnlHistoryDO = true;
								}
							}
						}
					}
					if(addAdnlHistoryDO){
						rcDO.addRow(historyRow);
					}
				}//end if
				// The stored additional-cost rows for this charge are deleted here, so the rows
				// built below replace them rather than add to them.
				ResourcesUtil.getInstance().delete(crt);
				
			}//end worklogid != -1

			// Items flagged "true" in the add-or-update list are collected by name for the
			// configured item table; a repeated name keeps its last price.
			Hashtable<String,String> itemNameVsPriceToUpdateHT = new Hashtable<String, String>();
			DataObject newAddChargesDO = ResourcesUtil.getInstance().constructDataObject();
			if(allowTechAddCharges){
				for (int i = 0; i < descArray.length; i++) {

					String des = descArray[i];
					String quan = quantityArray[i];
					String pri = priceArray[i];
					if(addOrUpdateItemAndPriceArray.length > 0)
					if("true".equals(addOrUpdateItemAndPriceArray[i])){
						itemNameVsPriceToUpdateHT.put(des, pri);
					}
					itemQuantity = Long.parseLong(quan);

					itemPrice = Double.parseDouble(pri);

				// Each item adds quantity times price, so the example items give 2 × 5.5 + 1 × 12
				// = 23.0. Quantities must parse as long and prices as double, or the parse throws.
				totalAdditionalCost= totalAdditionalCost + (itemQuantity * itemPrice );

				Row row2 = new Row("AddRequestCharges");
				row2.set("REQUESTCHARGEID", requestChargeId );
				row2.set("DESCRIPTION", des);
				row2.set("QUANTITY", itemQuantity);
				row2.set("PRICE", itemPrice);

				newAddChargesDO.addRow(row2);
				}
			}
			// OTHER_CHARGE gets the additional cost and TECH_CHARGE the form total before it is
			// added. Per-incident and fixed-charge plans store only the additional cost as the
			// total. Other plans add it to the priced total, so 45.0 from getMSPForm plus 23.0
			// stores 68.0.
			Row chargeRow = sdpDO.getFirstRow("ChargesTable");
			chargeRow.set("OTHER_CHARGE" ,totalAdditionalCost );
			chargeRow.set("TECH_CHARGE" , f.getTotal_charge() );
			if("Charge Per Incident".equals(planType)||"Fixed Charge".equals(planType)){
				f.setTotal_charge(totalAdditionalCost);
			}
			else {
				f.setTotal_charge( f.getTotal_charge() + totalAdditionalCost);
			}
			chargeRow.set("TOTAL_CHARGE" , f.getTotal_charge() );
			
			if(sdpDO.containsTable("WorkLogCharges")){
				Row workLogCharges = sdpDO.getFirstRow("WorkLogCharges");
				workLogCharges.set("ADDITIONALCOST",totalAdditionalCost);
				workLogCharges.set("TOTALCOST",f.getTotal_charge());
			}
			//To add configured items
			if(!itemNameVsPriceToUpdateHT.isEmpty() && ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")){
				WorklogAdditionalCostItemUtil.getInstance().addOrUpdateInConfiguredWLAdnlCostItems(itemNameVsPriceToUpdateHT, true);
			}
			
			// rcDO already holds the history rows; merging the new item rows and sdpDO into it
			// yields one object to save.
			rcDO.merge(newAddChargesDO);
			rcDO.merge(sdpDO);
			return rcDO;
		}
		return sdpDO;
	}
		
		
	
	/**
	 * Prices a request worklog on an hourly contract, writing bucket millis, bucket costs,
	 * billable time, bill-rule id and totals into the form; other worklogs come back unchanged. A
	 * merged worklog uses the parent workorder's plan. The matched bill rule also goes into the
	 * thread-local for the history that getMSPRequestChargesDO writes.
	 */
	private WorkLogForm getMSPForm(WorkLogForm workLogForm) throws Exception {
		MSPWorkLogForm f = (MSPWorkLogForm)workLogForm;
		DataObject rcDO=null;
		Long contractId = null;
		Long workorderId = f.getAssociatedEntityID();
		
		Boolean isMerge=f.getIsMerge();
		if(isMerge){
			workorderId = f.getParentWOId();
		}
		ServicePlanDetails spDetails = MSPBillingUtil.getInstance().getRecentServicePlanDetails(workorderId);
        if (spDetails == null || f.getContractId()!=null) {
            spDetails = MSPBillingUtil.getInstance().getServicePlan(MSPBillingUtil.getInstance().getServicePlanIdFromContId(f.getContractId()));
        }
        String planType="NOCONTRACT";
		if(spDetails != null){
			planType = spDetails.getPlanType();
		}

		if(MSPBillingUtil.getInstance().isRequestInContract(workorderId) && "Charge Per Hour".equals(planType)){

			double itemPrice=0.0, totalCost = 0.0, totalAdditionalCost = 0.0;
			long itemQuantity = 0;
			Boolean nonBillable = f.getNonBillable();

			DecimalFormat dtime = new DecimalFormat("#.##", new java.text.DecimalFormatSymbols(Locale.US));
			Long woId = f.getAssociatedEntityID();
			long totalHours = 0;

			rcDO = ResourcesUtil.getInstance().constructDataObject();

			// A non-billable worklog skips pricing, so totalCost stays 0 and both totals below are
			// set to 0.
			if(!nonBillable){
				
				Row diffRequestChargesRow = null;
				DifferentialHours diffHrs = null;
				// spDetails is non-null here, since a null plan leaves planType "NOCONTRACT".
				// Bucket millis come from the form when technicians may overwrite time and no
				// recalculation for contract conversion is asked for. Otherwise they are
				// recomputed from the start and end times.
				boolean overWriteTime = spDetails.getAdditionalOption("allowTechOverwriteTime");
				if(overWriteTime && !f.getReCalculateTimeForContConversion()){
					diffHrs = new DifferentialHours(f.getOperationalMillis(),f.getNonOperationalMillis(),f.getWeekendMillis(),f.getHolidayMillis());
				}
				else {
					HashMap hours = BillingTimerUtil.getInstance().getHours(woId, f.getTs_starttime(), f.getTs_endtime(),f.getChargeid());
					diffHrs = new DifferentialHours((Long)hours.get("operHours"),(Long)hours.get("nonOperHours"),(Long)hours.get("weekendHours"),(Long)hours.get("holidayHours"));
				}
				ServicePlanDetails servicePlanDetails = null;
				contractId = f.getContractId();
				servicePlanDetails = MSPBillingUtil.getInstance().getServicePlan(MSPBillingUtil.getInstance().getServicePlanIdFromContId(contractId));

				SPBillRuleDetails matchedSPBillRuleDetails = null;
				
				boolean isEditWorkLog = false;

					// An existing DiffRequestCharges row for the charge marks this as an edit of
					// an already priced worklog.
					Column col = Column.getColumn("DiffRequestCharges", "REQUESTCHARGEID");
		   			Criteria crt = new Criteria(col, f.getChargeid(), Criteria.EQUAL); 
					rcDO = ResourcesUtil.getInstance().get("DiffRequestCharges", crt);
					if( rcDO.containsTable("DiffRequestCharges")){
						diffRequestChargesRow = rcDO.getFirstRow("DiffRequestCharges");
						isEditWorkLog = true;
					}
					// On an edit, usePreviousBRCost reuses the stored rule. Changed time, a
					// missing form rule id or a different rule id re-applies the rules; otherwise
					// the stored rule is kept. A new worklog applies the rules with no charge id.
					if(isEditWorkLog){
						Long spBrIdDB = (Long) diffRequestChargesRow.get("SPBRID");
						if(f.getUsePreviousBRCost()){
							logger.log(Level.INFO, "UpdateWorkLog - Using previous spBrId and calculating the cost");
							matchedSPBillRuleDetails = (SPBillRuleDetails) servicePlanDetails.getSPBillRuleDetailsMap().get(diffRequestChargesRow.get("SPBRID"));
						}else if(isWorklogTimeChanged(diffRequestChargesRow,f)||(f.getSpBrId()==null || (f.getSpBrId().longValue()!=spBrIdDB.longValue())==true)) {
							logger.log(Level.INFO, "UpdateWorkLog - Time changed or techChanged. So re-applying bill rules and then calculating the cost");
							matchedSPBillRuleDetails = CriteriaBasedBillingUtil.getInstance().applyRulesAndGetSPBillRuleDetailsForWLTech(workorderId, f.getChargeid(), f.getTechnicianid(), f.getWorklogtypeid(), f.getUDFFieldsAsJson(),contractId);
						}else{
							logger.log(Level.INFO, "UpdateWorkLog - Time not changed. So NO Need to apply bill rule/calculate again the cost");
							matchedSPBillRuleDetails = (SPBillRuleDetails) servicePlanDetails.getSPBillRuleDetailsMap().get(spBrIdDB);
						}	
					}else{
						logger.log(Level.INFO, "SaveWorkLog - So applying bill rules and then calculating the cost");
						matchedSPBillRuleDetails = CriteriaBasedBillingUtil.getInstance().applyRulesAndGetSPBillRuleDetailsForWLTech(workorderId, null, f.getTechnicianid(), f.getWorklogtypeid(), f.getUDFFieldsAsJson(),contractId);
					}
				MSPCustomThreadLocal.set("matchedSPBillRuleDetails", matchedSPBillRuleDetails);
				CostDetails costDetails = matchedSPBillRuleDetails.getCostDetails();

				// Each enabled bucket costs its millis times its hourly rate divided by 3,600,000,
				// and its millis count toward totalHours; disabled buckets cost nothing. Example:
				// operational 5,400,000 at 40 gives 60.0, weekend 1,800,000 at 60 gives 30.0, and
				// totalHours is 7,200,000.
				double opCost=  0.00d, weekendCost = 0.00d, holidayCost = 0.00d, nonOpCost = 0.00d;
				if(f.getOperationalEnable()){
					opCost= diffHrs.getOperationalHoursInMilliSeconds() * costDetails.getOperationalHourCost()/(3600*1000);
					totalHours += diffHrs.getOperationalHoursInMilliSeconds();
				}
				if(f.getNonOperationalEnable()){
					nonOpCost= diffHrs.getNonOperationalHoursInMilliSeconds() * costDetails.getNonOperationalHourCost()/(3600*1000);
					totalHours += diffHrs.getNonOperationalHoursInMilliSeconds();
				}
				if(f.getWeekendEnable()){
					weekendCost= diffHrs.getWeekendHoursInMilliSeconds() * costDetails.getWeekendHourCost()/(3600*1000);
					totalHours += diffHrs.getWeekendHoursInMilliSeconds();
				}
				if(f.getHolidayEnable()){
					holidayCost= diffHrs.getHolidayHoursInMilliSeconds() * costDetails.getHolidayHourCost()/(3600*1000);
					totalHours += diffHrs.getHolidayHoursInMilliSeconds();
				}
		    	// Under round-off, the billable time is re-rounded only when the form's timespent
		    	// differs from the summed millis. The cost is then that billable time at the fixed
		    	// hourly cost, ignoring bucket rates, so 5,400,000 at 50 gives 75.0. Without
		    	// round-off the billable time is totalHours and the cost is the bucket sum.
		    	if(MSPBillingUtil.getInstance().isRoundOffApplicable(contractId)){
		    		if(!f.getTimespent().equals(totalHours)){
		    			f.setBillableTimeSpent(getRoundedWorkLogTime(totalHours, contractId));
		    	    }
		    		long billableTimeSpent = f.getBillableTimeSpent();
			    	totalCost= computeHourlyCost(billableTimeSpent, costDetails.getFixedCostPerHour());
		    	} else {
		    		f.setBillableTimeSpent(totalHours);
		    		totalCost=opCost + nonOpCost + weekendCost + holidayCost;
		    	}
				// Bucket costs are rounded to two decimals, with Locale.US keeping the "." that
				// Double.valueOf needs, while the service and total cost keep full precision;
				// timespent becomes the enabled total.
				f.setOperationalMillis(diffHrs.getOperationalHoursInMilliSeconds());
				f.setOperationalCost(Double.valueOf(dtime.format(opCost)));
				f.setNonOperationalMillis(diffHrs.getNonOperationalHoursInMilliSeconds());
				f.setNonOperationalCost(Double.valueOf(dtime.format(nonOpCost)));
				f.setWeekendMillis(diffHrs.getWeekendHoursInMilliSeconds());
				f.setWeekendCost(Double.valueOf(dtime.format(weekendCost)));
				f.setHolidayMillis(diffHrs.getHolidayHoursInMilliSeconds());
				f.setHolidayCost(Double.valueOf(dtime.format(holidayCost)));
				f.setSpBrId(matchedSPBillRuleDetails.getSpBrId());
				f.setServiceCost(totalCost);
				f.setTotalCost(totalCost);
				f.setTimespent(totalHours);
			}
			// The additional cost is still 0 here; getMSPRequestChargesDO adds the item costs to
			// Total_charge later.
			f.setTotal_charge(totalCost + totalAdditionalCost);
			f.setTotalCost(totalCost);
			return f;
		}
		
		
		return workLogForm;
		
	}

	/**
	 * Extends the superclass map from request parameter names to form property names with the
	 * contract, billability, hour-bucket, additional-cost and billable-time fields; the
	 * "addOrUpdateItemAndPrice" parameter feeds the AddOrUpdateItemPrice property.
	 */
	@Override
	public Map getWorkLoghtmlTOJForm() throws Exception
	{
		Map htmlTOJForm = super.getWorkLoghtmlTOJForm();
		htmlTOJForm.put("isFromAssociateContract", "IsFromAssociateContract");
		htmlTOJForm.put("reCalculateTimeForContConversion", "ReCalculateTimeForContConversion");
		htmlTOJForm.put("isMerge", "IsMerge");
		htmlTOJForm.put("parentWOId", "ParentWOId");
		htmlTOJForm.put("contractId", "ContractId");
		htmlTOJForm.put("billable", "Billable");
		htmlTOJForm.put("nonBillable", "NonBillable");
		htmlTOJForm.put("operationalHours", "OperationalHours");
		htmlTOJForm.put("operationalMinutes", "OperationalMinutes");
		htmlTOJForm.put("operationalEnable", "OperationalEnable");
		htmlTOJForm.put("nonOperationalHours", "NonOperationalHours");
		htmlTOJForm.put("nonOperationalMinutes", "NonOperationalMinutes");
		htmlTOJForm.put("nonOperationalEnable", "NonOperationalEnable");
		htmlTOJForm.put("holidayHours", "HolidayHours");
		htmlTOJForm.put("holidayMinutes", "HolidayMinutes");
		htmlTOJForm.put("holidayEnable", "HolidayEnable");
		htmlTOJForm.put("weekendHours", "WeekendHours");
		htmlTOJForm.put("weekendMinutes", "WeekendMinutes");
		htmlTOJForm.put("weekendEnable", "WeekendEnable");
		htmlTOJForm.put("usePreviousBRCost", "UsePreviousBRCost");
		htmlTOJForm.put("additionalCostDescription", "AdditionalCostDescription");
		htmlTOJForm.put("additionalCostQuantity", "AdditionalCostQuantity");
		htmlTOJForm.put("additionalCostPrice", "AdditionalCostPrice");
		htmlTOJForm.put("addOrUpdateItemAndPrice", "AddOrUpdateItemPrice");
		htmlTOJForm.put("spBrId", "SpBrId");
		htmlTOJForm.put("workMillis", "WorkMillis");
		htmlTOJForm.put("billableTimeSpent", "BillableTimeSpent");
		return htmlTOJForm;
	}

	/**
	 * Adds table-column to form-property mappings in three nested layers driven by the
	 * thread-local. WorklogToContract is mapped for in-contract worklogs, WorkLogCharges when they
	 * are also billable, and DiffRequestCharges when the plan is also Charge Per Hour. Each layer
	 * replaces uvhFKList with a longer array naming every charge key column mapped so far.
	 */
	@Override
	public Hashtable getWorkLogDBTOJForm() throws Exception
	{
		Hashtable hash = super.getWorkLogDBTOJForm();
		if(MSPCustomThreadLocal.get("isAssociatedEntityInContract") != null
				&& MSPCustomThreadLocal.get("isAssociatedEntityInContract").equals(true))
		{
			hash.put("WorklogToContract:CHARGEID", "Chargeid");
			hash.put("WorklogToContract:CONTRACTID", "ContractId");
			hash.put("uvhFKList", new String[]{"WorklogToContract:CHARGEID"});
			if(MSPCustomThreadLocal.get("nonBillable").equals(false))
			{
				hash.put("WorkLogCharges:REQUESTCHARGEID", "Chargeid");
				hash.put("WorkLogCharges:WORKLOGCOST", "TotalCost");
				hash.put("WorkLogCharges:ADDITIONALCOST", "Other_charge");
				hash.put("WorkLogCharges:TOTALCOST", "Total_charge");
				// The worklog charge stores the billable time, not the raw time spent.
				hash.put("WorkLogCharges:TIMESPENT", "BillableTimeSpent");
				hash.put("uvhFKList", new String[]{"WorklogToContract:CHARGEID", "WorkLogCharges:REQUESTCHARGEID"});
				if("Charge Per Hour".equals(MSPCustomThreadLocal.get("planType")))
				{
					hash.put("DiffRequestCharges:REQUESTCHARGEID", "Chargeid");
					hash.put("DiffRequestCharges:OPERATIONALHOURS", "OperationalMillis");
					hash.put("DiffRequestCharges:OPERATIONALHOURCOST", "OperationalCost");
					hash.put("DiffRequestCharges:NONOPERATIONALHOURS", "NonOperationalMillis");
					hash.put("DiffRequestCharges:NONOPERATIONALHOURCOST", "NonOperationalCost");
					hash.put("DiffRequestCharges:WEEKENDHOURS", "WeekendMillis");
					hash.put("DiffRequestCharges:WEEKENDHOURCOST", "WeekendCost");
					hash.put("DiffRequestCharges:HOLIDAYHOURS", "HolidayMillis");
					hash.put("DiffRequestCharges:HOLIDAYHOURCOST", "HolidayCost");
					hash.put("DiffRequestCharges:OPERATIONALENABLE", "OperationalEnable");
					hash.put("DiffRequestCharges:NONOPERATIONALENABLE", "NonOperationalEnable");
					hash.put("DiffRequestCharges:WEEKENDENABLE", "WeekendEnable");
					hash.put("DiffRequestCharges:HOLIDAYENABLE", "HolidayEnable");
					hash.put("DiffRequestCharges:SPBRID", "SpBrId");
					hash.put("uvhFKList", new String[]{"WorklogToContract:CHARGEID", "WorkLogCharges:REQUESTCHARGEID", "DiffRequestCharges:REQUESTCHARGEID"});
				}
			}
		}
		return hash;
	}
	
	/**
	 * For task worklogs a left join to TaskToCharge is added under the alias "DummyJoinTempFix",
	 * with all its columns selected.
	 */
	@Override
	public SelectQueryImpl getWorkLogSelectQuery(String associatedEntity) throws Exception
	{
		SelectQueryImpl worklogDetailsQuery = super.getWorkLogSelectQuery(associatedEntity);

		if("task".equals(associatedEntity))
		{
                      worklogDetailsQuery.addJoin( new Join("ChargesTable" , "TaskToCharge" , new String[]{"CHARGEID"} , new String[]{"CHARGEID"} , "ChargesTable" , "DummyJoinTempFix" , Join.LEFT_JOIN) );
                      worklogDetailsQuery.addSelectColumn( Column.getColumn("DummyJoinTempFix", "*" ) );
		}

		return worklogDetailsQuery;
	}
	
	/**
	 * Overload that passes a null from value to the four-argument version.
	 */
	public SelectQuery getWorkLogListSQL(String associatedEntity,Long associatedEntityID,boolean isTaskIDEnabled) throws Exception
	{
	    return getWorkLogListSQL(associatedEntity, associatedEntityID, isTaskIDEnabled, null);
	}
	/**
	 * Extends the superclass list query. The inner join on NoBillRequestCharges lists only charges
	 * that have a billability row. Request worklogs also get their contract id, name and active
	 * flag, the billing status, and the billable time as BILLABLE_TIMESPENT.
	 */
	@Override
	public SelectQuery getWorkLogListSQL(String associatedEntity,Long associatedEntityID,boolean isTaskIDEnabled, String from) throws Exception
	{
		SelectQuery worklogDetailsQuery = super.getWorkLogListSQL(associatedEntity, associatedEntityID, isTaskIDEnabled, from);

		worklogDetailsQuery.addJoin( new Join("ChargesTable" , "NoBillRequestCharges" , new String[]{"CHARGEID"} , new String[]{"REQUESTCHARGEID"} , Join.INNER_JOIN) );
		worklogDetailsQuery.addSelectColumn( Column.getColumn("NoBillRequestCharges" ,"*" ));

		if(isTaskIDEnabled)
		{
			if("task".equals(associatedEntity))
			{
                worklogDetailsQuery.addJoin( new Join("ChargesTable" , "TaskToCharge" , new String[]{"CHARGEID"} , new String[]{"CHARGEID"} , "ChargesTable" , "DummyJoinTempFixx" , Join.LEFT_JOIN) );
                worklogDetailsQuery.addSelectColumn( Column.getColumn("DummyJoinTempFixx", "*" ) );
			}
		}
		if("request".equals(associatedEntity))
		{
			worklogDetailsQuery.addJoin( new Join("ChargesTable" , "WorklogToContract" , new String[]{"CHARGEID"} , new String[]{"CHARGEID"} , Join.LEFT_JOIN) );
			worklogDetailsQuery.addSelectColumn( Column.getColumn("WorklogToContract" ,"*" ));

			worklogDetailsQuery.addJoin( new Join("WorklogToContract" , "AccountContract" ,new String[]{"CONTRACTID"},new String[]{"CONTRACTID"},Join.LEFT_JOIN) );
			worklogDetailsQuery.addSelectColumn( Column.getColumn("AccountContract","CONTRACTID"));  
			worklogDetailsQuery.addSelectColumn( Column.getColumn("AccountContract","CONTRACTNAME"));  
			worklogDetailsQuery.addSelectColumn( Column.getColumn("AccountContract","ISACTIVECONTRACT"));

			worklogDetailsQuery.addJoin( new Join("WorklogToContract" , "BillingStatus" ,new String[]{"BILLINGSTATUS"},new String[]{"BILLINGSTATUSID"},Join.LEFT_JOIN) );
			worklogDetailsQuery.addSelectColumn( Column.getColumn("BillingStatus","*"));
			
			worklogDetailsQuery.addJoin( new Join("ChargesTable" , "WorkLogCharges" , new String[]{"CHARGEID"} , new String[]{"REQUESTCHARGEID"} , Join.LEFT_JOIN) );
			worklogDetailsQuery.addSelectColumn(  Column.getColumn("WorkLogCharges" ,"REQUESTCHARGEID", "WORKLOGCHARGES_CHARGEID" ));
			worklogDetailsQuery.addSelectColumn( Column.getColumn("WorkLogCharges" ,"TIMESPENT" , "BILLABLE_TIMESPENT"));
			
			// Requesters viewing a request in contract see billable time in place of actual time:
			// ChargesTable.TIMESPENT is dropped and WorkLogCharges.TIMESPENT is selected under the
			// alias TIMESPENT. When the column cannot be removed directly, the query is rewritten
			// through getModifiedQuery and the removal retried.
			if(associatedEntityID != null && MSPBillingUtil.getInstance().isRequestInContract(associatedEntityID) && isUserRestrictedToViewOnlyBillableTime()){
				// when we replace all the queries to lightweight query remove this check to handle Alternate query case also
				boolean removedSuccessfully=worklogDetailsQuery.removeSelectColumn( Column.getColumn("ChargesTable" ,"TIMESPENT" ));
				if(!removedSuccessfully) {
				    worklogDetailsQuery=(SelectQueryImpl) RelationalAPI.getInstance().getModifiedQuery(worklogDetailsQuery);
				    worklogDetailsQuery.removeSelectColumn( Column.getColumn("ChargesTable" ,"TIMESPENT" ));
				}
				worklogDetailsQuery.addSelectColumn( Column.getColumn("WorkLogCharges" ,"TIMESPENT" , "TIMESPENT"));
				logger.log(Level.FINE, "Modified worklogDetailsQuery:{0}", new Object[] {worklogDetailsQuery});
			}
		}		

		return getWLogListSQL(associatedEntity,associatedEntityID, worklogDetailsQuery);
	}

	/**
	 * Counts worklogs attached to a request, problem or change. Only elements 3 to 5 of each
	 * mapping are used: the charge mapping table, its charge column and its entity column. For
	 * "problem" this joins ProblemToCharge and filters PROBLEMID by entityId. The connection and
	 * data set are closed in finally even when the query fails.
	 */
	public int getWorklogCountForHeader(Long entityId,String module) throws Exception{
		HashMap<String,String[]> hash = new HashMap<String,String[]>();
		hash.put("request",new String[]{"WorkOrderToTaskDetails","TASKID","WORKORDERID","WorkOrderToCharge","CHARGEID","WORKORDERID"});
		hash.put("problem",new String[]{"ProblemToTaskDetails","TASKID","PROBLEMID","ProblemToCharge","CHARGEID","PROBLEMID"});
		hash.put("change",new String[]{"ChangeToTaskDetails","TASKID","CHANGEID","ChangeToCharge","CHARGEID","CHANGEID"});

		SelectQuery chargesQuery = new SelectQueryImpl(Table.getTable("ChargesTable"));
		chargesQuery.addSelectColumn(Column.getColumn("ChargesTable","CHARGEID").count());
		chargesQuery.addJoin(new Join("ChargesTable",hash.get(module)[3],new String[]{"CHARGEID"},new String[]{hash.get(module)[4]},Join.INNER_JOIN));
		chargesQuery.setCriteria(new Criteria(Column.getColumn(hash.get(module)[3],hash.get(module)[5]),entityId,Criteria.EQUAL));
		Connection c = null;
		DataSet chargesDS = null;
		int count = 0;
		try{
			c = RelationalAPI.getInstance().getConnection();
			chargesDS = RelationalAPI.getInstance().executeQuery(chargesQuery,c);
			// The count query returns a single row, so summing over rows yields that count.
			while(chargesDS.next()){
				count += chargesDS.getInt(1);
			}
		}
		finally{
			if(chargesDS != null){
				chargesDS.close();
			}
			if(c != null){
				c.close();
			}
		}
		return count;
	}
	/**
	 * Returns the CREATEDTIME of the ChargesTable row with the given charge id.
	 */
	public Long getWorkLogCreationTime(Long workLogId) throws Exception
	{
		Column col = Column.getColumn("ChargesTable", "CHARGEID");
		Criteria crt = new Criteria(col, workLogId, Criteria.EQUAL);
		DataObject DO = ResourcesUtil.getInstance().get("ChargesTable", crt);

		Row row1 = DO.getFirstRow("ChargesTable");

		return (Long)row1.get("CREATEDTIME"); 
	}
	
	/**
	 * Looks up a worklog type's id by name in the reverse type map; an unknown name gives null.
	 */
	public Long getWorkLogTypeId(String workLogType) throws Exception {
		Map typeMap = getAllWorkLogTypesRevMap();
		return (Long) typeMap.get(workLogType);
	}
	
	/**
	 * Rounds the time to the contract's round-off block through MSPDeskUtil.roundOff.
	 */
	private Long getRoundedWorkLogTime(Long timeSpent, Long contractId) throws Exception{
		Long roundOffBlock = MSPBillingUtil.getInstance().getRoundOffBlockValue(contractId);
		return MSPDeskUtil.getInstance().roundOff(timeSpent,roundOffBlock, true);
	}
	
	/**
	 * Returns false in this class, so isUserAllowedToViewBillableTime falls through to the
	 * configured roles and verifyTimeFields re-rounds billable time whenever round-off applies.
	 */
	public boolean isUserAllowedToSetBillableTime() throws Exception {
		return false;
	}
	
	/**
	 * Reads the RolesToViewBillableTime setting: no value gives false, "All technicians" grants
	 * any technician, and any other value is a comma-separated role list where holding one role is
	 * enough; for example "RoleA,RoleB" passes a user with either role.
	 */
	public boolean isUserAllowedToViewBillableTime() throws Exception {
		
		if(isUserAllowedToSetBillableTime()) return true;

		String rolesToViewBillableTime=(String)ServiceDeskUtil.getInstance().getGlobalConfigParamValue("WorkLog","RolesToViewBillableTime");

		if(rolesToViewBillableTime==null) return false;

		if("All technicians".equals(rolesToViewBillableTime))
		{
			if(ServiceDeskUtil.getInstance().isTechnician())
				return true;

			return false;
		}

		List<String> roles=Arrays.asList(rolesToViewBillableTime.split(",")); 
		Iterator rolesItr=roles.iterator();
		while(rolesItr.hasNext())
		{
			if(ServiceDeskUtil.getInstance().isUserContainsRole(String.valueOf(rolesItr.next())))
				return true;
		}
		return false;
	}
	
	/**
	 * Requesters are restricted to billable time; getWorkLogListSQL uses this to swap in the
	 * billable time column.
	 */
	public boolean isUserRestrictedToViewOnlyBillableTime() throws Exception{
		if(MSPUserAdminUtil.getInstance().isRequester(ServiceDeskUtil.getInstance().getUserId())){
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Runs the superclass time validation and, on success, sets the billable time. With a contract
	 * that applies round-off it becomes the rounded time spent; otherwise it is the time spent
	 * itself. A failed validation leaves billable time unchanged.
	 */
	@Override
	protected Boolean verifyTimeFields(WorkLogForm form, SDRequestWrapper request, DataObject dob) throws Exception {
		
			MSPWorkLogForm mspWorkLogForm = (MSPWorkLogForm)form;
			Long prevTimeSpent = form.getTimespent();
			Boolean returnBoolean = super.verifyTimeFields(form, request, dob);
			if(returnBoolean){
				Long currentTimeSpent = form.getTimespent();
				Long contractId = mspWorkLogForm.getContractId();
				if(contractId!=null && MSPBillingUtil.getInstance().isRoundOffApplicable(contractId) ){
					// Because isUserAllowedToSetBillableTime returns false here, the first test
					// holds and the time is re-rounded; the other two tests matter only when that
					// method returns true.
					if (!isUserAllowedToSetBillableTime()
							|| (!currentTimeSpent.equals(prevTimeSpent))
							|| (dob==null && request.getParameter("billableTimeSpent")==null)) {
						mspWorkLogForm.setBillableTimeSpent(getRoundedWorkLogTime(currentTimeSpent, mspWorkLogForm.getContractId()));
					}
				}else{
					mspWorkLogForm.setBillableTimeSpent(currentTimeSpent);
				}
			}
			return returnBoolean;
	}

	/**
	 * Converts milliseconds to hours and multiplies by the rate; 5,400,000 ms at 50 gives 75.0.
	 */
	private double computeHourlyCost(long timeInMillis, double perHourCharge) {
		return (((double)timeInMillis/(3600*1000))*(perHourCharge));
	}
	
	/**
	 * Returns the column with its definition filled in from the table metadata when
	 * Column.getColumn gives one without; the CASE columns in getTimeEntrySQL are built from
	 * these.
	 */
	private Column getColumn(String tableName,String columnname) throws MetaDataException{
		Column column = Column.getColumn(tableName,columnname);
		if(column.getDefinition()==null){
			TableDefinition td = MetaDataUtil.getTableDefinitionByName(tableName);
			ColumnDefinition cd = td.getColumnDefinitionByName(column.getColumnName());
			column.setDefinition(cd);
		}
		return column;
	}
	/**
	 * Builds the time-entry list on top of getWorkLogListSQL with from "WorkLogListView". Request
	 * worklogs also get the workorder, the account name, the technician's first name as SupportRep
	 * and the workorder contract. CASE columns then derive id, title, module, associatedEntity and
	 * a Billed or Not-Billed status. The criteria add the view, account and date filters.
	 */
	@SuppressWarnings("deprecation")
	public SelectQuery getTimeEntrySQL(String associatedEntity,boolean isTaskIDEnabled,Long[] accountIDs,String dates, String viewName,String groupcolumn) throws Exception{
		String from  = "WorkLogListView";
		SelectQuery worklogDetailsQuery = getWorkLogListSQL(associatedEntity,null,isTaskIDEnabled,from);
		if("request".equals(associatedEntity)){
			worklogDetailsQuery.addJoin( new Join("WorkOrderToCharge" , "WorkOrder" , new String[]{"WORKORDERID"} , new String[]{"WORKORDERID"} , Join.LEFT_JOIN) );
			worklogDetailsQuery.addJoin( new Join("WorkOrderToCharge" , "WorkOrderAccountMapping" , new String[]{"WORKORDERID"} , new String[]{"WORKORDERID"} , Join.LEFT_JOIN) );
			worklogDetailsQuery.addSelectColumn( Column.getColumn("WorkOrderAccountMapping" ,"ACCOUNTID" ));
			worklogDetailsQuery.addJoin( new Join("WorkOrderAccountMapping" , "AccountDefinition" , new String[]{"ACCOUNTID"} , new String[]{"ORG_ID"} , Join.LEFT_JOIN) );
			worklogDetailsQuery.addSelectColumn( Column.getColumn("AccountDefinition" ,"ORG_NAME" ));
			worklogDetailsQuery.addJoin( new Join("ChargesTable" , "SDUser" , new String[]{"TECHNICIANID"} , new String[]{"USERID"} , Join.LEFT_JOIN) );
			worklogDetailsQuery.addJoin( new Join("SDUser" , "AaaUser" , new String[]{"USERID"} , new String[]{"USER_ID"} , Join.LEFT_JOIN) );
			worklogDetailsQuery.addSelectColumn( Column.getColumn("AaaUser","FIRST_NAME","SupportRep" ));
			worklogDetailsQuery.addJoin( new Join("AccountDefinition" , "PortalAccounts" , new String[]{"ORG_ID"} , new String[]{"ACCOUNTID"} , Join.LEFT_JOIN) );
			worklogDetailsQuery.addJoin(new Join("WorkOrderToCharge" , "WorkorderToContract" , new String[]{"WORKORDERID"} , new String[]{"WORKORDERID"} , Join.LEFT_JOIN) );
			worklogDetailsQuery.addSelectColumn( Column.getColumn("WorkorderToContract" ,"*" ));
		}
		
		if(isTaskIDEnabled){
			worklogDetailsQuery.addJoin(new Join("TaskToCharge" , "TaskDetails" ,  new String[]{"TASKID"}, new String[]{"TASKID"} , Join.LEFT_JOIN) );
		}
		CaseExpression entityid = new CaseExpression("id");
		entityid.setDataType("BIGINT");
		// The WHEN branch keyed on a null TASKID picks the workorder values and the ELSE branch
		// the task values, so one column serves both request and task worklogs; module falls back
		// to "general" and associatedEntity to "task".
		Criteria criteria = new Criteria(Column.getColumn("TaskToCharge", "TASKID"),null ,Criteria.EQUAL);
		entityid.addWhen(criteria, getColumn("WorkOrderToCharge","WORKORDERID"));
		entityid.elseVal(getColumn("TaskToCharge", "TASKID"));
		worklogDetailsQuery.addSelectColumn(entityid);
		
		CaseExpression title = new CaseExpression("title");
		title.setDataType("CHAR");
		title.addWhen(criteria, getColumn("WorkOrder", "TITLE"));
		title.elseVal(getColumn("TaskDetails", "TITLE"));
		worklogDetailsQuery.addSelectColumn(title);
		
		CaseExpression module = new CaseExpression("module");
		module.addWhen(criteria, associatedEntity);
		module.elseVal("general");
		worklogDetailsQuery.addSelectColumn(module);
		
		CaseExpression Entity = new CaseExpression("associatedEntity");
		Entity.addWhen(criteria,associatedEntity );
		Entity.elseVal("task");
		worklogDetailsQuery.addSelectColumn(Entity);
		// A worklog counts as billed when either its workorder's contract link or its own worklog
		// contract link has the BILLED status.
		Criteria billedCriteria = new Criteria( Column.getColumn("WorkorderToContract","BILLINGSTATUS") ,  MSPBillingUtil.BILLED , Criteria.EQUAL);
		billedCriteria = billedCriteria.or( new Criteria( Column.getColumn("WorklogToContract","BILLINGSTATUS") , MSPBillingUtil.BILLED , Criteria.EQUAL) );
		
		CaseExpression billingStatus = new CaseExpression("BillingStatus");
		billingStatus.addWhen(billedCriteria, "Billed");
		billingStatus.elseVal("Not-Billed");
		worklogDetailsQuery.addSelectColumn(billingStatus);
		
		
		
			// The view name selects billable, non-billable or billed worklogs; any other name adds
			// no view filter. The result is then combined with the criteria already on the query.
			Criteria crit = null;
			if("Billable Timesheets".equals(viewName)){
				crit = new Criteria(Column.getColumn("NoBillRequestCharges", "ISBILLABLEWORKLOG"), true, Criteria.EQUAL);
			}else if("Non-Billable Timesheets".equals(viewName)){
				crit = new Criteria(Column.getColumn("NoBillRequestCharges", "ISBILLABLEWORKLOG"), false, Criteria.EQUAL);
			}else if("Billed Timesheets".equals(viewName)){
				crit = billedCriteria;
			}
			Criteria qCri = worklogDetailsQuery.getCriteria();
			if(qCri != null){
				crit = qCri.and(crit);
			}
			// Accounts are filtered with IN on AccountDefinition.ORG_ID.
			if(accountIDs!=null){
				Criteria accCrit = new Criteria(Column.getColumn("AccountDefinition", "ORG_ID"), accountIDs, Criteria.IN);
				if(crit != null){
					crit = crit.and(accCrit);
				} else {
					crit = accCrit;
				}
			}
			// dates is "start,end" in yyyy-MM-dd form; a blank value or one containing "alltime"
			// means no date filter. The start gets 00:00:00 and the end 23:59:59, so the whole end
			// day is included, and both bound TS_STARTTIME.
			if(dates!=null && !"".equals(dates.trim()) && dates.indexOf("alltime")<0){
				String[] date = dates.split(",");

				String startDate = date[0];
				String endDate = date[1];
				
				if(startDate!=null && endDate!=null && !"".equals(startDate.trim()) && !"".equals(endDate.trim())){
					startDate = startDate+" "+0+":"+0+":00";
					endDate = endDate+" "+23+":"+59+":59";
					
					Long dayStart = DateTime.dateInLong(startDate, "yyyy-MM-dd HH:mm:ss");
					Long dayEnd = DateTime.dateInLong(endDate, "yyyy-MM-dd HH:mm:ss");
					
					Criteria startDateCrit = new Criteria(Column.getColumn("ChargesTable", "TS_STARTTIME"), dayStart, Criteria.GREATER_EQUAL);
					Criteria endDateCrit = new Criteria(Column.getColumn("ChargesTable", "TS_STARTTIME"), dayEnd, Criteria.LESS_EQUAL);
					if(crit != null){
						crit = crit.and(startDateCrit).and(endDateCrit);
					} else {
						crit = startDateCrit.and(endDateCrit);
					}
				}
			}
			worklogDetailsQuery.setCriteria(crit);
		return worklogDetailsQuery;
		
	}
	/**
	 * Writes the selected worklogs as a tab-separated IIF time file in ../IIF_File, named after
	 * the current time in yyyy_MM_dd_HH_mm_ss form, and returns that name. It returns "false" when
	 * the directory does not exist after mkdir. It returns "empty" when the query finds no rows,
	 * after writing only the header. The writer is closed in finally.
	 */
	@SuppressWarnings("deprecation")
	public String generatingIIFFile(Long loggedInuserID,String[] billableIDs,SDResourceBundle bnd) throws Exception{
		Writer output = null;
		Long[] billIDs = new Long[billableIDs.length];
		for(int i=0;i<billableIDs.length;i++){
			billIDs[i] = Long.valueOf(billableIDs[i]);
		}
		DateFormat dateFormat1 = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        Calendar cal = Calendar.getInstance();
        // Slashes, spaces and colons become underscores so the timestamp can serve as a file name.
        String dateTimeFName = dateFormat1.format(cal.getTime());
        dateTimeFName = dateTimeFName.replaceAll("/", "_");
        dateTimeFName = dateTimeFName.replaceAll(" ", "_");
        dateTimeFName = dateTimeFName.replaceAll(":", "_");
        File f2 = new File("../IIF_File");
        f2.mkdir(); 
        File file1 = new File("../IIF_File");
        
        boolean exist = file1.exists();
        if(exist){
        	File file = new File("../IIF_File/"+dateTimeFName+".iif");
        	output = new BufferedWriter(new FileWriter(file));
        	try {
       
		SelectQueryImpl sq = new SelectQueryImpl(new Table("ChargesTable"));
		String[] joinCol1 = new String[] {"CHARGEID"};
		String[] joinCol2 = new String[] {"CHARGEID"};
		Join j = new Join("ChargesTable" ,"WorkOrderToCharge",joinCol1,joinCol2,Join.LEFT_JOIN);
		sq.addJoin(j);
		
		String[] joinCol11 = new String[] {"CHARGEID"};
		String[] joinCol21 = new String[] {"WORKLOGTYPEID"};
		Join j1 = new Join("ChargesTable" ,"WorkLogTypeDefinition",joinCol11,joinCol21,Join.LEFT_JOIN);
		sq.addJoin(j1);
		sq.addJoin( new Join("ChargesTable" , "TaskToCharge" , new String[]{"CHARGEID"} , new String[]{"CHARGEID"} , Join.LEFT_JOIN) );
		Criteria c1 = new Criteria(Column.getColumn("ChargesTable", "CHARGEID"),billIDs, Criteria.IN);
		sq.setCriteria(c1);
		sq.addSelectColumn(Column.getColumn("ChargesTable","*"));
		sq.addSelectColumn(Column.getColumn("WorkOrderToCharge","*"));
		sq.addSelectColumn(Column.getColumn("TaskToCharge","*"));
		sq.addSelectColumn(Column.getColumn("WorkLogTypeDefinition","WORKLOGTYPEID"));
		sq.addSelectColumn(Column.getColumn("WorkLogTypeDefinition","NAME"));
		// Each ChargesTable row becomes one line; the task, workorder, titles, type name, account
		// and technician are fetched again per row with single-value lookups.
		DataObject reqChargesDO = ResourcesUtil.getInstance().getPersistenceLite().get(sq);
		Iterator it = reqChargesDO.getRows("ChargesTable");
		output.write("\"!TIMEACT\"\t\"DATE\"\t\"JOB\"\t\"EMP\"\t\"ITEM\"\t\"DURATION\"\t\"NOTE\"\t\"BILLINGSTATUS\"\n");
		if(reqChargesDO.isEmpty() || reqChargesDO == null){
			output.close();
			return "empty";
		}
		while(it.hasNext()){
		    Row reqCHRow = (Row) it.next();
		    Long reqChID = (Long) reqCHRow.get("CHARGEID");
		    Long date = (Long) reqCHRow.get("CREATEDTIME");
		    Long ownID = (Long) reqCHRow.get("TECHNICIANID");
		    Long mm = (Long) reqCHRow.get("TIMESPENT");
		    Long worklogTypeID = (Long) reqCHRow.get("WORKLOGTYPEID");
		    String dateFormat = "";
		    String fmt = "MM/dd/yyyy";
		    if(date!=null){
		    	SimpleDateFormat formatter = new SimpleDateFormat(fmt, Locale.US);
			    Date theCreatedDate = new Date(date);
			    dateFormat = formatter.format(theCreatedDate);
		    }
		    // Hours are the whole hours of TIMESPENT and minutes the remainder, so 5,400,000 ms
		    // gives "01:30".
		    String timeToComplete =  String.format("%02d:%02d",
		            TimeUnit.MILLISECONDS.toHours(mm),
		            TimeUnit.MILLISECONDS.toMinutes(mm) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(mm)) 
		    );
		    
		    Criteria crite = new Criteria( Column.getColumn("TaskToCharge","CHARGEID") ,reqChID,Criteria.EQUAL );
		    Long taskid = (Long) DBUtilities.getInstance().getResultObject("TaskToCharge", crite, "TASKID");
		    crite = new Criteria( Column.getColumn("WorkOrderToCharge","CHARGEID") ,reqChID,Criteria.EQUAL );
			Long woID = (Long)DBUtilities.getInstance().getResultObject("WorkOrderToCharge", crite, "WORKORDERID");
			String title = "";
			Long id = null;
			String module = "Request"; 
			// A worklog linked to a task is labelled Task with the task title; otherwise it is
			// labelled Request with the workorder title. The note joins module, "ID:", id and
			// title.
			if(taskid!=null){
				module = "Task";
				title = (String) DBUtilities.getInstance().getResultObject("TaskDetails",
						new Criteria(Column.getColumn("TaskDetails", "TASKID"),taskid, Criteria.EQUAL), "TITLE");
				id = taskid;
			}else{
				Criteria reqTitleCrit = new Criteria( Column.getColumn("WorkOrder","WORKORDERID") ,woID,Criteria.EQUAL );
				title = (String) DBUtilities.getInstance().getResultObject("WorkOrder", reqTitleCrit, "TITLE");
				id = woID;
			}
			
			String worklogtypename = "";
			if(worklogTypeID != null){
				Criteria worklogType = new Criteria(Column.getColumn("WorkLogTypeDefinition","WORKLOGTYPEID") , worklogTypeID , Criteria.EQUAL);
				worklogtypename = (String) DBUtilities.getInstance().getResultObject("WorkLogTypeDefinition",worklogType , "NAME");
			}
			
			Criteria cust_Req_Crit = new Criteria( Column.getColumn("WorkOrderAccountMapping","WORKORDERID") ,woID,Criteria.EQUAL );
			Long accID =  (Long) DBUtilities.getInstance().getResultObject("WorkOrderAccountMapping", cust_Req_Crit, "ACCOUNTID");
			String accName = "";
			if(accID!=null){
				Criteria accountCrit = new Criteria( Column.getColumn("AccountDefinition","ORG_ID") ,accID,Criteria.EQUAL );
				accName = (String) DBUtilities.getInstance().getResultObject("AccountDefinition", accountCrit, "ORG_NAME");
			}
			 Criteria aaaCrit = new Criteria( Column.getColumn("AaaUser","USER_ID") ,ownID,Criteria.EQUAL );
			 String supName = (String) DBUtilities.getInstance().getResultObject("AaaUser", aaaCrit, "FIRST_NAME");
		    
			String qbNote = module+"ID:"+id+" "+title;
			
			
			// JOB carries the account name, EMP the technician's first name, ITEM the worklog type
			// and BILLINGSTATUS a fixed 1.
			output.write("\"TIMEACT\"\t\"" + dateFormat + "\"\t\"" + accName + "\"\t\""+supName+"\"\t\""+worklogtypename+"\"\t\""+timeToComplete+"\"\t\""+qbNote+"\"\t1\n");
		}
		
        	} finally {
        		output.close();
        	}
        }
        else{
        	return "false";
        }
		

		return dateTimeFName;
	}
	
	/**
	 * Deletes the worklogs whose ids arrive comma-separated in "checkbox", checking Delete
	 * permission for each. Successful and refused ids are reported in one message each. Any
	 * exception, such as a non-numeric id, ends the loop and goes to handleServiceDeskException;
	 * worklogs deleted before it stay deleted and no success message is added.
	 */
	public void deleteWorkLogFromListView(SDRequestWrapper request) throws Exception
	{		
		try
		{
			String idString = request.getParameter("checkbox");
	   		String[] ids = idString.split(",");
	   		List failedList =new ArrayList();
	   		List successList =new ArrayList();
	   		for(int i=0; i<ids.length;i++){
	   			Long worklogid =new Long(ids[i]);
	   			WorkLogForm form = this.viewWorkLog(worklogid);
				if (!checkWorkLogPermissions(form, "Delete", request)) {
					failedList.add(worklogid);
				} 
				else {
					this.deleteWorkLog(worklogid, form);
					successList.add(worklogid);
				}
			}
	   		if(successList.size()>0){
				String[] tempStr = { successList.toString() };
				this.messageUtil.appendMessageForm(request,
						this.messageUtil.constructMSGForm("success", "sdp.worklog.delete.successmessage", tempStr));
	   		}
			if (failedList.size() > 0) 
			{
				String[] tempStr = { failedList.toString() };
				this.messageUtil.appendMessageForm(request,
						this.messageUtil.constructMSGForm("error", "sdp.common.operation.autherror", tempStr));
			}
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE,"Error Occuered While Deleting Worklog"+e);
			e.printStackTrace();
			messageUtil.handleServiceDeskException(request,e);
		}
}
	
	/**
	 * Requests in contract accept a worklog with no time entry; everything else follows the
	 * superclass rule.
	 */
	@Override protected boolean allowNullTimeEntry(WorkLogForm form) throws Exception
	{
		Long requestId = form.getRequestid();
		if(requestId != null && MSPBillingUtil.getInstance().isRequestInContract(requestId)){
			return true;
		} else {
			return super.allowNullTimeEntry(form);
		}
	}

	/**
	 * Besides the superclass checks, a switch of billability against the stored
	 * NoBillRequestCharges value counts as a change; stored true with form billable false gives
	 * true through the XOR.
	 */
	@Override
	protected boolean isTimesheetRelatedFieldsChanged(WorkLogForm form,DataObject dob) throws Exception 
	{
		MSPWorkLogForm mspWorkLogForm = (MSPWorkLogForm)form;
		boolean valueChanged = super.isTimesheetRelatedFieldsChanged(form,dob);
		if((!valueChanged) && (dob!=null) && (!dob.isEmpty())) {
			boolean prevIsBillable = ((Boolean)dob.getFirstValue("NoBillRequestCharges", "ISBILLABLEWORKLOG")).booleanValue();
			if(prevIsBillable ^ (mspWorkLogForm.getBillable())){
				valueChanged = true;
			}
		}
		return valueChanged;
	}
	
	/**
	 * For a Charge Per Hour contract, the new time spent is the sum of the enabled hour buckets.
	 * Bucket millis come from the form or are recomputed from start and end times, under the same
	 * rule as getMSPForm; other cases use the superclass. Example: operational 3,600,000 enabled
	 * and weekend 1,800,000 disabled give 3,600,000.
	 */
	@Override protected Long getNewTechTimeSpentFromForm(WorkLogForm form) throws Exception
	{
		MSPWorkLogForm mspWorkLogForm = (MSPWorkLogForm)form;
		Long contractId = mspWorkLogForm.getContractId(); 
		if(contractId != null){
			ServicePlanDetails spDetails = MSPBillingUtil.getInstance().getServicePlanForContract(contractId);
			if("Charge Per Hour".equals(spDetails.getPlanType())) {
				long totalHours=0;
				DifferentialHours diffHrs = null;
				boolean overWriteTime = spDetails.getAdditionalOption("allowTechOverwriteTime");
				if(overWriteTime && !mspWorkLogForm.getReCalculateTimeForContConversion()){
					diffHrs = new DifferentialHours(mspWorkLogForm.getOperationalMillis(),mspWorkLogForm.getNonOperationalMillis(),mspWorkLogForm.getWeekendMillis(),mspWorkLogForm.getHolidayMillis());
				}
				else{
					HashMap hours = BillingTimerUtil.getInstance().getHours(mspWorkLogForm.getRequestid(),mspWorkLogForm.getTs_starttime(),mspWorkLogForm.getTs_endtime(),mspWorkLogForm.getChargeid());
					diffHrs = new DifferentialHours((Long)hours.get("operHours"),(Long)hours.get("nonOperHours"),(Long)hours.get("weekendHours"),(Long)hours.get("holidayHours"));
				}
			if(mspWorkLogForm.getOperationalEnable()){
				totalHours += diffHrs.getOperationalHoursInMilliSeconds();
			}
			if(mspWorkLogForm.getNonOperationalEnable()){
				totalHours += diffHrs.getNonOperationalHoursInMilliSeconds();
			}
			if(mspWorkLogForm.getWeekendEnable()){
				totalHours += diffHrs.getWeekendHoursInMilliSeconds();
			}
			if(mspWorkLogForm.getHolidayEnable()){
				totalHours += diffHrs.getHolidayHoursInMilliSeconds();
			}
				return totalHours;
			}
		}
		return super.getNewTechTimeSpentFromForm(form);
	}
	/**
	 * Table names passed to CacheUtil.addToCache along with each cached operational-hours flag.
	 */
	static List operTblList = new ArrayList();

	static
    {
      operTblList.add("OperationalHoursDef");
      operTblList.add("SiteConfigSettings");
      operTblList.add("DaysOfOperation");
      operTblList.add("HoursOfOperation");
    }
  
  /**
   * Cache lookup with load on miss; loadOpHoursToCache stores both site flags, so a miss here also
   * fills the 24-hour flag.
   */
  public Boolean is7DaysWeek(Long siteId)
    throws Exception
  {
    Boolean is7DaysWeek = (Boolean)CacheUtil.getFromCache("IS7DAYSWEEK", siteId);
    if (is7DaysWeek == null)
    {
      loadOpHoursToCache(siteId);
      is7DaysWeek = (Boolean)CacheUtil.getFromCache("IS7DAYSWEEK", siteId);
    }
    return is7DaysWeek;
  }
  
  /**
   * Same load-on-miss pattern as is7DaysWeek, for the 24-hour flag.
   */
  public Boolean is24Hours(Long siteId)
    throws Exception
  {
    Boolean is24Hours = (Boolean)CacheUtil.getFromCache("IS24HOURS", siteId);
    if (is24Hours == null)
    {
      loadOpHoursToCache(siteId);
      is24Hours = (Boolean)CacheUtil.getFromCache("IS24HOURS", siteId);
    }
    return is24Hours;
  }
  
/**
 * Computes both site flags and caches them together. A site is 24 hours only when its first
 * HoursOfOperation row runs from "00:00:00" to "23:59:00"; later rows are not examined. It has a
 * 7-day week when exactly seven DaysOfOperation rows are working days.
 */
public void loadOpHoursToCache(Long siteId)
    throws Exception
  {
    DataObject daob = ServiceDeskUtil.getInstance().getOperationalHoursDO(siteId);
    Iterator operIter = daob.getRows("HoursOfOperation");
    boolean is24hours = false;
    if (operIter.hasNext())
    {
      Row operRow = (Row)operIter.next();
      String start = operRow.get("STARTTIME").toString();
      String end = operRow.get("ENDTIME").toString();
      if ((start.equals("00:00:00")) && (end.equals("23:59:00"))) {
        is24hours = true;
      }
    }
    daob = ServiceDeskUtil.getInstance().getOperationalDaysDO(siteId);
    Criteria workingCrit = new Criteria(Column.getColumn("DaysOfOperation", "ISWORKING"), Boolean.TRUE, Criteria.EQUAL);
    Iterator daysIter = daob.getRows("DaysOfOperation", workingCrit);
    int dayCount = 0;
    while (daysIter.hasNext())
    {
      daysIter.next();
      dayCount++;
    }
    Boolean is7DaysWeek = Boolean.valueOf(dayCount == 7);
    CacheUtil.addToCache("IS24HOURS", siteId, Boolean.valueOf(is24hours), operTblList);
    CacheUtil.addToCache("IS7DAYSWEEK", siteId, is7DaysWeek, operTblList);
  }
  /**
   * When the user may not change billability, the default is enforced: a new worklog takes the
   * global DefaultNonBillable value and an existing one keeps its stored billability. A request
   * worklog with non-operational or weekend time is then checked against the site's hours. The
   * superclass validation runs only if that check passes.
   */
  @Override protected Boolean validateWorklogFormEntries(WorkLogForm form, SDRequestWrapper request, DataObject dob) throws Exception{
	  MSPWorkLogForm mspWorkLogForm = (MSPWorkLogForm)form;
	  if (!(MSPDeskUtil.getInstance().canModifyIsBillableWorkLogField())) {
    	if(dob == null) {
    		mspWorkLogForm.setNonBillable(MSPDeskUtil.getInstance().getGlobalconfigBooleanValue("WorkLog","DefaultNonBillable"));
    	} else if(dob.containsTable("NoBillRequestCharges")){
    		boolean isBillable = ((Boolean)dob.getFirstValue("NoBillRequestCharges", "ISBILLABLEWORKLOG")).booleanValue();
    		mspWorkLogForm.setNonBillable(!isBillable);
    	}
	  }
    	 logger.log(Level.FINE,"The requestID is::{0}",mspWorkLogForm.getRequestid());
		 logger.log(Level.FINE,"The nonoperationalhours are:{0}",mspWorkLogForm.getNonOperationalMillis());
		 logger.log(Level.FINE,"The nonoperationalhours are:{0}",mspWorkLogForm.getNonOperationalMillis());
    if ((mspWorkLogForm.getRequestid() != null) && ((mspWorkLogForm.getNonOperationalMillis().longValue() != 0L) || (mspWorkLogForm.getWeekendMillis().longValue() != 0L)))
    {
    	  Long siteId = null;
      // siteId is looked up only under an MSP license and stays null otherwise.
      if (ServiceDeskUtil.isMSPLicense()) {
    	  Long workorderId = form.getRequestid();
  		siteId = MSPDeskUtil.getInstance().getSiteForWorkOrder(workorderId);
  		logger.log(Level.INFO, "siteId for workorder is {0} ", siteId);
      }
      boolean isNonOpChanged = true;
      boolean isWeekEndChanged = true;
      // if time is not edited then no need to validate operational hours
      if(dob != null) {
    	  // On edit, a bucket equal to the row's original value is not re-checked; if reading the
    	  // row fails, the exception is logged and both buckets count as changed.
    	  Row row = null;
	    	try {
		    	  	row = dob.getFirstRow("DiffRequestCharges");
				    Long nonOpMillis = (Long)row.getOriginalValue("NONOPERATIONALHOURS");
				    if (mspWorkLogForm.getNonOperationalMillis().equals(nonOpMillis)) {
				    	isNonOpChanged = false;
				    }
				    Long weekEndMillis = (Long)row.getOriginalValue("WEEKENDHOURS");
				    if (mspWorkLogForm.getWeekendMillis().equals(weekEndMillis)) {
				    	isWeekEndChanged = false;
				    }
	    		}catch(Exception ex) {
	    			logger.log(Level.INFO,"Exception occurred while validating",ex);
	    	}
      }
      if(isNonOpChanged || isWeekEndChanged) {
	      // A changed non-zero non-operational bucket on a 24-hour site, or a changed non-zero
	      // weekend bucket on a 7-day site, returns false before the superclass validation runs.
	      // Example: a 24-hour site and a new worklog with 1,800,000 ms non-operational give
	      // false.
	      boolean is24Hours = is24Hours(siteId);
	      boolean is7DaysWeek = is7DaysWeek(siteId);
	      if ((isNonOpChanged && is24Hours) && (mspWorkLogForm.getNonOperationalMillis().longValue() != 0L)) {
	    	  return false;
	      }
	      if ((isWeekEndChanged && is7DaysWeek) && (mspWorkLogForm.getWeekendMillis().longValue() != 0L)) {
	    	  return false;
	      }
      }
    }
    return super.validateWorklogFormEntries(form, request, dob);
  }
	/**
	 * Returns false only for a request whose workorder's recent plan is Charge Per Hour; no plan,
	 * another plan or another entity gives true.
	 */
	public boolean resetTimeSpent(WorkLogForm form) throws Exception
	{
		MSPWorkLogForm mspWorkLogForm = (MSPWorkLogForm)form;
		if("request".equals(mspWorkLogForm.getAssociatedEntity()))
		{
			Long workorderId = mspWorkLogForm.getAssociatedEntityID();
			ServicePlanDetails spDetails = MSPBillingUtil.getInstance().getRecentServicePlanDetails(workorderId);
			if(spDetails != null) {
				String planType = spDetails.getPlanType();
				if("Charge Per Hour".equals(planType)){
					return false;
				}
			}
		}
		return true;
	}
		
	/**
	 * Validation is done to restrict creation / Updation of worklog against contract associated request from v3 API.
	 * @param apiForm
	 * @throws Exception
	 */
	public void validateV3WorkLogOperation(SDPAPIForm apiForm) throws Exception{
		// Add and update of contract worklogs fail with a ServiceDeskException carrying the
		// localized "worklog.v3.restrict.in.contract" text and message form. For add, a request
		// key in the input map overrides the named entity, and "request" or "requests" in any case
		// is checked against the contract. For update, the worklog counts as in contract when its
		// WorklogToContract row has a non-null CONTRACTID.
		String operation = apiForm.getOperationName();
		if("add".equals(operation) || "update".equals(operation)) { // WorkLog Restriction check only for Add and Update operation; Delete and get shall be allowed
			boolean workLogInContract = false;
			if("add".equals(operation)){
				Map inputMap = apiForm.getEntityInputMap(0); 
				String associatedEntity = (String)inputMap.get("associatedEntity"); // add operation will pass associatedEntity and associatedEntityID as part of inputMap
				Long associatedEntityID = (Long)inputMap.get(associatedEntity); // And associatedEntityID will have key as string which will be included in associatedEntity specified
				Long requestID = (Long)inputMap.get("request");
				if(requestID != null){ // Scenario where api form provides request:id in DataMap
					associatedEntity = "request";
					associatedEntityID = requestID;
				}
				if(("request".equalsIgnoreCase(associatedEntity) || "requests".equalsIgnoreCase(associatedEntity)) 
									&& MSPBillingUtil.getInstance().isRequestInContract(associatedEntityID)){
					workLogInContract = true;
				}
			} else {
				Long workLogID = apiForm.getEntityID();
				Criteria crit = new Criteria(Column.getColumn("WorklogToContract", "CHARGEID"), workLogID, Criteria.EQUAL);
				DataObject dob = DataAccessUtil.getInstance().get("WorklogToContract", crit);
				if(!dob.isEmpty()){
					Long workLogContractID = (Long)dob.getFirstValue("WorklogToContract", "CONTRACTID");
					if(workLogContractID != null){
						workLogInContract = true;
					}
				}
			}
			if(workLogInContract){
				Locale locale=ResourcesUtil.getInstance().getLocale(ServiceDeskUtil.getInstance().getUserId());
				SDResourceBundle bnd=new SDResourceBundle(locale);
				ServiceDeskException sde = new ServiceDeskException(bnd.getString("worklog.v3.restrict.in.contract"));
				sde.setStatusMessageForm(messageUtil.constructMSGForm("error","worklog.v3.restrict.in.contract"));
				throw sde;
			}
		}
		
	}
}

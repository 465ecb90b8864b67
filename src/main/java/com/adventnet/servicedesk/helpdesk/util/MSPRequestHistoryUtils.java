/*
 * Extends request history handling with operations for billing, contracts, meetings, jobsheets and
 * worklog cost items. Each override checks the row's OPERATION or COLUMNNAME against its own set
 * of values and passes anything else to the superclass. createHistoryObject builds on the
 * superclass result, then rewrites the first diff entry for billing operations when isTechnician
 * allows it. createDiffObject parses the JSON stored in CURRENT_VALUE for two reason columns, and
 * getFieldName turns column names into bundle labels. A single shared instance comes from the
 * synchronized getInstance.
 */
package com.adventnet.servicedesk.helpdesk.util;

import com.adventnet.mspdesk.util.MSPBillingUtil;
import com.adventnet.mspdesk.util.MSPDeskUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.utils.MSPWorklogUtil;
import com.calvodex.servicedesk.framework.util.SDRequestWrapper;
import com.calvodex.servicedesk.sdpapi.util.SDPAPIJSONUtil;

import java.util.Iterator;
import java.util.Set;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class MSPRequestHistoryUtils extends RequestHistoryUtils
{
	private static Logger logger = Logger.getLogger(MSPRequestHistoryUtils.class.getName());
	/**
	 * Created lazily on the first getInstance call; synchronization there ensures only one
	 * instance is made.
	 */
	private static MSPRequestHistoryUtils mspRequestUtil = null;
	
	public static synchronized MSPRequestHistoryUtils getInstance()
	{
		if (mspRequestUtil == null)
		{
			mspRequestUtil = new MSPRequestHistoryUtils();
		}
		return mspRequestUtil;
	}
	
	/**
	 * Returns true when the current user passes the check tied to the row's operation:
	 * BillRuleHistory needs the SDAdmin or ViewWorklogBillRule role, billing, meeting and
	 * cost-item operations need user type "Technician", and Contract Associated needs permission
	 * to view associated billing contracts.
	 */
	public boolean isTechnician(SDResourceBundle bnd, Row row) throws Exception
	{
		String operation = (String) row.get("OPERATION");
		
		if("BillRuleHistory".equals(operation))
		{
			if(ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin") || ServiceDeskUtil.getInstance().isUserContainsRole("ViewWorklogBillRule"))
			{
				return true;
			}
		}
		else if ("REQNONBILL".equals(operation) || "REQBILL".equals(operation) || "ZOOM_MEETING".equals(operation) || "ZOHO_MEETING".equals(operation) || "worklog_additional_cost_items_add".equals(operation) || "worklog_additional_cost_items_edit".equals(operation) || "worklog_additional_cost_items_delete".equals(operation))
		{

			String sdUserType = ServiceDeskUtil.getInstance().getUserType();
			
			if (sdUserType.equals("Technician"))
			{	 
				return true;
			}
		}
		else if ("Contract Associated".equals(operation))
		{
			if (MSPDeskUtil.getInstance().hasPermissionToViewAssociatedBillingContract())
			{
				return true;
			}
		}
		else
		{
			return super.isTechnician(bnd, row);
		}
		
		// Reached only for the listed operations whose check failed; these never fall back to the
		// superclass.
		return false;
	}
	
	/**
	 * Maps the operation to a bundle key and resolves it with a bundle built for the current user
	 * id; operations not listed return the superclass text directly.
	 */
	public String getOperationName(Row row) throws Exception
	{
		SDResourceBundle bnd		= new SDResourceBundle(ServiceDeskUtil.getInstance().getUserId()); 
		String operation			= ((String) row.get("OPERATION"));
		String dispOpn = "";
		
		if ("BillRuleHistory".equals(operation))
		{
			dispOpn = "msp.billrulesp.contract.details";
		}
		else if ("REQBILL".equals(operation) || "REQNONBILL".equals(operation))
		{
			 dispOpn = "msp.bill.status";
		}
		else if ("JOBSHEET".equals(operation))
		{
			dispOpn = "sdp.msp.jobsheet.mail.sent";
		}
		else if ("Contract Associated".equals(operation))
		{
			dispOpn = "msp.contract.association";
		}
		else if ("Contract Disassociated".equals(operation))
		{
			dispOpn = "msp.contract.disassociation";
		}
		else if ("ZOOM_MEETING".equals(operation))
		{
			dispOpn = "sdp.msp.zoom.meeting.created";
		}
		else if(operation.equals("ZOHO_MEETING"))
		{
			dispOpn = "sdp.msp.zoho.meeting.created";
		}
		else if(operation.equals("worklog_additional_cost_items_add"))
		{
			dispOpn = "sdp.msp.worklog.addCost.added";
		}
		else if(operation.equals("worklog_additional_cost_items_delete"))
		{
			dispOpn = "sdp.msp.worklog.addCost.deleted";
		} 
		else if(operation.equals("worklog_additional_cost_items_edit"))
		{
			dispOpn = "sdp.msp.worklog.addCost.updated";
		}
		else
		{
			return super.getOperationName(row);
		}

		// Every listed branch only picks a key, so the lookup happens once here; for "REQNONBILL"
		// the key is msp.bill.status.
		return bnd.getString(dispOpn);
	}

	@Override
	public String getClassName(Row row) throws Exception
	{
		String operationName = row.get("OPERATION").toString();
		// Both meeting operations get the same fixed CSS class string instead of the inherited
		// one.
		if("ZOOM_MEETING".equals(operationName) || "ZOHO_MEETING".equals(operationName))
		{
		    return "cspr monitor2 icon-sm";
		}
		return super.getClassName(row);
	}

	/**
	 * Applies three checks in order, and failing any one returns false. For example, columnName
	 * "Tech_charge" without permission to view total cost returns false before the worklog check
	 * runs. The contract column names are compared case-insensitively, while the charge columns
	 * must match exactly.
	 */
	public Boolean checkMSPBillingFieldsViewPermission (String operation, String columnName) throws Exception
	{
		if(("CONTRACTID".equalsIgnoreCase(columnName) || "Contract Associated".equalsIgnoreCase(columnName)) && !MSPDeskUtil.getInstance().hasPermissionToViewAssociatedBillingContract())
		{
			return false;
		}

		if(("Total_charge".equals(columnName) || "Tech_charge".equals(columnName)) && !MSPBillingUtil.getInstance().isAllowedToViewTotalCost())
		{
			return false;
		}

		if (!MSPWorklogUtil.getInstance().hasBillingFieldsPermissionForHistoryView(operation, columnName))
		{
			return false;
		}
		return true;
	}
	
	public JSONObject createHistoryObject (Row row, JSONArray diffArray, SDResourceBundle bnd) throws Exception
	{
		String operation = row.get("OPERATION").toString();
		
		// ConsumeAllowance rows return null instead of a history object.
		if ("ConsumeAllowance".equals(operation))
		{
			return null;
		}
		
		JSONObject historyObject = super.createHistoryObject(row, diffArray, bnd);

		// The first diff entry is rewritten only for the three billing operations, and only when
		// isTechnician allows it. This assumes diffArray holds at least one element.
		if(isTechnician(bnd, row) && ("BillRuleHistory".equals(operation) || "REQBILL".equals(operation) || "REQNONBILL".equals(operation)))
		{
			// This is the element stored in diffArray, so the edits below also change the caller's
			// array.
			JSONObject diffObject = (JSONObject) diffArray.get(0);
			diffObject.remove("field");
			diffObject.remove("filter_entity");
			// The filter entity is replaced with the localized billing label whatever the
			// superclass set.
			diffObject.put("filter_entity", bnd.getString("sdp.admin.leftpanel.billing"));
			
			if("BillRuleHistory".equals(operation))
			{
				diffObject.put("field", bnd.getString("sdp.msp.billreport.details"));
			}

			if("REQBILL".equals(operation) || "REQNONBILL".equals(operation))
			{
				diffObject.put("field", bnd.getString("sdp.tasks.Status"));
				// The inherited value is dropped so that REQBILL and REQNONBILL can put in their
				// own marked billable or non-billable text.
				diffObject.remove("current_value");
			}

			if("REQBILL".equals(operation))
			{
				diffObject.put("current_value", bnd.getString("sdp.msp.markedbillable"));
			}
			
			if("REQNONBILL".equals(operation))
			{
				diffObject.put("current_value", bnd.getString("sdp.msp.markednonbillable"));
			}

			// The history's diff becomes a one-element array holding only the rewritten entry, so
			// any further entries from the superclass are dropped.
			JSONArray mspArray = new JSONArray();
			mspArray.put(diffObject);
			historyObject.remove("diff");
			historyObject.put("diff",  mspArray);	
		}
		
		return historyObject;
	}
	
	@Override
	protected JSONArray getHistoryDiff(Iterator itr1, Row historyRow, SDResourceBundle bnd, SDRequestWrapper request, Set templateFieldSet, DataObject udfDO, Row woRow) throws Exception
	{
		String operation			= ((String) historyRow.get("OPERATION"));

		// Jobsheet rows get an empty diff, and the superclass does not walk the iterator for them.
		if ("JOBSHEET".equals(operation))
		{
			return new JSONArray();
		}

		return super.getHistoryDiff(itr1, historyRow, bnd, request, templateFieldSet, udfDO, woRow);
	}
	
	/**
	 * Returns null for a null column. Listed MSP columns map to bundle labels, so "CONTRACTID"
	 * gives the msp.contract.name text; any other column is resolved by the superclass.
	 */
	public String getFieldName (SDResourceBundle bundle, String columnName, Long serviceTemplateId) throws Exception
	{
		if(columnName == null)
		{
			return null;
		}

		String resultStr = null;

		if(columnName.equals("CONTRACTID"))
		{
			resultStr = bundle.getString("msp.contract.name");
		}
		else if(columnName.equals("ACCOUNTID"))
		{
			resultStr = bundle.getString("msp.admin.request.account.name");
		}
		else if(columnName.equals("ISBILLABLE"))
		{
			resultStr = bundle.getString("sdp.msp.billable");
		}
		else if(columnName.equals("ZOOM_MEETING_ID"))
		{
			resultStr = bundle.getString("sdp.msp.zoom.meeting.id");
		}
		else if(columnName.equals("ZOHO_MEETING_ID"))
		{
			resultStr = bundle.getString("sdp.msp.zoho.meeting.id");
		} 
		else if(columnName.equals("ZOHO_MEETING_ERROR"))
		{
			resultStr = bundle.getString("sdp.msp.zoho.meeting.error");
		}
		else if(columnName.equals("Billingstatus"))
		{
			resultStr = bundle.getString("msp.billing.status");
		}
		else if(columnName.equals("Billedthrough"))
		{
			resultStr = bundle.getString("msp.worklog.billed.through");	
		}
		else if(columnName.equals("Billpaid"))
		{
			resultStr = bundle.getString("msp.worklog.paid.status");
		}

		if(resultStr != null)
		{
			return resultStr;
		}
		else 
		{
			return super.getFieldName(bundle, columnName, serviceTemplateId);
		}
	}

	@Override
	protected JSONObject createDiffObject(SDResourceBundle bnd, Row row, Row historyRow) throws Exception
	{
		JSONObject mspDiffObject = new JSONObject();
		// A missing COLUMNNAME becomes the literal string "null", so the equals calls below cannot
		// throw on it.
		String columnName = (row.get("COLUMNNAME") != null) ? (String) row.get("COLUMNNAME") : "null";
		
		String fieldName = columnName;
		String curr_value = null;

		if (columnName.equals("FROM_ADDRESS_REASON"))
		{
			// Requesters get an empty object for this column rather than the superclass diff.
			if("Requester".equals(ServiceDeskUtil.getInstance().getUserType()))
			{
				return new JSONObject();
			}
			
			// CURRENT_VALUE goes through replaceChar before it is parsed as JSON. The getString
			// and getLong calls below throw if a key they need is missing.
			String jsonString = SDPAPIJSONUtil.getInstance().replaceChar(row.get("CURRENT_VALUE").toString());
			JSONObject tableCurrent_value = new JSONObject(jsonString);
			
			String fromAddressReason = tableCurrent_value.getString("from_address_reason");
			// The field becomes a localized label, and getFieldName later receives this label
			// rather than a column name.
			fieldName = bnd.getString("sdp.request.resolution.comments");
			
			if (fromAddressReason.equals("ACC_OGMS_MAIL"))
			{
				curr_value = bnd.getString("msp.request.notification.history.AccOGMSmail", new Object[] {tableCurrent_value.getString("account_name")});
			}
			else if(fromAddressReason.equals("USER_ACC_SUPPORT_MAIL"))
			{
				curr_value = bnd.getString("msp.request.notification.history.UserAccSupportMail", new Object[] {tableCurrent_value.getString("account_name"), tableCurrent_value.getLong("user_id")});
			}
			else if(fromAddressReason.equals("TO_OR_CC_USER_ACC_SUPPORT_MAIL"))
			{
				curr_value = bnd.getString("msp.request.notification.history.ToCcUserAccSupportMail", new Object[] {tableCurrent_value.getString("account_name"), tableCurrent_value.getLong("user_id")});
			}
			else if(fromAddressReason.equals("MSP_ACCOUNT"))
			{
				curr_value = bnd.getString("msp.request.notification.history.MspAccount", new Object[] {tableCurrent_value.getString("account_name")});
			}
			else if(fromAddressReason.equals("OGMS_MAIL_1"))
			{
				curr_value = bnd.getString("msp.request.notification.history.OGMSmail_1", new Object[] {tableCurrent_value.getString("account_name")});
			}
			else if(fromAddressReason.equals("OGMS_MAIL_2"))
			{
				// This reason needs no account name or user id arguments.
				curr_value = bnd.getString("msp.request.notification.history.OGMSmail_2");
			}
		}
		else if (columnName.equals("REQUEST_ACCOUNT_REASON"))
		{
			String jsonString = SDPAPIJSONUtil.getInstance().replaceChar(row.get("CURRENT_VALUE").toString());
			JSONObject tableCurrent_value = new JSONObject(jsonString);
			
			String requestAccountReason = tableCurrent_value.getString("request_account_reason");
			fieldName = bnd.getString("sdp.request.resolution.comments");
			
			if (requestAccountReason.equals("TOADDRESS"))
			{
				curr_value = bnd.getString("msp.request.notification.history.accReason1");
			}
			else if (requestAccountReason.equals("FROMADDRESS"))
			{
				curr_value = bnd.getString("msp.request.notification.history.accReason2");
			}
			else if (requestAccountReason.equals("QUEUE_MAIL"))
			{
				curr_value = bnd.getString("msp.request.notification.history.accReason3");
			}
			else if (requestAccountReason.equals("SITEBASED"))
			{
				curr_value = bnd.getString("msp.request.notification.history.accReason4");
			}
		}

		// The MSP diff is built only when a reason value matched one of the branches; an unknown
		// reason, or any other column, goes to the superclass.
		if(curr_value != null)
		{
			mspDiffObject.put("field", getFieldName(bnd, fieldName, null));
			mspDiffObject.put("current_value", curr_value);
			return mspDiffObject;
		}
		
		return super.createDiffObject(bnd, row, historyRow);
	}
}

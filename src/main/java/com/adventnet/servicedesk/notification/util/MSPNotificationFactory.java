/*
 * Adds account handling to the base notification factory. Contract queries are widened with the
 * owning account's columns. Outgoing mail has blocked requester addresses removed and account
 * placeholders filled in its subject and body. Template content is rewritten using an account
 * found in the data object. getInstance creates one shared instance on its first call and hands it
 * out afterwards, and the help-desk notification util is loaded by class name.
 * setFromAddressReason stores a JSON reason on the transient notification object tied to the
 * current API request.
 */
package com.adventnet.servicedesk.notification.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.mspdesk.util.MSPDeskUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.setup.util.MSPUserAdminUtil;
import com.adventnet.servicedesk.util.NotificationUtilInterface;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.notification.MSPNotificationTransientObject;
import com.calvodex.sdpod.v3api.notification.request.MSPRequestNotificationAPIUtil;
import com.calvodex.sdpod.v3api.utils.account.AccountAPIUtil;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class MSPNotificationFactory extends NotificationFactory {
	/**
	 * Shared instance handed out by getInstance; it stays null until the first call creates it.
	 */
	private static MSPNotificationFactory mspNotificationFactory = null;
	private Logger logger = Logger.getLogger(MSPNotificationFactory.class.getName());
	
	protected MSPNotificationFactory() throws Exception{
		logger.log(Level.INFO," MSPNotificationFactory private constructor ");
	}
	
	/**
	 * Creates the instance on the first call and returns that same object on every later call.
	 */
	public static MSPNotificationFactory getInstance() throws Exception{
		if(mspNotificationFactory == null){
			mspNotificationFactory = new MSPNotificationFactory();
		}
		return mspNotificationFactory;
	}
	
	public SelectQueryImpl getSelectQuery(String moduleName, Object id){
		SelectQueryImpl sq = super.getSelectQuery(moduleName, id);
		// The added joins apply only when an id is given, so queries without an id come back as
		// the parent built them.
		if(moduleName.equals("Contract") && id != null){
			// Both joins are left joins, chaining MaintenanceContract to ContractAccountMapping on
			// CONTRACTID and then to AccountDefinition by matching ACCOUNTID to ORG_ID, so a
			// contract with no account mapping is still returned, with null account columns.
			Join j6 = new Join("MaintenanceContract","ContractAccountMapping",new String[] {"CONTRACTID"},new String[] {"CONTRACTID"},Join.LEFT_JOIN);
			sq.addJoin(j6);
			Join j7 = new Join("ContractAccountMapping","AccountDefinition",new String[] {"ACCOUNTID"},new String[] {"ORG_ID"},Join.LEFT_JOIN);
			sq.addJoin(j7);
			sq.addSelectColumn(Column.getColumn("AccountDefinition", "*"));
		}
		return sq;
	}
	
	public String sendMailNotification(String sender, String toAddress, String title, String description, String ccAddress, String contentType, String[] fileAttachments, Long userId,Long queueId,String inReplyTo,String reportTitle,String module,Long moduleId,boolean sendPartial) throws ServiceDeskException {
		try{
			// Both addresses go into one map keyed TO and CC so the blocked-requester filter
			// handles them in a single call; a null address is left out and so stays null.
			HashMap<String ,Object> mailAddress = new HashMap<String ,Object>();
			if( toAddress != null) {
				mailAddress.put("TO", toAddress);
			}
			if( ccAddress != null) {
				mailAddress.put("CC", ccAddress);
			}
			//remove blocked requester's mailds & send mail to only non blocked requesters 
			mailAddress = MSPUserAdminUtil.getInstance().getNonBlockedEmailIdsOnly(mailAddress);
			// Only keys still in the filtered map replace the local values; if the filter drops a
			// key, the address passed in is kept.
			if(mailAddress.containsKey("TO")) {
				toAddress = (String) mailAddress.get("TO");
			}
			if(mailAddress.containsKey("CC")) {
				ccAddress = (String) mailAddress.get("CC");
			}
			// Account placeholders in body and title are resolved from the module and moduleId
			// before the base class sends the mail.
			description = AccountAPIUtil.getInstance().replaceAccountDollarVariables(description,module,moduleId);
			title = AccountAPIUtil.getInstance().replaceAccountDollarVariables(title,module,moduleId);
		} catch ( Exception ex){
			logger.log(Level.SEVERE," Exception while checking blocking requesters' mailIDs. ",ex);
		}
		return super.sendMailNotification(sender, toAddress, title, description, ccAddress, contentType, fileAttachments, userId,queueId,inReplyTo,reportTitle,module,moduleId,sendPartial);
	} 
	
	protected NotificationUtilInterface getHDNotificationUtilInstance() throws Exception {
		// Loaded by name through its no-argument constructor, so each call returns a new object.
		return (NotificationUtilInterface)Class.forName("com.adventnet.servicedesk.helpdesk.util.MSPHdNotificationUtil").newInstance();
	}
	
	public String[] getNotificationContent(String templateName,DataObject dObj) throws Exception{
		// The base result holds the subject at index 0 and the description at index 1, and that
		// same array is updated and returned.
		String[] notificationContent = super.getNotificationContent(templateName, dObj);
		String subject = notificationContent[0];
		String description = notificationContent[1]; 
		Long accId = null;
		// The account is taken from the first table present, checked in this order: ORG_ID from
		// AccountDefinition, then the account for a purchase request's site, then the account of a
		// purchase order.
		if(dObj.containsTable("AccountDefinition")){
			accId = (Long) dObj.getFirstValue("AccountDefinition", "ORG_ID");
		}else if(dObj.containsTable("PurchaseRequest")){
			Long siteID =  (Long) dObj.getFirstValue("PurchaseRequest", "SITEID");
			accId = AccountUtil.getInstance().getAccountForSite(siteID);
		}else if(dObj.containsTable("PurchaseOrder")){
			Long poID =  (Long) dObj.getFirstValue("PurchaseOrder", "PURCHASEORDERID");
			accId = MSPDeskUtil.getInstance().getPOAccountId(poID);
		}
		// When no account is found, the base subject and description are returned unchanged.
		if(accId != null){
			subject = AccountAPIUtil.getInstance().replaceAccountDollarVariables(subject,accId);
			description = AccountAPIUtil.getInstance().replaceAccountDollarVariables(description,accId);
			notificationContent[0] = subject;
			notificationContent[1] = description;	
		}
		
		return notificationContent;
	}
	public void setFromAddressReason(JSONObject fromAddress_reason) {
		
		try
		{
		// The transient object is looked up from the request bound to the current context; any
		// exception on the way is logged and the reason is not stored.
		APIRequest apiRequest = APIContext.getAPIRequest();
		MSPNotificationTransientObject mspnotifyTrans = MSPRequestNotificationAPIUtil.getMSPNotificationTransientObject(apiRequest);
		mspnotifyTrans.setFromAddressReason(fromAddress_reason);
		}
		catch (Exception e) {
			logger.log(Level.SEVERE, " Exception while setting fromAddress reason for notification", e);
		}
		
	}
}

/*
 * Adds per-account handling to the inherited e-mail settings action, so an outgoing mail server
 * can be tied to one account. execute first refuses an add or edit whose support address is
 * already used by an organization. It then picks a default account and serves two special modes:
 * resetting one account's outgoing mappings, or returning accounts as JSON. Every other request
 * goes to the parent. The overridden hooks filter the mapping-table queries by the form's account
 * id, add a mapping row and update the sender name when a server is enabled, and copy the mapped
 * account back into the form when a configuration loads. The query, reset, mapping and OAuth code
 * treat account id 0 as no specific account.
 */
package com.adventnet.servicedesk.setup.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.mspdesk.util.MSPDeskUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.MailUtilities;
import com.adventnet.servicedesk.setup.form.MSPEMailDefForm;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.MSPThreadLocal;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.mailutils.MailAuthType;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;

import java.io.PrintWriter;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class MSPEMailDefAction extends com.adventnet.servicedesk.setup.action.EMailDefAction {
	
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		request.setAttribute("tabName", ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.header.admin"));
		MSPEMailDefForm mailForm= (MSPEMailDefForm)form;
		String accountIdStr = request.getParameter("accountId");
		String mailType =  request.getParameter("mailType");
		boolean needToResetThreadLocal = false;
		// Kept so that the original thread-local map can be put back after the parent call if it
		// is replaced just below.
		HashMap mspThreadLocal = MSPThreadLocal.get();//No I18N
		// For outgoing settings requested without an accountId, a new map holding "1" -> "0"
		// replaces the thread-local map while the parent runs; needToResetThreadLocal tells the
		// code after super.execute to put the saved map back.
		if("outgoing".equals(mailType) && (accountIdStr==null || "".equals(accountIdStr))){//No I18N
			HashMap accMap = new HashMap();
			accMap.put("1","0");//NO I18N
			MSPThreadLocal.set(accMap);
			needToResetThreadLocal= true;
		}//No I18N  
		
		//Check to ensure if the given support address is conflicting with any of the other organization support address
		if(!MDHThreadLocal.isESMDirectory() && (mailForm.getAddEmailSetting() != null || mailForm.getEditEmailSetting() != null)){
			String toEmail = mailForm.getToEmail().trim();
			// if any other organization has set the given email id has support address, then show the failure message and do not update the configuration
			String existingAccount = (String)DBUtilities.getInstance().getResultObject("AccountDefinition", new Criteria(Column.getColumn("AccountDefinition", "SUPPORT_EMAIL"), toEmail, QueryConstants.EQUAL, false), "ORG_NAME");	// No I18N
			if(existingAccount != null){
				ServiceDeskUtil.addFailureMessage(request, MessageFormat.format(ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.msp.admin.mailserver.supportAddressConflict"), existingAccount), false);	// No I18N
				// For an edit, this flag makes the page open the edit form again instead of the
				// list.
				if(mailForm.getEditEmailSetting() != null){
					request.setAttribute("editEmailForm", "true");	// No I18N
				}
				return mapping.findForward("emailPage");	// No I18N
			}	
		}
		
		// Runs before the mode handling, so the reset, the JSON output and the parent all see the
		// defaulted account id.
		checkAndSetMSPAccount(form);
		String mode = request.getParameter("mode");//NO I18N
		if("resetOutgoingEmailConfig".equals(mode)){//NO I18N
			
			String accountId = request.getParameter("accountId");//NO I18N
			// parseLong throws for a missing or non-numeric accountId, and this happens before the
			// try below.
			Long accId = Long.parseLong(accountId);
			String status = "success";//NO I18N
			try {
				// A failure becomes a failure message on the request; status only decides whether
				// the success alert is added.
				resetOutgoingEmailConfig(accId);
			}
			catch (Exception ex) {
				status = "failure";//NO I18N
				ex.printStackTrace();
				ServiceDeskUtil.addFailureMessage(request, ex.getMessage(), false);
			}
			mailForm.setMailType("outgoing");//NO I18N
			// After a reset the form shows the outgoing settings for account 0, and the parent
			// renders them further down.
			mailForm.setAccountId(0L);
			
			SDResourceBundle bnd = new SDResourceBundle(request);
			
			if ("success".equals(status)) {
				MailUtilities.setSuccessAlert(request, bnd.getString("sdp.admin.email.savemailsettings.success"));
			}
			
		}else if("getConfigAndNonConfigAccounts".equals(mode)){//NO I18N
			JSONObject data = com.adventnet.mspdesk.util.AccountUtil.getInstance().getOutgoingMailSeverAccountConfigJSON();
			response.setContentType("application/json");//NO I18N
			response.setCharacterEncoding("UTF-8");//NO I18N
			java.io.PrintWriter out = response.getWriter();
			out.print(data.toString());
			out.close();
			// Returning null means the JSON response is already written, so the parent action is
			// not called.
			return null;
		}
		ActionForward forward = super.execute(mapping, form, request, response);
		if(needToResetThreadLocal){
			MSPThreadLocal.set(mspThreadLocal);
		}
		return forward;
	}
	
	protected void resetOutgoingEmailConfig(Long accId) throws Exception {
		// A null or 0 id deletes nothing. Otherwise the account's rows are removed from all three
		// outgoing mapping tables (SMTP, EWS and Graph), so it is unlinked from whichever server
		// type it used.
		if(accId!=null && !accId.equals(0L)){ // here we will delete for that accountID.
			Criteria deleteCri = new Criteria(Column.getColumn("OutgoingMailAccountMapping", "ACCOUNTID"), accId, QueryConstants.EQUAL);//No I18N
			ResourcesUtil.getInstance().delete(deleteCri);//NO I18N
			
			deleteCri = new Criteria(Column.getColumn("OutgoingEWSAccountMapping", "ACCOUNTID"), accId, QueryConstants.EQUAL);//No I18N
			ResourcesUtil.getInstance().delete(deleteCri);//NO I18N
			
			deleteCri = new Criteria(Column.getColumn("GraphMailServerAccountMapping", "ACCOUNTID"), accId, QueryConstants.EQUAL);//No I18N
			ResourcesUtil.getInstance().delete(deleteCri);//NO I18N
		}
	}
	public SelectQuery getOutgoingQuery(ActionForm mailForm) throws Exception{
		// The query's base table is OutgoingMailAccountMapping, and the aliases table is
		// left-joined to it on SERVERID.
		Join accountMappingJoin = new Join("OutgoingMailAliases", "OutgoingMailAccountMapping",new String[]{"SERVERID"},new String[]{"SERVERID"}, Join.LEFT_JOIN);
		SelectQuery sq = new SelectQueryImpl(Table.getTable("OutgoingMailAccountMapping"));
		sq.addJoin(accountMappingJoin);
		sq.addSelectColumn(Column.getColumn("OutgoingMailAccountMapping", "*"));
		Long accountId = null;
	
		if(mailForm!=null){
			MSPEMailDefForm form = (MSPEMailDefForm) mailForm;
			accountId = form.getAccountId();
		}
		
		// A null form and account 0 both end up as a null value in the ACCOUNTID criterion below.
		if (accountId !=null && accountId.equals(0L)) {
			accountId = null;
		}
		Criteria cri = new Criteria(	new Column("OutgoingMailAccountMapping","ACCOUNTID"),accountId , QueryConstants.EQUAL );

		sq.setCriteria(cri);
		
		return sq;
	}
	// to query "OutgoingEWSAccountMapping" when the outgoing mail server is EWS
	protected SelectQuery getOutgoingEWSQuery(ActionForm mailForm) throws Exception {
		SelectQuery sq = new SelectQueryImpl(Table
				.getTable("OutgoingEWSAccountMapping"));
		Join accountMappingJoin = new Join("OutgoingEWSServer",	"OutgoingEWSAccountMapping", new String[] { "ID" },
				new String[] { "EWS_SERVER_ID" }, Join.LEFT_JOIN);
		sq.addJoin(accountMappingJoin);
		sq.addSelectColumn(Column.getColumn("OutgoingEWSAccountMapping", "*"));
		// Unlike getOutgoingQuery, this method reads the form without a null check, so the caller
		// must pass a form.
		MSPEMailDefForm form = (MSPEMailDefForm) mailForm;
		Long accountId = form.getAccountId();
		if (accountId != null && accountId.equals(0L)) {
			accountId = null;
		}
		Criteria cri = new Criteria(new Column("OutgoingEWSAccountMapping",	"ACCOUNTID"), accountId, QueryConstants.EQUAL);

		sq.setCriteria(cri);

		return sq;
	}
	/*
	 * add record to OutgoingMailAccountMapping/OutgoingEWSAccountMapping/GraphMailServerAccountMapping for the
	 * enabled outgoing server and update the account's sender name
	 */
	protected void disableExcept(boolean isIncoming,String mailType,MailAuthType authType, DataObject dob, ActionForm form) throws Exception {
		// The parent's handling runs first, and the mapping work below then uses the same
		// DataObject.
		super.disableExcept(isIncoming,mailType,authType, dob, form);
		Long accountId = ((MSPEMailDefForm) form).getAccountId();

		// Mapping rows are added only for outgoing settings of a real account, meaning a non-null,
		// non-zero id.
		if( !isIncoming && accountId!=null && !accountId.equals(0L)){
			Row outgoingRow = getEnabledOutgoingRow(dob,authType);
			if(outgoingRow != null ){
				if(outgoingRow.getTableName().equals("OutgoingMailServer")){
					// An existing mapping for the enabled server is kept as it is; a row is added
					// only when none is found, so the same server is never mapped twice.
					Row accountRow = dob.getRow("OutgoingMailAccountMapping", outgoingRow);
					if(accountRow == null){
						Row row = new Row("OutgoingMailAccountMapping");
						row.set("SERVERID",outgoingRow.get("SERVERID"));
						row.set("ACCOUNTID",accountId);
						dob.addRow(row);
					}
					String senderName = (String) dob.getFirstValue("OutgoingMailAliases", "SENDERNAME");
					// An empty sender name is passed on as null.
					if("".equals(senderName)){
						senderName = null;
					}
					com.adventnet.mspdesk.util.AccountUtil.getInstance().updateSenderName(accountId,senderName);
				}else if(outgoingRow.getTableName().equals("OutgoingEWSServer")){
					Row accountRow = dob.getRow("OutgoingEWSAccountMapping",outgoingRow);
					if( accountRow == null){
						Row row = new Row("OutgoingEWSAccountMapping");
						row.set("EWS_SERVER_ID",outgoingRow.get("ID"));
						row.set("ACCOUNTID",accountId);
						dob.addRow(row);
					}
					String senderName = (String) dob.getFirstValue("OutgoingEWSServer", "SENDERNAME");
					if("".equals(senderName)){
						senderName = null;
					}
					com.adventnet.mspdesk.util.AccountUtil.getInstance().updateSenderName(accountId,senderName);
				}else{
					Row accountRow = dob.getRow("GraphMailServerAccountMapping",outgoingRow);
					if( accountRow == null){
						Row row = new Row("GraphMailServerAccountMapping");
						row.set("GRAPH_MAIL_SERVER_ID",outgoingRow.get("ID"));
						row.set("ACCOUNTID",accountId);
						dob.addRow(row);
					}
					//senderName need not be updated
				}
			}
		}
	}

	private Row getEnabledOutgoingRow(DataObject dob,MailAuthType authType) throws Exception {
		Row row = null;
		// Looks in a fixed order, SMTP, then EWS, then Graph, and returns the first enabled row it
		// finds. For example, a DataObject with both an enabled SMTP server and an enabled Graph
		// server yields the SMTP row. A non-null authType narrows the SMTP and EWS lookups but not
		// the Graph one.
		if(dob.containsTable("OutgoingMailServer")){
            Criteria cri = new Criteria(new Column("OutgoingMailServer", "ISENABLED"), true, QueryConstants.EQUAL);
			if(authType!=null){
                cri= cri.and(new Criteria(new Column("OutgoingMailServer", "AUTHTYPEID"), MailAuthType.getId(authType), QueryConstants.EQUAL));
			}
			row = dob.getRow("OutgoingMailServer",cri);
		}
		if(row!=null){
			return row;
		}
		if(dob.containsTable("OutgoingEWSServer")){ 
            Criteria cri = new Criteria(new Column("OutgoingEWSServer", "ISENABLED"), true, QueryConstants.EQUAL);
			if(authType!=null){
                cri= cri.and(new Criteria(new Column("OutgoingEWSServer", "AUTHTYPEID"), MailAuthType.getId(authType), QueryConstants.EQUAL));
			}
			row = dob.getRow("OutgoingEWSServer",cri);
		}
		if(row!=null){
			return row;
		}
		if(dob.containsTable("GraphMailServer")){
            Criteria cri = new Criteria(new Column("GraphMailServer", "ISENABLED"), true, QueryConstants.EQUAL);
			row = dob.getRow("GraphMailServer",cri);
		}
		return row;
	}
	//sets enabled outgoing mail config from DO to accountId in the form
	protected void setAccountForOutgoingConfig(DataObject outgoing,ActionForm mailForm) throws Exception{
		MSPEMailDefForm form = (MSPEMailDefForm)mailForm;
		// The form changes only when a mapping row is found; otherwise its account id and outgoing
		// option stay as they were.
		Long accountId = 0L;
		// Passing a null authType makes any enabled server count, whatever its auth type.
		Row row = getEnabledOutgoingRow(outgoing,null);
		if( row!=null ){
			if(row.getTableName().equals("OutgoingMailServer")){
				Row accountRow = outgoing.getRow("OutgoingMailAccountMapping", row);
				if(accountRow != null){
					accountId = accountRow.getLong("ACCOUNTID");
					form.setOutgoingMailOption("javamail");
					form.setAccountId(accountId);
				}
			}else if(row.getTableName().equals("OutgoingEWSServer")){
				Row accountRow = outgoing.getRow("OutgoingEWSAccountMapping",row);
				if(accountRow != null){
					accountId = accountRow.getLong("ACCOUNTID");
					form.setOutgoingMailOption("ews");
					form.setAccountId(accountId);
				}
			}else if(row.getTableName().equals("GraphMailServer")){
				Row accountRow = outgoing.getRow("GraphMailServerAccountMapping",row);
				if(accountRow != null){
					accountId = accountRow.getLong("ACCOUNTID");
					form.setOutgoingMailOption("graph");
					form.setAccountId(accountId);
				}
			}
		}
	}
	
	private void checkAndSetMSPAccount(ActionForm form) throws Exception {
		MSPEMailDefForm mspForm = (MSPEMailDefForm) form ;
		// Applies only when no account is chosen. The id defaults to the MSP organization only
		// when the number of AccountDefinition rows equals the total of the SMTP, EWS and Graph
		// configured-account lists. For example, 5 accounts with 3 + 1 + 1 configured gives the
		// MSP organization, while 3 + 1 + 0 leaves the id null.
		if(mspForm.getAccountId()==null){
			DataObject accountDO = com.adventnet.mspdesk.util.AccountUtil.getInstance().getAccountDefinitionDO();
			HashMap<String, ArrayList<Long> >  outgoingConfigAccounts = MSPDeskUtil.getInstance().getOutgoingMailCoinfiguredAccounts();
			if(outgoingConfigAccounts!=null && !outgoingConfigAccounts.isEmpty())
			{
				ArrayList<Long> emailConfiguredAccounts = outgoingConfigAccounts.get("javamail");//No I18N
				ArrayList<Long> ewsConfiguredAccounts = outgoingConfigAccounts.get("ews");//No I18N
				ArrayList<Long> graphConfiguredAccounts = outgoingConfigAccounts.get("graph");//No I18N

				if( accountDO.size("AccountDefinition") == ( emailConfiguredAccounts.size() + ewsConfiguredAccounts.size() + graphConfiguredAccounts.size() ) ){
					mspForm.setAccountId(com.adventnet.mspdesk.util.AccountUtil.getInstance().getMSPOrganization());
				}
			}
		}
	}
	protected void setAuthUriAndAlert(HttpServletRequest request) throws Exception {
		super.setAuthUriAndAlert(request);
		// The account comes from the thread-local map, not from the form.
		Long accountId = MSPThreadLocal.getAccountId();
		if(accountId!=null && !accountId.equals(0L) ){
			String url = (String)request.getAttribute("OauthInitUri");
			if(url!=null){
				// The account id is appended to the OAuth start URL that the parent stored, and
				// only if the parent set one.
				url = url+"&accountId="+accountId;
				request.setAttribute("OauthInitUri",url);
			}
		}
	}


	/**
	 * The SMTP-authentication flag is stored per account, and the form's account id is passed on
	 * as it is, null or 0 included.
	 */
	protected void setSMTPAuthRequired(boolean isRequired, ActionForm form) throws Exception {
		MSPEMailDefForm mspForm = (MSPEMailDefForm) form;
		Long accountId = mspForm.getAccountId();
		MailUtilities.getInstance().setSMTPAuthentication(isRequired,accountId);
	}

	/**
	 * Reads the same per-account setting that setSMTPAuthRequired writes.
	 */
	protected boolean isSMTPAuthRequired(ActionForm form) throws Exception {
		MSPEMailDefForm mspForm = (MSPEMailDefForm) form;
		Long accountId = mspForm.getAccountId();
		return MailUtilities.getInstance().isSMTPAuthRequired(accountId);
	}

}

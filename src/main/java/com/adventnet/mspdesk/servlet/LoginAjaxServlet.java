/*
 * Serves AJAX GET requests from the login page, choosing by the "action" parameter between sending
 * a one-time password for a login name and emailing a password-reset link. For the reset link it
 * finds a user id, either from an email address or from user and domain names, and stores a new
 * reset record through formResetLink. It then builds the full link from the account's URL and
 * mails it, switching the thread's helpdesk id to the user's portal while sending. Both actions
 * write a JSON body and close the writer, other actions write nothing, and POST is only logged. An
 * exception that escapes is printed and, if the response is not yet committed, answered with
 * status 500.
 */
package com.adventnet.mspdesk.servlet;

import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.mspdesk.util.MSPDeskUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.notification.util.NotificationFactory;
import com.adventnet.servicedesk.setup.util.UserAdminUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class LoginAjaxServlet extends HttpServlet {

	private static Logger logger = Logger.getLogger(LoginAjaxServlet.class.getName());
	public LoginAjaxServlet() {
	}

	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		logger.log(Level.INFO,"LoginAjaxServlet's doGet invoked");
		String action = null;
		try{
			action = request.getParameter("action");
			// A missing action becomes the empty string, which matches neither branch, so no body
			// is written.
			action = action == null ? "" : action.trim();
			if("generateOTP".equals(action)){
				String otploginname = request.getParameter("loginName");
				// The lookup is handed the lower-cased login name.
				otploginname = otploginname.toLowerCase();
				SDResourceBundle bnd = new SDResourceBundle(request);
				JSONObject responseJson = MSPDeskUtil.getInstance().generateAndSendOTP(otploginname, bnd);//No I18N
				response.setContentType("application/json");//No I18N
				response.setCharacterEncoding("UTF-8");//No I18N
				PrintWriter out = response.getWriter();
				out.print(responseJson.toString());
				out.close();
			}
			else if("forgotpasswordlink".equals(action)){
				JSONObject responseJson = new JSONObject();
				String username = request.getParameter("userName");
				String domain = request.getParameter("dname");
				Long userid    = null;
				Long portalId  = null;
				String emailid = request.getParameter("email");
				// The email lookup can also supply the user's portal id; the user-and-domain
				// lookup leaves portalId null, so the helpdesk id is not switched later.
				if(ServiceDeskUtil.IS_EMAIL_BASED_FORGOTPASSWORD){
					DataObject dObj = UserAdminUtil.getInstance().getAllPortalUserDO(emailid);
					if(dObj.containsTable("AaaUser")){
						Row aaaUserRow = dObj.getFirstRow("AaaUser");
						userid = (Long)aaaUserRow.get("USER_ID");
					}
					if(dObj.containsTable("PortalUsers")){
						portalId = (Long) dObj.getFirstRow("PortalUsers").get("HELPDESKID");
					}

				}
				else{
					userid =  UserAdminUtil.getInstance().getUserIdForUserDomainNames(username, domain, null);
				}
				if(userid != null){
					SDResourceBundle bnd = new SDResourceBundle(userid);
					emailid = ServiceDeskUtil.getInstance().getUserEMailID(userid);
					if(emailid != null && emailid.length() > 0 && !emailid.trim().equals("")){
						// Any existing link for this user is deleted before formResetLink stores a
						// new one.
						MSPDeskUtil.getInstance().deleteLink(userid);
						logger.log(Level.INFO, "Sending link to userid {0}", new Object[]{userid});
						String resetLink = formResetLink(userid);
						String accountUrl = AccountUtil.getInstance().getAccountBasedUrl(username, domain);
						String linkUrl = accountUrl + "" +resetLink;
						String name = ServiceDeskUtil.getInstance().getUserName(userid);
						// A non-numeric configured value throws here, before the inner try, so the
						// outer handler answers 500.
						int mins = Integer.parseInt(MSPDeskUtil.getInstance().getGlobalconfigStringValue("ResetPasswordLink", "ExpirationMinutes"));
						String mailSubject = bnd.getString("sdp.msp.forgotpassword.sendlink.mail.subject");
						// The message arguments are the user's name, the link twice and the expiry
						// in minutes.
						String mailDesc = bnd.getString("sdp.msp.forgotpassword.sendlink.mail.desc", new Object[]{name, linkUrl, linkUrl, Integer.valueOf(mins)});
						Long curentPortalId = null;
						try{
							// The current helpdesk id is saved so the finally block can put it
							// back.
							curentPortalId = MDHThreadLocal.getHelpdesk();
							if(portalId != null)
							{
								MDHThreadLocal.setHelpdeskId(portalId);
							}
							if( HdServiceDeskUtil.getInstance().isHtmlEnabledForNotification() ){
								NotificationFactory.getInstance().sendMailNotification( emailid , mailSubject , mailDesc , null , "text/html"); //No I18N
							} else {
								NotificationFactory.getInstance().sendMailNotification( emailid , mailSubject , mailDesc	);
							}
							logger.log(Level.INFO,"Mail sent to the user");
							responseJson.put("success", "0");//no i18n
						}
						catch(Exception e){
							// If sending fails, the link just stored is deleted again; the reply
							// carries the same success value as a sent mail.
							MSPDeskUtil.getInstance().deleteLink(userid);
							logger.log(Level.INFO,e.getMessage(), e);
							responseJson.put("success", "0");//no i18n
						}

						finally{
							// This runs on success and on failure, so later work on this thread
							// does not stay under the user's portal.
							MDHThreadLocal.setHelpdeskId(curentPortalId);
						} 
					}
					else{
						logger.log(Level.INFO, "Email id not present for userid {0}",new Object[]{userid});
						responseJson.put("success", "0");//no i18n
					}

				}
				else{
					logger.log(Level.INFO, "Invalide user");
					responseJson.put("success", "0");//no i18n
				}
				// Every path through this branch puts the same success value, so the reply does
				// not show which case occurred.
				PrintWriter out = response.getWriter();
				out.print(responseJson.toString());
				out.close();
			}
		}catch(Exception e){
			e.printStackTrace();
			if(!response.isCommitted()){
				response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
			}
		}
	}
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
	{
		logger.log(Level.INFO,"LoginAjaxServlet's doPost invoked");
	}

	/**
	 * Stores a PasswordResetLink row with the user id, the current time in milliseconds and a
	 * random UUID, then returns a relative path such as "/ResetPassword.sdmsp?uuid=" followed by
	 * that UUID, which the caller prefixes with the account URL.
	 */
	public String formResetLink(Long userid) throws Exception{
		String uuid = UUID.randomUUID().toString();
		Long createdTime = new Long(System.currentTimeMillis());
		DataObject linkDO = DataAccessUtil.getInstance().constructDataObject();
		Row linkRow = new Row("PasswordResetLink");
		linkRow.set("USERID", userid);
		linkRow.set("CREATEDTIME", createdTime);
		linkRow.set("UUID", uuid);
		linkDO.addRow(linkRow);
		MDHSettings.getInstance().addAllHelpdeskData(linkDO);		
		String link = "/ResetPassword.sdmsp?uuid="+uuid;//No I18N
		return link;
	}
}

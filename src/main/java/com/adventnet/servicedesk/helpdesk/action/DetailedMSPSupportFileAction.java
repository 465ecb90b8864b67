/*
 * Builds a detailed support zip on request and sends the user to a loading page. It stores the
 * generated file name in the session under "fileName", creates the archive synchronously, adds a
 * secure, HttpOnly "isLogFileDownloaded" cookie, then forwards to "showLoadingPage".
 */
package com.adventnet.servicedesk.helpdesk.action;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class DetailedMSPSupportFileAction extends SupportFileAction
{
	private static Logger logger = Logger.getLogger(DetailedMSPSupportFileAction.class.getName());

	@Override
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		logger.log(Level.INFO,"Detailed support File requested.");
		String fileName = DetailedMSPSupportZipUtil.getFileName();
		// The name is stored before the zip is built, so it stays in the session even if
		// createSupportZip throws.
		request.getSession().setAttribute("fileName",fileName);
		logger.info(fileName);
		DetailedMSPSupportZipUtil.createSupportZip(fileName);
		// The cookie is added only after createSupportZip has returned without an exception.
		Cookie cookie = new Cookie("isLogFileDownloaded","yes");
		cookie.setSecure(true);
		cookie.setHttpOnly(true);
		response.addCookie(cookie);
		logger.log(Level.INFO,"Detailed support File creation completed.");
		return mapping.findForward("showLoadingPage");	
	}
}

/*
 * Runs the base Active Directory action only when the ActiveDirectory module is enabled, then
 * rewrites the two script commands the base action left on the request so their password argument
 * shows a localized placeholder. The rewritten commands replace the originals as request
 * attributes before the base forward is returned.
 */
package com.adventnet.servicedesk.setup.action;

import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class MSPActiveDirectoryAction extends ActiveDirectoryAction {

	private static Logger logger = Logger.getLogger(MSPActiveDirectoryAction.class.getName());

	@Override
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		if (!ServiceDeskUtil.getInstance().isModuleEnabled("ActiveDirectory")) {
			return mapping.findForward("AuthError");
		}
		ActionForward aFwd = super.execute(mapping, form, request, response);
		// The pattern captures whatever sits between "/p " and " /d" if it holds no '<'; for "/p
		// abc /d" the whole match becomes "/p &lt" + label + "&gt /d".
		String resetCommand = (String) request.getAttribute("resetCommand"), createCommand = (String) request.getAttribute("createCommand"),
				passwordString = "/p &lt" + ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.inventory.newDomain.password") + "&gt /d", pattern = "/p ([^<]*) /d";

		// Only commands starting with the expected script name are rewritten, and replaceFirst
		// changes just the first match.
		if (resetCommand != null && resetCommand.startsWith("cscript SetComputerPass.vbs")) {
			resetCommand = resetCommand.replaceFirst(pattern, passwordString);
			request.setAttribute("resetCommand", resetCommand);
		}
		if (createCommand != null && createCommand.startsWith("cscript NewComputerAccount.vbs")) {
			createCommand = createCommand.replaceFirst(pattern, passwordString);
			request.setAttribute("createCommand", createCommand);
		}
		logger.log(Level.INFO, "MSPActiveDirectoryAction masking password :: resetCommand:" + resetCommand + ";\tcreateCommand:" + createCommand);
		return aFwd;
	}
}

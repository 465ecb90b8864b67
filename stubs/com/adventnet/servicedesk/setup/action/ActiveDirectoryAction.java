// Stand-in for the help desk platform's Active Directory page action: only the members this code calls.
package com.adventnet.servicedesk.setup.action;

import com.calvodex.servicedesk.mvc.Action;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * ActiveDirectory.do: for the domain, computer and password of the request, the commands an
 * administrator runs on the domain controller (request attributes resetCommand and createCommand);
 * forward adPage.
 */
public class ActiveDirectoryAction extends Action {

    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        String domain = request.getParameter("domainName");
        if (domain != null) {
            String args = " /p " + request.getParameter("password") + " /d " + domain + " /c " + request.getParameter("computerName");
            request.setAttribute("resetCommand", "cscript SetComputerPass.vbs" + args);
            request.setAttribute("createCommand", "cscript NewComputerAccount.vbs" + args);
        }
        return mapping.findForward("adPage");
    }
}

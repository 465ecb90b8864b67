// Stand-in for the help desk platform's Struts action of Windows domains: only the members this code calls.
package com.adventnet.servicedesk.asset.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.form.DomainForm;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Domain.do: with the form's update button, saves the domain (DomainInfo; the parameter id names
 * the one to change, else a new one is added, and its id becomes the request attribute
 * "DOMAINID"); mode=delete deletes the domain of id. Forwards to the domain list (domainList).
 */
public class DomainAction extends Action {

    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        DomainForm domainForm = (DomainForm) form;
        String id = request.getParameter("id");
        Criteria byId = (id == null || id.isEmpty()) ? null : new Criteria(Column.getColumn("DomainInfo", "DOMAINID"), Long.valueOf(id), Criteria.EQUAL);
        if ("delete".equals(request.getParameter("mode")) && byId != null) {
            DataAccess.delete(byId);
        } else if (domainForm.getUpdateButton() != null || domainForm.getUpdateAndAddNew() != null) {
            DataObject domain = (byId == null) ? DataAccess.constructDataObject() : DataAccess.get("DomainInfo", byId);
            Row row = domain.getRow("DomainInfo");
            if (row == null) {
                row = new Row("DomainInfo");
                row.set("DOMAINNAME", domainForm.getDomainName());
                domain.addRow(row);
                DataAccess.add(domain);
            } else {
                row.set("DOMAINNAME", domainForm.getDomainName());
                DataAccess.update(domain);
            }
            request.setAttribute("DOMAINID", row.get("DOMAINID"));
        }
        return mapping.findForward("domainList");
    }
}

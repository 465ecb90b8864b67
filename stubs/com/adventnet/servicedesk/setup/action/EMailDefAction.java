// Stand-in for the help desk platform's action of the mail server settings: only the members this code calls.
package com.adventnet.servicedesk.setup.action;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.common.MailUtilities;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.calvodex.servicedesk.mailutils.MailAuthType;
import com.calvodex.servicedesk.mvc.Action;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * EMailDef.do, the mail server settings; no mail server is reached. With addEmailSetting or
 * editEmailSetting (the server of the parameter serverId, read with the rows that refer to it) an outgoing server of the kind
 * outgoingMailOption is saved: javamail (OutgoingMailServer HOSTNAME from serverName, with its
 * OutgoingMailAliases SENDERNAME and FROMEMAILID), ews (OutgoingEWSServer) or graph
 * (GraphMailServer), SENDERNAME from senderName (on an edit of a JavaMail or EWS server, through
 * the mail util's updateSenderNameInOutgoingMailServer) and EMAILADDRESS from emailAddress; it is
 * enabled, with the sign-in kind authType (BASIC, OAUTH: AUTHTYPEID, which the JavaMail and EWS
 * tables hold), and the other servers of its
 * DataObject disabled (disableExcept); smtpAuth=true asks for a login (setSMTPAuthRequired); an
 * OAuth server asks for its sign-in (setAuthUriAndAlert), another gets the success alert. Every
 * call then reads the rows the outgoing queries find (getOutgoingQuery, getOutgoingEWSQuery) with
 * the servers they refer to, or all servers, into the form (setAccountForOutgoingConfig), puts
 * smtpAuth (isSMTPAuthRequired) in the request and shows the page (forward emailPage).
 */
public class EMailDefAction extends Action {

    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
        String mailType = (request.getParameter("mailType") == null) ? "outgoing" : request.getParameter("mailType");
        if ("outgoing".equals(mailType) && (request.getParameter("addEmailSetting") != null || request.getParameter("editEmailSetting") != null)) {
            MailAuthType authType = "OAUTH".equals(request.getParameter("authType")) ? MailAuthType.OAUTH : MailAuthType.BASIC;
            DataObject dob = saveOutgoingServer(request, authType);
            disableExcept(false, mailType, authType, dob, form);
            DataAccess.update(dob);
            setSMTPAuthRequired("true".equals(request.getParameter("smtpAuth")), form);
            if (authType == MailAuthType.OAUTH) {
                setAuthUriAndAlert(request);
            } else {
                MailUtilities.setSuccessAlert(request, new SDResourceBundle(request).getString("sdp.admin.email.savemailsettings.success"));
            }
        }
        setAccountForOutgoingConfig(getOutgoingConfig(form), form);
        request.setAttribute("smtpAuth", isSMTPAuthRequired(form));
        return mapping.findForward("emailPage");
    }

    /** The rows of the outgoing server the request saves, not yet written. */
    private DataObject saveOutgoingServer(HttpServletRequest request, MailAuthType authType) throws Exception {
        String option = (request.getParameter("outgoingMailOption") == null) ? "javamail" : request.getParameter("outgoingMailOption");
        String table = "ews".equals(option) ? "OutgoingEWSServer" : "graph".equals(option) ? "GraphMailServer" : "OutgoingMailServer";
        String idColumn = "OutgoingMailServer".equals(table) ? "SERVERID" : "ID";
        DataObject dob = DataAccess.constructDataObject();
        Row server = null;
        if (request.getParameter("editEmailSetting") != null && request.getParameter("serverId") != null) {
            Long serverId = Long.valueOf(request.getParameter("serverId"));
            if (!"GraphMailServer".equals(table)) {
                MailUtilities.getInstance().updateSenderNameInOutgoingMailServer(serverId, request.getParameter("senderName"), "OutgoingEWSServer".equals(table));
            }
            dob = DataAccess.get(table, new Criteria(Column.getColumn(table, idColumn), serverId, Criteria.EQUAL));
            server = dob.getRow(table);
            // With the rows that refer to the server: a JavaMail server's alias, and its account's mapping.
            String[][] referring = "OutgoingMailServer".equals(table) ? new String[][]{{"OutgoingMailAliases", "SERVERID"}, {"OutgoingMailAccountMapping", "SERVERID"}}
                    : "OutgoingEWSServer".equals(table) ? new String[][]{{"OutgoingEWSAccountMapping", "EWS_SERVER_ID"}} : new String[][]{{"GraphMailServerAccountMapping", "GRAPH_MAIL_SERVER_ID"}};
            for (String[] rows : referring) {
                dob.merge(DataAccess.get(rows[0], new Criteria(Column.getColumn(rows[0], rows[1]), serverId, Criteria.EQUAL)));
            }
        }
        boolean added = (server == null);
        if (added) {
            server = new Row(table);
            dob.addRow(server);
        }
        server.set("ISENABLED", true);
        if (!"GraphMailServer".equals(table)) {
            server.set("AUTHTYPEID", MailAuthType.getId(authType));
        }
        if ("OutgoingMailServer".equals(table)) {
            server.set("HOSTNAME", request.getParameter("serverName"));
            Row alias = dob.getRow("OutgoingMailAliases");
            if (alias == null) {
                alias = new Row("OutgoingMailAliases");
                alias.set("SERVERID", server.get("SERVERID"));
                alias.set("SENDERNAME", request.getParameter("senderName"));
                dob.addRow(alias);
            }
            alias.set("FROMEMAILID", request.getParameter("emailAddress"));
            dob.updateRow(alias);
        } else {
            if (added || "GraphMailServer".equals(table)) {
                server.set("SENDERNAME", request.getParameter("senderName"));
            }
            server.set("EMAILADDRESS", request.getParameter("emailAddress"));
        }
        dob.updateRow(server);
        return dob;
    }

    /**
     * The rows the outgoing queries find, with the servers they refer to (by SERVERID,
     * EWS_SERVER_ID or GRAPH_MAIL_SERVER_ID; a JavaMail server with its OutgoingMailAliases); when
     * they find nothing, all the outgoing servers.
     */
    private DataObject getOutgoingConfig(ActionForm form) throws Exception {
        String[][] servers = {{"OutgoingMailServer", "SERVERID", "SERVERID"}, {"OutgoingEWSServer", "ID", "EWS_SERVER_ID"}, {"GraphMailServer", "ID", "GRAPH_MAIL_SERVER_ID"}};
        DataObject outgoing = DataAccess.get(getOutgoingQuery(form));
        outgoing.merge(DataAccess.get(getOutgoingEWSQuery(form)));
        boolean found = !outgoing.isEmpty();
        for (Object table : new java.util.ArrayList<Object>(outgoing.getTableNames())) {
            java.util.Iterator rows = outgoing.getRows((String) table);
            while (rows.hasNext()) {
                Row row = (Row) rows.next();
                for (String[] server : servers) {
                    if (!table.equals(server[0]) && !"OutgoingMailAliases".equals(table) && row.get(server[2]) != null) {
                        outgoing.merge(serverRows(server[0], new Criteria(Column.getColumn(server[0], server[1]), row.get(server[2]), Criteria.EQUAL)));
                    }
                }
            }
        }
        if (!found) {
            for (String[] server : servers) {
                outgoing.merge(serverRows(server[0], null));
            }
        }
        return outgoing;
    }

    private static DataObject serverRows(String table, Criteria criteria) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable(table));
        query.addSelectColumn(Column.getColumn(table, "*"));
        if ("OutgoingMailServer".equals(table)) {
            query.addJoin(new com.adventnet.ds.query.Join(table, "OutgoingMailAliases", new String[]{"SERVERID"}, new String[]{"SERVERID"}, com.adventnet.ds.query.Join.LEFT_JOIN));
            query.addSelectColumn(Column.getColumn("OutgoingMailAliases", "*"));
        }
        query.setCriteria(criteria);
        return DataAccess.get(query);
    }

    /** Disables the outgoing servers of the DataObject of other kinds than the first it holds (JavaMail, EWS, Graph). */
    protected void disableExcept(boolean isIncoming, String mailType, MailAuthType authType, DataObject dob, ActionForm form) throws Exception {
        if (isIncoming) {
            return;
        }
        String kept = null;
        for (String table : new String[]{"OutgoingMailServer", "OutgoingEWSServer", "GraphMailServer"}) {
            if (kept == null && dob.containsTable(table)) {
                kept = table;
            } else if (dob.containsTable(table)) {
                dob.set(table, "ISENABLED", false);
            }
        }
    }

    /** Puts the account of the enabled outgoing server into the form; the platform's settings have none. */
    protected void setAccountForOutgoingConfig(DataObject outgoing, ActionForm form) throws Exception {
    }

    /** The OAuth sign-in of the outgoing server (request attribute OauthInitUri) and the alert to follow it. */
    protected void setAuthUriAndAlert(HttpServletRequest request) throws Exception {
        request.setAttribute("OauthInitUri", request.getContextPath() + "/EMailDef.do?mode=oauthInit&mailType=outgoing");
        MailUtilities.setSuccessAlert(request, new SDResourceBundle(request).getString("sdp.admin.email.savemailsettings.success"));
    }

    protected void setSMTPAuthRequired(boolean isRequired, ActionForm form) throws Exception {
        MailUtilities.getInstance().setSMTPAuthentication(isRequired, null);
    }

    protected boolean isSMTPAuthRequired(ActionForm form) throws Exception {
        return MailUtilities.getInstance().isSMTPAuthRequired(null);
    }

    /** The outgoing JavaMail servers (OutgoingMailServer). */
    protected SelectQuery getOutgoingQuery(ActionForm form) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("OutgoingMailServer"));
        query.addSelectColumn(Column.getColumn("OutgoingMailServer", "*"));
        return query;
    }

    /** The outgoing EWS servers (OutgoingEWSServer). */
    protected SelectQuery getOutgoingEWSQuery(ActionForm form) throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("OutgoingEWSServer"));
        query.addSelectColumn(Column.getColumn("OutgoingEWSServer", "*"));
        return query;
    }
}

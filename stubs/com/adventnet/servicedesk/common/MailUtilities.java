// Stand-in for the help desk platform's MailUtilities: only the members this code calls.
package com.adventnet.servicedesk.common;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.util.SDCacheUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.mailutils.MailAuthType;

import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

/**
 * The outgoing mail settings: the servers of the three kinds (javamail: OutgoingMailServer with
 * its OutgoingMailAliases; ews: OutgoingEWSServer; graph: GraphMailServer), the enabled one
 * (ISENABLED) of which is the selected server, and their ports (MailPortDetails by EMAILTYPE and
 * AUTHTYPEID). No mail server is reached. getInstance() answers the class registered under
 * MAIL_UTIL (conf/util-classes.conf), else this one.
 */
public class MailUtilities {
    private static MailUtilities instance = null;

    public static synchronized MailUtilities getInstance() {
        if (instance == null) {
            try {
                instance = (MailUtilities) ServiceDeskUtil.getUtilClassInstance("MAIL_UTIL", null);
            } catch (Exception e) {
                throw new IllegalStateException("Cannot make the MAIL_UTIL class", e);
            }
            if (instance == null) {
                instance = new MailUtilities();
            }
        }
        return instance;
    }

    public Object getFromCache(String cacheName, List<String> tableNames) {
        return SDCacheUtil.getFromCache(cacheName, tableNames, false);
    }

    public void addToCache(String cacheName, Object toBeCached, List<String> tableNames) throws Exception {
        SDCacheUtil.addToCache(cacheName, toBeCached, tableNames);
    }

    protected SelectQuery getOutgoingJavaMailServerQuery() throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("OutgoingMailServer"));
        query.addJoin(new Join("OutgoingMailServer", "OutgoingMailAliases", new String[]{"SERVERID"}, new String[]{"SERVERID"}, Join.LEFT_JOIN));
        query.addSelectColumn(Column.getColumn("OutgoingMailServer", "*"));
        query.addSelectColumn(Column.getColumn("OutgoingMailAliases", "*"));
        return query;
    }

    protected SelectQuery getOutgoingEWSMailServerQuery() throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("OutgoingEWSServer"));
        query.addSelectColumn(Column.getColumn("OutgoingEWSServer", "*"));
        return query;
    }

    protected SelectQuery getOutgoingGraphMailServerQuery() throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("GraphMailServer"));
        query.addSelectColumn(Column.getColumn("GraphMailServer", "*"));
        return query;
    }

    /** The rows of the query's enabled server (its table's ISENABLED). */
    private static DataObject enabled(SelectQuery query, String table) throws Exception {
        Criteria on = new Criteria(Column.getColumn(table, "ISENABLED"), Boolean.TRUE, Criteria.EQUAL);
        query.setCriteria((query.getCriteria() == null) ? on : query.getCriteria().and(on));
        return DataAccess.get(query);
    }

    public DataObject getEnabledOutgoingJavaMailServer() throws Exception {
        return enabled(getOutgoingJavaMailServerQuery(), "OutgoingMailServer");
    }

    public DataObject getEnabledOutgoingEWSMailServer() throws Exception {
        return enabled(getOutgoingEWSMailServerQuery(), "OutgoingEWSServer");
    }

    public DataObject getEnabledOutgoingGraphMailServer() throws Exception {
        return enabled(getOutgoingGraphMailServerQuery(), "GraphMailServer");
    }

    /** The kind of the enabled outgoing server: javamail, ews or graph; null when none is. */
    public String getSelectedOutgoingServer() throws Exception {
        if (!getEnabledOutgoingJavaMailServer().isEmpty()) {
            return "javamail";
        } else if (!getEnabledOutgoingEWSMailServer().isEmpty()) {
            return "ews";
        } else if (!getEnabledOutgoingGraphMailServer().isEmpty()) {
            return "graph";
        }
        return null;
    }

    /** {email_id, sender_name} of the selected server; empty when none is. */
    public JSONObject getOutgoingEmailAddress() throws Exception {
        String selected = getSelectedOutgoingServer();
        JSONObject address = new JSONObject();
        if ("javamail".equals(selected)) {
            Row row = getEnabledOutgoingJavaMailServer().getFirstRow("OutgoingMailAliases");
            address.put("email_id", row.get("FROMEMAILID")).put("sender_name", row.get("SENDERNAME"));
        } else if (selected != null) {
            String table = "ews".equals(selected) ? "OutgoingEWSServer" : "GraphMailServer";
            Row row = ("ews".equals(selected) ? getEnabledOutgoingEWSMailServer() : getEnabledOutgoingGraphMailServer()).getFirstRow(table);
            address.put("email_id", row.get("EMAILADDRESS")).put("sender_name", row.get("SENDERNAME"));
        }
        return address;
    }

    /** The ports of the protocol (smtp, smtps, ...) and sign-in kind. */
    protected Criteria getCriteiraForPortDetails(String protocol, MailAuthType authType, String mailOption) throws Exception {
        return new Criteria(Column.getColumn("MailPortDetails", "EMAILTYPE"), protocol, Criteria.EQUAL)
                .and(new Criteria(Column.getColumn("MailPortDetails", "AUTHTYPEID"), MailAuthType.getId(authType), Criteria.EQUAL));
    }

    public DataObject getMailPortDetails() throws Exception {
        return DataAccess.get("MailPortDetails", (Criteria) null);
    }

    /** The ports of the account (null: the default ones): {basic|oauth: {protocol: {port, tls_enabled}}}. */
    public JSONObject getMailPortDetailsJson(Long accId) {
        JSONObject details = new JSONObject();
        try {
            Iterator rows = DataAccess.get("MailPortDetails", new Criteria(Column.getColumn("MailPortDetails", "ACCOUNTID"), accId, Criteria.EQUAL)).getRows("MailPortDetails");
            while (rows.hasNext()) {
                Row row = (Row) rows.next();
                String auth = Long.valueOf(2L).equals(row.get("AUTHTYPEID")) ? "oauth" : "basic";
                JSONObject ofAuth = details.has(auth) ? details.getJSONObject(auth) : new JSONObject();
                ofAuth.put((String) row.get("EMAILTYPE"), new JSONObject().put("port", row.get("PORT")).put("tls_enabled", row.get("TLSENABLED")));
                details.put(auth, ofAuth);
            }
        } catch (Exception e) {
            throw new IllegalStateException("Cannot read the mail ports", e);
        }
        return details;
    }

    /** Keeps the port of the protocol and sign-in kind (the row getCriteiraForPortDetails finds, else a new one) and answers its PORTID. */
    public Long applyPortDetails(String protocol, Long port, String tlsEnabled, MailAuthType authType) throws Exception {
        DataObject ports = DataAccess.get("MailPortDetails", getCriteiraForPortDetails(protocol, authType, null));
        Row row = ports.getRow("MailPortDetails");
        if (row == null) {
            row = new Row("MailPortDetails");
            row.set("EMAILTYPE", protocol);
            row.set("AUTHTYPEID", MailAuthType.getId(authType));
            ports.addRow(row);
        }
        row.set("PORT", port);
        row.set("TLSENABLED", Boolean.valueOf(tlsEnabled));
        ports.updateRow(row);
        DataAccess.update(ports);
        return ((Number) row.get("PORTID")).longValue();
    }

    /** The trust-store module of a mail configuration: config_type_auth. */
    public String getCustomTrustStoreModuleName(String mailConfig, String mailType, MailAuthType auth) throws Exception {
        return mailConfig + "_" + mailType + "_" + auth;
    }

    /** The name of the schedule that turns mail debugging off again, one per help desk. */
    public String getEmailDebugScheduleName(Long helpdeskId) {
        return "EmailDebugSchedule_" + helpdeskId;
    }

    /**
     * The outgoing mail server's rows: OutgoingMailServer (HOSTNAME, PORTID) with, where there are
     * any, its OutgoingMailAliases and SMTPAuthLoginInfo rows (keyed by SERVERID) and the PasswordInfo
     * row of the login (DOMAINID = SMTPAuthLoginInfo.PASSWORDID).
     */
    public com.adventnet.persistence.DataObject getOutgoingJavaMailServer() throws Exception {
        com.adventnet.persistence.DataObject server = com.adventnet.persistence.DataAccess.get("OutgoingMailServer", (com.adventnet.ds.query.Criteria) null);
        com.adventnet.persistence.Row row = server.getRow("OutgoingMailServer");
        if (row != null) {
            for (String table : new String[]{"OutgoingMailAliases", "SMTPAuthLoginInfo"}) {
                java.util.Iterator rows = com.adventnet.persistence.DataAccess.get(table, new com.adventnet.ds.query.Criteria(com.adventnet.ds.query.Column.getColumn(table, "SERVERID"), row.get("SERVERID"), com.adventnet.ds.query.Criteria.EQUAL)).getRows(table);
                while (rows.hasNext()) {
                    server.addRow((com.adventnet.persistence.Row) rows.next());
                }
            }
            com.adventnet.persistence.Row login = server.getRow("SMTPAuthLoginInfo");
            com.adventnet.persistence.Row password = (login == null) ? null : com.adventnet.persistence.DataAccess.get("PasswordInfo", new com.adventnet.ds.query.Criteria(com.adventnet.ds.query.Column.getColumn("PasswordInfo", "DOMAINID"), login.get("PASSWORDID"), com.adventnet.ds.query.Criteria.EQUAL)).getRow("PasswordInfo");
            if (password != null) {
                server.addRow(password);
            }
        }
        return server;
    }

    /** The MailPortDetails row of the port. */
    public com.adventnet.persistence.DataObject getPortDetails(Long portId) throws Exception {
        return com.adventnet.persistence.DataAccess.get("MailPortDetails", new com.adventnet.ds.query.Criteria(com.adventnet.ds.query.Column.getColumn("MailPortDetails", "PORTID"), portId, com.adventnet.ds.query.Criteria.EQUAL));
    }

    /** The outgoing server (of the account, OutgoingMailAccountMapping; none or 0: the default one) needs a login: it has a SMTPAuthLoginInfo row. */
    public boolean isSMTPAuthRequired(Object accountId) throws Exception {
        if (accountId == null || Long.valueOf(0L).equals(accountId)) {
            return getOutgoingJavaMailServer().containsTable("SMTPAuthLoginInfo");
        }
        Long serverId = accountServer(accountId);
        return serverId != null && !DataAccess.get("SMTPAuthLoginInfo", new Criteria(Column.getColumn("SMTPAuthLoginInfo", "SERVERID"), serverId, Criteria.EQUAL)).isEmpty();
    }

    /** Sets whether the outgoing server of the account (none or 0: the default one) needs a login: adds or deletes its SMTPAuthLoginInfo row. */
    public void setSMTPAuthentication(boolean required, Long accountId) throws Exception {
        Long serverId = accountServer(accountId);
        if (accountId == null || accountId == 0L) {
            Row server = getOutgoingJavaMailServer().getRow("OutgoingMailServer");
            serverId = (server == null) ? null : (Long) server.get("SERVERID");
        }
        if (serverId == null) {
            return;
        }
        Criteria byServer = new Criteria(Column.getColumn("SMTPAuthLoginInfo", "SERVERID"), serverId, Criteria.EQUAL);
        DataObject login = DataAccess.get("SMTPAuthLoginInfo", byServer);
        if (!required) {
            DataAccess.delete(byServer);
        } else if (login.isEmpty()) {
            Row row = new Row("SMTPAuthLoginInfo");
            row.set("SERVERID", serverId);
            login.addRow(row);
            DataAccess.add(login);
        }
    }

    /** The OutgoingMailServer of the account (OutgoingMailAccountMapping), or null. */
    private static Long accountServer(Object accountId) throws Exception {
        Row mapping = DataAccess.get("OutgoingMailAccountMapping", new Criteria(Column.getColumn("OutgoingMailAccountMapping", "ACCOUNTID"), accountId, Criteria.EQUAL)).getRow("OutgoingMailAccountMapping");
        return (mapping == null) ? null : (Long) mapping.get("SERVERID");
    }

    /** Sets the sender name of the outgoing server: an EWS server's (OutgoingEWSServer ID), else a JavaMail server's alias (OutgoingMailAliases SERVERID). */
    public void updateSenderNameInOutgoingMailServer(Long serverId, String senderName, boolean forEWS) throws Exception {
        String table = forEWS ? "OutgoingEWSServer" : "OutgoingMailAliases";
        com.adventnet.ds.query.UpdateQueryImpl update = new com.adventnet.ds.query.UpdateQueryImpl(table);
        update.setCriteria(new Criteria(Column.getColumn(table, forEWS ? "ID" : "SERVERID"), serverId, Criteria.EQUAL));
        update.setUpdateColumn("SENDERNAME", senderName);
        DataAccess.update(update);
    }

    /** Shows the message as the page's success alert (request attribute successAlert). */
    public static void setSuccessAlert(javax.servlet.http.HttpServletRequest request, String message) {
        request.setAttribute("successAlert", message);
    }
}

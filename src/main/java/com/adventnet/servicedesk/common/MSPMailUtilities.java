/*
 * Makes the mail utilities account-aware. The current account id comes from MSPThreadLocal, and 0
 * is treated as no account. Cache names get an "_<id>" suffix. Outgoing JavaMail, EWS and Graph
 * server queries are left-joined to account mapping tables and filtered on ACCOUNTID. SMTP port
 * criteria, port inserts and trust-store module names are scoped to the account in the same way.
 * Methods that take an explicit account id save the caller's thread-local map, install a temporary
 * map holding that id, call the base implementation, and restore the saved map in finally.
 */
package com.adventnet.servicedesk.common;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.mspdesk.util.MSPDeskUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.MSPThreadLocal;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.mailutils.MailAuthType;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class MSPMailUtilities extends MailUtilities {
    private static Logger logger = Logger.getLogger(MSPMailUtilities.class.getName());

    private static MSPMailUtilities util = null;

    /**
     * Holder idiom: the static block runs once, when getInstance first touches this class. Under
     * an MSP license it uses the class registered as "MAIL_UTIL", which must be a subclass, or the
     * cast fails. If anything throws, the error is logged and instance can stay null, and
     * getInstance then returns null.
     */
    private static class ObjectHolder {
        public static MSPMailUtilities instance = null;

        static {
            try {
                if (ServiceDeskUtil.isMSPLicense()) {
                    ServiceDeskUtil.getInstance();
                    instance = (MSPMailUtilities) ServiceDeskUtil.getUtilClassInstance("MAIL_UTIL", null);
                }
                if (instance == null) {
                    instance = new MSPMailUtilities();
                }
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Unable to instantiate class for MSPMailUtilities:", e);
            }
        }
    }

    public static MSPMailUtilities getInstance() {
        return ObjectHolder.instance;
    }

    @Override
    public Object getFromCache(String cacheName, List<String> tableNames) {
        return super.getFromCache(getAccBasedCacheName(cacheName), tableNames);
    }

    @Override
    public void addToCache(String cacheName, Object toBeCached, List<String> tableNames) throws Exception {
        super.addToCache(getAccBasedCacheName(cacheName), toBeCached, tableNames);
    }

    private String getAccBasedCacheName(String cacheName) {
        Long accountId = getAccountId();
        try {
            if (accountId != null) {
                cacheName = cacheName + "_" + accountId;
            }
        } catch (Exception ex) {
        }
        return cacheName;
    }

    /**
     * A stored 0 is mapped to null, so 0 and an absent id mean the same here. A failing lookup is
     * logged and also yields null.
     */
    private Long getAccountId() {
        Long accountId = null;
        try {
            accountId = MSPThreadLocal.getAccountId();
            if (accountId != null && accountId.equals(0L)) {
                accountId = null;
            }
        } catch (Exception ex) {
            logger.log(Level.INFO, "Exception: {0}", ex.getMessage());
            logger.log(Level.FINE, "Stack Trace: ", ex);
        }
        return accountId;
    }

    @Override
    protected SelectQuery getOutgoingJavaMailServerQuery() throws Exception {
        SelectQuery sq = super.getOutgoingJavaMailServerQuery();
        Join accountMappingJoin = new Join("OutgoingMailAliases", "OutgoingMailAccountMapping", new String[]{"SERVERID"}, new String[]{"SERVERID"}, Join.LEFT_JOIN);
        sq.addJoin(accountMappingJoin);
        sq.addSelectColumn(Column.getColumn("OutgoingMailAccountMapping", "*"));
        Criteria cri = new Criteria(new Column("OutgoingMailAccountMapping", "ACCOUNTID"), getAccountId(), Criteria.EQUAL);
        Criteria oldCriteria = sq.getCriteria();
        if (oldCriteria != null) {
            cri = oldCriteria.and(cri);
        }
        sq.setCriteria(cri);
        return sq;
    }

    @Override
    protected SelectQuery getOutgoingEWSMailServerQuery() throws Exception {
        SelectQuery sql = super.getOutgoingEWSMailServerQuery();
        Join accountMappingJoin = new Join("OutgoingEWSServer", "OutgoingEWSAccountMapping", new String[]{"ID"}, new String[]{"EWS_SERVER_ID"}, Join.LEFT_JOIN);
        sql.addJoin(accountMappingJoin);
        sql.addSelectColumn(Column.getColumn("OutgoingEWSAccountMapping", "*"));
        Criteria cri = new Criteria(new Column("OutgoingEWSAccountMapping", "ACCOUNTID"), getAccountId(), Criteria.EQUAL);
        Criteria oldCriteria = sql.getCriteria();
        if (oldCriteria != null) {
            cri = cri.and(oldCriteria);
        }
        sql.setCriteria(cri);
        return sql;
    }

    @Override
    protected SelectQuery getOutgoingGraphMailServerQuery() throws Exception {
        SelectQuery sql = super.getOutgoingGraphMailServerQuery();
        Join accountMappingJoin = new Join("GraphMailServer", "GraphMailServerAccountMapping", new String[]{"ID"}, new String[]{"GRAPH_MAIL_SERVER_ID"}, Join.LEFT_JOIN);
        sql.addJoin(accountMappingJoin);
        sql.addSelectColumn(Column.getColumn("GraphMailServerAccountMapping", "*"));
        Criteria cri = new Criteria(new Column("GraphMailServerAccountMapping", "ACCOUNTID"), getAccountId(), Criteria.EQUAL);
        Criteria oldCriteria = sql.getCriteria();
        if (oldCriteria != null) {
            cri = cri.and(oldCriteria);
        }
        sql.setCriteria(cri);
        return sql;
    }

    /**
     * Falls back to the global server lookup (null account) when accId is null or the account has
     * no outgoing configuration of its own.
     */
    public String getAccBasedSelectedOutgoingServer(Long accId) throws Exception {
        if (accId != null && MSPDeskUtil.getInstance().isAccountBasedOugoingConfigured(accId)) {
            return getSelectedOutgoingServer(accId);
        }
        return getSelectedOutgoingServer(null);
    }

    /**
     * The finally block puts the caller's map back even when the base call throws. Exceptions are
     * logged and swallowed, so a failure returns null, the same as when no server is selected.
     */
    public String getSelectedOutgoingServer(Long accId) throws Exception {
        HashMap mspThreadLocal = MSPThreadLocal.get();
        String mailServer = null;
        try {
            setAccIdInThreadLocal(accId);
            mailServer = super.getSelectedOutgoingServer();
        } catch (Exception ex) {
            logger.log(Level.INFO, "Exception: {0}", ex.getMessage());
            logger.log(Level.FINE, "Stack Trace: ", ex);
        } finally {
            MSPThreadLocal.set(mspThreadLocal);
        }
        return mailServer;
    }

    /**
     * Uses the same save, set and restore sequence as getSelectedOutgoingServer. It returns null
     * if the lookup throws.
     */
    public DataObject getEnabledOutgoingJavaMailServer(Long accId) throws Exception {
        HashMap mspThreadLocal = MSPThreadLocal.get();
        DataObject dob = null;
        try {
            setAccIdInThreadLocal(accId);
            dob = super.getEnabledOutgoingJavaMailServer();
        } catch (Exception ex) {
            logger.log(Level.INFO, "Exception: {0}", ex.getMessage());
            logger.log(Level.FINE, "Stack Trace: ", ex);
        } finally {
            MSPThreadLocal.set(mspThreadLocal);
        }
        return dob;
    }

    /**
     * Uses the same thread-local swap, for the EWS server.
     */
    public DataObject getEnabledOutgoingEWSMailServer(Long accId) throws Exception {
        HashMap mspThreadLocal = MSPThreadLocal.get();
        DataObject dob = null;
        try {
            setAccIdInThreadLocal(accId);
            dob = super.getEnabledOutgoingEWSMailServer();
        } catch (Exception ex) {
            logger.log(Level.INFO, "Exception: {0}", ex.getMessage());
            logger.log(Level.FINE, "Stack Trace: ", ex);
        } finally {
            MSPThreadLocal.set(mspThreadLocal);
        }
        return dob;
    }

    /**
     * Uses the same thread-local swap, for the Graph server.
     */
    public DataObject getEnabledOutgoingGraphMailServer(Long accId) throws Exception {
        HashMap mspThreadLocal = MSPThreadLocal.get();
        DataObject dob = null;
        try {
            setAccIdInThreadLocal(accId);
            dob = super.getEnabledOutgoingGraphMailServer();
        } catch (Exception ex) {
            logger.log(Level.INFO, "Exception: {0}", ex.getMessage());
            logger.log(Level.FINE, "Stack Trace: ", ex);
        } finally {
            MSPThreadLocal.set(mspThreadLocal);
        }
        return dob;
    }

    /**
     * Replaces the whole thread-local map with one that holds only key "1", set to the id string,
     * or "0" when the id is null. Any other entries are gone until the caller restores its saved
     * map, which is why every caller saves it first.
     */
    private void setAccIdInThreadLocal(Long accId) throws Exception {
        HashMap accMap = new HashMap();
        accMap.put("1", (accId != null) ? accId.toString() : "0");
        MSPThreadLocal.set(accMap);
    }

    public boolean isOutgoingMailConfigured() throws Exception {
        return isOutgoingMailConfigured(getAccountId());
    }

    /**
     * "Configured" only means that the account-or-global lookup returned a server name. Because
     * lookup errors yield null, an error also reads as not configured.
     */
    public boolean isOutgoingMailConfigured(Long accId) throws Exception {
        String selectedServer = getAccBasedSelectedOutgoingServer(accId);
        return (selectedServer != null);
    }

    @Override
    protected Criteria getCriteiraForPortDetails(String protocol, MailAuthType authType, String mailOption) throws Exception {
        // Only SMTP and SMTPS lookups outside the EWS and Graph options get the account filter.
        // For example, protocol "smtp" with mailOption "ews" returns the base criteria unchanged.
        Criteria baseCri = super.getCriteiraForPortDetails(protocol, authType, mailOption);
        if (!"ews".equals(mailOption) && !"graph".equals(mailOption) && (("smtps".equals(protocol)) || ("smtp".equals(protocol)))) {
            Criteria accontCriteria = new Criteria(new Column("MailPortDetails", "ACCOUNTID"), getAccountId(),
                    Criteria.EQUAL);
            return baseCri.and(accontCriteria);
        }
        return baseCri;
    }

    @Override
    public JSONObject getMailPortDetailsJson(Long accId) {
        JSONObject defaultObj = super.getMailPortDetailsJson(null);
        JSONObject accountBasedObj = super.getMailPortDetailsJson((accId != null) ? accId : getAccountId());
        JSONObject finalObj = new JSONObject(defaultObj.toString());
        String[] authTypeToCheck = {"basic", "oauth"};
        for (int i = 0; i < authTypeToCheck.length; i++) {
            if (accountBasedObj.has(authTypeToCheck[i])) {
                JSONObject basicObjForAcc = accountBasedObj.getJSONObject(authTypeToCheck[i]);
                JSONObject basicObjForDefault = finalObj.getJSONObject(authTypeToCheck[i]);
                if (basicObjForAcc.has("smtp")) {
                    basicObjForDefault.put("smtp", basicObjForAcc.getJSONObject("smtp"));
                }
                if (basicObjForAcc.has("smtps")) {
                    basicObjForDefault.put("smtps", basicObjForAcc.getJSONObject("smtps"));
                }
            }
        }
        return finalObj;
    }

    @Override
    public JSONObject getOutgoingEmailAddress() throws Exception {
        Long accountId = getAccountId();
        JSONObject obj = null;
        // With no account, the thread local is forced to "0" around the base call and then
        // restored. Errors are logged and the method returns null.
        if (accountId == null) {
            HashMap mspThreadLocal = MSPThreadLocal.get();
            try {
                HashMap accMap = new HashMap();
                accMap.put("1", "0");
                MSPThreadLocal.set(accMap);
                obj = super.getOutgoingEmailAddress();
            } catch (Exception ex) {
                logger.log(Level.INFO, "Exception: {0}", ex.getMessage());
                logger.log(Level.FINE, "Stack Trace: ", ex);
            } finally {
                MSPThreadLocal.set(mspThreadLocal);
            }
            return obj;
        }
        obj = super.getOutgoingEmailAddress();
        return obj;
    }

    @Override
    public Long applyPortDetails(String protocol, Long port, String tlsEnabled, MailAuthType authType) throws Exception {
        Long accountId = getAccountId();
        // For an account and an SMTP or SMTPS protocol, a new port row is inserted only when the
        // account has none yet for that protocol and auth type, and the generated PORTID is
        // returned. If a row exists, or the case does not apply, the base method handles it. The 0
        // check repeats what getAccountId already guarantees.
        if (accountId != null && !accountId.equals(0L) && (("smtps".equals(protocol)) || ("smtp".equals(protocol)))) {
            DataObject dob = getMailPortDetails();
            Criteria cri = new Criteria(new Column("MailPortDetails", "ACCOUNTID"), accountId, Criteria.EQUAL);
            cri = cri.and(new Criteria(Column.getColumn("MailPortDetails", "EMAILTYPE"), protocol, Criteria.EQUAL));
            cri = cri.and(new Criteria(Column.getColumn("MailPortDetails", "AUTHTYPEID"), MailAuthType.getId(authType), Criteria.EQUAL));
            Iterator iter = dob.getRows("MailPortDetails", cri);
            if (!iter.hasNext()) {
                DataObject dataObject = ResourcesUtil.getInstance().constructDataObject();
                Row row = new Row("MailPortDetails");
                row.set("PORT", port);
                row.set("EMAILTYPE", protocol);
                row.set("AUTHTYPEID", MailAuthType.getId(authType));
                row.set("TLSENABLED", Boolean.valueOf(tlsEnabled));
                row.set("ACCOUNTID", accountId);
                dataObject.addRow(row);
                ResourcesUtil.getInstance().add(dataObject);
                return (Long) dataObject.getFirstValue("MailPortDetails", "PORTID");
            }
        }
        return super.applyPortDetails(protocol, port, tlsEnabled, authType);
    }

    /**
     * Updates SENDERNAME on the single server row with that id. forEWS picks OutgoingEWSServer
     * keyed by ID; otherwise OutgoingMailAliases keyed by SERVERID is used.
     */
    public void updateSenderNameInOutgoingMailServer(Long serverId, String senderName, boolean forEWS) throws Exception {
        String tableName = forEWS ? "OutgoingEWSServer" : "OutgoingMailAliases";
        String criteriaColumn = forEWS ? "ID" : "SERVERID";
        String columnToBeUpdated = "SENDERNAME";
        UpdateQueryImpl uql = new UpdateQueryImpl(tableName);
        Criteria crit = new Criteria(Column.getColumn(tableName, criteriaColumn), serverId, Criteria.EQUAL);
        uql.setCriteria(crit);
        uql.setUpdateColumn(columnToBeUpdated, senderName);
        ResourcesUtil.getInstance().update(uql);
    }

    @Override
    public String getCustomTrustStoreModuleName(String mailConfig, String mailType, MailAuthType auth) throws Exception {
        // Gives each account its own trust-store module: a base name "X" for account 7 becomes
        // "X_ACC_7". With no account the base name is kept.
        Long accId = getAccountId();
        String moduleName = super.getCustomTrustStoreModuleName(mailConfig, mailType, auth);
        if (accId != null) {
            moduleName = moduleName + "_ACC_" + accId;
        }
        return moduleName;
    }
}

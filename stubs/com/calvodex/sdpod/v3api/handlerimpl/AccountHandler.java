// Stand-in for the help desk platform's V3 handler of accounts (account, subaccount, account_advisory): only what its calls need.
package com.calvodex.sdpod.v3api.handlerimpl;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.setup.util.DCCommonUtil;
import com.adventnet.servicedesk.setup.util.MSPDCCommonUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.APIResult;
import com.calvodex.sdpod.v3api.APIServlet;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.listener.EntityEvent;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;
import com.calvodex.sdpod.v3api.utils.account.AccountAPIUtil;
import com.calvodex.sdpod.v3api.utils.account.AccountConvenienceOpUtil;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Accounts, sub accounts and account advisories, with the MSP account API util doing the
 * account work: isAuthorized asks it; an account's rows are AccountDefinition with its
 * SDOrganization row, its address (AaaPostalAddress through SDOrgPostalAddr) and contact
 * (AaaContactInfo through SDOrgContactInfo) and its PortalAccounts row, which the util links up
 * (accountAddHanlder, accountEditHandler, addOrUpdatePortalAccountsTable; the country of the
 * input is stored by name). A new account with default_site ({name, region}) gets that site
 * through a sub-request (getSiteEobForDefaultSite) and it becomes AccountDefinition.DEFAULTSITEID.
 * A read carries the account's CI attributes (addAccountCIAdditionalFieldsIntoBean) and its
 * country ({name}); the metadata "for" a filter lists the partial fields, and only the
 * configured fields where the util says so. The sub-operations of CONVENIENCE_OPERATIONS (of an
 * account or sub account) run in the MSP's AccountConvenienceOpUtil once the call is authorized,
 * and a successful one is written to the user audit log. A new account is sent to the endpoint
 * manager (MSPDCCommonUtil.addOrUpdateAccountsToDC, which sends nothing while the integration is
 * off), and so is a renamed account linked to an endpoint-manager customer, with its old name.
 */
public class AccountHandler extends DefaultEntityHandler {
    /** Sub-operation of the path to the AccountConvenienceOpUtil method that answers it. */
    static final Map<String, String> CONVENIENCE_OPERATIONS = new HashMap<>();

    static {
        String[] operations = {"_technicians", "getAllTechniciansForAccount", "_contracts", "getAllContractsForAccount",
                "_sites", "getAllSitesForAccount", "_conf_fields", "getAllConfFieldsForAccount", "_sold_products", "getAllSoldProductsForAccount",
                "_mark_as_active", "markAccountAsActiveOperation", "_mark_as_inactive", "markAccountAsInActiveOperation",
                "_archive", "archiveAccounts", "_all_accounts", "getAllAccounts", "_merge", "mergeAccounts",
                "_dc_unmapped_accounts", "getAllDCUnmappedAccounts", "_dc_unmapped_customers", "getAllDCUnmappedCustomers",
                "_update_login_web_url", "updateLoginWebURL", "_config_for_ui", "getAccountConfigForUI",
                "_assign_solutions", "assignSolutionsToAccount", "_assign_notifications", "assignNotificationsToAccount"};
        for (int i = 0; i < operations.length; i += 2) {
            CONVENIENCE_OPERATIONS.put(operations[i], operations[i + 1]);
        }
    }

    public AccountHandler(Entity entity) {
        super(entity);
    }

    public APIResult handleOperation(APIRequest request) throws Exception {
        String method = (request.convenienceOperationName == null || "account_advisory".equals(entity.getName())) ? null
                : CONVENIENCE_OPERATIONS.get(request.convenienceOperationName);
        if (method == null) {
            return super.handleOperation(request);
        }
        EntityBeanObject bean = (request.entityId == null) ? null : readOrFail(entity, request.entityId);
        if (!isAuthorized(request.authInfo, null, bean, request)) {
            throw new SDPAPIException(4002, "Not authorized: " + request.convenienceOperationName + " of " + entity.getName());
        }
        AccountConvenienceOpUtil util = AccountConvenienceOpUtil.getInstance();
        APIResult result;
        try {
            result = (APIResult) AccountConvenienceOpUtil.class.getMethod(method, APIRequest.class).invoke(util, request);
        } catch (java.lang.reflect.InvocationTargetException e) {
            throw (e.getCause() instanceof Exception) ? (Exception) e.getCause() : e;
        }
        request.result = result;
        request.er = result.er;
        util.handleUserAuditHistoryForAccountOperations(request, result);
        return result;
    }

    public boolean isAuthorized(AuthInfo info, JSONArray definedRoles, EntityBeanObject eob, APIRequest apiRequest) throws Exception {
        return AccountAPIUtil.getInstance().isAuthorized(eob, apiRequest, info);
    }

    protected EntityBeanObject convertToJSON(APIRequest apiRequest, DataObject dobj) throws Exception {
        EntityBeanObject bean = super.convertToJSON(apiRequest, dobj);
        if ("account".equals(entity.getName())) {
            Row address = dobj.getRow("AaaPostalAddress");
            bean.put("country", (address == null || address.get("COUNTRY") == null) ? JSONObject.NULL : new JSONObject().put("name", address.get("COUNTRY")));
            AccountAPIUtil.getInstance().addAccountCIAdditionalFieldsIntoBean(bean);
        }
        return bean;
    }

    protected DataObject convertToDO(APIRequest apiRequest) throws Exception {
        DataObject dob = super.convertToDO(apiRequest);
        if (!"account".equals(entity.getName())) {
            return dob;
        }
        Long accountId = apiRequest.inputData.getCurrentEntityID();
        EntityBeanObject bean = apiRequest.inputData.getCurrentBeanObject();
        Row org = new Row("SDOrganization");
        org.set("ORG_ID", accountId);
        dob.addRow(org);
        dob.addRow(tableRow(bean, "AaaPostalAddress", "POSTALADDR_ID"));
        dob.addRow(tableRow(bean, "AaaContactInfo", "CONTACTINFO_ID"));
        AccountAPIUtil.getInstance().accountAddHanlder(apiRequest, dob, accountId, bean.optString("name"));
        AccountAPIUtil.getInstance().addOrUpdatePortalAccountsTable(dob, bean.opt("ciid") == JSONObject.NULL ? null : bean.opt("ciid"), accountId);
        return dob;
    }

    protected void updateDOForEdit(APIRequest apiRequest, DataObject dobj) throws Exception {
        if (!"account".equals(entity.getName())) {
            return;
        }
        Long accountId = apiRequest.inputData.getCurrentEntityID();
        EntityBeanObject bean = apiRequest.inputData.getCurrentBeanObject();
        DataObject stored = readRows(entity, accountId);
        for (String table : new String[]{"SDOrganization", "AaaPostalAddress", "AaaContactInfo", "PortalAccounts"}) {
            Row row = stored.getRow(table);
            if (row != null) {
                for (Field field : entity.getFields().values()) {
                    if (table.equals(field.getTableName()) && bean.isUserGivenField(field.getName())) {
                        row.set(field.getColumnName(), bean.isNull(field.getName()) ? null : bean.get(field.getName()));
                    }
                }
                dobj.addRow(row);
            }
        }
        Map<String, FieldDiff> diff = EntityBeanUtil.getDiff(apiRequest.authInfo.oldBean, bean);
        AccountAPIUtil.getInstance().accountEditHandler(apiRequest, dobj, bean, diff);
        if (diff.containsKey("ciid")) {
            AccountAPIUtil.getInstance().addOrUpdatePortalAccountsTable(dobj, bean.isNull("ciid") ? null : bean.get("ciid"), accountId);
        }
    }

    /** A new row of a table the account links to, with its id from the table's sequence and the bean's fields of that table. */
    private Row tableRow(EntityBeanObject bean, String table, String idColumn) throws Exception {
        Row row = new Row(table);
        try (Connection conn = com.adventnet.db.api.RelationalAPI.getInstance().getConnection(); Statement stmt = conn.createStatement();
             ResultSet rs = stmt.executeQuery("SELECT nextval(pg_get_serial_sequence('" + table.toLowerCase() + "', '" + idColumn.toLowerCase() + "'))")) {
            rs.next();
            row.set(idColumn, rs.getLong(1));
        }
        for (Field field : entity.getFields().values()) {
            if (table.equals(field.getTableName()) && bean.has(field.getName()) && !bean.isNull(field.getName())) {
                row.set(field.getColumnName(), bean.get(field.getName()));
            }
        }
        return row;
    }

    protected void afterDBAddOperations(EntityEvent event, EntityBeanObject newBean) throws Exception {
        APIRequest request = event.request;
        if ("account".equals(entity.getName()) && DCCommonUtil.getInstance() instanceof MSPDCCommonUtil) {
            MSPDCCommonUtil.addOrUpdateAccountsToDC(DataAccess.get("AccountDefinition", new Criteria(Column.getColumn("AccountDefinition", "ORG_ID"), newBean.getId(), Criteria.EQUAL)));
        }
        JSONObject input = request.inputData.getInputJSON().optJSONObject(entity.getName());
        if (!"account".equals(entity.getName()) || input == null || input.optJSONObject("default_site") == null) {
            return;
        }
        EntityBeanObject site = AccountAPIUtil.getInstance().getSiteEobForDefaultSite(input.getJSONObject("default_site"));
        site.put("account", new JSONObject().put("id", String.valueOf(newBean.getId())));
        APIRequest.SubApiRequest sub = new APIRequest.SubApiRequest(request, entity.getField("default_site"), Entity.getByName("site"), null, EntityOperation.ADD,
                new JSONObject().put("site", new JSONObject(site.toString())));
        APIServlet.invoke(sub);
        APIContext.setAPIRequest(request);
        if (sub.er.getFinalStatus() != MessageType.SUCCESS) {
            throw new SDPAPIException(4001, "The default site of account " + newBean.getId() + " was not added: " + sub.er.getResultJSON(EntityOperation.ADD));
        }
        Long siteId = Long.valueOf(sub.er.getResultJSON(EntityOperation.ADD).getJSONObject("site").getString("id"));
        DataObject account = DataAccess.get("AccountDefinition", new Criteria(Column.getColumn("AccountDefinition", "ORG_ID"), newBean.getId(), Criteria.EQUAL));
        Row row = account.getRow("AccountDefinition");
        row.set("DEFAULTSITEID", siteId);
        DataAccess.update(account);
        newBean.put("default_site", new JSONObject().put("id", String.valueOf(siteId)).put("name", site.getString("name")));
    }

    /** A renamed account linked to an endpoint-manager customer (DCAssociation) is renamed there too, by the MSP's integration util. */
    protected void afterDBUpdateOperations(EntityEvent event, EntityBeanObject newBean, EntityBeanObject oldBean) throws Exception {
        String oldName = oldBean.optString("name", null);
        if ("account".equals(entity.getName()) && !java.util.Objects.equals(oldName, newBean.optString("name", null))
                && DCCommonUtil.getInstance() instanceof MSPDCCommonUtil && com.adventnet.mspdesk.util.AccountUtil.getInstance().getDCMDMAssociatedAccounts().containsKey(newBean.getId())) {
            MSPDCCommonUtil.addOrUpdateAccountsToDC(DataAccess.get("AccountDefinition", new Criteria(Column.getColumn("AccountDefinition", "ORG_ID"), newBean.getId(), Criteria.EQUAL)), oldName);
        }
    }

    public void getMetaData(APIRequest apiRequest, JSONObject toReturn, Entity entity) throws Exception {
        AccountAPIUtil util = AccountAPIUtil.getInstance();
        String forStr = apiRequest.inputData.getInputJSON().optString("for", null);
        if (forStr != null) {
            toReturn.put("partial_fields", new JSONArray(util.getFieldsToAddAsPartialFieldsInMetaInfo(forStr, entity.getName())));
        }
        if (util.showOnlyConfiguredFields(apiRequest)) {
            JSONObject fields = toReturn.getJSONObject("fields");
            java.util.Set<String> configured = com.adventnet.mspdesk.util.AccountUtil.getInstance().getConfiguredAccFieldsForAPI();
            for (String name : new ArrayList<>(fields.keySet())) {
                if (!configured.contains(name) && !"name".equals(name)) {
                    fields.remove(name);
                }
            }
        }
    }
}

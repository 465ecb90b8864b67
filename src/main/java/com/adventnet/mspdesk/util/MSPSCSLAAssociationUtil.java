/*
 * Applies account scoping to service-template SLA associations, reusing the MSPAccMappingUtil
 * table and column settings chosen for its entity. An association row points at a request template
 * through its TEMPLATE column, and several methods defer to the request_template MSPAGMappingUtil.
 * Account lists that contain -1L are replaced by the linked template's accounts, list reads are
 * checked against the requested template's accounts, and the scope criteria combine the
 * association's own mappings with the request template's scope. Saving an association as the
 * default SLA skips the inherited mapping handling and turns the all-accounts flag on.
 */
package com.adventnet.mspdesk.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mspdesk.mspapi.util.MSPAPIAdminUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.AuthInfo;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.SCTemplateSLAAssociationBean;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.servicedesk.utils.AccountThreadLocal;

import java.util.ArrayList;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class MSPSCSLAAssociationUtil extends MSPAccMappingUtil {
    private static Logger logger;
    private static MSPSCSLAAssociationUtil mspSCSLAAssociationUtil;
    
    public MSPSCSLAAssociationUtil(Entity entity) {
        super(entity);
    }
    
    /**
     * The entity is used only on the first call; after that, the shared instance is returned
     * whatever entity is passed. The no-argument overload shares the same field.
     */
    public static MSPSCSLAAssociationUtil getInstance(final Entity entity) {
        if (MSPSCSLAAssociationUtil.mspSCSLAAssociationUtil != null) {
            return MSPSCSLAAssociationUtil.mspSCSLAAssociationUtil;
        }
        MSPSCSLAAssociationUtil.mspSCSLAAssociationUtil = new MSPSCSLAAssociationUtil(entity);
        return MSPSCSLAAssociationUtil.mspSCSLAAssociationUtil;
    }
    
    public static MSPSCSLAAssociationUtil getInstance() {
        if (MSPSCSLAAssociationUtil.mspSCSLAAssociationUtil != null) {
            return MSPSCSLAAssociationUtil.mspSCSLAAssociationUtil;
        }
        MSPSCSLAAssociationUtil.mspSCSLAAssociationUtil = new MSPSCSLAAssociationUtil(Entity.getByName("service_template_sla_association"));
        return MSPSCSLAAssociationUtil.mspSCSLAAssociationUtil;
    }
    
    @Override
    public DataObject handleTempAccMappingInAddOrEdit(final APIRequest apiRequest, final DataObject dObj) throws DataAccessException {
        final SCTemplateSLAAssociationBean currentBean = (SCTemplateSLAAssociationBean)apiRequest.inputData.getCurrentBeanObject();
        final Long assnId = currentBean.getId();
        final Boolean isDefaultSla = currentBean.getIsDefaultSla();
        // Only an is_default_sla of true that the caller actually sent takes this path, and since
        // the Boolean is unboxed, the bean must hold a non-null value. On this path, existing
        // mapping rows for this association are removed and the template row is switched to all
        // accounts; the inherited handling does not run.
        if (isDefaultSla && currentBean.isUserGivenField("is_default_sla")) {
            if (dObj.containsTable(this.mappingTable)) {
                final Criteria crit = new Criteria(Column.getColumn(this.mappingTable, this.mappingTableIdColumn), (Object)assnId, Criteria.EQUAL);
                dObj.deleteRows(this.mappingTable, crit);
            }
            // The row is updated only when the flag is not already true, so an unchanged row is
            // not rewritten.
            if (!(boolean)dObj.getFirstValue(this.templateTable, this.allAccountsColumn)) {
                final Row row = dObj.getFirstRow(this.templateTable);
                row.set(this.allAccountsColumn, (Object)true);
                dObj.updateRow(row);
            }
            return dObj;
        }
        // Every other save goes through the inherited mapping handling, and the DataObject that
        // was passed in is returned.
        super.handleTempAccMappingInAddOrEdit(apiRequest, dObj);
        return dObj;
    }
    
    @Override
    public ArrayList<Long> getAccountsForTemplate(final Long tempID) throws Exception {
        // When the association's own list holds -1L, the linked request template's accounts are
        // used instead. For example, association 12 with TEMPLATE 7, where template 7 maps to
        // accounts [3, 4], yields [3, 4]. If the TEMPLATE lookup gives null, the original list,
        // -1L included, is returned.
        ArrayList<Long> slaAccounts = super.getAccountsForTemplate(tempID);
        if (slaAccounts.contains(-1L)) {
            final Long templateId = this.getTemplateIdForSLAAssociation(tempID);
            if (templateId != null) {
                final MSPAGMappingUtil mspRequestTemplateUtil = MSPAGMappingUtil.getInstance("request_template");
                slaAccounts = mspRequestTemplateUtil.getAccountsForTemplate(templateId);
            }
        }
        return slaAccounts;
    }
    
    @Override
    public boolean isAuthorizedForTemplate(final AuthInfo info, final EntityBeanObject eob, final APIRequest apiRequest) throws Exception {
        // This can only narrow the inherited decision, and only for list GETs when v3 account
        // scoping is on.
        boolean isAutorized = super.isAuthorizedForTemplate(info, eob, apiRequest);
        if (isAutorized) {
            final EntityOperation oper = info.originalEntityOperation;
            if (EntityOperation.GET.equals(oper) && info.isGetList && MSPDeskUtil.getInstance().isAccountScopingNeededForV3API(Boolean.valueOf(false))) {
                final JSONObject inputJson = apiRequest.inputData.getInputJSON();
                final Long reqTemplateId = getReferEntityID(inputJson, "template");
                Long userId = getReferEntityID(inputJson, "requester");
                if (userId == null) {
                    userId = ServiceDeskUtil.getInstance().getUserIdFromAPIContext();
                }
                final Long accountId = AccountThreadLocal.getAccountId();
                final Set userAccounts = AccountUtil.getInstance().getUserAccounts_ReadOnly(userId);
                // A null or zero account id means no account is selected; otherwise the requester
                // must belong to the selected account.
                if (accountId != null && !accountId.equals(0L) && !userAccounts.contains(accountId)) {
                    return false;
                }
                if (reqTemplateId != null) {
                    final MSPAGMappingUtil mspRequestTemplateUtil = MSPAGMappingUtil.getInstance("request_template");
                    final ArrayList<Long> reqTempAccounts = mspRequestTemplateUtil.getAccountsForTemplate(reqTemplateId);
                    // Because -1L is a long, remove(Object) runs rather than the index overload.
                    // When the list had no -1L, access requires a shared account. For example,
                    // template accounts [3, 5] with user accounts {5} return true, while user
                    // accounts {8} return false.
                    if (!reqTempAccounts.remove(-1L)) {
                        isAutorized = false;
                        for (int accountsLen = reqTempAccounts.size(), itr = 0; itr < accountsLen; ++itr) {
                            if (userAccounts.contains(reqTempAccounts.get(itr))) {
                                return true;
                            }
                        }
                    }
                }
            }
        }
        return isAutorized;
    }
    
    @Override
    public Criteria getTemplateScopeCriteria() throws Exception {
        final Long loggedInUserID = ServiceDeskUtil.getInstance().getUserIdFromAPIContext();
        final Long accountId = AccountThreadLocal.getAccountId();
        // Null, meaning no restriction, is returned only when scoping is off, the user can view
        // all, and no account is selected. Otherwise the selected account alone is used, or, if
        // none is selected, every account of the user.
        if (MSPDeskUtil.getInstance().isAccountScopingNeededForV3API(Boolean.valueOf(false)) || !MSPAPIAdminUtil.getInstance().canUserViewAll(loggedInUserID) || accountId != null && !accountId.equals(0L)) {
            ArrayList accountIds = new ArrayList();
            if (accountId != null && !accountId.equals(0L)) {
                accountIds.add(accountId);
            }
            else {
                accountIds = AccountUtil.getInstance().getUserAccounts(loggedInUserID);
            }
            return this.getTemplateScopeCriteria(accountIds.toArray());
        }
        return null;
    }
    
    @Override
    public Criteria getTemplateScopeCriteria(final Object[] accountIds) throws Exception {
        final MSPAGMappingUtil mspRequestTemplateUtil = MSPAGMappingUtil.getInstance("request_template");
        final Criteria tempCrit = mspRequestTemplateUtil.getTemplateScopeCriteria(accountIds);
        // Selects association ids through left joins, so associations with no mapping rows or no
        // linked template still appear. The criteria read as (all accounts AND request template in
        // scope) OR mapped to one of accountIds, so a global association is kept only when its
        // template is visible.
        final SelectQueryImpl subQuery = new SelectQueryImpl(Table.getTable(this.templateTable));
        subQuery.addSelectColumn(Column.getColumn(this.templateTable, this.templateTableIdColumn));
        subQuery.addJoin(new Join(this.templateTable, this.mappingTable, new String[] { this.templateTableIdColumn }, new String[] { this.mappingTableIdColumn }, Join.LEFT_JOIN));
        subQuery.addJoin(new Join(this.templateTable, mspRequestTemplateUtil.templateTable, new String[] { "TEMPLATE" }, new String[] { mspRequestTemplateUtil.templateTableIdColumn }, Join.LEFT_JOIN));
        Criteria subQueryCrit = new Criteria(Column.getColumn(this.templateTable, this.allAccountsColumn), (Object)true, Criteria.EQUAL);
        subQueryCrit = subQueryCrit.and(tempCrit);
        if (accountIds != null) {
            subQueryCrit = subQueryCrit.or(new Criteria(Column.getColumn(this.mappingTable, this.accountIdColumn), accountIds, Criteria.IN));
        }
        subQuery.setCriteria(subQueryCrit);
        return new Criteria(Column.getColumn(this.templateTable, this.templateTableIdColumn), (Object)new DerivedColumn(this.templateTableIdColumn, subQuery), Criteria.IN);
    }
    
    /**
     * Reads inputData[attributeName].id, where optLong yields 0 for a missing id and that 0
     * becomes null. So {"template":{"id":7}} gives 7, and {"template":{}} gives null.
     */
    private static Long getReferEntityID(final JSONObject inputData, final String attributeName) {
        if (inputData != null && inputData.has(attributeName)) {
            final JSONObject beanObject = inputData.getJSONObject(attributeName);
            if (beanObject == null) {
                return null;
            }
            Long returnLong = beanObject.optLong("id");
            if (new Long(0L).equals(returnLong)) {
                returnLong = null;
            }
            return returnLong;
        }
        return null;
    }
    
    /**
     * Looks up the association row by id and reads its TEMPLATE column. Any failure is logged and
     * gives null, which leaves getAccountsForTemplate with the association's own list.
     */
    private Long getTemplateIdForSLAAssociation(final Long slaAssociationId) throws Exception {
        Long reTemplateId = null;
        try {
            final DataObject dObj = DataAccessUtil.getInstance().get(this.templateTable, new Criteria(new Column(this.templateTable, this.templateTableIdColumn), (Object)slaAssociationId, Criteria.EQUAL));
            reTemplateId = (Long)dObj.getFirstValue(this.templateTable, "TEMPLATE");
        }
        catch (final Exception e) {
            MSPSCSLAAssociationUtil.logger.log(Level.SEVERE, "Exception occurred while trying to get template: {0}", e.getMessage());
        }
        return reTemplateId;
    }
    
    static {
        MSPSCSLAAssociationUtil.logger = Logger.getLogger(MSPSCSLAAssociationUtil.class.getName());
        MSPSCSLAAssociationUtil.mspSCSLAAssociationUtil = null;
    }
}

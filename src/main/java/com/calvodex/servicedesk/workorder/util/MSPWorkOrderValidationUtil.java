/*
 * Checks and fills in a managed-service work order's account, site, category, template and service
 * category before it is stored, and resolves account and site names to IDs.
 * invokePreDBInputValidations runs these MSP checks first and then the parent's; each check either
 * throws an SDPAPIException with its own error code or, for bulk edits and requests created from
 * mail, corrects fields on the new bean so later checks see the corrected values.
 * validateAndPreProcess first rejects explicit nulls for account or site, then turns names into
 * IDs and derives the account from the site. Per-request state comes from APIContext and the work
 * order transient object, which may be null.
 */
package com.calvodex.servicedesk.workorder.util;

import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.mspdesk.util.MSPDeskUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.MSPWorkOrderUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.bean.MSPWorkOrder;
import com.calvodex.sdpod.v3api.bean.WorkOrder;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.utils.EntityBeanUtil;
import com.calvodex.sdpod.v3api.utils.workorder.MSPWorkOrderAPIUtil;
import com.calvodex.servicedesk.template.request_templates.MSPRequestTemplateAPIHandler;
import com.calvodex.servicedesk.utils.MSPServiceCatalogUtil;
import com.calvodex.servicedesk.utils.ServiceCatalogUtil;
import com.calvodex.servicedesk.v3api.utils.MSPAPIUtil;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * One shared instance is served through getInstance; a configured subclass can take its place.
 */
public class MSPWorkOrderValidationUtil extends WorkOrderValidationUtil {
    /**
     * Set once in the constructor and used only to log validation warnings before an exception is
     * thrown.
     */
    private MSPWorkOrderAPIUtil woAPIUtil = null;

    /**
     * The logger is named after the parent class, so these records share the parent's logger
     * category.
     */
    private static Logger logger = Logger.getLogger(WorkOrderValidationUtil.class.getName());

    /**
     * Holder idiom: the JVM initialises this class only on the first getInstance call, so the
     * instance is built lazily and class initialisation makes the build thread-safe.
     */
    private static class ObjectHolder {
        public static MSPWorkOrderValidationUtil instance = null;

        static {
            try{
                ServiceDeskUtil.getInstance();
                // A class configured under this key takes precedence over the default; if it is
                // not a subclass, the cast throws and the catch below leaves instance null.
                instance = (MSPWorkOrderValidationUtil) ServiceDeskUtil.getUtilClassInstance("WORKORDERVALIDATION_UTIL", null);
                if(instance == null){
                    instance = new MSPWorkOrderValidationUtil();
                }
            }catch (Exception e) {
                // After any failure instance stays null, so getInstance can return null.
                logger.log(Level.SEVERE, "Unable to instantiate class for MSPWorkOrderValidationUtil:", e);
            }
        }
    }

    public static MSPWorkOrderValidationUtil getInstance() {
        return ObjectHolder.instance;
    }

    public MSPWorkOrderValidationUtil() throws Exception{
        woAPIUtil = MSPWorkOrderAPIUtil.getInstance();
    }

    /**
     * The MSP checks run before the parent's, so an exception here means the parent validations
     * never run for this request.
     */
    @Override
    public void invokePreDBInputValidations(APIRequest request, WorkOrder woOldBean, WorkOrder woNewBean, Map<String, FieldDiff> diff) throws SDPAPIException, Exception {
        preDBInputValidations(request, woOldBean, woNewBean);
        super.invokePreDBInputValidations(request, woOldBean, woNewBean, diff);
    }

    /**
     * SCP licenses skip every MSP check. Otherwise an account change on update is rejected first.
     * Then the site, category, template and service category checks run in that order, because the
     * site step can replace account and site on mail-created adds.
     */
    public void preDBInputValidations(APIRequest request, WorkOrder woOldBean, WorkOrder woNewBean) throws SDPAPIException, Exception {
        if (ServiceDeskUtil.isSCPLicense()) {
            return;
        }
        EntityOperation operation = request.operation;
        if (EntityOperation.UPDATE.equals(operation)) {
            restrictAccountChange(request, woOldBean, woNewBean);
        }
        validateAndSetAccountSite(request, woOldBean, woNewBean);
        validateAndSetAccountCategory(request, woOldBean, woNewBean);
        validateAndSetAccountTemplate(request, woOldBean, woNewBean);
        validateAndSetAccountServiceCategory(request, woOldBean, woNewBean);
    }

    /**
     * Runs only when a requester is set and the new bean carries an account on add or update. It
     * checks that the requester may belong to that account, then that the site belongs to the
     * account and to one of the caller's accounts.
     */
    private void validateAndSetAccountSite(APIRequest request, WorkOrder oldBean, WorkOrder newBean) throws SDPAPIException, Exception {
        logger.info("Inside validateAndSetAccountSite");
        HdServiceDeskUtil hdSdUtil = HdServiceDeskUtil.getInstance();
        MSPWorkOrder mspWoNewBean = (MSPWorkOrder) newBean;
        EntityOperation operation = request.operation;
        // Read from the context's current request rather than the request parameter; the result
        // can be null when no transient data was attached.
        WorkOrderTransientObject woTransObj = MSPWorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(APIContext.getAPIRequest());
        Long requesterId = mspWoNewBean.getRequesterID();
        if (requesterId != null) {
            Boolean isTechnician = hdSdUtil.isTechnicianCheck(requesterId);
            if ((EntityOperation.ADD.equals(operation) || EntityOperation.UPDATE.equals(operation)) && mspWoNewBean.getAccountID() != null) {
                Long newAccountID = mspWoNewBean.getAccountID();
                logger.log(Level.FINE, "AccountID from new bean:" + newAccountID);
                // Decides from operation, settings and requester change whether the
                // requester-to-account match is enforced at all.
                if(doRequesterAccountValidation(mspWoNewBean, (MSPWorkOrder) oldBean, operation, woTransObj)){
                    if (isTechnician) {
                        // A technician passes if the target is the MSP organization account itself
                        // or one of their associated accounts; a plain requester must belong to
                        // exactly the target account.
                        if (!AccountUtil.getInstance().getMSPOrganization().equals(newAccountID)) {
                            ArrayList userAccounts = AccountUtil.getInstance().getUserAccounts(requesterId);
                            if (!userAccounts.contains(newAccountID)) {
                                handleRequesterAccountMismatch(mspWoNewBean, woTransObj, operation, requesterId, isTechnician);
                            }
                        }
                    } else {
                        /**
                         * Does not allow add or update operation of request if the new requester and site not belongs to
                         * same account
                         */
                        Long requesterAccount = AccountUtil.getInstance().getRequesterAccount(requesterId);
                        logger.log(Level.FINE, "Requester has been changed and belongs to Account:{0}", requesterAccount);
                        if (!newAccountID.equals(requesterAccount)) {
                            handleRequesterAccountMismatch(mspWoNewBean, woTransObj, operation, requesterId, isTechnician);
                        }
                    }
                }
                if (mspWoNewBean.getSiteID() != null) {
                    // Validating related account and site based on input data
                    Long newSiteID = mspWoNewBean.getSiteID();
                    Long siteAccId = AccountUtil.getInstance().getAccountForSite(newSiteID);
                    // A site that is no longer active is looked up among deleted sites, so
                    // existing requests on deleted sites still validate.
                    if (siteAccId == null) {// This condition will occur if the site falls into deleted site category
                        siteAccId = AccountUtil.getInstance().getAccountForDeletedSite(newSiteID);
                    }
                    // Example: site 12 belongs to account 7 and the request names account 9, so
                    // siteAccId 7 differs from 9 and error 20001 is raised on "site".
                    if (siteAccId == null || !siteAccId.equals(newAccountID)) {
                        woAPIUtil.logWarningMessage(this, "Account Site validation failed. Field : Account, Site");
                        throw new SDPAPIException("sdp.api.v3.validation.account.site.invalid", 20001, "site");
                    }
                    // Validating site with permitted account of the user
                    if (!ServiceDeskUtil.getInstance().getSystemUser().equals(request.userId) && !isMSPRequesterFromMail(request.userId, woTransObj)) {
                        ArrayList userAccounts = AccountUtil.getInstance().getUserAccounts(request.userId);
                        if (!userAccounts.contains(newAccountID)) {
                            woAPIUtil.logWarningMessage(this, "User does not have permission over this Site");
                            throw new SDPAPIException("sdp.api.v3.validation.account.site.invalid", 20001, "site");
                        }
                    }
                }
            }
        }
    }

    /**
     * Only an add that came from mail is corrected instead of rejected: technicians get the MSP
     * organization account, and other requesters get their own account. The site becomes that
     * account's default site, or null when no account is found. Every other mismatch raises error
     * 20004.
     */
    private void handleRequesterAccountMismatch(MSPWorkOrder woBean, WorkOrderTransientObject woTrans, EntityOperation operation, Long requesterId, boolean isTechnician) throws SDPAPIException, Exception{
        if (EntityOperation.ADD.equals(operation) && woTrans != null && woTrans.getIsFromMail()) {
            logger.log(Level.INFO, "Requester-Site Validation Failed. So setting default site and account.");
            Long accountID = null;
            if (isTechnician) {
                accountID = AccountUtil.getInstance().getMSPOrganization();
            } else {
                accountID = AccountUtil.getInstance().getRequesterAccount(requesterId);
            }
            woBean.setAccountID(accountID);
            if(accountID != null){
                Long siteID = AccountUtil.getInstance().getDefaultSiteForAccount(accountID);
                woBean.setSiteID(siteID);
            }else{
                woBean.setSiteID(null);
            }
        } else {
            throw new SDPAPIException("sdp.api.v3.validation.account.site.name.invalid", 20004);
        }
    }

    /**
     * A category given together with an account must appear in that account's category map.
     */
    private void validateAndSetAccountCategory(APIRequest request, WorkOrder oldBean, WorkOrder newBean) throws SDPAPIException, Exception {
        logger.info("Inside validateAndSetAccountCategory");
        MSPWorkOrder mspWoNewBean = (MSPWorkOrder) newBean;
        EntityOperation operation = request.operation;
        if ((EntityOperation.ADD.equals(operation) || EntityOperation.UPDATE.equals(operation)) && mspWoNewBean.getAccountID() != null && mspWoNewBean.getCategoryID() != null) {
            Long newAccountID = mspWoNewBean.getAccountID();
            Long newCategoryID = mspWoNewBean.getCategoryID();
            Map categoryMap = MSPDeskUtil.getInstance().getCategoryHash(newAccountID, true, false);
            if (!categoryMap.containsKey(newCategoryID)) {
                // Three outcomes for a category outside the account. A bulk edit that moves the
                // request to another account clears category, subcategory and item instead of
                // failing. An update that leaves the category as it was is accepted as is.
                // Anything else raises error 20002.
                if (APIContext.getAPIRequest().isBulkOperation() && newAccountID != null && !newAccountID.equals(((MSPWorkOrder) oldBean).getAccountID())) {// BULK
                    mspWoNewBean.setCategoryID(null);
                    mspWoNewBean.setSubCategoryID(null);
                    mspWoNewBean.setItemID(null);
                } else if (EntityOperation.UPDATE.equals(operation) && newCategoryID.equals(((MSPWorkOrder) oldBean).getCategoryID())) {// PATCH
                } else {
                    woAPIUtil.logWarningMessage(this, "Account Category validation failed. Field : Account, Category");
                    throw new SDPAPIException("sdp.api.v3.validation.account.category.invalid", 20002, "category");
                }
            }
        }
    }


    /**
     * The account must be among the accounts visible to the caller, narrowed to the template's
     * associated accounts when the template has any; an empty association set leaves every visible
     * account allowed.
     */
    private void validateAndSetAccountTemplate(APIRequest request, WorkOrder woOldBean, WorkOrder woNewBean) throws SDPAPIException, Exception {
        logger.info("Inside validateAndSetAccountTemplate");
        MSPWorkOrder mspWoNewBean = (MSPWorkOrder) woNewBean;
        EntityOperation operation = request.operation;
        Long newTemplateId = woNewBean.getTemplateID();
        // Boolean.TRUE.equals treats a null answer as not a catalog template.
        boolean isCatalogTemplate = Boolean.TRUE.equals(ServiceCatalogUtil.getInstance().isCatalogTemplate(newTemplateId));
        if ((EntityOperation.ADD.equals(operation) || EntityOperation.UPDATE.equals(operation)) && mspWoNewBean.getAccountID() != null) {
            Long newAccountID = mspWoNewBean.getAccountID();
            LinkedHashMap allAccounts = new LinkedHashMap<>();
            WorkOrderTransientObject woTransObj = MSPWorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(APIContext.getAPIRequest());
            // The system user and MSP requesters writing by mail are checked against all accounts;
            // other callers only against their own.
            if(ServiceDeskUtil.getInstance().getSystemUser().equals(request.userId) || isMSPRequesterFromMail(request.userId, woTransObj)) {
                // Copying the read-only map into a LinkedHashMap keeps the cast and clone below
                // valid.
                allAccounts = new LinkedHashMap<>(AccountUtil.getInstance().getAllAccounts_ReadOnly());
            } else {
                allAccounts = (LinkedHashMap) AccountUtil.getInstance().getAllAccounts(request.userId);
            }
            // The clone is needed because retainAll on a keySet removes entries from its backing
            // map.
            LinkedHashMap availableAccounts = (LinkedHashMap) allAccounts.clone();
            Set selectedAccountsSet = MSPRequestTemplateAPIHandler.getInstance().getAssociatedAccountsSet(newTemplateId,isCatalogTemplate);
            if (!selectedAccountsSet.isEmpty()) {
                // Example: visible accounts {1, 2, 3} and template accounts {2, 5} leave {2}, so
                // account 3 fails unless the update exception below applies.
                availableAccounts.keySet().retainAll(selectedAccountsSet);
            }
            if (!availableAccounts.containsKey(newAccountID)) {
                // An update that keeps both the account and the template unchanged is accepted
                // even when they no longer match; Objects.equals treats two null templates as
                // equal.
                if (EntityOperation.UPDATE.equals(operation) && newAccountID.equals(((MSPWorkOrder) woOldBean).getAccountID()) && java.util.Objects.equals(((MSPWorkOrder) woNewBean).getTemplateID(), ((MSPWorkOrder) woOldBean).getTemplateID())) {
                } else {
                    woAPIUtil.logWarningMessage(this, "Account Template validation failed. Field : Account, Template");
                    throw new SDPAPIException("sdp.api.v3.validation.account.template.invalid", 20003, "template");
                }
            }
        }
    }

    /**
     * A service category must be one allowed for the work order's account; nothing is checked when
     * the ServiceCatalog module is off.
     */
    private void validateAndSetAccountServiceCategory(APIRequest request, WorkOrder oldBean, WorkOrder newBean) throws SDPAPIException, Exception{
        if (!ServiceDeskUtil.getInstance().isModuleEnabled("ServiceCatalog")) {
            return;
        }
        EntityOperation entityOperation = request.operation;
        MSPWorkOrder mspWoNewBean = (MSPWorkOrder) newBean;

        // On anything but an add, an unchanged service category is not rechecked; String.valueOf
        // makes two nulls compare equal as "null".
        if (!EntityOperation.ADD.equals(entityOperation) && String.valueOf(mspWoNewBean.getServiceCategoryID()).equals(String.valueOf(oldBean.getServiceCategoryID()))) {
            return;
        }
        Long serviceCategoryId = mspWoNewBean.getServiceCategoryID();
        // A null service category is always accepted.
        if (serviceCategoryId == null) {
            return;
        }
        Long accountId = mspWoNewBean.getAccountID();
        List<Long> allowedServiceCategories = MSPServiceCatalogUtil.getInstance().getServiceCategoriesListForAccount(accountId);
        if (allowedServiceCategories.contains(serviceCategoryId)) {
            return;
        }
        // A bulk edit that moves the request to another account clears the service category; any
        // other mismatch raises error 20006.
        if (APIContext.getAPIRequest().isBulkOperation() && accountId != null && !accountId.equals(((MSPWorkOrder) oldBean).getAccountID())) {
            mspWoNewBean.setServiceCategoryID(null);
        } else {
            throw new SDPAPIException("sdp.api.v3.validation.account.service.category.invalid", 20006, "service_category");
        }
    }

    /**
     * Called only for updates. A change between two non-null accounts is rejected with error
     * 20005, while a change from or to null passes here.
     */
    private void restrictAccountChange(APIRequest request, WorkOrder woOldBean, WorkOrder woNewBean) throws SDPAPIException, Exception {
        MSPWorkOrder mspWoNewBean = (MSPWorkOrder) woNewBean;
        // An explicit change-account action, or a bulk edit whose requester is in the MSP
        // organization account, may change the account.
        if (allowAccountChange(mspWoNewBean)) {
            return;
        }
        MSPWorkOrder mspWoOldBean = (MSPWorkOrder) woOldBean;
        Long newAccountId = mspWoNewBean.getAccountID();
        Long oldAccountId = mspWoOldBean.getAccountID();
        logger.log(Level.FINE, "Changing account from {0} to {1}", new Object[]{oldAccountId, newAccountId});
        /*If Account has been changed and it is not handled through change_account bespoke action, the change is
                         * rejected */
        if (oldAccountId != null && newAccountId != null && !newAccountId.equals(oldAccountId)) {
            woAPIUtil.logWarningMessage(this, "Changing Account is restricted");
            throw new SDPAPIException("api.v3.validation.account.change.restricted", 20005);
        }
    }

    /**
     * Strips the four billing fields from the bean unless the call comes as the system user, or
     * from a logged-in user who may view billing contracts; with no logged-in credentials the
     * fields are always removed.
     */
    public void removeBillingDetailsIfNotAllowed(WorkOrder woBean) throws Exception {
        logger.log(Level.FINE, "Inside removeBillingDetailsIfNotAllowed");
        if (!HdServiceDeskUtil.getInstance().isSystemUserInAPI() && (ServiceDeskUtil.getInstance().getLoggedInUserCredentials() == null || !MSPDeskUtil.getInstance().hasPermissionToViewAssociatedBillingContract())) {
            woBean.remove("accountcontract");
            woBean.remove("is_billable");
            woBean.remove("billing_status");
            woBean.remove("is_request_contract_applicable");
        }
    }

    /**
     * Returns false when the request carries no work order transient object.
     */
    public boolean isMSPRequesterFromMail(Long requester, APIRequest apiRequest) {
        WorkOrderTransientObject woTransObj = MSPWorkOrderAPIUtil.getInstance().getWOTransientObjFromAPIRequest(apiRequest);
        if (woTransObj != null) {
            return isMSPRequesterFromMail(requester, woTransObj);
        }
        return false;
    }

    /**
     * The request must have come from mail and the requester must be an MSP requester; any
     * exception is logged and treated as false.
     */
    private boolean isMSPRequesterFromMail(Long requester, WorkOrderTransientObject woTransObj) {
        try {
            return woTransObj.getIsFromMail() && MSPDeskUtil.getInstance().isMSPRequester(requester);
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while trying to check for MSP Requester:", e);
        }
        return false;
    }

    /**
     * An explicit change-account action always allows the change; otherwise only a bulk operation
     * whose requester belongs to the MSP organization account does.
     */
    private boolean allowAccountChange(MSPWorkOrder woNewBean) throws Exception {
        if (woNewBean.isChangeAccountAction()) {
            return true;
        }
        if (APIContext.getAPIRequest().isBulkOperation() && isUserFromMSPAccount(woNewBean)) {
            return true;
        }
        return false;
    }

    /**
     * Looks at the work order's requester, not the caller: the result is true when the requester's
     * site belongs to the MSP organization account, and false when the requester has no site.
     */
    private boolean isUserFromMSPAccount(MSPWorkOrder woNewBean) throws Exception {
        Long requesterId = woNewBean.getRequesterID();
        Long userSite = ServiceDeskUtil.getInstance().getUserSite(requesterId);
        if (userSite != null && AccountUtil.getInstance().getMSPOrganization().equals(AccountUtil.getInstance().getAccountForSite(userSite))) {
            return true;
        }
        return false;
    }

    /**
     * Returns whether the requester must belong to the target account. On add the check is off
     * when requesters may span accounts or the requester is an MSP requester from mail. On update
     * with a change-account action it is off only when spanning is allowed and the requester is
     * unchanged. On a bulk change by an MSP requester it is off. On an ordinary update it is off
     * when the requester is unchanged. All other cases return true.
     */
    private boolean doRequesterAccountValidation(MSPWorkOrder newBean, MSPWorkOrder oldBean, EntityOperation operation, WorkOrderTransientObject woTransObj) throws Exception{
        boolean enableRequesterAccountValidation = true;
        Long requesterId = newBean.getRequesterID();
        if (EntityOperation.ADD.equals(operation)) {
            if (MSPDeskUtil.getInstance().allowRequesterAcrossAccount() || isMSPRequesterFromMail(requesterId, woTransObj)) {
                enableRequesterAccountValidation = false;
            }
        } else if (EntityOperation.UPDATE.equals(operation)) {
            // requesterId is non-null here because the only caller runs after its own requester
            // null check.
            boolean isRequesterNotChanged = requesterId.equals(oldBean.getRequesterID());
            if(allowAccountChange(newBean)){
                if(newBean.isChangeAccountAction()) {
                    if(MSPDeskUtil.getInstance().allowRequesterAcrossAccount() && isRequesterNotChanged){
                        enableRequesterAccountValidation = false;
                    }
                }
                else if(APIContext.getAPIRequest().isBulkOperation() && MSPDeskUtil.getInstance().isMSPRequester(requesterId)){
                        /*if requester is from MSP account*/
                        enableRequesterAccountValidation = false;
                }
            } else {
                /*if requester is not changed*/
                if(isRequesterNotChanged) {
                    enableRequesterAccountValidation = false;
                }
            }
        }
        return enableRequesterAccountValidation;
    }

    /**
     * Only fields the user explicitly supplied are checked, so an omitted account or site passes.
     * An explicit null or JSONObject.NULL raises error 4001 on that field.
     */
    protected void restrictSettingSiteIDorAccountIDToNull(EntityBeanObject newBean) throws Exception {
        if(newBean.isUserGivenField("account")) {
            Object accountJSON = newBean.get("account");
            if (accountJSON == null || JSONObject.NULL.equals(accountJSON)) {
                logger.log(Level.SEVERE, "Setting Account to null is restricted in entity {0}", newBean.getEntityOrRelationName());
                throw new SDPAPIException("Setting Account to null is restricted", 4001, "account");
            }
        }
        if(newBean.isUserGivenField("site")) {
            Object siteJSON = newBean.get("site");
            if (siteJSON == null || JSONObject.NULL.equals(siteJSON)) {
                logger.log(Level.SEVERE, "Setting Site to null is restricted in entity {0}", newBean.getEntityOrRelationName());
                throw new SDPAPIException("Setting Site to null is restricted", 4001, "site");
            }
        }
    }

    /**
     * Account comes first because the site-name lookup needs an account ID, which may be derived
     * here from the site.
     */
    public void preFillAccountAndSiteIDsBasedOnNames(EntityBeanObject newBean) throws Exception {
        setAccountIDBasedOnName(newBean);
        setSiteIDBasedOnName(newBean);
    }

    private void setAccountIDBasedOnName(EntityBeanObject newBean) throws Exception{
        String accountName = (String) getSectionValue(newBean, "account", "name");
        // A name is used only when no account ID was given, and an unknown name leaves the account
        // unset.
        if (accountName != null && getReferEntityID(newBean, "account") == null) {
            Long accountId = AccountUtil.getInstance().getMSPAccountId(accountName);
            if (accountId != null) {
                setReferEntityID(newBean, "account", "account", accountId);
            }
        }

        Long siteId = getReferEntityID(newBean, "site");
        // The account is taken from the site when no account is set, or when the user gave a site
        // without an account. Example: an update sending only site 12, whose account is 4,
        // replaces account 9 with 4.
        if (siteId != null && (getReferEntityID(newBean, "account") == null || (newBean.isUserGivenField("site") && !newBean.isUserGivenField("account")))) {
            Long siteAccount = AccountUtil.getInstance().getAccountForSite(siteId);
            if (siteAccount == null) {// This condition will occur if the site falls into deleted site category
                siteAccount = AccountUtil.getInstance().getAccountForDeletedSite(siteId);
            }
            // A site with no active or deleted account raises error 20001.
            if (siteAccount == null) {
                throw new SDPAPIException("sdp.api.v3.validation.account.site.invalid", 20001, "site");
            }
            setReferEntityID(newBean, "account", "account", siteAccount);
            APIRequest apiRequest = APIContext.getAPIRequest();
            Object requestAccountReason_obj = apiRequest.getTransientValue("MSP_REQUEST_ACCOUNT_REASON");
            // When the work order has a mail TO value and no reason is recorded yet, the reason
            // "SITEBASED" is stored for the rest of the request; an existing non-empty reason is
            // kept.
            if (((MSPWorkOrder) newBean).getEmailTO() != null && (requestAccountReason_obj == null || ((JSONObject) requestAccountReason_obj).isEmpty())) {
                JSONObject accountReason = new JSONObject();
                accountReason.put("request_account_reason", "SITEBASED");
                apiRequest.setTransientValue("MSP_REQUEST_ACCOUNT_REASON", accountReason);
            }
        }
    }

    /**
     * The site name is looked up within the already resolved account; with no account, or an
     * explicit site ID, nothing changes.
     */
    protected void setSiteIDBasedOnName(EntityBeanObject newBean) throws Exception{
        Long accountId = getReferEntityID(newBean, "account");
        if (accountId != null) {
            String siteName = (String) getSectionValue(newBean, "site", "name");
            if (siteName != null && getReferEntityID(newBean, "site") == null) {
                Long siteId = AccountUtil.getInstance().getSiteId(accountId, siteName);
                if (siteId != null) {
                    setReferEntityID(newBean, "site", "site", siteId);
                }
            }
        }
    }

    /**
     * getString throws if the requester JSON has no name; the lookup is narrowed by the bean's
     * site and account IDs, either of which may be null.
     */
    protected Long searchForUserWithName(JSONObject requesterJSON, EntityBeanObject newBean) throws Exception {
        String userName = requesterJSON.getString("name");
        Long siteID, accountID;
        accountID = getReferEntityID(newBean, "account");
        siteID = getReferEntityID(newBean, "site");
        return MSPDeskUtil.getInstance().getUserIdForUserNameSite(null, userName, siteID, accountID);
    }

    /**
     * For a named new requester, adds the site's unassigned department and the bean's account to
     * the same JSON object, which is mutated and returned; without a name it is returned
     * untouched.
     */
    protected JSONObject updatePropsForNewUserFromRequest(EntityBeanObject newBean, JSONObject requesterJSON) throws Exception {
        if (requesterJSON.has("name")) {
            Long siteID, accountID;
            siteID = getReferEntityID(newBean, "site");
            accountID = getReferEntityID(newBean, "account");
            if (siteID != null) {
                Long deptID = MSPWorkOrderUtil.getInstance().getUnassignedDepartmentForSite(siteID);
                requesterJSON.put("department", EntityBeanUtil.getTempObject("department", deptID));
            }
            if (accountID != null) {
                EntityBeanObject accountObj = Entity.getByName("account").getNewBeanObject();
                accountObj.setId(accountID);
                requesterJSON.put("account", accountObj);
            }
        }
        return requesterJSON;
    }

    /**
     * These three delegate to MSPAPIUtil and are protected so subclasses can change how references
     * and sections are read or written.
     */
    protected Long getReferEntityID(EntityBeanObject bean, String attributeName) {
        return MSPAPIUtil.getReferEntityID(bean, attributeName);
    }

    protected void setReferEntityID(EntityBeanObject bean, String attributeName, String entity, Long id) {
        MSPAPIUtil.setReferEntityID(bean, attributeName, entity, id);
    }

    protected Object getSectionValue(EntityBeanObject bean, String sectionName, String attrName) {
        return MSPAPIUtil.getSectionValue(bean, sectionName, attrName);
    }

    /**
     * Null rejection must run before prefill, since prefill can write account and site references
     * into the bean that would hide a user-supplied null.
     */
    public void validateAndPreProcess(EntityBeanObject oldBean, EntityBeanObject newBean) throws Exception {
        restrictSettingSiteIDorAccountIDToNull(newBean);
        preFillAccountAndSiteIDsBasedOnNames(newBean);
    }
}

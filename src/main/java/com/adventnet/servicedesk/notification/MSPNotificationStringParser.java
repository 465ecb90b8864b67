/*
 * Extends the base notification string parser with managed-service fields. It supplies the
 * placeholder menus for template editors, maps extra placeholder names to "Table.COLUMN" strings,
 * and expands placeholders in notification text from a DataObject or from JSON. getInstance
 * returns one shared instance, built on first use by ObjectHolder. During expansion,
 * getAppenedString picks a column list from the notification type and resolves each matching
 * placeholder through getParsedString and getValue, or through sample properties for a job sheet
 * preview; anything it does not consume goes to the superclass. Separate helpers render work log
 * charges, notes, sign-off and organization address HTML into job sheet content, and
 * notifyRequesterAccountAutoAssociation builds and mails an account auto-association notice.
 */
package com.adventnet.servicedesk.notification;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.mspdesk.util.MSPBillingUtil;
import com.adventnet.mspdesk.util.MSPDeskUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.adventnet.servicedesk.helpdesk.util.MSPHdNotificationUtil;
import com.adventnet.servicedesk.helpdesk.util.MSPNotificationUtil;
import com.adventnet.servicedesk.notification.util.MSPNotificationFactory;
import com.adventnet.servicedesk.notification.util.NotificationStringParser;
import com.adventnet.servicedesk.purchase.util.POUtil;
import com.adventnet.servicedesk.util.NotificationUtilInterface;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.MSPThreadLocal;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.security.XSSEncoder;
import com.calvodex.servicedesk.utils.FeatureConfigurator;
import com.calvodex.servicedesk.utils.HtmlParser;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TreeMap;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

/**
 * The overrides hook into the base parser's lookups (column mapping, value formatting, placeholder
 * expansion), so the base expansion code picks up the extra fields added here.
 */
public class MSPNotificationStringParser extends NotificationStringParser {

    private static Logger logger = Logger.getLogger(MSPNotificationStringParser.class.getName());
    
    public static MSPNotificationStringParser mspStringParser = null;
    
    /**
     * Default placeholder names for contract and billing notifications, used when notifyType is
     * null or not one of the named types. Matching is by prefix, so the first entry that str
     * starts with wins.
     */
    public static String[] billingColumns = {"AccountName", "ServicePlanName", "StartDate", "ExpiryDate", "BillingDate", "Currency", "UsageNotifyLimit", "ContractName", "ContractNumber"};
    
    /**
     * Placeholder names tried for the "Users" notification type. Each name is resolved with
     * getParsedString.
     */
    private static String[] userColumns = {"ReqTitle", "TechTitle", "TechMobile", "TechMail", "TechPhone"};
    
    /**
     * Placeholder names tried for the "Account" notification type. Additional account fields are
     * handled separately through the "AccountAdditionalFields#column#" form.
     */
    private static String[] accountColumns = {"AccountName", "AccountURL", "AccountEmail", "AccountFax", "AccountPhone", "DoorNo", "Street", "LandMark", "City", "State", "Country", "ZipCode"};
    
    /**
     * Placeholder names tried for the "MSPOrg" notification type. OrgLogo is left out here and
     * expanded by its own branch in getAppenedString.
     */
    private static String[] orgColumns = {"OrgName", "OrgDoorNo", "OrgStreet", "OrgLandMark", "OrgCity", "OrgState", "OrgCountry", "OrgZipCode", "OrgEmail", "OrgPhone", "OrgFax", "OrgUrl"};
    
    /**
     * Placeholder names for the job sheet preview. Each name is also the key looked up in the
     * sample properties file, so a name added here needs a matching property or the preview shows
     * the text "null" for it.
     */
    private static String[] jobSheetColumns = { "ProductName", "Category", "CreatedDate" , "Description", "DueByDate", "Group", "Item", "Level", "Mode", "Priority", "RequestId", "RequestLink", "Resolution", "DueResponseTime", "SLAName", "Status", "SubCategory", "Title", "WorkLog", "AccountName", "AccountURL", "AccountEmail", "AccountFax", "AccountPhone", "DoorNo", "Street", "LandMark", "City", "State", "Country", "ZipCode", "OrgName", "OrgDoorNo", "OrgStreet", "OrgLandMark", "OrgCity", "OrgState", "OrgCountry", "OrgZipCode", "OrgEmail", "OrgPhone", "OrgFax", "OrgUrl", "OrgLogo", "Technician", "TechTitle", "TechMobile", "TechMail", "TechPhone", "ServicePlanName", "StartDate", "ExpiryDate", "BillingDate", "Currency", "UsageNotifyLimit", "siteAddress", "siteCity", "siteDescription", "Site" ,"sitePostalcode", "ReqTitle", "RequesterMail", "RequesterMobile", "RequesterName", "RequesterPhone"};

    /**
     * Lazy holder: the JVM runs the static block only when ObjectHolder is first touched, from
     * getInstance. Class initialization runs once and other threads wait for it, so the instance
     * is created a single time without extra locking.
     */
    private static class ObjectHolder {

        public static MSPNotificationStringParser instance;

        static {
            try {
                ServiceDeskUtil.getInstance();
                // A subclass configured under the "NOTIFY_STRINGPARSER" key takes precedence. If
                // the lookup or the cast throws, the exception is logged and instance stays null,
                // so getInstance then returns null.
                instance = (MSPNotificationStringParser) ServiceDeskUtil.getUtilClassInstance("NOTIFY_STRINGPARSER", null);
                if (instance == null) {
                    // With no configured class, a plain instance of this parser is used.
                    instance = new MSPNotificationStringParser();
                }
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Unable to instantiate class for MSPNotificationStringParser:", e);
            }
        }

    }

    /**
     * The first call triggers ObjectHolder's static initializer. Every later call returns the same
     * object, or null if initialization failed.
     */
    public static synchronized MSPNotificationStringParser getInstance() throws Exception {
        return ObjectHolder.instance;
    }

    @Override
    public ArrayList getOptionsForType(HttpServletRequest request, String notifType, boolean isSubject) throws Exception{
        ResourceBundle bnd = ResourcesUtil.getInstance().getResourceBundle(request);
        HashMap map = new HashMap();
        String options[] = null;
        String valuesKey[] = null;
        Vector udf_fields = null, udf_aliasname = null, udf_columns = null;
        // The contract pre and post expiry, usage limit and job sheet plan types share one set of
        // plan and contract placeholders, added straight into the map rather than through
        // getCommonListForm.
        if ("Acc_Cont_Pre_Notify".equals(notifType) || "Acc_Cont_Post_Notify".equals(notifType) || "Usage_Limit_Notify".equals(notifType) || "JobSheetPlanFields".equals(notifType)) {
            String serverURL = null;
            try {
                // HTML mails get the server URL as a clickable anchor. Subject lines and
                // plain-text mails get the bare placeholder. If the configuration check throws,
                // the error is logged and serverURL stays null.
                if (ServiceDeskUtil.getInstance().isHtmlEnabledForNotification() && !isSubject) {
                    serverURL = "<a href='$ServerAliasURL'>$ServerAliasURL</a>";
                } else {
                    serverURL = "$ServerAliasURL";
                }
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Exception while fetching HTML email configuration.", e);
            }
            // The job sheet plan group leaves out the server URL and account name and offers only
            // the plan and contract fields.
            if (!"JobSheetPlanFields".equals(notifType)) {
                map.put(serverURL, bnd.getString("sdp.admin.notificationrules.customize.notify.template.serverurl"));
                map.put("$AccountName", bnd.getString("sdp.admin.account.accountName"));
            }
            // Under an SCP license the plan placeholder is named $SupportPlanName. It carries the
            // same label as $ServicePlanName.
            if (ServiceDeskUtil.isSCPLicense()) {
                map.put("$SupportPlanName", bnd.getString("sdp.msp.admin.serviceplan.serviceplanname"));
            } else {
                map.put("$ServicePlanName", bnd.getString("sdp.msp.admin.serviceplan.serviceplanname"));
            }
            map.put("$StartDate", bnd.getString("sdp.common.startdate"));
            map.put("$ExpiryDate", bnd.getString("sdp.inventory.detailAsset.expiryDate"));
            map.put("$BillingDate", bnd.getString("sdp.msp.admin.contract.billingdate"));
            map.put("$Currency", bnd.getString("sdp.msp.admin.contract.currency"));
            map.put("$ContractName", bnd.getString("sdp.reportcols.mod3.contractname"));
            map.put("$ContractNumber", bnd.getString("msp.contract.no"));
            // The usage threshold placeholder is offered only for the usage limit notification.
            if("Usage_Limit_Notify".equals(notifType)){
                map.put("$UsageNotifyLimit", bnd.getString("sdp.msp.notificationrules.customize.usagenotifylevel"));
            }
        }else if("JobSheetRequestFields".equals(notifType)){
            // options and valuesKey are parallel arrays: entry i of options is the placeholder and
            // entry i of valuesKey is its label, for example "$RequestId" with the localized
            // request ID label.
            options = new String[]{"$RequestId","$CreatedDate", "$DueByDate", "$DueResponseTime", "$Title", "$Description", "$Status", "$Priority", "$Mode", "$Level", "$Category", "$SubCategory", "$Item", "$Group", "$Resolution", "$SLAName", "$RequestLink", "$ProductName", "$WorkLog", "$ResolvedDate","$Notes","$Signoff","$SignedBy"};
            valuesKey = new String[]{bnd.getString("sdp.requests.common.requestid"),bnd.getString("sdp.requests.common.createddate"),bnd.getString("sdp.admin.notificationrules.customize.notify.template.duebydate"),bnd.getString("sdp.request.details.responsetime"), bnd.getString("sdp.requests.common.title"), bnd.getString("sdp.requests.common.desc"), bnd.getString("sdp.requests.common.status"), bnd.getString("sdp.requests.common.priority"), bnd.getString("sdp.requests.common.mode"), bnd.getString("sdp.requests.common.level"),bnd.getString("sdp.requests.common.category"), bnd.getString("sdp.common.subcategory"), bnd.getString("sdp.common.item"), bnd.getString("sdp.requests.common.queue"), bnd.getString("sdp.requests.viewrequest.resolution"),bnd.getString("sdp.admin.sla.addsla.name"), bnd.getString("sdp.admin.notificationrules.customize.notify.template.requestlink"), bnd.getString("common.application.name"), bnd.getString("sdp.common.worklog"), bnd.getString("sdp.requests.viewrequest.resolveddate"),bnd.getString("sdp.change.submission.notes"),bnd.getString("msp.common.signoff"),bnd.getString("msp.common.signedby")};
            getCommonListForm(options, valuesKey, isSubject, map);
            // Judging by how it is read, the user-defined field vector holds alias labels at index
            // 1 and column names at index 3. An empty vector means no work order UDFs and skips
            // the step.
            udf_fields = ServiceDeskUtil.getInstance().getUserDefinedFields("WorkOrder_Fields");
            if(!udf_fields.isEmpty()){
                udf_aliasname = (Vector) udf_fields.get(1);
                udf_columns = (Vector) udf_fields.get(3);
                // Work order UDFs are offered as "$" plus the bare column name, unlike the
                // prefixed form used for account and user additional fields.
                getCommonListFormForAdditionalFields("WorkOrder_Fields", udf_columns, udf_aliasname, map);
            }
            udf_fields = ServiceDeskUtil.getInstance().getUserDefinedFields("WorkOrder_Multi_Fields");
            if(!udf_fields.isEmpty()){
                udf_aliasname = (Vector) udf_fields.get(1);
                udf_columns = (Vector) udf_fields.get(3);
                getCommonListFormForAdditionalFields("WorkOrder_Multi_Fields", udf_columns, udf_aliasname, map);
            }
        } else if("JobSheetAccountFields".equals(notifType)){
            options = new String[]{"$AccountName", "$AccountURL", "$AccountEmail", "$AccountFax", "$AccountPhone", "$DoorNo", "$Street", "$LandMark", "$City", "$State", "$Country", "$ZipCode", "$AccountAddress"};
            valuesKey = new String[]{bnd.getString("sdp.requests.common.account"), bnd.getString("msp.common.account.url"), bnd.getString("msp.report.account.email"), bnd.getString("msp.report.account.fax"), bnd.getString("msp.report.account.phone"), bnd.getString("msp.report.door.no"), bnd.getString("msp.report.street"), bnd.getString("msp.report.landmark"), bnd.getString("sdp.admin.organization.address.city"), bnd.getString("sslimport.stateprovince"), bnd.getString("sdp.admin.vendor.addvendor.vendordetails.address.country"), bnd.getString("msp.common.account.Zipcode"), bnd.getString("msp.common.account.address")};
            getCommonListForm(options, valuesKey, isSubject, map);
            // Account additional fields come back as null when there are none, so this check is
            // against null rather than isEmpty.
            udf_fields = AccountUtil.getInstance().getAccAddFieldForBR();
            if(udf_fields != null){
                udf_aliasname = (Vector) udf_fields.get(1);
                udf_columns = (Vector) udf_fields.get(3);
                getCommonListFormForAdditionalFields("AccountAdditionalFields", udf_columns, udf_aliasname, map);
            }
            // $AccountManager is offered only when the sales rep feature flag is set.
            // getColumnForOption maps it to SalesRep.FIRST_NAME.
            if(FeatureConfigurator.IS_SALESREP_ENABLED){
                map.put("$AccountManager", bnd.getString("accountmanager.label"));
            }
        } else if("JobSheetRequesterFields".equals(notifType)){
            // The SCP license leaves the requester job title placeholder out of the list.
            if(ServiceDeskUtil.isSCPLicense()){
                options = new String[]{"$RequesterName", "$RequesterMobile", "$RequesterPhone", "$RequesterMail"};
            } else{
                options = new String[]{"$RequesterName", "$RequesterMobile", "$RequesterPhone", "$RequesterMail", "$ReqTitle"};
            }
            valuesKey = new String[]{bnd.getString("sdp.requests.common.reqname"), bnd.getString("sdp.admin.notificationrules.customize.notify.template.mobile"), bnd.getString("sdp.admin.notificationrules.customize.notify.template.phone"), bnd.getString("sdp.admin.notificationrules.customize.notify.template.mail"), bnd.getString("sdp.msp.admin.billrule.criteria.jobtitle")};
            getCommonListForm(options, valuesKey, isSubject, map);
            // The User custom module fields become "$UserAdditionalFields#column#" entries.
            // getAppenedString later splits these on "#" to read the column.
            udf_fields = MSPDeskUtil.getInstance().getCustomModuleFieldsForTemplate("User");
            if(udf_fields != null){
                udf_aliasname = (Vector) udf_fields.get(1);
                udf_columns = (Vector) udf_fields.get(3);
                getCommonListFormForAdditionalFields("UserAdditionalFields", udf_columns, udf_aliasname, map);
            }
        } else if("OrganizationFields".equals(notifType)){
            options = new String[]{"$OrgName", "$OrgDoorNo", "$OrgStreet", "$OrgLandMark", "$OrgCity", "$OrgState", "$OrgCountry", "$OrgZipCode", "$OrgEmail", "$OrgPhone", "$OrgFax", "$OrgUrl", "$OrgLogo", "$OrgAddress"};
            valuesKey = new String[]{bnd.getString("sdp.admin.organization.name"), bnd.getString("msp.report.door.no"), bnd.getString("sdp.msp.organization.address.street"), bnd.getString("sdp.msp.landmark"), bnd.getString("sdp.admin.organization.address.city"), bnd.getString("sdp.admin.organization.address.state"), bnd.getString("sdp.admin.vendor.addvendor.vendordetails.address.country"), bnd.getString("sdp.admin.organization.address.postalcode"), bnd.getString("sdp.admin.organization.contactinfo.email"), bnd.getString("sdp.admin.technician.addtechnician.phone"), bnd.getString("sdp.admin.organization.contactinfo.fax"), bnd.getString("sdp.admin.organization.contactinfo.weburl"), bnd.getString("sdp.admin.organization.logo"), bnd.getString("msp.common.organization.address")};
            getCommonListForm(options, valuesKey, isSubject, map);
            // Only under an MSP license does the organization list also offer the account
            // additional fields, prefixed with MSPOrgField.
            if(ServiceDeskUtil.isMSPLicense()){
                udf_fields = AccountUtil.getInstance().getAccAddFieldForBR();
                if(udf_fields != null){
                    udf_aliasname = (Vector) udf_fields.get(1);
                    udf_columns = (Vector) udf_fields.get(3);
                    getCommonListFormForAdditionalFields("MSPOrgField", udf_columns, udf_aliasname, map);
                }
            }
        } else if("JobSheetSiteFields".equals(notifType)){
            options = new String[]{"$Site","$siteAddress" ,"$siteDescription", "$siteCity", "$sitePostalcode"};
            valuesKey = new String[]{bnd.getString("sdp.common.name"), bnd.getString("sdp.admin.organization.address.address"), bnd.getString("sdp.common.description"), bnd.getString("sdp.admin.organization.address.city"), bnd.getString("msp.common.account.Zipcode")};
            getCommonListForm(options, valuesKey, isSubject, map);
        } else if("JobSheetTechnicianFields".equals(notifType)){
            options = new String[]{"$Technician", "$TechPhone", "$TechMobile", "$TechTitle", "$TechMail"};
            valuesKey = new String[]{bnd.getString("sdp.requests.common.technician"), bnd.getString("sdp.admin.technician.addtechnician.phone"), bnd.getString("sdp.admin.technician.addtechnician.mobile"), bnd.getString("sdp.msp.admin.billrule.criteria.jobtitle"), bnd.getString("ae.cmdb.source.email")};
            getCommonListForm(options, valuesKey, isSubject, map);
        } else if ("AccountAutoAssociation_Notify".equals(notifType)) {
            options = new String[] { "$RequesterName", "$RequesterMobile", "$RequesterPhone", "$RequesterEmail", "$AccountName", "$AccountURL", "$AccountPhone", "$AccountEmail", "$AccountFax" };
            // The last four labels are fixed English strings, not resource bundle keys.
            valuesKey = new String[] { bnd.getString("sdp.requests.common.reqname"), bnd.getString("sdp.admin.notificationrules.customize.notify.template.mobile"), bnd.getString("sdp.admin.notificationrules.customize.notify.template.phone"), bnd.getString("sdp.admin.notificationrules.customize.notify.template.mail"), bnd.getString("sdp.requests.common.account"), "AccountURL", "Account Phone", "Account Email", "Account Fax" };
            getCommonListForm(options, valuesKey, isSubject, map);
        }
        // An empty map means notifType matched none of the branches above, so the base parser
        // supplies the options.
        if(!map.isEmpty()){
            return ServiceDeskUtil.getAsArrayList(map);
        }
        return super.getOptionsForType(request, notifType, isSubject);

    }

    /**
     * Adds one map entry per additional field. The caller passes column names as options and alias
     * labels as values, and both vectors are read by the same index up to options.size(). Example:
     * tableName "AccountAdditionalFields", column "UDF_CHAR1", label "Region" gives key
     * "$AccountAdditionalFields#UDF_CHAR1#" with value "Region". For the two WorkOrder tables the
     * key is just "$UDF_CHAR1".
     */
    protected void getCommonListFormForAdditionalFields(String tableName, Vector options, Vector values, HashMap map) throws Exception {
        for (int i = 0; i < options.size(); i++) {
            if(tableName.equals("WorkOrder_Fields") || tableName.equals("WorkOrder_Multi_Fields")){
                map.put("$" + options.get(i), values.get(i));
            } else {
                map.put("$" + tableName + "#" + options.get(i) + "#", values.get(i));
            }
        }
    }

    /**
     * Delegates to the three-argument form with a null str.
     */
    @Override
    public String getValue(DataObject dObject, String tableColumn) throws Exception {
        return getValue( dObject,tableColumn,null);
    }

    @Override
    public String getValue(DataObject dObject, String tableColumn, String str) throws Exception {
        logger.log(Level.FINE, "Table name, data object : {0} : {1}", new Object[]{tableColumn, dObject});
        if (dObject != null && tableColumn != null) {
            int index = tableColumn.indexOf(".");
            // Text without a dot is not a column reference and is returned unchanged as a literal.
            if (index == -1) {
                return tableColumn;
            }
            String table = tableColumn.substring(0, index);
            String column = tableColumn.substring(index + 1);
            // Date columns are stored as Long millisecond values and formatted for the current
            // user, with "N/A" as the fallback. BILLINGDATE is returned as the raw stored number
            // in text form.
            if (dateColumn(table, column)) {
                if (dObject.containsTable(table)) {
                    Long obj = (Long) dObject.getFirstValue(table, column);
                    if(column.equals("BILLINGDATE")){
                        return obj.toString();
                    }
                    return ServiceDeskUtil.getDateAsString(ServiceDeskUtil.getInstance().getUserId(), obj, "N/A");
                } else {
                    // A date column whose table is missing from the DataObject expands to an empty
                    // string rather than "N/A".
                    return "";
                }
            } else {
                return super.getValue(dObject, tableColumn, str);
            }
        } else {
            return "";
        }
    }
        /**
         * Filled on the first dateColumn call. The names are compared case-sensitively against the
         * column part of "Table.COLUMN".
         */
        List dateColumns = null;
    /**
     * Returns true for STARTDATE, EXPIRYDATE or BILLINGDATE in any table. For the AccountCI table,
     * compared ignoring case, it returns true when the CMDB attribute's data type is "DateTime".
     */
    private boolean dateColumn(String table, String column) throws Exception {
        if (dateColumns == null) {
            dateColumns = new ArrayList(3);
            dateColumns.add("STARTDATE");
            dateColumns.add("EXPIRYDATE");
            dateColumns.add("BILLINGDATE");
        }
        if (dateColumns.contains(column)) {
            return true;
        } else if (table.equalsIgnoreCase("accountci")) {
            return CMDBUtil.getInstance().getDataTypeIdFromAttributes(column).equals("DateTime");
        }
        return false;
    }
    /**
     * Lazily built map from option name to "Table.COLUMN". It is filled once per instance inside
     * the synchronized getColumnForOption.
     */
    private Hashtable sdpmsphash = null;

    @Override
    public synchronized String getColumnForOption(String optionType) {
        if (sdpmsphash == null) {
            sdpmsphash = new Hashtable();
            // AccountName is put again further down, and Hashtable.put replaces the earlier value,
            // so the effective mapping is SDOrganization.NAME. AccountDefinition.ORG_NAME is
            // reached only through the Contract module overload.
            sdpmsphash.put("AccountName","AccountDefinition.ORG_NAME");
            sdpmsphash.put("ContractID", "AccountContract.CONTRACTID");
            sdpmsphash.put("StartDate", "AccountContract.STARTDATE");
            sdpmsphash.put("ExpiryDate", "AccountContract.EXPIRYDATE");
            sdpmsphash.put("BillingDate", "AccountContract.BILLINGDATE");
            sdpmsphash.put("Currency", "AccountContract.CURRENCY");
            sdpmsphash.put("ContractName", "AccountContract.CONTRACTNAME");
            sdpmsphash.put("ContractNumber", "AccountContract.CONTRACTNO");
            sdpmsphash.put("ServicePlanName", "ServicePlan.SERVICEPLANNAME");
            sdpmsphash.put("UsageNotifyLimit", "AccountContract.USAGENOTIFYLIMIT");
            sdpmsphash.put("ReqTitle", "SDUser.JOBTITLE");
            sdpmsphash.put("TechTitle", "SDTech.JOBTITLE");
            sdpmsphash.put("TechMobile", "AaaTechContactInfo.MOBILE");
            sdpmsphash.put("TechPhone", "AaaTechContactInfo.LANDLINE");
            sdpmsphash.put("TechMail", "AaaTechContactInfo.EMAILID");
            sdpmsphash.put("AccountName", "SDOrganization.NAME");
            sdpmsphash.put("AccountEmail", "AaaContactInfo.EMAILID");
            sdpmsphash.put("AccountPhone", "AaaContactInfo.LANDLINE");
            sdpmsphash.put("AccountFax", "AaaContactInfo.FAX");
            sdpmsphash.put("AccountURL", "AaaContactInfo.WEB_URL");
            sdpmsphash.put("City", "AaaPostalAddress.CITY");
            sdpmsphash.put("Country", "AaaPostalAddress.COUNTRY");
            sdpmsphash.put("State", "AaaPostalAddress.STATE");
            sdpmsphash.put("LandMark", "AaaPostalAddress.LANDMARK");
            sdpmsphash.put("DoorNo", "AaaPostalAddress.DOOR_NO");
            sdpmsphash.put("Street", "AaaPostalAddress.STREET");
            sdpmsphash.put("ZipCode", "AaaPostalAddress.POSTALCODE");

            // The Org entries map to the same columns as the Account entries. The record they read
            // from depends on the DataObject passed to the parser.
            sdpmsphash.put("OrgName", "SDOrganization.NAME");
            sdpmsphash.put("OrgEmail", "AaaContactInfo.EMAILID");
            sdpmsphash.put("OrgPhone", "AaaContactInfo.LANDLINE");
            sdpmsphash.put("OrgFax", "AaaContactInfo.FAX");
            sdpmsphash.put("OrgUrl", "AaaContactInfo.WEB_URL");
            sdpmsphash.put("OrgCity", "AaaPostalAddress.CITY");
            sdpmsphash.put("OrgCountry", "AaaPostalAddress.COUNTRY");
            sdpmsphash.put("OrgState", "AaaPostalAddress.STATE");
            sdpmsphash.put("OrgLandMark", "AaaPostalAddress.LANDMARK");
            sdpmsphash.put("OrgDoorNo", "AaaPostalAddress.DOOR_NO");
            sdpmsphash.put("OrgStreet", "AaaPostalAddress.STREET");
            sdpmsphash.put("OrgZipCode", "AaaPostalAddress.POSTALCODE");
            //for jobsheet
            sdpmsphash.put("RequestId", "WorkOrder.WORKORDERID");
            sdpmsphash.put("Title", "WorkOrder.TITLE");
            sdpmsphash.put("AccountManager", "SalesRep.FIRST_NAME");
        }
        // Names not in this map, such as base request fields, keep the superclass mapping.
        if (sdpmsphash.containsKey(optionType)) {
            return (String) sdpmsphash.get(optionType);
        } else {
            return super.getColumnForOption(optionType);
        }
    }
    /**
     * Consumes a leading "AccountName" in str and resolves it with module "Contract", the module
     * for which getColumnForOption(String, String) maps AccountName to AccountDefinition.ORG_NAME.
     * Returns false without appending when str does not start with that name.
     */
    public boolean parseContractDetails(String str,StringBuffer sb, DataObject dObject) throws Exception {
        String temp = null;
        if (str.startsWith("AccountName")) {
            int i = "AccountName".length();
            temp = this.getParsedString(dObject, str.substring(0, i), "Contract");
            sb.append(temp);
            // Passes the length of "AccountName" (11), which marks where the placeholder name ends
            // inside str.
            appendIfNeeded(str, i, sb);
            return true;
        }
        return false;
    }
    @Override
    public String getColumnForOption(String optionType, String module) {
        String accountName = null;
        if (module.equals("Contract")) {
            accountName = "AccountDefinition.ORG_NAME";
            if ("AccountName".equals(optionType)) {
                logger.log(Level.INFO, accountName);
                return accountName;
            }
        }
        return super.getColumnForOption(optionType, module);
    }

    @Override
    public String getParsedString(DataObject dObject, String str) throws Exception {
        // The request is taken from MSPThreadLocal's map. When nothing is stored under that key
        // for the current thread, it is null and no encoding happens.
        HttpServletRequest mspReq = (HttpServletRequest) MSPThreadLocal.get().get("15");
        String parsedString = null;
        if (str.equals("AccountName")) {
            parsedString = AccountUtil.getInstance().getAccountNameFromDO(dObject);
        } else {
            parsedString = super.getParsedString(dObject, str);
        }

        // In job sheet print mode, values are HTML-encoded except Description, Resolution and
        // names starting with UDF_CHAR, which are returned unencoded.
        if (mspReq != null && "jobSheetPrintWO".equals(mspReq.getParameter("woMode")) && !"Description".equals(str) && !"Resolution".equals(str) && !str.startsWith("UDF_CHAR")) {
            return XSSEncoder.getInstance().encodeHTML(parsedString);
        }
        return parsedString;
    }

    @Override
    protected void getAppenedString(String str, StringBuffer sb, DataObject dObject, boolean isConversation, Long passedKey, Long userID, String notifyType,JSONObject additionalDetailsJSON) throws Exception {

        boolean MSPcolumn = false;
        boolean isJobSheetPreview = false;
        String columns[] = null;
        String temp = null;
        Properties jobsheetSampleData = null;

        if ("Request".equals(notifyType)) {
            // Request notifications skip all the edition-specific matching below. notifyType is
            // passed on as null.
            super.getAppenedString(str, sb, dObject, isConversation, passedKey, userID, null, additionalDetailsJSON);
            return;
        } else if(notifyType != null){
            switch (notifyType) {
                case "Users":
                    columns = userColumns;
                    break;
                case "Account":
                    columns = accountColumns;
                    break;
                case "MSPOrg":
                    columns = orgColumns;
                    break;
                // The job sheet preview fills placeholders from a sample properties file instead
                // of from the DataObject.
                case "JobSheetSampleData":
                    columns = jobSheetColumns;
                    isJobSheetPreview = true;
                    StringBuffer path = new StringBuffer(System.getProperty("jboss.home.dir"));
                    // The file path is
                    // <jboss.home.dir>/server/default/conf/JobSheetSampleData.properties, built
                    // with the platform file separator.
                    path.append(File.separator).append("server").append(File.separator).append("default").append(File.separator).append("conf").append(File.separator).append("JobSheetSampleData.properties");
                    FileInputStream fileStream = null;
                    try {
                        fileStream = new FileInputStream(path.toString());
                        jobsheetSampleData = new Properties();
                        jobsheetSampleData.load(fileStream);
                    } catch (Exception e) {
                        e.printStackTrace();
                        // fall back to the billing columns when the sample data cannot be read
                        columns = billingColumns;
                        // If the file cannot be read, the preview flag is cleared so the billing
                        // columns resolve against the DataObject like an ordinary notification.
                        isJobSheetPreview = false;
                    } finally {
                        if (fileStream != null) {
                            // The stream is closed on both success and failure, and an exception
                            // from close propagates to the caller.
                            fileStream.close();
                        }
                    }
                    break;
                default:
                    columns = billingColumns;
                    break;
            }
        } else{
            columns = billingColumns;
        }
            // The first matching prefix wins and the loop stops. The ServerAliasURL check sits
            // inside the loop, so it is tested on the first pass whatever the column list holds.
            for (String columnname : columns) {
                if (str.startsWith("ServerAliasURL")) {
                    // ServerAliasURL is resolved from the DataObject through the MSP help desk
                    // notification util rather than from a column.
                    temp = MSPHdNotificationUtil.getInstance().getWebURL(dObject);
                    logger.log(Level.FINE, "ServerAliasURL : {0}", temp);
                    sb.append(temp);
                    int i = "ServerAliasURL".length();
                    appendIfNeeded(str, i, sb);
                    MSPcolumn = true;
                    break;
                } else if (str.startsWith(columnname)) {
                    // Example: str "StartDate is near" with billingColumns matches "StartDate".
                    // The value comes from getParsedString(dObject, "StartDate") and the length 9
                    // passed on marks where the name ends.
                    int i = columnname.length();
                    if(isJobSheetPreview){
                        // In preview mode the value is the sample property of the same name. A
                        // missing property gives null, which StringBuffer.append writes as "null".
                        temp = jobsheetSampleData.getProperty(columnname);
                    } else{
                        temp = this.getParsedString(dObject, columnname);
                    }
                    sb.append(temp);
                    appendIfNeeded(str, i, sb);
                    MSPcolumn = true;
                    break;
                }
            }
        // In preview mode, UDF and additional-field placeholders are marked handled without
        // appending anything. They produce no output and never reach the superclass.
        if(notifyType != null && notifyType.equals("JobSheetSampleData") && (str.contains("UDF_") || str.contains("AccountAdditionalFields") || str.contains("MSPOrgField"))){
            MSPcolumn = true;
        }
        // The additional-field form is "Prefix#column#rest". The value is always read from the
        // AccountAdditionalFields table, whether the prefix is AccountAdditionalFields,
        // MSPOrgField or SubAccFields.
        if(notifyType != null && ((notifyType.equals("Account") && str.startsWith("AccountAdditionalFields")) || (notifyType.equals("MSPOrg") && str.startsWith("MSPOrgField")) || (notifyType.equals("SubAccount") && str.startsWith("SubAccFields")))){
            String column[] = str.split("#");
            temp = getValue(dObject, "AccountAdditionalFields." + column[1]);
            sb.append(temp);
            // Example: "AccountAdditionalFields#UDF_CHAR1# more" splits into
            // "AccountAdditionalFields" (23) and "UDF_CHAR1" (9). Adding 2 for the two "#" signs
            // gives 34, the end of the placeholder.
            appendIfNeeded(str, column[0].length() + column[1].length() + 2, sb);
            MSPcolumn = true;
        }
        // User additional fields follow the same "Prefix#column#" form and read from the
        // UserAdditionalFields table.
        if(notifyType != null && notifyType.equals("Users") && str.startsWith("UserAdditionalFields")){
            String column[] = str.split("#");
            temp = getValue(dObject, "UserAdditionalFields." + column[1]);
            sb.append(temp);
            appendIfNeeded(str, column[0].length() + column[1].length() + 2, sb);
            MSPcolumn = true;
        }
        // For MSPOrg, OrgLogo expands to a fixed image tag. The 7 passed on is the length of
        // "OrgLogo".
        if(notifyType != null && notifyType.equals("MSPOrg") && str.startsWith("OrgLogo")){
            temp = "<img src =\'/custom/customimages/CompanyLogo.gif\' width=\'120\' height=\'40\'/>";
            sb.append(temp);
            appendIfNeeded(str, 7, sb);
            MSPcolumn = true;
        }
        // AccountManager is resolved for every type that reaches this point. getColumnForOption
        // maps it to SalesRep.FIRST_NAME.
        if (str.startsWith("AccountManager")) {
            int i = "AccountManager".length();
            temp = this.getParsedString(dObject, str.substring(0, i));
            sb.append(temp);
            appendIfNeeded(str, i, sb);
            MSPcolumn = true;
        }
        // With a null notifyType, any other name starting with "Account" is resolved as the bare
        // option "Account", and only those seven characters count as the name. For example,
        // "AccountPhone" yields the "Account" value followed by the handling of "Phone".
        if (notifyType == null && str.startsWith("Account") && !str.startsWith("AccountName") && !str.startsWith("AccountManager")) {
            int i = "Account".length();
            temp = this.getParsedString(dObject, str.substring(0, i));
            sb.append(temp);
            appendIfNeeded(str, i, sb);
            MSPcolumn = true;
        }
        // The superclass sees str only when no branch above consumed it, and it receives the
        // original notifyType.
        if (!MSPcolumn) {
            super.getAppenedString(str, sb, dObject, isConversation, passedKey, userID, notifyType, additionalDetailsJSON);
        }
    }

    /**
     * Renders the work log charges in worklogDO as an HTML table with a header row, one row per
     * ChargesTable row and a totals row. It substitutes the table for $TimeEntry (SCP license) or
     * $WorkLog in content. worklogDO must also carry the AaaUser, WorkLogTypeDefinition and
     * WorkLogCharges rows the lookups need.
     */
    public String replaceTimeEntry(String content, DataObject worklogDO, HttpServletRequest request) throws Exception {
        ResourceBundle bnd = ResourcesUtil.getInstance().getResourceBundle(request);
        String techTitle = bnd.getString("sdp.common.technician");
        String workLogTitle = bnd.getString("sdp.requests.common.worklog");
        String workLogTypeTitle = bnd.getString("sdp.requests.common.worklogtype");
        String cost_unit = ServiceDeskUtil.getInstance().getDefaultCurrency();
        // Without a configured default currency, "$" is shown as the cost unit. The masking step
        // below exists because of that symbol.
        cost_unit = cost_unit != null ? cost_unit : "$";
        String tr = "<tr>";
        String finalTimeEntry = "<table cellpadding='5' cellspacing='0' border='0' width='100%'><tr><td valign='bottom' height='40' class='normalbold fsize14 grey666 pb10'>"+ workLogTitle +"</td></tr></table><table cellpadding='5' cellspacing='0' border='0' width='100%' class='lightgrey' style='border:2px solid #eeeeee;'>" + tr + "<td class='tableHeader' width='15%' nowrap='nowrap' >" + techTitle +"</td><td class='tableHeader'  width='20%'>" + bnd.getString("sdp.common.worklogattribute.description") + "</td><td  class='tableHeader'  width='10%'  nowrap='nowrap'>" + workLogTypeTitle + "</td><td  class='tableHeader'  width='20%'  nowrap='nowrap'>" + bnd.getString("sdp.common.worklogattribute.createdtime") + "</td><td class='tableHeader'  width='10%'  nowrap='nowrap' >" + bnd.getString("sdp.requests.viewrequest.timespent") + "</td><td  class='tableHeader'  width='10%'  nowrap='nowrap'>" + bnd.getString("sdp.msp.billable") + "</td><td  class='tableHeader'  width='10%'  nowrap='nowrap'>" + bnd.getString("sdp.timeentry.totalcharges") + " (" + cost_unit + ")" + "</td></tr>";

        // Zero ChargesTable rows produce a single "No Entries" row and no totals.
        int rowCount = worklogDO.size("ChargesTable");
        if (rowCount > 0) {
            ArrayList tableList = (ArrayList) worklogDO.getTableNames();
            Iterator chargesTableItr = worklogDO.getRows("ChargesTable");
            Row chargesRow = null;
            Long chargeID = null;
            Long techID = null;
            Long worklogTypeID = null;
            Long workOrderID = null;
            String technician = null;
            String description = null;
            String worklogType = null;
            String timeSpent = null;
            String createdTime = null;
            String billable = null;
            String totalCharges = null;
            Double totalCost = 0.0;
            Long totalTime = 0l;
            Object key = null;
            Object value = null;

            while (chargesTableItr.hasNext()) {
                chargesRow = (Row) chargesTableItr.next();
                chargeID = (Long) chargesRow.get("CHARGEID");
                techID = (Long) chargesRow.get("TECHNICIANID");
                // The technician name is looked up among the AaaUser rows of the same DataObject
                // by USER_ID, not with a separate query.
                technician = (String) worklogDO.getValue("AaaUser", "FIRST_NAME", new Criteria(Column.getColumn("AaaUser", "USER_ID"), techID, Criteria.EQUAL));
                description = (String) chargesRow.get("DESCRIPTION");
                // Empty or null descriptions are shown as "-", and so are charges without a work
                // log type.
                if (description == null || description.equals("")) {
                    description = "-";
                }
                if (chargesRow.get("WORKLOGTYPEID") == null) {
                    worklogType = "-";
                } else {
                    worklogTypeID = (Long) chargesRow.get("WORKLOGTYPEID");
                    worklogType = (String) worklogDO.getValue("WorkLogTypeDefinition", "NAME", new Criteria(Column.getColumn("WorkLogTypeDefinition", "WORKLOGTYPEID"), worklogTypeID, Criteria.EQUAL));
                }
                // The time from the WorkLogCharges row for this charge is preferred. The charge
                // row's own TIMESPENT is the fallback. Both are in milliseconds and are added to
                // the running total.
                Long time = (Long) worklogDO.getValue("WorkLogCharges", "TIMESPENT", new Criteria(Column.getColumn("WorkLogCharges", "REQUESTCHARGEID"), chargeID, Criteria.EQUAL));
                if (time == null) {
                    time = (Long) chargesRow.get("TIMESPENT");
                }
                totalTime += time;
                // Example: 5,400,000 ms gives 5,400,000 / 3,600,000 = 1 hour and (5,400,000 /
                // 60,000) % 60 = 30 minutes, shown as "1 Hrs 30 Min".
                timeSpent = (time / (60 * 60 * 1000)) + " Hrs " + ((time / (60 * 1000)) % 60) + " Min";
                createdTime = ServiceDeskUtil.getTimeAsString(ServiceDeskUtil.getInstance().getUserId(), (Long)chargesRow.get("CREATEDTIME"), "N/A");
                workOrderID = (Long) worklogDO.getValue("WorkOrderToCharge", "WORKORDERID", new Criteria(Column.getColumn("WorkOrderToCharge", "CHARGEID"), chargeID, Criteria.EQUAL));
                // The billable label comes from MSPBillingUtil's check on the charge ID.
                if (MSPBillingUtil.getInstance().isBillableWorkLog(chargeID) == false) {
                    billable = "Non Billable";
                } else {
                    billable = "billable";
                }
                logger.info("totalCharges = " + chargesRow.get("TOTAL_CHARGE").toString());
                // TOTAL_CHARGE is shown in its stored string form and also parsed as a double into
                // totalCost.
                totalCharges = chargesRow.get("TOTAL_CHARGE").toString();
                totalCost = totalCost + (Double.parseDouble(totalCharges));
                // Technician, description and work log type are HTML-encoded. The description is
                // first reduced to plain text from any HTML.
                finalTimeEntry = finalTimeEntry + ("<tr class='whitebg'><td class='bbotgrey'> " + XSSEncoder.getInstance().encodeHTML(technician) + "</td><td class='bbotgrey'>" + XSSEncoder.getInstance().encodeHTML(HtmlParser.getInstance().getPlainTextFromHtml(description)) + "</td><td class='bbotgrey'>" + XSSEncoder.getInstance().encodeHTML(worklogType) + "</td><td class='bbotgrey'>" + createdTime + "</td><td class='bbotgrey'>" + timeSpent + "</td><td class='bbotgrey'>" + billable + "</td><td align='right' class='bbotgrey'>" + totalCharges + "</td></tr>");
            }
            String tr1 = "<tr>";
            // The totals row uses the same hour and minute split as each row, applied to the
            // summed totalTime.
            finalTimeEntry = finalTimeEntry + ("" + tr1 + "<td colspan='4' align='right' class='normalbold'>Total Time:</td><td  align='right' class='normalbold'>" + ((totalTime / (60 * 60 * 1000))) + " Hrs " + ((totalTime / (60 * 1000)) % 60) + " Min</td><td align='right' class='normalbold'>Total Cost:</td><td align='right' class='normalbold'>" + cost_unit + " " + totalCost + "</td></tr>");
        } else {
            String tr2 = "<tr  class='whitebg'>";
            finalTimeEntry = finalTimeEntry + ("" + tr2 + "<td colspan='6' align='center' valign='middle' height='30'>No Entries</td></tr>");
        }
        // String.replaceAll treats "$" in a replacement as a group reference. Every "$" in the
        // table, such as the default currency symbol, is therefore swapped for the marker
        // "##SDPMSP##" before the table is substituted.
        if (finalTimeEntry.contains("$")) {
            finalTimeEntry = finalTimeEntry.replaceAll("\\$", "##SDPMSP##");
        }
        finalTimeEntry = finalTimeEntry + "</table>";
        if(ServiceDeskUtil.isSCPLicense()){
            content = content.replaceAll("\\$TimeEntry", finalTimeEntry);
        } else{
            content = content.replaceAll("\\$WorkLog", finalTimeEntry);
        }
        if (content.contains("##SDPMSP##")) {
            // After substitution the marker is turned back into a literal "$". The escaped "\\$"
            // in the replacement stands for a plain dollar sign.
            content = content.replaceAll("##SDPMSP##", "\\$");
        }
        return content;
    }

    /**
     * Supplies MSPHdNotificationUtil as this parser's NotificationUtilInterface implementation.
     */
    protected NotificationUtilInterface getHDNotificationUtilInstance() throws Exception {
        return MSPHdNotificationUtil.getInstance();
    }
    /*For Jobsheet WorkOrder*/
    public String replaceNotes(String content,TreeMap notesMap) throws Exception {
        // Content without $Notes is returned unchanged, so the notes map is never read.
        if(content.indexOf("$Notes") < 0){
            return content;
        }
        // An empty map leaves finalEntry empty, so $Notes is simply removed from the content.
        int mapSize = notesMap.size();
        StringBuffer finalEntry = new StringBuffer();
        String temp= "";
        Properties prop = null;
        if(mapSize > 0)
    	{
                        finalEntry.append("<table cellpadding='5' cellspacing='0' border='0' width='100%'><tr><td valign='bottom' height='40' class='normalbold fsize14 grey666 pb10'>NOTES</td></tr></table><table cellpadding='5' cellspacing='0' border='0' width='100%' class='lightgrey' style='border:2px solid #eeeeee;'>");
                        finalEntry.append("<tr><td class='tableHeader' width='20%' nowrap='nowrap' >User</td><td class='tableHeader'  width='60%'>Description</td><td  class='tableHeader'  width='20%'  nowrap='nowrap'>Date</td></tr>");
    		// TreeMap iterates in ascending key order, so the note rows appear sorted by map key.
    		Set set3 = notesMap.entrySet();
                Iterator it3 = set3.iterator();
                while(it3.hasNext()){
        		Map.Entry entry   = (Map.Entry)it3.next();
        		prop = (Properties)entry.getValue();
                        // Each value is a Properties object with USERNAME, NOTESTEXT and
                        // NOTESDATE. NOTESDATE holds milliseconds as text and is parsed to Long,
                        // so a non-numeric value throws NumberFormatException. The user name and
                        // the plain-text note are HTML-encoded.
                        temp = "<tr><td>"+XSSEncoder.getInstance().encodeHTML((String)prop.get("USERNAME")) +"</td><td>" + XSSEncoder.getInstance().encodeHTML(HtmlParser.getInstance().getPlainTextFromHtml((String)prop.get("NOTESTEXT"))) +"</td><td>"+ ServiceDeskUtil.getTimeAsString(new Long((String)prop.get("NOTESDATE")),"N/A") +"</td></tr>";
        		finalEntry.append(temp);
                }
                 finalEntry = finalEntry.append("</table>");
    	   }
            // quoteReplacement keeps any "$" or "\" in the notes as literal text during
            // replaceAll.
            content = content.replaceAll("\\$Notes",Matcher.quoteReplacement(finalEntry.toString()));
        return content;
    }
    /*For Jobsheet WorkOrder*/
    public String replaceRequesterSign(String content,Hashtable woHash) throws Exception {
        // Returns early only when neither sign-off placeholder appears in the content.
        if(content.indexOf("$Signoff") < 0 && content.indexOf("$SignedBy") < 0){
            return content;
        }
        String finalEntry = "";
    	String signoffSignatureImg= "";
        String signoffRequester= "";
        if(content.indexOf("$Signoff") >= 0){
            // SIGNOFF_SIGNATURE is placed HTML-encoded in the image src. A null value makes
            // $Signoff expand to nothing.
            signoffSignatureImg = (String)woHash.get("SIGNOFF_SIGNATURE");
            if(signoffSignatureImg != null){
                finalEntry = "<div><img src='"+XSSEncoder.getInstance().encodeHTML(signoffSignatureImg)+"' width='107' height='40' /></div>";
            }
            content = content.replaceAll("\\$Signoff",Matcher.quoteReplacement(finalEntry));
        }
         if(content.indexOf("$SignedBy") >= 0){
            // finalEntry is reset so the signature markup built above cannot carry into $SignedBy
            // when no requester name is stored.
            finalEntry = "";
            signoffRequester = (String)woHash.get("SIGNOFF_REQUESTER");
            if(signoffRequester != null){
                finalEntry = "<div>"+XSSEncoder.getInstance().encodeHTML(signoffRequester)+"</div>";
            }
            content = content.replaceAll("\\$SignedBy",Matcher.quoteReplacement(finalEntry));
        }
        return content;
    }
    /*For Jobsheet WorkOrder*/
    public String getMspOrgAddress(String content,String varName,Long orgID) throws Exception {
        // Content without varName is returned unchanged, and nothing is looked up.
        if(content.indexOf(varName) < 0){
            return content;
        }
        POUtil putil = new POUtil();
        String finalEntry = "";
        // A null orgID replaces the placeholder with an empty string.
        if(orgID != null){
            Hashtable org = ServiceDeskUtil.getInstance().getOrganizationDetails(orgID);
            // The address parts are joined with the marker "_Br_", HTML-encoded, and only then
            // turned into <BR>. The address values are escaped while the line breaks stay real
            // tags.
            finalEntry =(String) putil.checkEmptyValue(putil.getOrgAddress(org, "_Br_"));
            finalEntry = XSSEncoder.getInstance().encodeHTML(finalEntry);
            finalEntry = finalEntry.replaceAll("_Br_", "<BR>");
        }
        // varName is placed into the pattern after an escaped "$", and quoteReplacement keeps the
        // address text literal.
        content = content.replaceAll("\\$"+varName,Matcher.quoteReplacement(finalEntry));

        return content;
    }

    /**
     * Expands the AccountAutoAssociation_Notify subject and body from json, then mails them to the
     * users behind the escalation ID configured under AutoAssignNotification. Returns true when
     * the mail is sent or when there is no recipient, and false when sending or any other step
     * throws.
     */
    public boolean notifyRequesterAccountAutoAssociation(JSONObject json) throws Exception {
        String notificationType = "AccountAutoAssociation_Notify";
        String title = getSubjectConfiguration(notificationType);
        String content = getContentConfiguration(notificationType);
        // An empty password is passed because this notice carries no password placeholder value.
        title = getNotificationStringBasedOnJSON(json, title, "");
        content = getNotificationStringBasedOnJSON(json, content, "");
        Long currentHelpDeskID = MDHThreadLocal.getHelpdesk();
        Object commonNotification = MDHThreadLocal.getAdditionalInfo("isCommonNotification");
        try {
            // For a common notification, the thread's help desk is switched to the default one for
            // the lookups and the send. The finally block puts the original help desk back on
            // every exit path.
            if (commonNotification != null && commonNotification.equals("true")) {
                MDHThreadLocal.setHelpdeskId(MDHSettings.getInstance().getDefaultHelpdeskId());
            }
            String toAddress = null;
            String escalatedTo = (String) ServiceDeskUtil.getInstance().getGlobalConfigParamValue("AutoAssignNotification", "ESCALATETOID");
            logger.log(Level.FINE, "calling escalation ID {0}", escalatedTo);
            Long escToID = null;
            if (escalatedTo != null) {
                // A non-numeric configured value makes new Long throw. The outer catch turns that
                // into a false return, and the help desk is still restored.
                escToID = new Long(escalatedTo);
            }

            Hashtable hash = MSPNotificationFactory.getInstance().getUsersToNofity(escToID, "E-Mail");
            Enumeration en = hash.keys();
            Long temp = null;
            while (en.hasMoreElements()) {
                temp = (Long) en.nextElement();
                if (toAddress != null) {
                    toAddress = toAddress + "," + (String) hash.get(temp);
                } else {
                    toAddress = (String) hash.get(temp);
                }
            }
            logger.log(Level.FINE, "toAddress" + toAddress);
            // With no addresses nothing is sent and the method still returns true.
            if (toAddress != null && !"".equals(toAddress)) {
                String messageID;
                try {
                    if (ServiceDeskUtil.getInstance().isHtmlEnabledForNotification()) {
                        // HTML or plain mail is chosen from the global notification setting. The
                        // returned message ID is stored with the subject, body and recipients.
                        messageID = MSPNotificationFactory.getInstance().sendMailNotificationAsHtml(toAddress, title, content, null);
                    } else {
                        messageID = MSPNotificationFactory.getInstance().sendMailNotification(toAddress, title, content);
                    }
                    MSPNotificationFactory.getInstance().populateNotificationTable(Long.valueOf(1L), null, title, content, "", messageID, toAddress);
                } catch (ServiceDeskException e) {
                    String msg = "Exception while trying to send notification for requester account auto association to email ids " + toAddress;
                    logger.log(Level.SEVERE, msg, e);
                    ServiceDeskUtil.getInstance().populateErrorLog("Admin", msg + " " + e.getMessage(), "");
                    return false;
                }
                logger.log(Level.FINE, "MessageID of the mail notification sent to the users with email {0} is {1}", new String[]{toAddress, messageID});
            }
            return true;
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while sending requester account auto association email to technician. {0}", e);
            return false;
        } finally {
            if (commonNotification != null && commonNotification.equals("true")) {
                MDHThreadLocal.setHelpdeskId(currentHelpDeskID);
            }
        }
    }

    @Override
    public String getNotificationStringBasedOnJSON(JSONObject userJSON,String notifString,String password) throws Exception{
        notifString = super.getNotificationStringBasedOnJSON(userJSON, notifString, password);
        // Account expansion runs only when one of the five account placeholders is present and the
        // JSON has a non-null account. $SalesRep is therefore expanded only when one of those five
        // also appears in the text.
        if((notifString.contains("$AccountName") || notifString.contains("$AccountEmail") || notifString.contains("$AccountPhone") || notifString.contains("$AccountFax") || notifString.contains("$AccountURL")) && userJSON.has("account") && !userJSON.isNull("account")){
            Long accID = null; 
            JSONObject accJSON = userJSON.getJSONObject("account");
            // Without an "id" in the account JSON, accID stays null and no account placeholder is
            // replaced.
            if(accJSON.has("id")){
                accID = accJSON.getLong("id");
            }
            if(accID != null){
                accJSON = AccountUtil.getInstance().getAccountDetailsAsJSON(accID);
                if(accJSON.has("name")){
                    // Pattern and replacement are both quoted, so "$" and "\" in the value stay literal.
                    notifString = notifString.replaceAll(Pattern.quote("$AccountName"),Matcher.quoteReplacement(accJSON.getString("name")));
                }
                if(accJSON.has("emailid") && notifString.contains("$AccountEmail")){
                    String email = accJSON.getString("emailid");
                    // A missing value can come back as the text "null". It is shown as empty, and
                    // the same rule applies to fax, URL, phone and sales rep below.
                    if(email == null || "null".equals(email)){
                        email = "";
                    } 
                    notifString = notifString.replaceAll(Pattern.quote("$AccountEmail"),Matcher.quoteReplacement(email));
                } 
                if(accJSON.has("fax") && notifString.contains("$AccountFax")){
                    String fax = accJSON.getString("fax");
                    if(fax == null || "null".equals(fax)){
                        fax = "";
                    }
                    notifString = notifString.replaceAll(Pattern.quote("$AccountFax"),Matcher.quoteReplacement(fax));
                }
                if(accJSON.has("weburl") && notifString.contains("$AccountURL")){
                    String weburl = accJSON.getString("weburl");
                    if(weburl == null || "null".equals(weburl)){
                        weburl = "";
                    }
                    notifString = notifString.replaceAll(Pattern.quote("$AccountURL"),Matcher.quoteReplacement(weburl));
                }
                if(accJSON.has("landline") && notifString.contains("$AccountPhone")){
                    String phone = accJSON.getString("landline");
                    if(phone == null || "null".equals(phone)){
                        phone = "";
                    }
                    notifString = notifString.replaceAll(Pattern.quote("$AccountPhone"),Matcher.quoteReplacement(phone));
                }
                // $SalesRep takes the name of the account_manager object in the fetched account
                // details.
                if(accJSON.has("account_manager") && notifString.contains("$SalesRep")){
                    JSONObject salesRepJSON = accJSON.getJSONObject("account_manager");
                    if(salesRepJSON != null){
                        String salesRep = salesRepJSON.getString("name");
                        if(salesRep == null || "null".equals(salesRep)){
                            salesRep = "";
                        }
                        notifString = notifString.replaceAll(Pattern.quote("$SalesRep"),Matcher.quoteReplacement(salesRep));
                    }
                }
            }
        }
        return notifString;
    }

    /*Inserts the configured email separator (sender, date, To/Cc addresses) before $Description for req reply/add conversation/req forward*/
    @Override
    public String getNotificationString(DataObject dObject, String notifString, boolean isConversation, Long userID, String notifyType) throws Exception {
        // A null notifString gives index -1, so the separator step is skipped and null goes to the
        // superclass.
        int index = notifString != null ? notifString.indexOf("$Description") : -1;
        String emailSeparatorEnabled = GlobalConfigUtil.getInstance().getGlobalConfigValue("ISENABLED", "Email_Separator");
        // The separator is inserted only when $Description is present, the Email_Separator setting
        // is "true", and the type is a reply, a conversation or a forward.
        if ((index != -1) && (emailSeparatorEnabled != null) && (emailSeparatorEnabled.equals("true")) && ((notifyType != null) && (notifyType.equals("REQREPLY") || notifyType.equals("ADDCONVERSATION") || notifyType.equals("REQFORWARD")))) {
            String separatorString = GlobalConfigUtil.getInstance().getGlobalConfigValue("ReqReplySeparator", "Email_Separator");
            // Forwards use their own separator template in place of the reply one.
            if (notifyType.equals("REQFORWARD")) {
                separatorString = GlobalConfigUtil.getInstance().getGlobalConfigValue("ReqForwardSeparator", "Email_Separator");
            }
            // The requester address is resolved through the base parser's shared instance, not
            // through this object. The Notification branch below replaces it with the sender's
            // address.
            String mailAddress = NotificationStringParser.getInstance().getValue(dObject, NotificationStringParser.getInstance().getColumnForOption("RequesterMail"));
            if (isConversation) {
                // For a conversation, $CreatedDate takes the conversation's creation date, and
                // To/Cc come from the conversation's recipients by CONVERSATIONID.
                String conversationtime = NotificationStringParser.getInstance().getValue(dObject,NotificationStringParser.getInstance().getColumnForOption("ConversationCreatedDate"));
                separatorString = separatorString.replace("$CreatedDate", conversationtime);
                Long convID = (Long)dObject.getFirstValue("Conversation", "CONVERSATIONID");
                // Here and in the Notification branch the patterns include a trailing space, so
                // the space after each placeholder is removed along with it. The work order branch
                // replaces the bare names.
                separatorString = separatorString.replace("$ToAddress ", MSPNotificationUtil.getInstance().getRecipientsAddress("conversationrecipients","TO","CONVERSATIONID",convID));
                separatorString = separatorString.replace("$CcAddress ", MSPNotificationUtil.getInstance().getRecipientsAddress("conversationrecipients","CC","CONVERSATIONID",convID));
            } else if(dObject.containsTable("Notification")){
                Object datetime = dObject.getFirstValue("Notification", "NOTIFICATIONDATE"); 
                Long userid = (Long)dObject.getFirstValue("Notification", "SENDERID"); 
                Long notifyID = (Long)dObject.getFirstValue("Notification", "NOTIFICATIONID"); 
                mailAddress = ServiceDeskUtil.getInstance().getUserEMailID(userid);
                separatorString = separatorString.replace("$RequesterName", ServiceDeskUtil.getInstance().getUserName(userid));
                String notificationtime = ServiceDeskUtil.getTimeAsString(ServiceDeskUtil.getInstance().getUserId(), (Long)datetime, "N/A");
                separatorString = separatorString.replace("$CreatedDate", notificationtime);
                separatorString = separatorString.replace("$ToAddress ", MSPNotificationUtil.getInstance().getRecipientsAddress("notification_recipients","TO","NOTIFICATIONID",notifyID));
                separatorString = separatorString.replace("$CcAddress ", MSPNotificationUtil.getInstance().getRecipientsAddress("notification_recipients","CC","NOTIFICATIONID",notifyID));
            } else {
                // For a plain request, only To and Cc are filled here from the work order's
                // recipients. $CreatedDate and $RequesterName stay in the text for the superclass
                // pass.
                Long woID = (Long)dObject.getFirstValue("WorkOrder", "WORKORDERID");
                separatorString = separatorString.replace("$ToAddress", MSPNotificationUtil.getInstance().getRecipientsAddress("workorder_recipients","TO","WORKORDERID",woID));
                separatorString = separatorString.replace("$CcAddress", MSPNotificationUtil.getInstance().getRecipientsAddress("workorder_recipients","CC","WORKORDERID",woID));
            }
            if (separatorString.contains("$RequesterMail")) {
                if (mailAddress != null && !"".equals(mailAddress)) {
                    mailAddress = "&lt;" + mailAddress + "&gt;";
                } else {
                    mailAddress = "";
                }
                separatorString = separatorString.replace("$RequesterMail", mailAddress);
            }
            // The separator goes immediately before $Description. For example, "Hi $Description"
            // becomes "Hi " + separator + "$Description", so the description still expands
            // afterwards.
            notifString = notifString.substring(0, index) + separatorString + notifString.substring(index, notifString.length());
            // Unless the DataObject holds a Notification or Conversation table, the type is
            // cleared so the superclass receives null.
            if(!(dObject.containsTable("Notification") || dObject.containsTable("Conversation"))){
                notifyType = null;
            }
        } 
        // Every path ends in the superclass expansion, with or without the inserted separator.
        return super.getNotificationString(dObject, notifString, isConversation, userID, notifyType);
    }
}

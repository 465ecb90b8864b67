/*
 * Fills notification, contract and job sheet templates for the managed-service desk by replacing
 * $-style placeholders with account, organization, contract, technician and requester values,
 * extending the base NotificationStringParser. getOptionsForType lists the placeholders and labels
 * a template editor can offer. getAppenedString is called by the base parser for each placeholder:
 * it picks a column list by notification type, resolves the first matching name through
 * getParsedString, getValue and getColumnForOption, and otherwise hands the text back to the base
 * class. Separate replace methods build HTML for work logs, notes, signatures and organization
 * addresses and substitute it into already parsed content. notifyRequesterAccountAutoAssociation
 * fills the auto-association template from a user JSON and mails it to the configured escalation
 * recipients.
 */
package com.adventnet.servicedesk.notification;

import com.adventnet.mspdesk.setup.util.JobSheetUtil;
import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.mspdesk.util.MSPBillingUtil;
import com.adventnet.mspdesk.util.MSPDeskUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.helpdesk.util.MSPHdNotificationUtil;
import com.adventnet.servicedesk.notification.util.MSPNotificationFactory;
import com.adventnet.servicedesk.notification.util.NotificationStringParser;
import com.adventnet.servicedesk.purchase.util.POUtil;
import com.adventnet.servicedesk.util.NotificationUtilInterface;
import com.adventnet.servicedesk.utils.MSPThreadLocal;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.utils.MSPWorklogUtil;
import com.calvodex.sdpod.v3api.utils.account.AccountAPIUtil;
import com.calvodex.servicedesk.common.util.CommonUtil;
import com.calvodex.servicedesk.security.XSSEncoder;
import com.calvodex.servicedesk.utils.FeatureConfigurator;
import com.calvodex.servicedesk.utils.HtmlParser;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Arrays;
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

import org.json.JSONArray;
import org.json.JSONObject;

public class MSPNotificationStringParser extends NotificationStringParser {

    static private Logger logger = Logger.getLogger(MSPNotificationStringParser.class.getName());

    static public MSPNotificationStringParser mspStringParser = null;
    /**
     * Placeholder names matched as text prefixes in getAppenedString. It is the fallback list when
     * the notification type is null or unknown, or when the job sheet sample data cannot be
     * loaded.
     */
    public static String[] billingColumns = {"AccountName", "ServicePlanName", "StartDate", "ExpiryDate", "BillingDate", "Currency", "UsageNotifyLimit", "ContractName", "ContractNumber"};
    /**
     * Column list for the Users notification type in getAppenedString; each name is both the
     * placeholder text and the option passed to getParsedString.
     */
    private static String[] userColumns = {"ReqTitle", "TechTitle", "TechMobile", "TechMail", "TechPhone"};
    /**
     * Column list for the Account notification type, matched by prefix in array order.
     */
    private static String[] accountColumns = {"AccountName", "AccountURL", "AccountEmail", "AccountFax", "AccountPhone", "DoorNo", "Street", "LandMark", "City", "State", "Country", "ZipCode"};
    /**
     * Column list for the MSPOrg notification type; OrgLogo is handled separately in
     * getAppenedString.
     */
    private static String[] orgColumns = {"OrgName", "OrgDoorNo", "OrgStreet", "OrgLandMark", "OrgCity", "OrgState", "OrgCountry", "OrgZipCode", "OrgEmail", "OrgPhone", "OrgFax", "OrgUrl"};
    /**
     * Every placeholder a job sheet preview can show. With the JobSheetSampleData type, each
     * matched name is looked up as a key in JobSheetSampleData.properties instead of in the data
     * object, so this list and that file's keys have to agree.
     */
    private static String[] jobSheetColumns =
            {"ProductName", "Category", "CreatedDate"
                ,"Description","DueByDate","Group"
                ,"Item", "Level", "Mode"
                ,"Priority","RequestId", "RequestLink"
                ,"Resolution","DueResponseTime"
                ,"SLAName", "Status", "SubCategory"
                ,"Title","WorkLog"
                //Account
                ,"AccountName", "AccountURL", "AccountEmail"
                ,"AccountFax", "AccountPhone", "DoorNo"
                ,"Street", "LandMark", "City"
                ,"State", "Country", "ZipCode"
                //MSPOrg
                ,"OrgName", "OrgDoorNo", "OrgStreet"
                ,"OrgLandMark", "OrgCity", "OrgState"
                ,"OrgCountry", "OrgZipCode", "OrgEmail"
                ,"OrgPhone", "OrgFax", "OrgUrl", "OrgLogo"
                //Technician 
                ,"Technician","TechTitle", "TechMobile", "TechMail","TechPhone"
                //Contract 
                ,"ServicePlanName", "StartDate", "ExpiryDate"
                ,"BillingDate", "Currency", "UsageNotifyLimit"
                //Site
                ,"siteAddress", "siteCity"
                ,"siteDescription", "Site"
                ,"sitePostalcode"
                //Requester
                ,"ReqTitle", "RequesterMail","RequesterMobile", "RequesterName", "RequesterPhone"
            };

    /**
     * Holder idiom: the JVM runs this static block once, on the first access from getInstance, so
     * the instance is created lazily and only once. The class configured under NOTIFY_STRINGPARSER
     * is used when ServiceDeskUtil supplies one, and this class otherwise; if the lookup throws,
     * the error is logged and instance stays null.
     */
    private static class ObjectHolder {

        public static MSPNotificationStringParser instance;

        static {
            try {
                ServiceDeskUtil.getInstance();
                instance = (MSPNotificationStringParser) ServiceDeskUtil.getUtilClassInstance("NOTIFY_STRINGPARSER", null);
                if (instance == null) {
                    instance = new MSPNotificationStringParser();
                }
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Unable to instantiate class for MSPNotificationStringParser:", e);
            }
        }
    }

    /**
     * Returns the holder's instance, which is null if creation failed in the holder's static
     * block.
     */
    public synchronized static MSPNotificationStringParser getInstance() throws Exception {
        return MSPNotificationStringParser.ObjectHolder.instance;
    }

    /**
     * Builds the placeholder-to-label map offered for a template of the given type, with labels
     * taken from the request's resource bundle. A type not handled here leaves the map empty and
     * falls through to the base implementation.
     */
    @Override
    public ArrayList getOptionsForType(HttpServletRequest request, String notifType, boolean isSubject) throws Exception {
        ResourceBundle bnd = ResourcesUtil.getInstance().getResourceBundle(request);
        HashMap map = new HashMap();
        String[] options = null;
        String[] values = null;
        Vector udf_fields = null; // data
        Vector udf_aliasname = null;
        Vector udf_columns = null;
        // Contract pre and post, usage-limit and job sheet plan templates share the contract
        // fields; only usage-limit adds the notify limit field.
        if ("Acc_Cont_Pre_Notify".equals(notifType) || "Acc_Cont_Post_Notify".equals(notifType) || "Usage_Limit_Notify".equals(notifType) || "JobSheetPlanFields".equals(notifType)) {
            String serverURL = null;
            try {
                // The anchor form is used only when HTML mail is on and the text is a body, not a
                // subject, so subjects keep the bare placeholder.
                if (ServiceDeskUtil.getInstance().isHtmlEnabledForNotification() && (!isSubject)) {
                    serverURL = "<a href='$ServerAliasURL'>$ServerAliasURL</a>";
                } else {
                    serverURL = "$ServerAliasURL";
                }
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Exception while fetching HTML email configuration.", e);
            }
            // Job sheet plan templates get only the contract fields, without the server URL or the
            // account fields from AccountAPIUtil.
            if (!"JobSheetPlanFields".equals(notifType)) {
                map.put(serverURL, bnd.getString("sdp.admin.notificationrules.customize.notify.template.serverurl"));
                AccountAPIUtil.getInstance().includeAccountFieldsInMap(bnd, map, true, true);
            }
            // Under an SCP license the same label is offered under the $SupportPlanName
            // placeholder instead of $ServicePlanName.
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
            if ("Usage_Limit_Notify".equals(notifType)) {
                map.put("$UsageNotifyLimit", bnd.getString("sdp.msp.notificationrules.customize.usagenotifylevel"));
            }
        } else if ("JobSheetAccountFields".equals(notifType)) {
            // options and values are parallel arrays: the label at each index belongs to the
            // placeholder at the same index.
            options = new String[]{"$AccountName", "$AccountURL", "$AccountEmail", "$AccountFax", "$AccountPhone", "$DoorNo", "$Street", "$LandMark", "$City", "$State", "$Country", "$ZipCode", "$AccountAddress"};
            values = new String[]{
                bnd.getString("sdp.requests.common.account"),
                bnd.getString("msp.common.account.url"),
                bnd.getString("msp.report.account.email"),
                bnd.getString("msp.report.account.fax"),
                bnd.getString("msp.report.account.phone"),
                bnd.getString("msp.report.door.no"),
                bnd.getString("msp.report.street"),
                bnd.getString("msp.report.landmark"),
                bnd.getString("sdp.admin.organization.address.city"),
                bnd.getString("sslimport.stateprovince"),
                bnd.getString("sdp.admin.vendor.addvendor.vendordetails.address.country"),
                bnd.getString("msp.common.account.Zipcode"),
                bnd.getString("msp.common.account.address")
            };
            getCommonListForm(options, values, isSubject, map);
            // Index 1 of the returned Vector holds the field labels and index 3 the column names;
            // each pair becomes a $AccountAdditionalFields#column# placeholder.
            udf_fields = AccountUtil.getInstance().getAccAddFieldForBR();
            if (udf_fields != null) {
                udf_aliasname = (Vector) udf_fields.get(1);
                udf_columns = (Vector) udf_fields.get(3);
                getCommonListFormForAdditionalFields("AccountAdditionalFields", udf_columns, udf_aliasname, map);
            }
            // The account manager option appears only when the sales representative feature is
            // enabled.
            if (FeatureConfigurator.IS_SALESREP_ENABLED) {
                map.put("$AccountManager", bnd.getString("accountmanager.label"));
            }
        } else if ("JobSheetRequesterFields".equals(notifType)) {
            ServiceDeskUtil.getInstance();
            // SCP licenses leave $ReqTitle out of the requester options.
            if (ServiceDeskUtil.isSCPLicense()) {
                options = new String[]{"${requester.name}", "${requester.mobile}", "${requester.phone}", "${requester.email_id}"};
            } else {
                options = new String[]{"${requester.name}", "${requester.mobile}", "${requester.phone}", "${requester.email_id}", "$ReqTitle"};
            }
            values = new String[]{
                bnd.getString("sdp.requests.common.reqname"),
                bnd.getString("sdp.admin.notificationrules.customize.notify.template.mobile"),
                bnd.getString("sdp.admin.notificationrules.customize.notify.template.phone"),
                bnd.getString("sdp.admin.notificationrules.customize.notify.template.mail"),
                bnd.getString("sdp.msp.admin.billrule.criteria.jobtitle")
            };
            getCommonListForm(options, values, isSubject, map);
            udf_fields = MSPDeskUtil.getInstance().getCustomModuleFieldsForTemplate("User");
            if (udf_fields != null) {
                udf_aliasname = (Vector) udf_fields.get(1);
                udf_columns = (Vector) udf_fields.get(3);
                getCommonListFormForAdditionalFields("UserAdditionalFields", udf_columns, udf_aliasname, map);
            }
        } else if ("OrganizationFields".equals(notifType)) {
            options = new String[]{"$OrgName", "$OrgDoorNo", "$OrgStreet", "$OrgLandMark", "$OrgCity", "$OrgState", "$OrgCountry", "$OrgZipCode", "$OrgEmail", "$OrgPhone", "$OrgFax", "$OrgUrl", "$OrgLogo", "$OrgAddress"};
            values = new String[]{bnd.getString("sdp.admin.organization.name"), bnd.getString("msp.report.door.no"), bnd.getString("sdp.msp.organization.address.street"), bnd.getString("sdp.msp.landmark"), bnd.getString("sdp.admin.organization.address.city"), bnd.getString("sdp.admin.organization.address.state"), bnd.getString("sdp.admin.vendor.addvendor.vendordetails.address.country"), bnd.getString("sdp.admin.organization.address.postalcode"), bnd.getString("sdp.admin.organization.contactinfo.email"), bnd.getString("sdp.admin.technician.addtechnician.phone"), bnd.getString("sdp.admin.organization.contactinfo.fax"), bnd.getString("sdp.admin.organization.contactinfo.weburl"), bnd.getString("sdp.admin.organization.logo"), bnd.getString("msp.common.organization.address")};
            getCommonListForm(options, values, isSubject, map);

            ServiceDeskUtil.getInstance();
            // Account additional fields are offered for organization templates only under an MSP
            // license, keyed with the MSPOrgField prefix that getAppenedString recognises for the
            // MSPOrg type.
            if (ServiceDeskUtil.isMSPLicense()) {
                udf_fields = AccountUtil.getInstance().getAccAddFieldForBR();
                if (udf_fields != null) {
                    udf_aliasname = (Vector) udf_fields.get(1);
                    udf_columns = (Vector) udf_fields.get(3);
                    getCommonListFormForAdditionalFields("MSPOrgField", udf_columns, udf_aliasname, map);
                }
            }

        } else if ("JobSheetSiteFields".equals(notifType)) {
            options = new String[]{"$Site", "$siteAddress", "$siteDescription", "$siteCity", "$sitePostalcode"};
            values = new String[]{bnd.getString("sdp.common.name"), bnd.getString("sdp.admin.organization.address.address"), bnd.getString("sdp.common.description"), bnd.getString("sdp.admin.organization.address.city"), bnd.getString("msp.common.account.Zipcode")};
            getCommonListForm(options, values, isSubject, map);
        } else if ("JobSheetTechnicianFields".equals(notifType)) {
            options = new String[]{"${technician.name}", "$TechPhone", "$TechMobile", "$TechTitle", "$TechMail"};
            values = new String[]{
                bnd.getString("sdp.requests.common.technician"),
                bnd.getString("sdp.admin.technician.addtechnician.phone"),
                bnd.getString("sdp.admin.technician.addtechnician.mobile"),
                bnd.getString("sdp.msp.admin.billrule.criteria.jobtitle"),
                bnd.getString("ae.cmdb.source.email")};
            getCommonListForm(options, values, isSubject, map);
        } else if (notifType.equals("AccountAutoAssociation_Notify")) {
            // Requester fields plus the account fields from AccountAPIUtil;
            // getNotificationStringBasedOnJSON is what later fills these placeholders.
            options = new String[]{"$RequesterName", "$RequesterMobile", "$RequesterPhone", "$RequesterEmail"};
            values = new String[]{
                bnd.getString("sdp.requests.common.reqname"),
                bnd.getString("sdp.admin.notificationrules.customize.notify.template.mobile"),
                bnd.getString("sdp.admin.notificationrules.customize.notify.template.phone"),
                bnd.getString("sdp.admin.notificationrules.customize.notify.template.mail")
            };
            getCommonListForm(options, values, isSubject, map);
            AccountAPIUtil.getInstance().includeAccountFieldsInMap(bnd, map, true, true);
        }
        // ServiceDeskUtil.getAsArrayList converts the map into the list the caller expects; an
        // empty map means the type was not handled here.
        if (!map.isEmpty()) {
            return (ServiceDeskUtil.getAsArrayList(map));
        }
        return super.getOptionsForType(request, notifType, isSubject);
    }

    /**
     * Adds one entry per additional field, keyed $table#column# with the label as value. For
     * example, table AccountAdditionalFields and column UDF_CHAR1 give
     * $AccountAdditionalFields#UDF_CHAR1#. options and values are read by the same index, so
     * values must be at least as long as options.
     */
    protected void getCommonListFormForAdditionalFields(String tableName, Vector options, Vector values, HashMap map) throws Exception {
        for (int i = 0; i < options.size(); i++) {
            if (tableName.equals(null) || tableName.equals(null)) {
                map.put("$" + options.get(i), values.get(i));
            } else {
                map.put("$" + tableName + "#" + options.get(i) + "#", values.get(i));
            }

        }

    }

    /**
     * Convenience form that passes a null default value.
     */
    public String getValue(final DataObject dObject, final String tableColumn) throws Exception {
        return getValue(dObject, tableColumn, null);
    }

    /**
     * Splits tableColumn at its first dot, so AccountContract.EXPIRYDATE gives table
     * AccountContract and column EXPIRYDATE. A name without a dot is returned unchanged, and a
     * null data object or name gives an empty string. Columns other than the date columns go to
     * the base implementation.
     */
    @Override
    public String getValue(DataObject dObject, String tableColumn, String defaultValue) throws Exception {
        logger.log(Level.FINE, "Table name : ", tableColumn);
        if (dObject != null && tableColumn != null) {
            int index = tableColumn.indexOf(".");
            if (index == -1) {
                return tableColumn;
            }
            final String table = tableColumn.substring(0, index), column = tableColumn.substring(index + 1);
            if (dateColumn(table, column)) {
                if (dObject.containsTable(table)) {
                    // Date columns are cast to Long, so they must hold numeric timestamps. The
                    // billing date comes back as its raw number, the others as a date string for
                    // the current user with N/A as the fallback.
                    Long obj = (Long) dObject.getFirstValue(table, column);
                    if (column.equals("BILLINGDATE")) {
                        return obj.toString();
                    } else {
                        return ServiceDeskUtil.getDateAsString(ServiceDeskUtil.getInstance().getUserId(), obj, "N/A");
                    }
                } else {
                    return "";
                }
            } else {
                return super.getValue(dObject, tableColumn, defaultValue);
            }
        }
        return "";
    }
    /**
     * Column names, matched case-sensitively and regardless of table, that getValue treats as
     * stored Long timestamps.
     */
    private static final List<String> DATECOLUMNS = new ArrayList<String>(Arrays.asList("STARTDATE", "EXPIRYDATE", "BILLINGDATE"));

    /**
     * Returns true only for the column names in DATECOLUMNS, whatever the table.
     */
    private boolean dateColumn(String table, String column) throws Exception {
        if (DATECOLUMNS.contains(column)) {
            return true;
        }
        if (table.equalsIgnoreCase("accountci")) {

        }
        return false;
    }
    /**
     * Option-name to Table.COLUMN map, built once on the first getColumnForOption call and guarded
     * by that method's synchronization.
     */
    private Hashtable sdpmsphash = null;

    @Override
    public synchronized String getColumnForOption(String optionType) {
        if (sdpmsphash == null) {
            sdpmsphash = new Hashtable();
            sdpmsphash.put("AccountName", "AccountDefinition.ORG_NAME");
            sdpmsphash.put("ContractID", "AccountContract.CONTRACTID");
            sdpmsphash.put("StartDate", "AccountContract.STARTDATE");
            sdpmsphash.put("ExpiryDate", "AccountContract.EXPIRYDATE");
            sdpmsphash.put("BillingDate", "AccountContract.BILLINGDATE");
            sdpmsphash.put("Currency", "AccountContract.CURRENCY");
            sdpmsphash.put("ContractName", "AccountContract.CONTRACTNAME");
            sdpmsphash.put("ContractNumber","AccountContract.CONTRACTNO");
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
            sdpmsphash.put("RequestId", "WorkOrder.WORKORDERID");
            sdpmsphash.put("Title", "WorkOrder.TITLE");
            sdpmsphash.put("AccountManager", "SalesRep.FIRST_NAME");

        }
        if (sdpmsphash.containsKey(optionType)) {
            return (String) sdpmsphash.get(optionType);
        } else {
            return super.getColumnForOption(optionType);
        }
    }

    /**
     * Handles text starting with AccountName (11 characters) by resolving it in the Contract
     * module and passing the matched length to appendIfNeeded. Returns false when the text does
     * not start with it, so the caller can try other handlers.
     */
    public boolean parseContractDetails(String text, StringBuffer sb, DataObject dObject) throws Exception {
        String temp = null;
        if (text.startsWith("AccountName")) {
            int i = 11;
            temp = getParsedString(dObject, text.substring(0, i), "Contract");
            sb.append(temp);
            appendIfNeeded(text, i, sb);
            return true;
        }
        return false;
    }

    /**
     * In the Contract module AccountName maps to AccountDefinition.ORG_NAME; every other case
     * defers to the base overload.
     */
    @Override
    public String getColumnForOption(String optionType, String module) {
        if (module.equals("Contract")) {
            String accountName = "AccountDefinition.ORG_NAME";
            if ("AccountName".equals(optionType)) {
                logger.log(Level.INFO, accountName);
                return accountName;
            }
        }
        return super.getColumnForOption(optionType, module);
    }

    /**
     * AccountName is read through AccountUtil from the data object, and every other option uses
     * the base lookup. When the request held in MSPThreadLocal is printing a job sheet (woMode
     * jobSheetPrintWO), the value is HTML-encoded. Description, Resolution and UDF_CHAR fields are
     * the exception and are returned as stored.
     */
    @Override
    public String getParsedString(final DataObject dObject, final String option) throws Exception {
        HttpServletRequest mspReq = ((HttpServletRequest) MSPThreadLocal.get().get("15"));
        String parsedString = null;
        if (option.equals("AccountName")) {
            parsedString = AccountUtil.getInstance().getAccountNameFromDO(dObject);
        } else {
            parsedString = super.getParsedString(dObject, option);
        }
        if ((mspReq != null) && "jobSheetPrintWO".equals(mspReq.getParameter("woMode")) && !"Description".equals(option) && !"Resolution".equals(option) && !(option.startsWith("UDF_CHAR"))) {
            return XSSEncoder.getInstance().encodeHTML(parsedString);
        }
        return parsedString;
    }

    /**
     * Appends the value for one placeholder text (the part after $) to sb. Request notifications
     * go straight to the base parser with a null type. Otherwise MSPcolumn records whether any
     * branch below handled the text, so the base parser runs only when none did.
     */
    @Override
    protected void getAppenedString(String text, StringBuffer sb, final DataObject dObject, final boolean isConversation, final Long passedKey, final Long userID, final String notifyType, JSONObject additionalDetailsJSON) throws Exception {
        boolean MSPcolumn = false;
        boolean isJobSheetPreview = false;
        String temp = null;
        String[] columns = null;
        java.util.Properties jobsheetSampleData = null;
        if ("Request".equals(notifyType)) {
            super.getAppenedString(text, sb, dObject, isConversation, passedKey, userID, null, additionalDetailsJSON);
            return;
        }
        if (notifyType != null) {
            // Users, Account and MSPOrg have their own lists; any other non-null type, and a null
            // type, use billingColumns.
            switch (notifyType) {
                case "Users":
                    columns = MSPNotificationStringParser.userColumns;
                    break;
                case "Account":
                    columns = MSPNotificationStringParser.accountColumns;
                    break;
                case "MSPOrg":
                    columns = MSPNotificationStringParser.orgColumns;
                    break;
                case "JobSheetSampleData":
                    columns = MSPNotificationStringParser.jobSheetColumns;
                    isJobSheetPreview = true;
                    java.io.FileInputStream fileStream = null;
                    // The sample values file is read from server/default/conf under the
                    // jboss.home.dir system property each time a JobSheetSampleData placeholder is
                    // resolved.
                    StringBuffer path = new StringBuffer(System.getProperty("jboss.home.dir"));
                    path.append(File.separator);
                    path.append("server");
                    path.append(File.separator);
                    path.append("default");
                    path.append(File.separator);
                    path.append("conf");
                    path.append(File.separator);
                    path.append("JobSheetSampleData.properties");
                    try {
                        fileStream = new java.io.FileInputStream(path.toString());
                        jobsheetSampleData = new java.util.Properties();
                        jobsheetSampleData.load(fileStream);
                    } catch (Exception e) {
                        e.printStackTrace();
                        // If the file cannot be read, the stack trace is printed and the billing
                        // list is used instead.
                        columns = MSPNotificationStringParser.billingColumns;
                    } finally {
                        if (fileStream != null) {
                            fileStream.close();
                        }
                    }
                    break;
                default:
                    columns = MSPNotificationStringParser.billingColumns;
                    break;
            }
        } else {
            columns = MSPNotificationStringParser.billingColumns;
        }
        for (String columnname : columns) {
            // ServerAliasURL (14 characters) is checked on each pass before the column name, so it
            // wins over every list; the web URL comes from the data object.
            if (text.startsWith("ServerAliasURL")) {
                temp = MSPHdNotificationUtil.getInstance().getWebURL(dObject);
                sb.append(temp);
                int i = 14;
                appendIfNeeded(text, i, sb);
                MSPcolumn = true;
                break;
            } else if (text.startsWith(columnname)) {
                int i = columnname.length();
                if (isJobSheetPreview) {
                    // In preview the value comes from the sample properties under the same name;
                    // getProperty returns null for a key the file lacks.
                    temp = jobsheetSampleData.getProperty(columnname);
                } else {
                    temp = getParsedString(dObject, columnname);
                }
                sb.append(temp);
                appendIfNeeded(text, i, sb);
                MSPcolumn = true;
                break;
            }
        }
        if (notifyType != null && notifyType.equals("JobSheetSampleData") && (text.contains("UDF_") || text.contains("AccountAdditionalFields") || text.contains("MSPOrgField"))) {
            MSPcolumn = true; //this is to skip getValue() from dataobject and filling data from properties file
        }

        // Additional-field placeholders have the form Prefix#column#. Splitting on # gives the
        // column, and the consumed length is both parts plus the two # signs: for
        // AccountAdditionalFields#UDF_CHAR1# that is 23 + 9 + 2 = 34. All three types read from
        // the AccountAdditionalFields table, whatever their prefix.
        if (notifyType != null && ((notifyType.equals("Account") && text.startsWith("AccountAdditionalFields")) || (notifyType.equals("MSPOrg") && text.startsWith("MSPOrgField")) || (notifyType.equals("SubAccount") && text.startsWith("SubAccFields")))) {
            String[] column = text.split("#");
            temp = getValue(dObject, "AccountAdditionalFields." + column[1]);
            sb.append(temp);
            appendIfNeeded(text, column[0].length() + column[1].length() + 2, sb);
            MSPcolumn = true;
        }
        // Same Prefix#column# form for user additional fields, read from the UserAdditionalFields
        // table.
        if (notifyType != null && (notifyType.equals("Users") && text.startsWith("UserAdditionalFields"))) {
            String[] column = text.split("#");
            temp = getValue(dObject, "UserAdditionalFields." + column[1]);
            sb.append(temp);
            appendIfNeeded(text, column[0].length() + column[1].length() + 2, sb);
            MSPcolumn = true;
        }
        // OrgLogo (7 characters) becomes an img tag pointing at the company logo URL, at a fixed
        // 120 by 40 size.
        if (notifyType != null && notifyType.equals("MSPOrg") && text.startsWith("OrgLogo")) {
            temp = "<img src ='" + ServiceDeskUtil.getInstance().getCompanyLogo("getURL") + "' width='120' height='40'/>";
            sb.append(temp);
            appendIfNeeded(text, 7, sb);
            MSPcolumn = true;
        }

        // AccountManager (14 characters) is resolved for any notification type, and
        // getColumnForOption has an entry for it.
        if (text.startsWith("AccountManager")) {
            int i = 14;
            temp = getParsedString(dObject, text.substring(0, i));
            sb.append(temp);
            appendIfNeeded(text, i, sb);
            MSPcolumn = true;
        }

        // With no type, any other text starting with Account resolves only the seven-character
        // name Account and passes length 7 to appendIfNeeded. AccountName and AccountManager are
        // excluded so they keep their own handling.
        if (notifyType == null && text.startsWith("Account") && !text.startsWith("AccountName") && !text.startsWith("AccountManager")) {
            int i = 7;
            temp = getParsedString(dObject, text.substring(0, i));
            sb.append(temp);
            appendIfNeeded(text, i, sb);
            MSPcolumn = true;
        }

        if (!MSPcolumn) {
            super.getAppenedString(text, sb, dObject, isConversation, passedKey, userID, notifyType, additionalDetailsJSON);
        }
    }

    /**
     * Replaces the work log table (the time entry table under SCP) and the total time and cost
     * placeholders in content for one request. Column headings and their order come from the job
     * sheet template's fields, and rows come from getWorklogDetails. A null request uses the
     * default resource bundle.
     */
    public String replaceTimeEntry(Long workorderId, Long jobSheetId, String content, HttpServletRequest request) throws Exception {

        ResourceBundle bnd = (request == null) ? ResourcesUtil.getInstance().getResourceBundle() : ResourcesUtil.getInstance().getResourceBundle(request);
        final String technicianName = (String) bnd.getString("sdp.common.technician");
        final String workLogDesc = (String) bnd.getString("sdp.requests.common.worklog");
        String workLogType = (String) bnd.getString("sdp.requests.common.worklogtype");
        boolean showWLCost = MSPBillingUtil.getInstance().showWLTotalCostInJobSheet();
        String cost_unit = ServiceDeskUtil.getInstance().getDefaultCurrency();
        // Falls back to a dollar sign when no default currency is set.
        cost_unit = (cost_unit != null) ? cost_unit : "$";

        String tr = "<tr>";
        String finalTimeEntry = "<table class='lightgrey' style=\" border:2px solid #eeeeee;font-size:smaller;\" width=\"100%\" border=\"0\" cellpadding=\"3\" cellspacing=\"0\" ><tbody>$table</tbody></table>";
        String tableHeader = "<td class='tableHeader' style=\"border-bottom:1px solid #eeeeee;max-width:300px;white-space:normal;text-align: Left;background:#f6f6f6;\"><span style=\"font-weight: bold;\">$field_name</span><br></td>";
        String table = "<td class='bbotgrey' style=\"max-width:300px;white-space:normal;text-align: Left;\"><span>$field_name</span><br></td>";

        String populateData = "";
        HashMap worklogdetails = getWorklogDetails(workorderId);
        ArrayList workloglist = (ArrayList) worklogdetails.get("workloglist");
        int rowCount = workloglist.size();

        if (rowCount > 0) {
            Iterator workloglistItr = workloglist.iterator();
            // The template variable whose fields are fetched differs by license and matches the
            // TimeEntry or WorkLog placeholder replaced at the end.
            String timeEntryVariable = ServiceDeskUtil.isSCPLicense() ? "$timeentry" : "$worklog";
            JSONObject templatefields = JobSheetUtil.getInstance().getTemplateFields(jobSheetId, timeEntryVariable, true);
            JSONArray fieldsarray = templatefields.getJSONArray("response_data");

            for (Object field : fieldsarray) {
                JSONObject fieldjson = (JSONObject) field;
                String displayName = fieldjson.getString("display_name");
                String fieldName = fieldjson.getString("field");

                // The total_cost column is dropped from both the header and each row when work log
                // cost is hidden in job sheets, so headers and cells stay aligned.
                if ("total_cost".equals(fieldName) && !showWLCost) {
                    continue;
                }
                populateData += StringUtil.getInstance().replaceNotificationVariable(tableHeader, displayName, "field_name");
            }
            populateData = "<tr>" + populateData + "</tr>";
        // Each row writes one cell per template field in header order; a field the work log lacks,
        // or holds as null, shows a dash.
        while (workloglistItr.hasNext()) {
            HashMap worklog = (HashMap) workloglistItr.next();
            populateData = populateData + "<tr>";
                    
                    for(Object field : fieldsarray){
                        JSONObject fieldjson = (JSONObject) field;
                        String fieldName = fieldjson.getString("field");
                        if ("total_cost".equals(fieldName) && !showWLCost) {
                            continue;
                        }else if (worklog.containsKey(fieldName)) {
                            if (worklog.get(fieldName) != null) {
                       populateData+=StringUtil.getInstance().replaceNotificationVariable(table, worklog.get(fieldName), "field_name");
                   } else {
                            populateData+=StringUtil.getInstance().replaceNotificationVariable(table, "-", "field_name");
                        }
                        }else{
                            populateData+=StringUtil.getInstance().replaceNotificationVariable(table, "-", "field_name");
                        }
                    }
                    populateData = populateData + "</tr>";
            }
                }else {
            // With no work logs the table holds a single No Entries row and no header row.
            String tr2 = "<tr  class='whitebg'>";
            populateData += tr2 + "<td colspan='6' align='center' valign='middle' height='30'>No Entries</td></tr>";
        }
        finalTimeEntry = StringUtil.getInstance().replaceNotificationVariable(finalTimeEntry, populateData, "table");
        // Total time is split into whole hours and leftover minutes. For example, 5400000 gives
        // 5400000 / 3600000 = 1 Hrs and (5400000 / 60000) % 60 = 30 Mins, while a null total
        // prints 0 Hrs 0 Mins.
        Long totalTime = (Long) worklogdetails.get("totalTime");
        Double totalCost = (Double) worklogdetails.get("totalCost");
        // time is in milliseconds
        String totaltimestr = (totalTime == null) ? "0 Hrs 0 Mins" : (totalTime / 3600000L) + " Hrs " + ((totalTime / 60000L) % 60L) + " Mins";
        String totalcoststr = "";
        // Cost is shown only when the job sheet setting and both view permissions allow it;
        // otherwise TotalWorkLogCost is replaced with an empty string.
        if (showWLCost && MSPBillingUtil.getInstance().isAllowedToViewTotalCost() && CommonUtil.getInstance().isAllowedToViewCostPerHour()) {
            totalcoststr = cost_unit + " " + ((totalCost == null) ? "0" : totalCost);
        }
        content = StringUtil.getInstance().replaceNotificationVariable(content, totaltimestr, "TotalWorkLogTime");
        content = StringUtil.getInstance().replaceNotificationVariable(content, totalcoststr, "TotalWorkLogCost");
        // The table goes into TimeEntry under SCP and into WorkLog otherwise.
        if (ServiceDeskUtil.isSCPLicense()) {
            content = StringUtil.getInstance().replaceNotificationVariable(content, finalTimeEntry, "TimeEntry");
        } else {
            content = StringUtil.getInstance().replaceNotificationVariable(content, finalTimeEntry, "WorkLog");
        }
        return content;
    }

    /**
     * Fetches the request's work logs through MSPWorklogUtil and turns each entry into a map keyed
     * by the field names the job sheet template uses. Those are technician, description,
     * worklogType, timespent, createdTime, startTime, endTime, billable, total_cost and the UDF
     * keys. It also sums time_spent.value and total_cost over all entries, and empty descriptions
     * and missing types become a dash.
     */
    private HashMap getWorklogDetails(Long workorderId) throws Exception {
        HashMap returnMap = new HashMap();
        Double totalCost = new Double(0);
        Long totalTime = new Long(0);
        JSONArray worklogs = MSPWorklogUtil.getInstance().getWorklogList(workorderId);
        ArrayList workloglist = new ArrayList();
        for (Object worklog : worklogs) {
            JSONObject wlog = (JSONObject) worklog;
            HashMap detailsMap = new HashMap();
            detailsMap.put("technician", wlog.getJSONObject("owner").opt("name"));
            String desc = wlog.optString("description");
            detailsMap.put("description", desc.isEmpty() ? "-" : desc);
            detailsMap.put("worklogType", wlog.optJSONObject("type") == null ? "-" : wlog.optJSONObject("type").opt("name"));
            JSONObject timespentjson = wlog.getJSONObject("time_spent");
            // Summed from the raw value, which replaceTimeEntry treats as milliseconds.
            totalTime += timespentjson.getLong("value");
            detailsMap.put("timespent", timespentjson.get("hours") + " Hrs " + timespentjson.get("minutes") + " Mins");
            detailsMap.put("createdTime", wlog.getJSONObject("created_time").opt("display_value"));
            detailsMap.put("startTime", wlog.getJSONObject("start_time").opt("display_value"));
            detailsMap.put("endTime", wlog.getJSONObject("end_time").opt("display_value"));
            detailsMap.put("billable", wlog.getBoolean("is_billable") ? "Billable" : "Non Billable");
            // Cost is optional per entry; an entry without it adds nothing to the total and leaves
            // total_cost unset, so that cell shows a dash.
            if (wlog.has("total_cost")) {
                totalCost += wlog.getDouble("total_cost");
                detailsMap.put("total_cost", wlog.getDouble("total_cost"));
            }
            JSONObject udfjson = wlog.optJSONObject("udf_fields");
            if (udfjson != null) {
                Iterator udfjsonkeys = udfjson.keys();
                while (udfjsonkeys.hasNext()) {
                    String key = (String) udfjsonkeys.next();
                    Object value = "";
                    // UDF values that are JSON objects contribute their display_value, and JSON
                    // null values become a dash.
                    if (udfjson.get(key) instanceof JSONObject) {
                        value = udfjson.getJSONObject(key).opt("display_value");
                    } else {
                        value = udfjson.get(key);
                    }
                    detailsMap.put(key, (value == JSONObject.NULL) ? "-" : value);
                }
            }
            workloglist.add(detailsMap);
        }
        returnMap.put("workloglist", workloglist);
        returnMap.put("totalCost", totalCost);
        returnMap.put("totalTime", totalTime);
        return returnMap;
    }

    /**
     * Supplies the MSP helpdesk notification util for the base parser to use.
     */
    protected NotificationUtilInterface getHDNotificationUtilInstance() throws Exception {
        NotificationUtilInterface nui = MSPHdNotificationUtil.getInstance();
        return nui;
    }

    /**
     * Replaces each $Notes with an HTML notes table, one row per map entry in the TreeMap's key
     * order; each value is a Properties holding USERNAME, NOTESTEXT and NOTESDATE. Content without
     * $Notes is returned untouched, and an empty map replaces $Notes with an empty string.
     */
    public String replaceNotes(String content, TreeMap notesMap) throws Exception {
        if (content.indexOf("$Notes") < 0) {
            return content;
        }
        int mapSize = notesMap.size();
        StringBuffer finalEntry = new StringBuffer();
        String temp = "";
        if (mapSize > 0) {
            finalEntry.append("<table cellpadding='5' cellspacing='0' border='0' width='100%'><tr><td valign='bottom' height='40' class='normalbold fsize14 grey666 pb10'>NOTES</td></tr></table><table cellpadding='5' cellspacing='0' border='0' width='100%' class='lightgrey' style='border:2px solid #eeeeee;'><tr><td class='tableHeader' width='20%' nowrap='nowrap' >User</td><td class='tableHeader'  width='60%'>Description</td><td  class='tableHeader'  width='20%'  nowrap='nowrap'>Date</td></tr>");
            Set set3 = notesMap.entrySet();
            Iterator it3 = set3.iterator();

            // All this content will be replaced with the $notes string.
            Map.Entry entry = null;
            Properties prop = null;
            while (it3.hasNext()) {
                entry = (Map.Entry) it3.next();
                prop = (Properties) entry.getValue();

                // User name and note text are HTML-encoded, the note text is then reduced to plain
                // text, and NOTESDATE is parsed from its string form into a Long time.
                temp = "<tr><td>" + XSSEncoder.getInstance().encodeHTML((String) prop.get("USERNAME")) + "</td><td>" + HtmlParser.getInstance().getPlainTextFromHtml(XSSEncoder.getInstance().encodeHTML((String) prop.get("NOTESTEXT"))) + "</td><td>" + ServiceDeskUtil.getTimeAsString(new Long((String) prop.get("NOTESDATE")), "N/A") + "</td></tr>";
                finalEntry.append(temp);

            }
            finalEntry = finalEntry.append("</table>");

        }
        // quoteReplacement keeps $ and backslashes inside the generated HTML from being read as
        // group references by replaceAll.
        content = content.replaceAll("\\$Notes", Matcher.quoteReplacement(finalEntry.toString()));
        return content;

    }

    /**
     * Replaces $Signoff with the requester's signature image and $SignedBy with the signer's name,
     * both taken from woHash and HTML-encoded. Content containing neither placeholder is returned
     * as is.
     */
    public String replaceRequesterSign(String content, Hashtable woHash) throws Exception {
        if ((content.indexOf("$Signoff") < 0) && (content.indexOf("$SignedBy") < 0)) {
            return content;
        }
        String finalEntry = "";
        if (content.indexOf("$Signoff") >= 0) {
            String signoffSignatureImg = (String) woHash.get("SIGNOFF_SIGNATURE");
            if (signoffSignatureImg != null) {
                finalEntry = "<div><img src='" + XSSEncoder.getInstance().encodeHTML(signoffSignatureImg) + "' width='107' height='40' /></div>";
            }
            content = content.replaceAll("\\$Signoff", finalEntry);
        }

        if (content.indexOf("$SignedBy") >= 0) {
            String signoffRequester = (String) woHash.get("SIGNOFF_REQUESTER");
            if (signoffRequester != null) {
                finalEntry = "<div>" + XSSEncoder.getInstance().encodeHTML(signoffRequester) + "</div>";
            }
            content = content.replaceAll("\\$SignedBy", finalEntry);
        }
        return content;
    }

    /**
     * varName is passed without its dollar sign and matched with one in front. A null orgID
     * replaces the placeholder with an empty string.
     */
    public String getMspOrgAddress(String content, String varName, Long orgID) throws Exception {
        if (content.indexOf(varName) < 0) {
            return content;
        }
        POUtil putil = new POUtil();

        String finalEntry = "";
        if (orgID != null) {
            Hashtable org = ServiceDeskUtil.getInstance().getOrganizationDetails(orgID);
            // The address is joined with a _Br_ marker, HTML-encoded, and only then turned into BR
            // tags, so the line breaks survive encoding while the address text itself is escaped.
            finalEntry = (String) putil.checkEmptyValue(putil.getOrgAddress(org, "_Br_"));
            finalEntry = XSSEncoder.getInstance().encodeHTML(finalEntry);
            finalEntry = finalEntry.replaceAll("_Br_", "<BR>");
        }
        content = content.replaceAll("\\$" + varName, Matcher.quoteReplacement(finalEntry));

        return content;

    }

    /**
     * Fills the AccountAutoAssociation_Notify subject and body from the user JSON and mails them
     * to the users found for the configured escalation target. Returns false when sending or any
     * other step throws, and true otherwise, including when there are no recipients.
     */
    public boolean notifyRequesterAccountAutoAssociation(JSONObject json) throws Exception {

        String notificationType = "AccountAutoAssociation_Notify";
        String title = getSubjectConfiguration(notificationType);
        String content = getContentConfiguration(notificationType);
        title = getNotificationStringBasedOnJSON(json, title);
        content = getNotificationStringBasedOnJSON(json, content);
        
        Long currentHelpDeskID = MDHThreadLocal.getHelpdesk();
        // For a common notification the helpdesk id is switched to the default helpdesk while
        // settings are read and mail is sent; the finally block restores this thread's previous
        // id.
        Object commonNotification = MDHThreadLocal.getAdditionalInfo("isCommonNotification");
        try {
            if (commonNotification != null && commonNotification.equals("true")) {
                MDHThreadLocal.setHelpdeskId(MDHSettings.getInstance().getDefaultHelpdeskId());
            }
            // Sending mail to the escalatedTo technician
            String toAddress = null;
            String escalatedTo = (String) ServiceDeskUtil.getInstance().getGlobalConfigParamValue("AutoAssignNotification", "ESCALATETOID");
            logger.log(Level.FINE, "calling escalation ID {0}", escalatedTo);
            Long escToID = null;
            // Without a configured escalation id, null is passed to getUsersToNofity.
            if (escalatedTo != null) {
                escToID = new Long(escalatedTo);
            }
            java.util.Hashtable hash = MSPNotificationFactory.getInstance().getUsersToNofity(escToID, "E-Mail");

            // Recipient addresses are joined with commas, so two users with addresses a and b give
            // a,b.
            for (Enumeration en = hash.keys(); en.hasMoreElements();) {
                Long temp = (Long) en.nextElement();
                if (toAddress != null) {
                    toAddress += "," + (String) hash.get(temp);
                } else {
                    toAddress = (String) hash.get(temp);
                }
            }
            if (toAddress != null && !"".equals(toAddress)) {
                String messageID;
                try {
                    if (ServiceDeskUtil.getInstance().isHtmlEnabledForNotification()) {
                        messageID = MSPNotificationFactory.getInstance().sendMailNotificationAsHtml(toAddress, title, content, null);
                    } else {
                        messageID = MSPNotificationFactory.getInstance().sendMailNotification(toAddress, title, content);
                    }
                    // The sent mail is recorded with the message id returned by whichever send
                    // method ran.
                    MSPNotificationFactory.getInstance().populateNotificationTable(1L, null, title, content, "", messageID, toAddress);
                } catch (ServiceDeskException e) {
                    String msg = "Exception while trying to send notification for requester account auto association to email ids " + toAddress;
                    logger.log(Level.SEVERE, "Exception while trying to send notification for requester account auto association", e);
                    ServiceDeskUtil.getInstance().populateErrorLog("Admin", msg + " " + e.getMessage(), "");
                    return false;
                }
                logger.log(Level.FINE, "MessageID of the mail notification sent to the users is {0}", new String[]{messageID});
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
    
     /**
      * Runs the base replacements first, then fills ${account. variables from the account id in
      * userJSON, followed by the requester name, email and list placeholders. $RequesterName uses
      * first_name when present and name otherwise. Name and email are HTML-encoded and inserted
      * with quote and quoteReplacement, so regex characters in either are taken literally.
      */
     @Override
     public String getNotificationStringBasedOnJSON(JSONObject userJSON, String notifString) throws Exception {
        notifString = super.getNotificationStringBasedOnJSON(userJSON, notifString);
        // Account variables are replaced only when the account key exists, is not JSON null and
        // carries an id.
        if (notifString.contains("${account.") && userJSON.has("account") && !userJSON.isNull("account")) {
            Long accID = null;
            JSONObject accJSON = userJSON.getJSONObject("account");
            if (accJSON.has("id")) {
                accID = accJSON.getLong("id");
            }
            if (accID != null) {
                notifString = AccountAPIUtil.getInstance().replaceAccountDollarVariables(notifString, accID);
            }
        }
        if (notifString.contains("$RequesterName")) {
            if (userJSON.has("first_name")) {
                notifString = notifString.replaceAll(Pattern.quote("$RequesterName"), Matcher.quoteReplacement(XSSEncoder.getInstance().encodeHTML(userJSON.optString("first_name"))));
            } else if (userJSON.has("name")) {
                notifString = notifString.replaceAll(Pattern.quote("$RequesterName"), Matcher.quoteReplacement(XSSEncoder.getInstance().encodeHTML(userJSON.optString("name"))));
            }
        }
        if (notifString.contains("$RequesterEmail") && userJSON.has("email_id")) {
            notifString = notifString.replaceAll(Pattern.quote("$RequesterEmail"), Matcher.quoteReplacement(XSSEncoder.getInstance().encodeHTML(userJSON.optString("email_id"))));
        }
        if (notifString.contains("$RequesterList") && userJSON.has("requester_list_link")) {
            notifString = notifString.replaceAll(Pattern.quote("$RequesterList"), userJSON.optString("requester_list_link"));
        }
        return notifString;
    }
     /**
      * Reads isContent from additionalDetailsJSON to decide whether account values are
      * HTML-encoded, defaulting to true when it is absent or unreadable. After base parsing, any
      * remaining ${account. variables are filled from the account id found in the data object.
      */
     @Override
    public String getNotificationString(final DataObject dObject, String notifString, final boolean isConversation, final Long userID, String notifyType, JSONObject additionalDetailsJSON) throws Exception {
        boolean encode = true;
        if(additionalDetailsJSON != null && additionalDetailsJSON != JSONObject.NULL && !additionalDetailsJSON.isEmpty() && additionalDetailsJSON.has("isContent") && !additionalDetailsJSON.isNull("isContent")) {
            try {
                encode = additionalDetailsJSON.getBoolean("isContent");
            } catch(Exception e) {
                logger.log(Level.SEVERE,"Exception while getting isContent value : ",e);
                encode = true;
            }
            // The key is removed from the caller's JSON object before the base parser receives it.
            additionalDetailsJSON.remove("isContent");
        }
        String returnValue = super.getNotificationString(dObject, notifString, isConversation, userID, notifyType, additionalDetailsJSON);
        if(returnValue.contains("${account.")){
            Long accId  = AccountUtil.getInstance().getAccountIdFromDO(dObject);
            if(accId != null){
                returnValue = AccountAPIUtil.getInstance().replaceAccountDollarVariables(returnValue, accId, encode);
            }
        }
        return returnValue;
    }
}

/*
 * Serves AJAX requests for a multi-account service desk. It copies SLA definitions with their
 * dependent rows, returns notification text and request-template lists as JSON, lists support
 * groups for chosen accounts, and adds account and site names to the user-details markup built by
 * AJaxServlet. Each handler reads request parameters, filters a DataObject and then writes or
 * returns its result; the static logger is the only state they share. Site-scoped lookups widen a
 * set of sites with the site each one refers to, and they also match unsited rows when a site
 * refers to default settings.
 */
package com.adventnet.mspdesk.servlet;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.mspdesk.util.MSPDeskUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.internal.UniqueValueHolder;
import com.adventnet.servicedesk.servlet.AJaxServlet;
import com.adventnet.servicedesk.setup.action.MSPNotificationConfigurationAction;
import com.adventnet.servicedesk.setup.util.AdminOperationalUtil;
import com.adventnet.servicedesk.util.QueueUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.HdServiceDeskUtil;
import com.adventnet.servicedesk.utils.MSPWOTemplateUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.servicedesk.utils.WOTemplateUtil;
import com.calvodex.servicedesk.security.XSSEncoder;
import com.calvodex.servicedesk.utils.MSPServiceCatalogUtil;
import com.calvodex.servicedesk.utils.ServiceCatalogUtil;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.collections.CollectionUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class MSPAjaxServlet extends AJaxServlet {

    private static Logger logger = Logger.getLogger(MSPAjaxServlet.class.getName());
    
    
    /**
     * Copies every SLADefinition row in slaDOInDB, with its select-query, escalation, mediator and
     * EscalateToN rows, giving each copy new keys, and then adds all the copies in one call. It
     * returns true once that add returns; a failed add or lookup propagates as an exception, not
     * as a false result.
     */
    private boolean copySSLA(DataObject slaDOInDB) throws Exception {
            boolean copied = false;
            logger.log(Level.INFO, "copySSLA::::slaDOInDB: " + slaDOInDB);
            // Collects every copied row so they are written together at the end; if an exception
            // is thrown before then, nothing is stored.
            DataObject slaDOToDB = ResourcesUtil.getInstance().constructDataObject();
            Iterator slaRowItr = slaDOInDB.getRows("SLADefinition");
            while (slaRowItr.hasNext()) {        //SLA Definition 
                Row slaRowInDB = (Row) slaRowItr.next();
                logger.log(Level.FINE, "slaRowInDB:::" + slaRowInDB);
                // A new holder is taken for each SLA, so each copy gets its own SLAID and not the
                // previous copy's.
                UniqueValueHolder slaUvh = MSPDeskUtil.getUVHForColumn("SLADefinition", "SLAID");
                // The clone keeps the source SLA's column values; only SLAID and SLANAME are
                // replaced below.
                Row slaRowInDBClone = (Row)slaRowInDB.clone();
                slaRowInDBClone.set("SLAID", slaUvh);
                StringBuffer toAppend = new StringBuffer("_");
                // The new SLAID is generated in a throwaway DataObject so it can be read before
                // the real add and put into the copy's name, e.g. a new SLAID of 305 turns the
                // name Gold into Gold_305.
                try {
                    DataObject tempDob = ResourcesUtil.getInstance().constructDataObject();
                    tempDob.addRow(slaRowInDBClone);
                    DataAccessUtil.getInstance().fillGeneratedValues(tempDob);
                    Long newSlaId = (Long) tempDob.getValue("SLADefinition", "SLAID", (Criteria) null);
                    toAppend.append(newSlaId.toString());
                } catch (Exception e) {
                    logger.log(Level.FINE, "Exception while getting generated values", e);
                    toAppend.append("copy");
                }
                
                slaRowInDBClone.set("SLANAME", slaRowInDB.get("SLANAME") + toAppend.toString());
                slaDOToDB.addRow(slaRowInDBClone); // Add to DO to be added

                // Select-query rows are matched by the source SLAID, not by the holder, because
                // slaDOInDB holds the original keys.
                Iterator slaSQRowItr = slaDOInDB.getRows("SLA_SelectQuery", new Criteria(Column.getColumn("SLA_SelectQuery", "SLAID"),
                        slaRowInDB.get("SLAID"), Criteria.EQUAL));
                while (slaSQRowItr.hasNext()) { // SLA Ticket Select Query
                    Row slaSQRowInDB = (Row) slaSQRowItr.next();
                    logger.log(Level.FINE, "slaSQRowInDB:::" + slaSQRowInDB);
                    Row slaSQRowNew = new Row("SLA_SelectQuery");
                    Row slaSQRowInDBClone = (Row)slaSQRowInDB.clone();
                    // The key is taken from a fresh SLA_SelectQuery row, so the clone gets the key
                    // a new row would get instead of the source row's SLASQID; the same pattern
                    // supplies ESCALATETOID, ESCALATIONID and ESCALATETONID below.
                    slaSQRowInDBClone.set("SLASQID", slaSQRowNew.get("SLASQID"));
                    slaSQRowInDBClone.set("SLAID", slaUvh);
                    slaDOToDB.addRow(slaSQRowInDBClone);
                }

                    // Each SLAEscalation row of this SLA is used only for its ESCALATETOID; the
                    // copies are then made from the matching mediator row and from the first
                    // SLAEscalation row that has that ESCALATETOID.
                    Iterator slaEscToMedRowItr = slaDOInDB.getRows("SLAEscalation", new Criteria(Column.getColumn("SLAEscalation", "SLAID"),
                            slaRowInDB.get("SLAID"), Criteria.EQUAL));
                    while (slaEscToMedRowItr.hasNext()) { // EscalateToMediator Table
                        // A mediator row must exist for each escalation's ESCALATETOID, or the
                        // clone call on the result fails.
                        Row slaEscToMedQRowInDB = slaDOInDB.getRow("EscalateToMediator", new Criteria(Column.getColumn("EscalateToMediator", "ESCALATETOID"),
                                ((Row) slaEscToMedRowItr.next()).get("ESCALATETOID"), Criteria.EQUAL));
                        logger.log(Level.FINE, "slaEscToMedQRowInDB:::" + slaEscToMedQRowInDB);
                        Row escMediatorRowNew = new Row("EscalateToMediator");
                        Row slaEscToMedQRowInDBClone = (Row)slaEscToMedQRowInDB.clone();
                        slaEscToMedQRowInDBClone.set("ESCALATETOID", escMediatorRowNew.get("ESCALATETOID"));
                        slaDOToDB.addRow(slaEscToMedQRowInDBClone);

                        Row slaEscRowInDB = slaDOInDB.getRow("SLAEscalation", new Criteria(Column.getColumn("SLAEscalation", "ESCALATETOID"),
                                slaEscToMedQRowInDB.get("ESCALATETOID"), Criteria.EQUAL));
                        logger.log(Level.FINE, "slaEscRowInDB:::" + slaEscRowInDB);
                        Row slaEscRowNew = new Row("SLAEscalation");
                        Row slaEscRowInDBClone = (Row)slaEscRowInDB.clone();
                        slaEscRowInDBClone.set("ESCALATIONID", slaEscRowNew.get("ESCALATIONID"));
                        // The escalation copy and its EscalateToN copies all point at the new
                        // mediator key, and the escalation also points at the new SLA holder, so
                        // the copied rows link only to each other.
                        slaEscRowInDBClone.set("ESCALATETOID", escMediatorRowNew.get("ESCALATETOID"));
                        slaEscRowInDBClone.set("SLAID", slaUvh);
                        Iterator escToNRowItr = slaDOInDB.getRows("EscalateToN", new Criteria(Column.getColumn("EscalateToN", "ESCALATETOID"),
                                slaEscToMedQRowInDB.get("ESCALATETOID"), Criteria.EQUAL));
                        while (escToNRowItr.hasNext()) { // EscalateToN Table
                            Row escToNRowInDB = (Row) escToNRowItr.next();
                            logger.log(Level.FINE, "escToNQRowInDB:::" + escToNRowInDB);
                            Row escToNRowNew = new Row("EscalateToN");
                            Row escToNRowInDBClone = (Row)escToNRowInDB.clone();
                            escToNRowInDBClone.set("ESCALATETONID", escToNRowNew.get("ESCALATETONID"));
                            escToNRowInDBClone.set("ESCALATETOID", escMediatorRowNew.get("ESCALATETOID"));
                            slaDOToDB.addRow(escToNRowInDBClone);
                        }
                        // Only the EscalateToN rows of this escalation's source mediator are
                        // checked. An escalation is saved disabled only when it has no EscalateToN
                        // row and it does not escalate to the ticket owner.
                        // ESCTOTICKETOWNER must be non-null, because it is unboxed here.
                        if (!(slaDOInDB.getRows("EscalateToN", new Criteria(Column.getColumn("EscalateToN", "ESCALATETOID"),
                                slaEscToMedQRowInDB.get("ESCALATETOID"), Criteria.EQUAL)).hasNext()) && !(Boolean) (slaEscRowInDBClone.get("ESCTOTICKETOWNER"))) {
                            slaEscRowInDBClone.set("STATUS", Boolean.FALSE);
                        }
                        // The escalation is added after its mediator and EscalateToN copies; all
                        // of them are written by the single add below.
                        slaDOToDB.addRow(slaEscRowInDBClone);
                    }
            }
            logger.log(Level.INFO, "copySSLA FINAL slaDOToDB---::::::::::::::::" + slaDOToDB);
            // A single add writes every copied table, so rows that share slaUvh are stored in the
            // same operation as the SLA row that defines it.
            ResourcesUtil.getInstance().add(slaDOToDB);
            copied = true;
            return copied;
        }


    /**
     * Writes the subject and content of the notifyType notification for an account as JSON, or the
     * plain text Error when there is none. An accountId of 0 is passed on as null. Exceptions are
     * logged and not rethrown, so the client may get an empty or partial response.
     */
    private void getNotificationDetails(HttpServletRequest request, HttpServletResponse response){

        String notifyType=request.getParameter("notifyType");
        String accountId = request.getParameter("accountId");
        if("0".equals(accountId)){accountId=null;}
        response.setCharacterEncoding("UTF-8");

        try {
            PrintWriter out = response.getWriter();
            DataObject dataObject = new MSPNotificationConfigurationAction().getNotificationDetails(accountId,notifyType);
            // An empty result, or one without a NotificationContent table, gets the text Error
            // instead of JSON, so the client must check the content type or the body.
            if(dataObject.isEmpty() || !dataObject.containsTable("NotificationContent")){
                response.setContentType("text/plain");
                out.println("Error");
                return ;
            }

            // When several NotificationContent rows are present, only the one getRow returns is
            // read.
            Row notificationRow = dataObject.getRow("NotificationContent");
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("subject",(String) notificationRow.get("SUBJECT"));
            jsonObject.put("content",(String) notificationRow.get("CONTENT"));
            response.setContentType("text/x-json");
            jsonObject.write(out);
            out.close();
        }catch (Exception e){
            logger.log(Level.SEVERE, "Error fetching notification details {0}", e);
        }

    }

    /**
     * Returns a JSON string holding a templates array. With isPMTask it is a flat list of
     * templates; otherwise it holds one entry per active, undeleted service with that service's
     * templates and, unless action is get_service_templates_for_account, a last entry for
     * templates that have no parent service.
     */
    private String getTemplatesForAccount(HttpServletRequest request) throws Exception {
        Criteria c;
        String tempName;
        Long tempId;
        String action = request.getParameter("action");
        String isPMTask = request.getParameter("isPMTask");
        JSONArray serviceArray = new JSONArray();
        JSONObject outPutJSON = new JSONObject();
        DataObject allServiceDO = ServiceCatalogUtil.getInstance().getTemplatesDO4QC();

        // Boolean.parseBoolean gives false for null and for anything other than true in any case,
        // so a missing isPMTask takes the service branch.
        if (Boolean.parseBoolean(isPMTask)) {
            Criteria cr = MSPServiceCatalogUtil.getInstance().getTemplatesCriteria(null, false, true);
            cr = cr.and(new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATENAME"), "Default Service Item", Criteria.NOT_EQUAL));
            Iterator entries = allServiceDO.getRows("RequestTemplate_List", cr);
            while (entries.hasNext()) {
                Row row = (Row) entries.next();
                tempId = (Long) row.get("TEMPLATEID");
                tempName = (String) row.get("TEMPLATENAME");
                JSONObject tempJson = new JSONObject();
                tempJson.put("templateId", tempId);
                tempJson.put("templateName", tempName);
                serviceArray.put(tempJson);
            }
            // A preselected template is added only when it is absent from allServiceDO altogether;
            // one that is present but excluded by cr is not added. The parameter must parse as a
            // long, or NumberFormatException propagates.
            if (request.getParameter("selectedTemplateId") != null) {
                tempId = Long.valueOf(request.getParameter("selectedTemplateId"));
                cr = new Criteria(Column.getColumn("RequestTemplate_List", "TEMPLATEID"), tempId, Criteria.EQUAL);
                if (allServiceDO.getRow("RequestTemplate_List", cr) == null) {
                    tempName = MSPWOTemplateUtil.getInstance().getTemplateName(tempId);
                    JSONObject tempJson = new JSONObject();
                    tempJson.put("templateId", tempId);
                    tempJson.put("templateName", tempName);
                    serviceArray.put(tempJson);
                }
            }
            outPutJSON.put("templates", serviceArray);
            return outPutJSON.toString();
        } else {
            c = new Criteria(Column.getColumn("ServiceDefinition", "STATUS"), "ACTIVE", Criteria.EQUAL, Boolean.FALSE.booleanValue());
            c = c.and(Column.getColumn("ServiceDefinition", "ISDELETED"), Boolean.FALSE, 0);
            Criteria crit = null;
            Iterator iter = allServiceDO.getRows("ServiceDefinition", c);
            while (iter.hasNext()) {
                Row row = (Row) iter.next();
                Long serviceID = (Long) row.get("SERVICEID");
                String serviceName = (String) row.get("NAME");
                // For example, a 70-character name whose last space within the first 56 characters
                // sits at index 50 becomes those 50 characters plus ..., 53 in all; a name with no
                // such space becomes 56 characters plus ...
                if (serviceName != null && serviceName.length() > 56) {
                    // cut at the last space, or hard at 56 when there is none
                    int cutIndex = serviceName.substring(0, 56).lastIndexOf(' ');
                    serviceName = serviceName.substring(0, cutIndex < 0 ? 56 : cutIndex).concat("...");
                }
                JSONObject serviceJson = new JSONObject();
                serviceJson.put("serviceName", serviceName);
                serviceJson.put("serviceId", serviceID);
                String displayClass = null;
                
                // The action decides which templates belong to a service: the service-templates
                // action passes true as the second getTemplatesCriteria argument, the templates
                // action passes false, and any other action needs the CreateRequests role and
                // joins both criteria when the service catalog module is enabled.
                if ("get_service_templates_for_account".equals(action)) {
                    crit = (Criteria) MSPServiceCatalogUtil.getInstance().getTemplatesCriteria(serviceID, true, true);
                } else if ("get_templates_for_account".equals(action)) {
                    crit = (Criteria) MSPServiceCatalogUtil.getInstance().getTemplatesCriteria(serviceID, false, true);
                } else {
                    if (!ServiceDeskUtil.getInstance().isUserContainsRole("CreateRequests")) {
                        // Without the role the method returns at the first service, before
                        // templates is put, so the result is {}; when there is no active service
                        // this check is never reached.
                        return outPutJSON.toString();
                    } else {
                        crit = (Criteria) MSPServiceCatalogUtil.getInstance().getTemplatesCriteria(serviceID, false, true);
                        if (ServiceCatalogUtil.getInstance().isServiceCatalogModuleEnabled()) {
                            crit = crit.or(MSPServiceCatalogUtil.getInstance().getTemplatesCriteria(serviceID, true, true));
                        }
                    }
                }
                Iterator it = allServiceDO.getRows("RequestTemplate_List", crit);
                JSONArray array = new JSONArray();
                while (it.hasNext()) {
                    JSONObject tempJson = new JSONObject();
                    Row tempRow = (Row) it.next();
                    Long tempID = (Long) tempRow.get("TEMPLATEID");
                    String tempName1 = (String) tempRow.get("TEMPLATENAME");
                    String tempDesc = (String) tempRow.get("COMMENTS");
                    // IS_CATALOG_TEMPLATE is unboxed, so it must be non-null on every matched row.
                    if (((Boolean) tempRow.get("IS_CATALOG_TEMPLATE")).booleanValue()) {
                        displayClass = "iconservice";
                    } else {
                        displayClass = "iconincident2";
                    }
                    tempJson.put("templateId", tempID);
                    tempJson.put("templateName", tempName1);
                    tempJson.put("displayClass", displayClass);
                    tempJson.put("templateDesc", tempDesc);
                    array.put(tempJson);
                }
                serviceJson.put("templateDetails", array);
                serviceArray.put(serviceJson);
            }
            // This last group carries the string null as serviceName, not a JSON null, and is left
            // out for the service-templates action.
            if (!"get_service_templates_for_account".equals(action)) {
                crit = (Criteria) MSPServiceCatalogUtil.getInstance().getTemplatesCriteria(null, false, true);
                Iterator it = allServiceDO.getRows("RequestTemplate_List", crit);
                JSONObject defaultJson = new JSONObject();
                defaultJson.put("serviceName", "null");
                JSONArray defaultArray = new JSONArray();
                // Unless default request templates are disabled, the group starts with a
                // new-request entry that uses the default template id and a localized name.
                if (!HdServiceDeskUtil.getInstance().isDefaultRequestTemplateDisabled()) {
                    ResourceBundle bnd = ResourcesUtil.getInstance().getResourceBundle(request);
                    JSONObject newIncJson = new JSONObject();
                    Long templateId = WOTemplateUtil.getInstance().getDefaultTemplateID();
                    newIncJson.put("templateId", templateId);
                    newIncJson.put("templateName", bnd.getString("sdp.header.menu.technician.newissue"));
                    newIncJson.put("displayClass", "iconincident1");
                    newIncJson.put("templateDesc", "");
                    defaultArray.put(newIncJson);
                }
                while (it.hasNext()) {
                    JSONObject tempJson = new JSONObject();
                    Row tempRow = (Row) it.next();
                    Long tempID = (Long) tempRow.get("TEMPLATEID");
                    Long parentId = (Long) tempRow.get("PARENT_SERVICE");
                    String tempName1 = (String) tempRow.get("TEMPLATENAME");
                    String tempDesc = (String) tempRow.get("COMMENTS");
                    // Only templates without a parent service are listed here, and the two default
                    // templates are skipped by name.
                    if (parentId == null && !"Default Service Item".equals(tempName1)) {
                        if (!"Default Request".equals(tempName1)) {
                            tempJson.put("templateId", tempID);
                            tempJson.put("templateName", tempName1);
                            tempJson.put("displayClass", "iconincident2");
                            tempJson.put("templateDesc", tempDesc);
                            defaultArray.put(tempJson);
                        }
                    }
                }
                defaultJson.put("templateDetails", defaultArray);
                serviceArray.put(defaultJson);
            }
            outPutJSON.put("templates", serviceArray);
            return outPutJSON.toString();
        }
    }

    /**
     * Places the requester's HTML-encoded account and site names inside the last list item of the
     * markup built by the superclass; nothing is added when getRequesterSite returns -1.
     */
    @Override
    protected String getModifiedUserDetails(String userDetails, String usrName, String mail, String dept, Long userId) throws Exception {
        AccountUtil accountUtil = AccountUtil.getInstance();
        userDetails = super.getModifiedUserDetails(userDetails, usrName, mail, dept, userId);
        Long userSite = ServiceDeskUtil.getInstance().getRequesterSite(userId);
        // userSite is unboxed for this comparison, so it must not be null.
        if (userSite != -1L) {
            String accountName = accountUtil.getAccountName(accountUtil.getAccountForSite(userSite));
            accountName = XSSEncoder.getInstance().encodeHTML(accountName);
            String siteName = ServiceDeskUtil.getInstance().getSiteName(userSite);
            siteName = XSSEncoder.getInstance().encodeHTML(siteName);
            // Everything from the last </li> onward is replaced by the span and a new </li>, e.g.
            // <li>x</li> becomes <li>x<span class="informal">Acc1, Site1</span></li>. The markup
            // must contain </li>, or substring(0, -1) throws.
            userDetails = userDetails.substring(0, userDetails.lastIndexOf("</li>"));
            userDetails = userDetails + "<span class=\"informal\">" + accountName + ", " + siteName + "</span></li>";
        }
        return userDetails;
    }

    /**
     * Writes an accountGroups JSON array for accounts whose ids are given in accountids, separated
     * by #----#. Without accToRemove it lists the groups of those accounts' sites as groupId and
     * groupName, in name order; with accToRemove it lists only the names of groups of the removed
     * accounts' sites that the remaining accounts do not also have.
     */
    private void handleAccountSupportGroups(HttpServletRequest request, HttpServletResponse response) throws Exception {
        // accountids must be present: a null value passes both checks below and then fails on
        // split. The value Global skips the site filter, and an empty value skips the group
        // lookup.
        String accId = request.getParameter("accountids");
        String tableName = "QueueDefinition";
        String queueNameColumn = "QUEUENAME";
        String siteIdColumn = "SITEID";
        DataObject allQueueDO = QueueUtil.getInstance().getAllQueuesDO(-1L);
        JSONObject outputJson = new JSONObject();
        JSONArray groupJsonArray = new JSONArray();
        
        //fetching those sites who have group refering to default group settings
        Set grpReferSiteIds = ServiceDeskUtil.getInstance().getPureReferedSites(4).keySet();
        // The TreeMap keeps groups in name order and keeps one id per name.
        Map<String, Long> assoAccGrps = new TreeMap<>();
        String accIdsRemove = request.getParameter("accToRemove");
        List<Long> accToRemove = new ArrayList<>();
        // Ids are parsed with Long.parseLong, so a non-numeric entry throws NumberFormatException.
        if (accIdsRemove != null && !"".equals(accIdsRemove)) {
            String[] accIdRemoveArr = accIdsRemove.split("#----#");
            for (int i = 0; i < accIdRemoveArr.length; i++) {
                accToRemove.add(Long.parseLong(accIdRemoveArr[i]));
            }
        }
        Criteria cri = null;
        if (!"Global".equals(accId) && !"".equals(accId)) {
            String[] accIds = accId.split("#----#");
            List<Long> accIdsLong = new ArrayList<>(accIds.length);
            for (int i = 0; i < accIds.length; i++) {
                accIdsLong.add(Long.parseLong(accIds[i]));
            }
            // Accounts being removed are dropped before their sites are looked up, so their groups
            // count only through the removal branch below.
            accIdsLong.removeAll(accToRemove);
            Map sitesMap = AccountUtil.getInstance().getSitesForAccounts(accIdsLong.toArray(new Long[0]), ServiceDeskUtil.getInstance().getUserId(), false);
            Set siteIds = new HashSet(sitesMap.keySet());
            ArrayList referSiteIds = (ArrayList) CollectionUtils.intersection(siteIds, grpReferSiteIds);
            boolean siteReferingdefaultSettings = false;
            if (!referSiteIds.isEmpty()) {
                Iterator referSiteIdsItr = referSiteIds.iterator();
                while (referSiteIdsItr.hasNext()) {
                    Long referSiteId = (Long) referSiteIdsItr.next();
                    // A site that refers to another site adds that site's groups; a null lookup
                    // means the site refers to default settings, so groups with a null SITEID are
                    // matched too.
                    Long referedSiteId = AdminOperationalUtil.getInstance().getReferedSiteID(referSiteId, 4);
                    if (referedSiteId != null) {
                        if (!siteIds.contains(referedSiteId)) {
                            siteIds.add(referedSiteId);
                        }
                    } else {
                        siteReferingdefaultSettings = true;
                    }
                }
            }
            // siteIds may have grown in the loop above, so the IN list also covers the referred
            // sites.
            cri = new Criteria(Column.getColumn(tableName, siteIdColumn), siteIds.toArray(), Criteria.IN);
            if (siteReferingdefaultSettings) {
                cri = cri.or(new Criteria(Column.getColumn(tableName, siteIdColumn), null, Criteria.EQUAL));
            }
        }
        if (!"".equals(accId)) {
            String availableGrps = request.getParameter("availableGrps");
            // availableGrps holds comma-separated group names to leave out; for Global, cri is
            // still null, so this name filter is the only one applied.
            if (availableGrps != null && !"".equals(availableGrps)) {
                String[] availGrparr = availableGrps.split(",");
                Criteria crit = new Criteria(Column.getColumn(tableName, queueNameColumn), availGrparr, Criteria.NOT_IN);
                cri = cri == null ? crit : cri.and(crit);
            }
            // Rows are sorted by ascending QUEUEID before the puts, so when two groups share a
            // name the TreeMap keeps the larger id, e.g. ids 7 and 12 both named L1 leave L1
            // mapped to 12.
            allQueueDO.sortRows(tableName, new SortColumn[]{new SortColumn(tableName, "QUEUEID", true)});
            Iterator iter = allQueueDO.getRows(tableName, cri);
            while (iter.hasNext()) {
                Row grpRow = (Row) iter.next();
                String queName = (String) grpRow.get(queueNameColumn);
                Long queId = (Long) grpRow.get("QUEUEID");
                assoAccGrps.put(queName, queId);
            }
        }
        // When accountids is empty, assoAccGrps stays empty, so every group of the removed
        // accounts' sites is listed.
        if (accIdsRemove != null && !"".equals(accIdsRemove)) {
            // The removed accounts' sites are widened with their referred sites in the same way as
            // above.
            Set dissociateAcSites = new HashSet(AccountUtil.getInstance().getSitesForAccounts(accToRemove.toArray(new Long[0]), ServiceDeskUtil.getInstance().getUserId(), false).keySet());
            ArrayList referSiteIds = (ArrayList) CollectionUtils.intersection(dissociateAcSites, grpReferSiteIds);
            boolean siteReferingdefaultSettings = false;
            if (!referSiteIds.isEmpty()) {
                Iterator referSiteIdsItr = referSiteIds.iterator();
                while (referSiteIdsItr.hasNext()) {
                    Long referSiteId = (Long) referSiteIdsItr.next();
                    Long referedSiteId = AdminOperationalUtil.getInstance().getReferedSiteID(referSiteId, 4);
                    if (referedSiteId != null) {
                        if (!dissociateAcSites.contains(referedSiteId)) {
                            dissociateAcSites.add(referedSiteId);
                        }
                    } else {
                        siteReferingdefaultSettings = true;
                    }
                }
            }
            Criteria cri1 = new Criteria(Column.getColumn(tableName, siteIdColumn), dissociateAcSites.toArray(), Criteria.IN);
            if (siteReferingdefaultSettings) {
                cri1 = cri1.or(new Criteria(Column.getColumn(tableName, siteIdColumn), null, Criteria.EQUAL));
            }
            Iterator iter = allQueueDO.getRows(tableName, cri1);
            Set dissociatedGroups = new HashSet();
            while (iter.hasNext()) {
                Row grpRow = (Row) iter.next();
                dissociatedGroups.add(grpRow.get(queueNameColumn));
            }
            // Names the remaining accounts still have are removed, leaving only groups that the
            // removal takes away; they come from a HashSet, so their order is not fixed and no
            // groupId is sent.
            dissociatedGroups.removeAll(assoAccGrps.keySet());
            Iterator it = dissociatedGroups.iterator();
            while (it.hasNext()) {
                JSONObject groupJson = new JSONObject();
                String groupName = (String) it.next();
                groupJson.put("groupName", groupName);
                groupJsonArray.put(groupJson);
            }
        } else {
            // Groups are written in name order together with their ids.
            Iterator it = assoAccGrps.keySet().iterator();
            while (it.hasNext()) {
                JSONObject groupJson = new JSONObject();
                String groupName = (String) it.next();
                groupJson.put("groupId", assoAccGrps.get(groupName));
                groupJson.put("groupName", groupName);
                groupJsonArray.put(groupJson);
            }
        }
        outputJson.put("accountGroups", groupJsonArray);
        response.setContentType("text/x-json");
        response.setCharacterEncoding("UTF-8");
        PrintWriter pOut = response.getWriter();
        pOut.print(outputJson.toString());
        pOut.close();
    }
}

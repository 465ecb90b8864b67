/*
 * Adds account scoping to the knowledge-base solution logic: solution details gain the sorted
 * names of their mapped accounts, solution ids can be listed per account or per the caller's
 * visible accounts, and API reads, group assignment and requester access get extra account and
 * user-type checks. When accounts go inactive, approved account-restricted solutions left with no
 * account mapping are passed to updateSolutionStatus, and solution links to those accounts'
 * problems are deleted. The single shared instance comes from the service-desk utility registry,
 * falling back to direct construction.
 */
package com.adventnet.servicedesk.kbase.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.mspdesk.util.MSPDeskUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.kbase.form.MSPSolutionForm;
import com.adventnet.servicedesk.kbase.form.SolutionForm;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.MSPThreadLocal;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.servicedesk.security.XSSEncoder;
import com.calvodex.servicedesk.utils.MSPUserGroupUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public class MSPSolutionUtil extends SolutionUtil {
    private static Logger logger = Logger.getLogger(MSPSolutionUtil.class.getName());
    private static MSPSolutionUtil mspSolutionUtil = null;

    /**
     * The holder class builds the instance on the first getInstance call; if the registry lookup
     * throws, the error is logged and instance stays null.
     */
    private static class ObjectHolder {
        public static MSPSolutionUtil instance;

        static {
            try {
                ServiceDeskUtil.getInstance();
                instance = (MSPSolutionUtil) ServiceDeskUtil.getUtilClassInstance("SOLUTION_UTIL", null);
                if (instance == null) {
                    instance = new MSPSolutionUtil();
                }
            } catch (Exception e) {
                logger.log(Level.SEVERE, "Unable to instantiate class for AccountUtil:", e);
            }
        }
    }

    public static MSPSolutionUtil getInstance() {
            return ObjectHolder.instance;
    }


    /**
     * Both detail paths attach account names after the parent has filled the form.
     */
    public SolutionForm getSolutionDetails(Long solutionID) throws Exception{
        SolutionForm solForm = super.getSolutionDetails(solutionID);
        setSolutionAccountsAttribute(solutionID,solForm);
        return solForm;
    }

    protected SolutionForm getSolutionDetails(DataObject kbDO,SolutionForm solForm,Long solutionID) throws Exception{
        SolutionForm solutionForm = super.getSolutionDetails(kbDO,solForm,solutionID);
        setSolutionAccountsAttribute(solutionID,solutionForm);
        return solutionForm;
    }

    /**
     * Collects the names of the solution's accounts that the current user can see, sorted
     * case-insensitively and joined with commas; for accounts beta and Alpha this gives "Alpha,
     * beta". Ids missing from the user's account map are skipped, and when no names remain, only
     * the module attribute is set.
     */
    private void setSolutionAccountsAttribute(Long solutionID,SolutionForm sForm) throws Exception{
        // The cast relies on forms coming from getSolutionForm, which builds an MSPSolutionForm.
        MSPSolutionForm solForm=(MSPSolutionForm) sForm;
        // The request is read from the thread-local map and may be null outside a request, in
        // which case only the form is updated.
        HttpServletRequest request=(HttpServletRequest) MSPThreadLocal.get().get("15");
        Map accountsMap=AccountUtil.getInstance().getAllAccounts(ServiceDeskUtil.getInstance().getUserId());
        ArrayList<Long> templateAccounts=AccountUtil.getInstance().getAccountsForTemplates(solutionID,"Solution");
        int len=templateAccounts.size();
        // The case-insensitive TreeSet also keeps only one of two names that differ just by case.
        Set accList=new TreeSet(String.CASE_INSENSITIVE_ORDER);
        for(int i=0;i<len;i++){
            Object accName=accountsMap.get(templateAccounts.get(i));
            if(accName!=null){
                accList.add(accName);
            }
        }
        String acc=null;
        if(!accList.isEmpty()){
            // toString yields a bracketed, comma-separated list; stripping the brackets leaves the
            // plain list.
            acc=accList.toString().replace("[", "").replace("]","");
        }
        if(request!=null){
            request.setAttribute("__msp__module", "Solution");
            if(acc!=null){
                // The request copy is HTML-encoded; the form keeps the raw text.
                request.setAttribute("solutionAccounts", XSSEncoder.getInstance().encodeHTML(acc));
            }
        }
        if(acc!=null){
            solForm.setAccounts(acc);
        }
    }

    /**
     * Returns the distinct ids of solutions whose user groups map to the given account. With 0,
     * the filter is the caller's own accounts, or no filter at all for admins and for users
     * holding none of the scoped view roles.
     */
    public Set getSolutionsForAccount(Long accountId) throws Exception {
        SelectQueryImpl mspSQ = new SelectQueryImpl(Table.getTable("Solution"));
        mspSQ.addJoin(new Join("Solution", "SolutionUGMapping", new String[]{"SOLUTIONID"}, new String[]{"SOLUTIONID"}, Join.LEFT_JOIN));
        mspSQ.addJoin(new Join("SolutionUGMapping", "UserGroupsAccMapping", new String[]{"USERGROUPID"}, new String[]{"USERGROUPID"}, Join.LEFT_JOIN));
        mspSQ.addSelectColumn(Column.getColumn("Solution", "SOLUTIONID"));
        mspSQ.addSelectColumn(Column.getColumn("SolutionUGMapping", "MAPPINGID"));
        mspSQ.addSelectColumn(Column.getColumn("UserGroupsAccMapping", "USERGROUPID"));
        mspSQ.addSelectColumn(Column.getColumn("UserGroupsAccMapping", "ACCOUNTID"));
        Criteria cri = null;
        boolean viewAll = true;
        String viewScope[] = {"ViewScopedReq", "ViewQueueReq", "ViewAssociatedAccountData", "ViewAssociatedSiteData"};
        for (int i = 0; i < viewScope.length; i++) {
            // viewAll stays true only if the user holds none of the four roles; one match, say
            // ViewQueueReq, makes it false.
            viewAll = viewAll & (!(ServiceDeskUtil.getInstance().isUserContainsRole(viewScope[i], ServiceDeskUtil.getInstance().getUserId())));
        }
        if (accountId == 0) {
            if (!ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin") && !viewAll) {
                Set accounts = AccountUtil.getInstance().getAllAccounts(ServiceDeskUtil.getInstance().getUserId()).keySet();
                cri = new Criteria(Column.getColumn("UserGroupsAccMapping", "ACCOUNTID"),accounts.toArray(),Criteria.IN);
            }
        } else {
            cri = new Criteria(Column.getColumn("UserGroupsAccMapping", "ACCOUNTID"), accountId, Criteria.EQUAL);
        }
        // A null criteria leaves the query unfiltered, so every solution is returned.
        mspSQ.setCriteria(cri);
        DataObject dObj = DataAccessUtil.getInstance().get(mspSQ);
        Iterator it = dObj.getRows("Solution");
        Set solIds = new HashSet();
        while (it.hasNext()) {
            Row row = (Row) it.next();
            solIds.add(row.get("SOLUTIONID"));
        }
        return solIds;
    }


    /**
     * Overrides the parent's form factory so that forms are MSPSolutionForm instances, which
     * setSolutionAccountsAttribute casts to.
     */
    protected SolutionForm getSolutionForm() throws Exception{
        return new MSPSolutionForm();
    }

    @Override
    public boolean checkRequesterCanAccessSolution() throws Exception {
        // Sales-rep users are always refused; other users fall through to the parent check.
        if (ServiceDeskUtil.getInstance().isSalesRepSDUserType()) {
            return false;
        }
        return super.checkRequesterCanAccessSolution();
    }


    /**
     * Copies the solution's account ids into an array and asks for the technicians, with their
     * emails, who hold the SolutionsApprove role in those accounts.
     */
    public HashMap getTechniciansWithSolutionsApproveRole(Long solId) throws Exception{
        ArrayList accList=AccountUtil.getInstance().getAccountsForTemplates(solId, "Solution");
        Long accIds[]=new Long[accList.size()];
        for(int i=0;i<accList.size();i++){
            accIds[i]=(Long) accList.get(i);
        }
        return MSPDeskUtil.getInstance().getTechDetailsWithEmailForRole("SolutionsApprove", accIds);
    }


    @Override
    public JSONObject getSummaryJson(APIRequest apiRequest)throws Exception{
        // Requests without an entity id skip the permission check; a denied request throws
        // SDPAPIException before the parent builds any summary.
        if(apiRequest.entityId!=null){
            Long solId=apiRequest.entityId;
            if(!MSPSolutionPermissionUtil.getInstance().isUserPermittedForSolutionForward(solId)){
                throw new SDPAPIException(4002);
            }
        }
        return super.getSummaryJson(apiRequest);
    }
    /**
     * Filters user_group_mapping in place, keeping entries whose id, or else name, is not a super
     * group; entries with neither are dropped too.
     */
    public void removeSuperGroupsFromJson(EntityBeanObject entityJSON)throws Exception {
        if(entityJSON.has("user_group_mapping") && !entityJSON.isNull("user_group_mapping")){
            //super groups should not be assigned to the Solution. If they are present remove them.
            JSONArray user_group_json = entityJSON.getJSONArray("user_group_mapping");
            JSONArray finalUgJson = new JSONArray();
            for(int i=0;i<user_group_json.length();i++){
                JSONObject ugJSON = user_group_json.getJSONObject(i);
                if(ugJSON.has("id")){
                    Long ugId = ugJSON.getLong("id");
                    if(!MSPUserGroupUtil.getInstance().isSuperUserGroup(ugId, null)){
                        finalUgJson.put(ugJSON);
                    }
                }else if(ugJSON.has("name")){
                    String ugName = ugJSON.getString("name");
                    if(!MSPUserGroupUtil.getInstance().isSuperUserGroup(null, ugName)){
                        finalUgJson.put(ugJSON);
                    }
                }
            }
            // An empty result removes the key rather than leaving an empty array.
            if(finalUgJson.isEmpty()){
                entityJSON.remove("user_group_mapping");
            }else{
                entityJSON.put("user_group_mapping", finalUgJson);
            }
        }
    }


    /**
     * Finds approved solutions that are not open to all accounts and have no row left in
     * SolutionAccountMapping, and passes each id to updateSolutionStatus; the search is not
     * limited to particular accounts.
     */
    private void markSolutionsAsUnapprovedForInactiveAccounts() throws Exception
    {
        SelectQuery subSq = new SelectQueryImpl(Table.getTable("SolutionAccountMapping"));
        subSq.addSelectColumn(Column.getColumn("SolutionAccountMapping", "SOLUTIONID"));
        DerivedColumn col = new DerivedColumn("SOLUTIONID", subSq);

        SelectQuery sq = new SelectQueryImpl(Table.getTable("Solution"));
        sq.addSelectColumn(Column.getColumn("Solution", "SOLUTIONID"));
        sq.addSelectColumn(Column.getColumn("Solution", "STATUSID"));
        // approved, account-restricted solutions that no longer have any account mapping
        Criteria criteria = new Criteria(Column.getColumn("Solution", "SOLUTIONID"), col, Criteria.NOT_IN);
        criteria = APIFrameworkUtil.mergeCriteria(criteria, new Criteria(Column.getColumn("Solution", "STATUSID"), SolutionDetailsUtil.getInstance().getSolutionStatusId("Approved"), Criteria.EQUAL));
        criteria = APIFrameworkUtil.mergeCriteria(criteria, new Criteria(Column.getColumn("Solution", "ALL_ACCOUNTS"), false, Criteria.EQUAL));

        sq.setCriteria(criteria);

        DataObject dob = DataAccessUtil.getInstance().get(sq);
        // The table check guards the case where the query returned no solutions.
        if(dob.containsTable("Solution"))
        {
            Iterator it = dob.getRows("Solution");
            while(it.hasNext())
            {
                Row r = (Row) it.next();
                updateSolutionStatus(r.getLong("SOLUTIONID"));
            }
        }

    }

    public void handleAccountInactiveForSolutions(Long[] accountIds) throws Exception
    {
        // The status pass runs before the problem links are removed; that first step takes no
        // account ids.
        markSolutionsAsUnapprovedForInactiveAccounts();
        removeProblemSolutionAssociations(accountIds);
    }


    /**
     * Deletes links from both SolutionToWorkAround and SolutionToResolution for every problem
     * mapped to any of the given accounts, reusing one subquery for the two deletes.
     */
    private void removeProblemSolutionAssociations(Long[] accountIds) throws Exception
    {
        SelectQuery subQuery = new SelectQueryImpl(Table.getTable("ProblemAccountMapping")); //No I18N
        subQuery.addSelectColumn(Column.getColumn("ProblemAccountMapping", "PROBLEMID")); //No I18N

        Criteria subCriteria = new Criteria(Column.getColumn("ProblemAccountMapping", "ACCOUNTID"), accountIds, Criteria.IN); //No I18N
        subQuery.setCriteria(subCriteria);

        DerivedColumn derivedColumn = new DerivedColumn("PROBLEMID", subQuery); //No I18N

        Criteria workaroundDeleteCriteria = new Criteria(Column.getColumn("SolutionToWorkAround", "PROBLEMID"), derivedColumn, Criteria.IN); //No I18N
        DataAccessUtil.getInstance().delete(workaroundDeleteCriteria);

        Criteria solutionDeleteCriteria = new Criteria(Column.getColumn("SolutionToResolution", "PROBLEMID"), derivedColumn, Criteria.IN);
        DataAccessUtil.getInstance().delete(solutionDeleteCriteria);
    }

}

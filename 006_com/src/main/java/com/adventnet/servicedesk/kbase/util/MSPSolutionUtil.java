/*
 * Adds account awareness to solution handling for a multi-account desk. Solution details are
 * enriched with the names of the accounts a solution is tied to. Group listings drop groups the
 * current user's accounts do not allow, and solution ids are gathered per account. Several entry
 * points run permission or user-type checks before deferring to the base class. One shared
 * instance is built lazily through a holder class, preferring the util class configured under
 * "SOLUTION_UTIL" and falling back to this class.
 */
package com.adventnet.servicedesk.kbase.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.mspdesk.util.MSPDeskUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.kbase.form.MSPSolutionForm;
import com.adventnet.servicedesk.kbase.form.SolutionForm;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.MSPThreadLocal;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.servicedesk.framework.util.SDRequestWrapper;
import com.calvodex.servicedesk.security.XSSEncoder;
import com.calvodex.servicedesk.utils.MSPUserGroupUtil;
import com.calvodex.servicedesk.utils.UserGroupUtil;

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

import org.json.JSONObject;

public class MSPSolutionUtil extends SolutionUtil {
  
  private static Logger logger = Logger.getLogger(MSPSolutionUtil.class.getName());
  private static MSPSolutionUtil mspSolutionUtil = null;

  /**
   * Its static block runs on the first getInstance call, and the JVM's class-initialisation rules
   * make that happen once. If construction throws, the exception is only logged, so instance stays
   * null and getInstance returns null.
   */
  private static class ObjectHolder
  {
     public static MSPSolutionUtil instance;
     
     static
     {
         try
         {
             ServiceDeskUtil.getInstance();
             // The configured class must be an MSPSolutionUtil; anything else throws
             // ClassCastException inside the try, leaving instance null.
             ObjectHolder.instance =(MSPSolutionUtil)ServiceDeskUtil.getUtilClassInstance("SOLUTION_UTIL", null);
             if(ObjectHolder.instance == null) {
                 ObjectHolder.instance = new MSPSolutionUtil();
             }
         }
         catch(Exception e)
         {
             logger.log(Level.SEVERE,"Unable to instantiate class for AccountUtil:" ,e);
         }
   }
  }
  
  public static MSPSolutionUtil getInstance()
  {
     return ObjectHolder.instance;
  }
  
  /**
   * Only tags the request with the module name and returns null rather than a result name.
   */
  public String newSolution(SDRequestWrapper request) throws Exception{
    request.setAttribute("__msp__module","Solution");
    return null;
  }
  
  
  @Override
  public SolutionForm getSolutionDetails(Long solutionID) throws Exception{
    // The base class builds the form, then the account names are added to it.
    SolutionForm solForm = super.getSolutionDetails(solutionID);
    setSolutionAccountsAttribute(solutionID, solForm);
    return solForm;
  }
  @Override
  protected SolutionForm getSolutionDetails(DataObject kbDO, SolutionForm solForm, Long solutionID) throws Exception {
	  SolutionForm solutionForm = super.getSolutionDetails(kbDO, solForm, solutionID);
	  setSolutionAccountsAttribute(solutionID, solutionForm);
	  return solutionForm;
  }
  
  /**
   * The cast works only because getSolutionForm creates MSPSolutionForm instances; a form of
   * another class would throw ClassCastException. Account ids mapped to the solution that are
   * missing from the current user's account map are skipped.
   */
  private void setSolutionAccountsAttribute(Long solutionID, SolutionForm solForm1) throws Exception {
	MSPSolutionForm solForm = (MSPSolutionForm) solForm1;
	HttpServletRequest request = (HttpServletRequest)MSPThreadLocal.get().get("15");
    Map accountsMap = AccountUtil.getInstance().getAllAccounts(ServiceDeskUtil.getInstance().getUserId());  
    ArrayList<Long> templateAccounts = AccountUtil.getInstance().getAccountsForTemplates(solutionID, "Solution");
    int len = templateAccounts.size();
    // The set is sorted case-insensitively, so names differing only in case collapse to one. For
    // example, "beta" and "Alpha" print as "[Alpha, beta]", which becomes "Alpha, beta".
    Set accList = (Set)new TreeSet(String.CASE_INSENSITIVE_ORDER);
    for( int i=0;i<len;i++){
      Object accName = accountsMap.get(templateAccounts.get(i));
      if(accName != null){
        accList.add(accName);
      }
    }
    String acc = null;
    if(!accList.isEmpty()){
       // This strips every bracket, including any that appear inside an account name.
       acc = accList.toString().replace("[", "").replace("]", "");
    }   
    // The request comes from the thread-local map and may be absent. The request attribute gets
    // the HTML-encoded string, while the form keeps the raw one.
    if(request != null){
      request.setAttribute("__msp__module","Solution");
      if(acc != null){
        request.setAttribute("solutionAccounts",XSSEncoder.getInstance().encodeHTML(acc));
      }  
    }
    if(acc != null){
        solForm.setAccounts(acc);
    }
  }

  /**
   * The inner join drops public solutions that have no user-group mapping.
   */
  protected DataObject getDOforSolutionUG() throws Exception {
    SelectQueryImpl sq= new SelectQueryImpl(Table.getTable("SolutionInfo"));
    sq.addJoin(new Join("SolutionInfo","SolutionUGMapping", new String[] {"SOLUTIONID"},
              new String[] {"SOLUTIONID"}, Join.INNER_JOIN));
    sq.addSelectColumn(Column.getColumn("SolutionUGMapping", "*"));
    sq.addSelectColumn(Column.getColumn("SolutionInfo", "*"));
    sq.setCriteria(new Criteria(Column.getColumn("SolutionInfo", "ISPUBLIC"), Boolean.TRUE, Criteria.EQUAL));
    return DataAccessUtil.getInstance().get(sq);
  }
  
	/**
	 * The deleteRows call removes rows from the caller's DataObject itself. Groups removed are the
	 * default groups of the solution's accounts and, for users without SDAdmin, every group of an
	 * account the user does not belong to. Returns null when no UserGroups rows remain; otherwise
	 * it returns "Account - Group" entries joined by ", ".
	 */
	protected String getGoupsFormDO(DataObject ugdaob, Long solId) throws Exception {
		String usergps = null;
        MSPUserGroupUtil ugUtil = (MSPUserGroupUtil)UserGroupUtil.getInstance();
		ArrayList accountId = AccountUtil.getInstance().getAccountsForTemplates(solId, "Solution", true);
        String[] ugIds = ugUtil.getDefaultGroupsForAccounts(accountId, null);
        ArrayList<Long> al = new ArrayList<Long>(ugIds.length);
        for(int i = 0; i < ugIds.length; i++){
                // A non-numeric group id throws NumberFormatException.
                al.add(new Long(ugIds[i]));
        }
        if (!ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin" ) ) { 
                ArrayList<Long> allAccounts = new ArrayList<Long>(
                AccountUtil.getInstance().getAllAccounts().keySet());
                // The accounts left here are exactly those the current user is not a member of.
                allAccounts.removeAll(AccountUtil.getInstance().getUserAccounts(ServiceDeskUtil.getInstance().getUserId()));

                al.addAll(new ArrayList(AccountUtil.getInstance().getUsergroupsForAccounts(allAccounts.toArray(new Long[0])).keySet()));
        }
        ugdaob.deleteRows("UserGroups",new Criteria(Column.getColumn("UserGroups","ID"),al.toArray(),Criteria.IN));

		boolean isFirst = true;
		Iterator ugItr = ugdaob.getRows("UserGroups");
		while(ugItr.hasNext()){
                        Row ugRow = (Row)ugItr.next();
                        Long ugId = (Long) ugRow.get("ID");
                        // Each group's account is found through its UserGroupsAccMapping row, and
                        // that account's name is then looked up.
                        String accName = AccountUtil.getInstance().getAccountName(new Long(DBUtilities.getInstance().getResultObject("UserGroupsAccMapping", new Criteria(Column.getColumn("UserGroupsAccMapping", "USERGROUPID"),ugId,Criteria.EQUAL),"ACCOUNTID").toString()));
			String ugp = accName+ " - " + (String)ugRow.get("NAME");
			if(!isFirst) {
			  usergps = usergps + ", " + ugp;
			} else {
			  usergps = ugp;
			}
			isFirst = false;
		}
		return usergps;
	}
	
	/**
	 * accountId must not be null, and 0 means no specific account. The criteria cases are: 0 with
	 * SDAdmin, or 0 with viewAll, gives no filter; 0 with any scoped role filters on the user's
	 * accounts; any other value filters on that single account. With no filter, the left joins
	 * keep solutions that have no group mapping.
	 */
	public Set getSolutionsForAccount(Long accountId) throws Exception{
		SelectQueryImpl mspSQ= new SelectQueryImpl(Table.getTable("Solution"));
		mspSQ.addJoin(new Join("Solution", "SolutionUGMapping", new String[] {"SOLUTIONID"},
				  new String[] {"SOLUTIONID"}, Join.LEFT_JOIN));
		mspSQ.addJoin(new Join("SolutionUGMapping","UserGroupsAccMapping", new String[] {"USERGROUPID"},
				  new String[] {"USERGROUPID"}, Join.LEFT_JOIN));
		mspSQ.addSelectColumn(Column.getColumn("Solution","SOLUTIONID"));
		mspSQ.addSelectColumn(Column.getColumn("SolutionUGMapping", "MAPPINGID"));
		mspSQ.addSelectColumn(Column.getColumn("UserGroupsAccMapping", "USERGROUPID"));	
		mspSQ.addSelectColumn(Column.getColumn("UserGroupsAccMapping", "ACCOUNTID"));
		Criteria cri = null;
		boolean viewAll = true;
		String[] viewScope = {"ViewScopedReq", "ViewQueueReq", "ViewAssociatedAccountData", "ViewAssociatedSiteData"};
		for(int i = 0; i < viewScope.length; i++){
		  // viewAll ends true only if the user holds none of the four scoped roles.
		  viewAll &= !ServiceDeskUtil.getInstance().isUserContainsRole(viewScope[i], ServiceDeskUtil.getInstance().getUserId());
		}
		if( accountId.longValue() == 0L){
		    if (!ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) {
		                if (!viewAll)
		                {
		                    Set accounts = AccountUtil.getInstance().getAllAccounts(ServiceDeskUtil.getInstance().getUserId()).keySet();
		                    cri = new Criteria(Column.getColumn("UserGroupsAccMapping","ACCOUNTID"), accounts.toArray(), Criteria.IN);
		                }
		    }
		}
		else{
			 cri = new Criteria(Column.getColumn("UserGroupsAccMapping", "ACCOUNTID"),accountId,Criteria.EQUAL);
		}
		mspSQ.setCriteria(cri);
		DataObject dObj =  DataAccessUtil.getInstance().get(mspSQ);
		Iterator it = dObj.getRows("Solution");
		Set solIds = new HashSet();
		while(it.hasNext()){
			Row row = (Row)it.next();
			 solIds.add(row.get("SOLUTIONID"));
		}
		return solIds;
	}
	
	/**
	 * setSolutionAccountsAttribute depends on this factory producing MSPSolutionForm.
	 */
	protected SolutionForm getSolutionForm() throws Exception{
	    return (SolutionForm)new MSPSolutionForm();
	}
	
	/**
	 * With no solutionID parameter it returns null without any check. A permitted user gets the
	 * MSP details placed in the request, and a refused one is sent to "showHomePage" with an error
	 * message. A non-numeric id throws NumberFormatException.
	 */
	public String editSolution(SDRequestWrapper request) throws Exception {
		if(request.getParameter("solutionID") != null){
			if(MSPSolutionPermissionUtil.getInstance().isUserPermitted("ViewSolutions",new Long(request.getParameter("solutionID")))){
				Long moduleId = MSPDeskUtil.getInstance().getMSPModuleId("Solution");
				 MSPDeskUtil.getInstance().setMSPDetailsInRequest(new Long(request.getParameter("solutionID")),moduleId, request);
				return null;
			}
			else{
				logger.log(Level.SEVERE,"Either solutionID is not available or user is not allowed to edit solution");
				messageUtil.setErorrMessageForm(request,messageUtil.constructMSGForm("error","sdp.thisSolution.errormessage.cannotEdit"));
				return "showHomePage";
			}
		}
		return null;
	}
	 /**
	  * Any user type other than technician, in any letter case, gets "AuthError"; technicians get
	  * null.
	  */
	 public String deleteSolution(SDRequestWrapper request) throws Exception {
		 if (!("technician".equalsIgnoreCase(ServiceDeskUtil.getInstance().getUserType()))) {
			 return "AuthError";
		 } 
		 return null;
	 }
	 
	 @Override
	 public boolean checkRequesterCanAccessSolution() throws Exception{
		 //sales rep technician can't access solution
    if(ServiceDeskUtil.getInstance().isSalesRepSDUserType()) return false;
    return super.checkRequesterCanAccessSolution();
	 }
	 
	/**
	 * The solution's account ids are copied into an array, which may be empty, and technicians
	 * holding the "SolutionsApprove" role in those accounts are looked up.
	 */
	public HashMap getTechniciansWithSolutionsApproveRole(Long solId) throws Exception{
		ArrayList accList = AccountUtil.getInstance().getAccountsForTemplates(solId, "Solution");
		Long[] accIds = new Long[accList.size()];
		for(int i=0;i<accList.size();i++){
			accIds[i] = (Long) accList.get(i);
		}
		return MSPDeskUtil.getInstance().getTechDetailsWithEmailForRole("SolutionsApprove", accIds);
	}

	@Override
	public JSONObject getSummaryJson(APIRequest apiRequest) throws Exception {
		// The permission check runs only when a single solution is addressed; requests without an
		// entity id go straight to the base class.
		if(apiRequest.entityId!=null){
			Long solId = apiRequest.entityId;
			if(!MSPSolutionPermissionUtil.getInstance().isUserPermittedForSolutionForward(solId)){
				throw new SDPAPIException(4002);
			}
		}
		return super.getSummaryJson(apiRequest);
	}
	
	
}

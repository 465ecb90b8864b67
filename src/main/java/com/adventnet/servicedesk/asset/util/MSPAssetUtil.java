/*
 * Extends the base asset utility with account-aware rules: when a resource's site changes, the
 * accounts of the old and new sites are compared, and a resource that changes account, or that
 * belongs to an archived account, is moved to the "In Store" state. Most other methods are lookups
 * through DataAccessUtil or DBUtilities that map resources, LDAP adapters, AD domains, networks
 * and software licenses to account ids. Shared AD domains use SharedDomainAccMapping and
 * SharedDomainOUMapping, and the current account is read from the MSPThreadLocal map under key
 * "1". Two lookups keep their results in MSPCacheUtil, registered against the tables they read.
 */
package com.adventnet.servicedesk.asset.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.mspdesk.cache.util.MSPCacheUtil;
import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.OUHandler;
import com.adventnet.servicedesk.common.AlphabeticSortImpl;
import com.adventnet.servicedesk.common.util.CommonAssetUtil;
import com.adventnet.servicedesk.setup.util.ResourceStateInfoUtil;
import com.adventnet.servicedesk.util.MSPAssetUtilStub;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.MSPThreadLocal;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.utils.MSPUserAPIUtil;
import com.calvodex.servicedesk.asset.util.MSPScanUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
* Utility to handle assets.
**/

public class MSPAssetUtil extends AssetUtil implements MSPAssetUtilStub {    
	/**
	 * Shared instance, created lazily by getInstance on its first call and reused by every later
	 * call.
	 */
	private static MSPAssetUtil mspAssetUtil = null;
	private Logger logger = null;
	/**
	 * The logger is set per instance here; the anonymous exception built in
	 * handleDepartmentDeletion reaches it through the enclosing instance.
	 */
	public MSPAssetUtil() throws Exception {
		logger = Logger.getLogger(MSPAssetUtil.class.getName());
	}
	
	
	/**
	 * Creates the instance only when none exists yet, so all callers after the first get the same
	 * object.
	 */
	public static MSPAssetUtil getInstance() throws Exception {
		if (mspAssetUtil == null) {
			mspAssetUtil = new MSPAssetUtil();
		}
		
		return mspAssetUtil ;
	}


	/**
	 * For MSP, a department that is still referenced is marked as deleted and a referenced-row error is thrown
	 */
	public void handleDepartmentDeletion(Long deptId, Long userId) throws Exception {
		//UserDepartment, SoftwareLicenses, ResourceOwner has dependency having on department
		String[] dependentTables = {"UserDepartment", "SoftwareLicenses", "ResourceOwner"};
		// The two arrays are read pairwise by index, so each table must sit at the same position
		// as the column that holds its department id.
		String[] dependentColumns = {"DEPTID", "DEPTID", "DEPTID"};
		// The loop stops at the first table that still references the department: the department
		// is flagged ISDELETED and an exception is thrown. The method returns normally only when
		// no listed table has a row for deptId, and later tables are not checked once one matches.
		for(int i=0 ; i<dependentTables.length; i++){
			if(hasDeptDependency(dependentTables[i], dependentColumns[i], deptId)){
				UpdateQuery updateQuery = new UpdateQueryImpl("DepartmentDefinition");
				updateQuery.setCriteria(new Criteria(Column.getColumn("DepartmentDefinition","DEPTID"), deptId, QueryConstants.EQUAL));
				updateQuery.setUpdateColumn("ISDELETED", true);
				// The flag update is issued before the throw, so the caller receives the
				// referenced-row error after ISDELETED has already been written.
				DataAccessUtil.getInstance().update(updateQuery);
				// The error code is looked up on each getErrorCode call; if that lookup fails, the
				// failure is logged at FINE and -1 is returned instead.
				throw new DataAccessException() {
					public int getErrorCode() {
						try {
							return ServiceDeskUtil.getInstance().getAdventNetErrorCode("ER_ROW_IS_REFERENCED");
						} catch (Exception e) {
							MSPAssetUtil.this.logger.log(Level.FINE, e.toString());
							return -1;
						}
					}
				};
			}
		}
	}
	
	/**
	 * Fetches every row of the table whose column equals deptId and reports true when at least one
	 * row comes back.
	 */
	private boolean hasDeptDependency(String tableName, String columnName, Long deptId) throws Exception{
		Criteria criteria = new Criteria(Column.getColumn(tableName, columnName), deptId, QueryConstants.EQUAL);
		DataObject dObj = DataAccessUtil.getInstance().get(tableName, criteria);
		
		return !dObj.isEmpty();
	}
	
	@Override
	public Long getSiteId(Long userId, Long deptId) throws Exception {
		// The caller's thread map is kept so it can be put back once the account-free lookup is
		// done.
		HashMap threadMap = MSPThreadLocal.get();
		MSPThreadLocal.set(null);//this will set the account as null, so that the site will be returned irrespective of the accounts
		Long siteId = null;
		try {
			siteId = super.getSiteId(userId, deptId);
		} finally {
			MSPThreadLocal.set(threadMap);
		}
        
        return siteId;
	}

	@Override
	public void handleAssociationChange(Long resourceId, String asset, Long resourceStateId, Long taskUserId, Long siteId, Long previousSite, String changeComment) throws Exception {
		// The account check runs only when a new site is known; a null previous site is passed
		// through to the account lookup as it is.
		if(siteId != null) {
			checkAndHandleAccountChange(resourceId, siteId, previousSite);
		}
		super.handleAssociationChange(resourceId, asset, resourceStateId, taskUserId, siteId, previousSite, changeComment);
	}
	/**
	 * Resolves both sites to their accounts and moves the resource to In Store when they differ.
	 * For example, if site 10 maps to account 5 and previous site 20 maps to account 7, then 5 and
	 * 7 differ, so the resource's state is reset.
	 */
	public void checkAndHandleAccountChange(Long resourceId, Long siteId, Long previousSiteId) throws Exception{
		Long accId = AccountUtil.getInstance().getAccountForSite(siteId);
		Long previousAccId = AccountUtil.getInstance().getAccountForSite(previousSiteId);
		logger.log(Level.INFO, "Moving resource {0} from Account {1} to Account {2}", new Object[]{resourceId, previousAccId, accId});
		// Objects.equals treats two nulls as equal, so a move between two sites that have no
		// account leaves the state alone, while a move where only one side has an account counts
		// as a change.
		if(!java.util.Objects.equals(accId, previousAccId)){
			moveResourceToInStore(resourceId);
		}
	}
	
	@Override
	public void handleSiteChange(Long resourceId, Long siteId, Long previousSite, boolean isUpdateResLocOnly, boolean isCiHistoryForParentNeeded) throws Exception{
		// A null site returns before super.handleSiteChange, so the base site handling is skipped
		// too; handleAssociationChange, by contrast, still calls its super method.
		if(siteId == null) {
			return;
		}
		checkAndHandleAccountChange(resourceId, siteId, previousSite);
		super.handleSiteChange(resourceId, siteId, previousSite, isUpdateResLocOnly, isCiHistoryForParentNeeded);
	}
	
	/**
	 * Looks up the "In Store" state id by name and applies it through handleState as the current
	 * user.
	 */
	private void moveResourceToInStore(Long resourceId) throws Exception{
		Long inStoreStateId = CommonAssetUtil.getInstance().getAssetStateId("In Store");
		Long userId = ServiceDeskUtil.getInstance().getUserId();
		handleState(resourceId, inStoreStateId, userId, true);
	}

	public void handleMSPAssetsDuringAccountArchive(Object[] siteIds) throws Exception
	{
		// A null array does nothing; otherwise the departments of these sites and the users in
		// those departments are found through nested subqueries, not loaded into memory.
		if(siteIds!=null) {
			SelectQuery subQuery = null; 
			DerivedColumn deptIDS = null;

			subQuery = new SelectQueryImpl(Table.getTable("DepartmentDefinition"));
			subQuery.addSelectColumn(Column.getColumn("DepartmentDefinition", "DEPTID"));
			subQuery.setCriteria(new Criteria(Column.getColumn("DepartmentDefinition", "SITEID"),siteIds,QueryConstants.IN));
			deptIDS = new DerivedColumn("DEPTID", subQuery);

			DerivedColumn userIDS = null;
			subQuery = new SelectQueryImpl(Table.getTable("UserDepartment"));
			subQuery.addSelectColumn(Column.getColumn("UserDepartment","USERID"));
			// Users are matched through UserDepartment against the department subquery built just
			// above, so the two subqueries nest.
			subQuery.setCriteria(new Criteria(Column.getColumn("UserDepartment", "DEPTID"),deptIDS,QueryConstants.IN));
			userIDS = new DerivedColumn("USERID", subQuery);

			String[] resourceOwnerId = {"RESOURCEOWNERID"};
			SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("ResourceOwner"));
			String[] resourceId = {"RESOURCEID"};
			// ResourceOwner is the base table, and Resources and ResourceAccountMapping are
			// left-joined on RESOURCEID so the account filter below can read the mapping.
			Join join_resources = new Join("ResourceOwner","Resources",resourceId, resourceId, Join.LEFT_JOIN);
			sqImpl.addJoin(join_resources);
			Join join_resourceacc = new Join("Resources","ResourceAccountMapping",resourceId, resourceId, Join.LEFT_JOIN);
			sqImpl.addJoin(join_resourceacc);
			Criteria criteria = new Criteria(Column.getColumn("ResourceOwner", "DEPTID"),deptIDS,QueryConstants.IN);
			criteria = criteria.or(new Criteria(Column.getColumn("ResourceOwner","USERID"),userIDS,QueryConstants.IN));
			// The account condition is ANDed onto the combined criteria, giving (department match
			// OR user match) AND account equals the organization from getMSPOrganization.
			criteria = criteria.and( new Criteria( Column.getColumn("ResourceAccountMapping", "ACCOUNTID"), AccountUtil.getInstance().getMSPOrganization(),QueryConstants.EQUAL ) );
			sqImpl.setCriteria(criteria);
			sqImpl.addSelectColumn(Column.getColumn("Resources", "*"));
			sqImpl.addSelectColumn(Column.getColumn("ResourceOwner", "*"));
			sqImpl.addSelectColumn(Column.getColumn("ResourceAccountMapping", "*"));
			DataObject resourceDO = ResourcesUtil.getInstance().get(sqImpl);
			if (resourceDO.containsTable("Resources")) {
				boolean toUpdate = false;
				Iterator resourceRows = resourceDO.getRows("Resources");
				while (resourceRows.hasNext()) {
					Row resourceRow = (Row) resourceRows.next();
					Long rId = (Long) resourceRow.get("RESOURCEID");
					Criteria c = new Criteria(Column.getColumn("ResourceOwner", "RESOURCEID"), rId, QueryConstants.EQUAL);
					// The owner row is found in the fetched DataObject, not with a new query, so
					// only owner rows already loaded are changed.
					Row rOwnerRow = resourceDO.getRow("ResourceOwner", c);
					if (rOwnerRow != null) {
						rOwnerRow.set("DEPTID", null);
						rOwnerRow.set("USERID", null);
						resourceDO.updateRow(rOwnerRow);
						toUpdate = true;
					}
					// Every fetched resource is moved to In Store whether or not an owner row was
					// found; the state id is looked up again on each pass of the loop.
					Long resourceStateId = CommonAssetUtil.getInstance().getAssetStateId("In Store");
					AssetUtil.getInstance().handleState(rId, resourceStateId, ServiceDeskUtil.getInstance().getUserId(), true);
				}				
				// The cleared owner rows are written in a single update after the loop, while the
				// state changes were already applied one by one inside it.
				if(toUpdate)
				{
					ResourcesUtil.getInstance().update(resourceDO);
				}
			}
		}
	}
	/**
	 * Returns the ACCOUNTID of the resource's mapping row, taking the first row when several
	 * exist, or null when the resource has no mapping.
	 */
	public Long getResourceAccount(Long resourceId) throws Exception{

		SelectQuery query = new SelectQueryImpl(Table.getTable("ResourceAccountMapping"));
		query.setCriteria(new Criteria(Column.getColumn("ResourceAccountMapping", "RESOURCEID"), resourceId, QueryConstants.EQUAL));
		query.addSelectColumn(Column.getColumn("ResourceAccountMapping", "*"));
		DataObject dataObject = DataAccessUtil.getInstance().get(query);

		if (dataObject.containsTable("ResourceAccountMapping")) {
			Row row = dataObject.getRow("ResourceAccountMapping");
			return (Long)row.get("ACCOUNTID");
		}
		return null;
	}

	public Long getLDAPAccount(Long ldapId) throws Exception{

		// A single-column lookup on LDAPAccountMapping, keyed by LDAPID.
		return (Long) DBUtilities.getInstance().getResultObject("LDAPAccountMapping",
				new Criteria(Column.getColumn("LDAPAccountMapping", "LDAPID"),ldapId,QueryConstants.EQUAL),"ACCOUNTID");
	}

	public Long getAssetAccountID(String wsId) throws Exception{

		Long accountId= null;
		// Null or whitespace-only input gives null; only the emptiness test trims, and the
		// untrimmed text is parsed, so non-numeric text throws NumberFormatException.
		if(wsId != null && !"".equalsIgnoreCase(wsId.trim())){
			accountId = getAssetAccountID( new Long(wsId) );
		}

		return accountId;

	}
	public Long getAssetAccountID( Long wsIdL ) throws Exception{

		Long accountId = null;

		// Goes from the workstation to its site and then to the site's account; the result is null
		// when no site is found.
		Long siteId = CommonAssetUtil.getInstance().getAssetSiteId(wsIdL);

		if(siteId != null) {
			accountId = AccountUtil.getInstance().getAccountForSite(siteId);
		}

		return accountId;
	}

	public String getSoftwareAccount(Long softwareId) throws Exception {

		SelectQuery query = new SelectQueryImpl(Table.getTable("SWLicenseAccountMapping"));
		// ACCOUNTID is joined to ORG_ID, so only accounts that exist in AccountDefinition are
		// seen; the name of the first matching row is returned, or null.
		query.addJoin(new Join("SWLicenseAccountMapping", "AccountDefinition", new String[]{"ACCOUNTID"}, new String[]{"ORG_ID"}, Join.INNER_JOIN));
		query.setCriteria(new Criteria(Column.getColumn("SWLicenseAccountMapping", "RESOURCEID"), softwareId, QueryConstants.EQUAL));
		query.addSelectColumn(Column.getColumn("AccountDefinition", "ORG_ID"));
		query.addSelectColumn(Column.getColumn("AccountDefinition", "ORG_NAME"));
		DataObject dObj = DataAccessUtil.getInstance().get(query);

		if (dObj.containsTable("AccountDefinition")) {
			return (String)dObj.getRow("AccountDefinition").get("ORG_NAME");
		}
		return null;
	}

	public Long getAccountForDomain(Long domainId) throws Exception{

		// A single-column lookup on DomainAccountMapping, keyed by DOMAINID.
		return (Long) DBUtilities.getInstance().getResultObject("DomainAccountMapping",
				new Criteria(Column.getColumn("DomainAccountMapping", "DOMAINID"),domainId,QueryConstants.EQUAL),"ACCOUNTID");
	}

	public Long getAccountForNetwork(Long networkId) throws Exception{

		// A single-column lookup on DiscoveryConfigMapping, keyed by NETWORKID.
		return (Long) DBUtilities.getInstance().getResultObject("DiscoveryConfigMapping",
				new Criteria(Column.getColumn("DiscoveryConfigMapping", "NETWORKID"),networkId,QueryConstants.EQUAL),"ACCOUNTID");
	}

	public TreeMap getDomainsForLDAP(Long accountId) throws Exception {
		Integer id=null;

		String tableName="LDAPAdapter";
		// Only adapters flagged ISIMPORTED are listed.
		Criteria cri=new Criteria(Column.getColumn("LDAPAdapter","ISIMPORTED"),true,QueryConstants.EQUAL);
		SelectQuery sq = new SelectQueryImpl(Table.getTable(tableName));
		sq.addSelectColumn(Column.getColumn(tableName,"DOMAINNAME"));
		sq.addSelectColumn(Column.getColumn(tableName, "LDAP_ID"));
		// A null account skips the join, so the domains of all imported adapters are returned.
		if(accountId != null) {
			sq.addSelectColumn(Column.getColumn("LDAPAccountMapping","*"));
			Join join=new Join("LDAPAdapter","LDAPAccountMapping",new String[]{"LDAP_ID"},new String[]{"LDAPID"},Join.INNER_JOIN);
			sq.addJoin(join);
			cri=cri.and(new Criteria(Column.getColumn("LDAPAccountMapping","ACCOUNTID"),accountId,QueryConstants.EQUAL));
		}
		sq.setCriteria(cri);
		DataObject dObject=DataAccessUtil.getInstance().get(sq);
		// Keys are ordered by AlphabeticSortImpl, while each value is the position of the row in
		// the query result, starting at 0.
		TreeMap tm=new TreeMap(new AlphabeticSortImpl());
		if(dObject.isEmpty()){
			return tm;
		}else{
			Iterator domains=dObject.getRows("LDAPAdapter");
			int count=0;
			while(domains.hasNext()){
				Row row=(Row)domains.next();
				String domainname=(String)row.get("DOMAINNAME");
				// If two adapters share a domain name, the later row's position overwrites the
				// earlier one, so the key keeps the higher count.
				tm.put(domainname,count);
				count++;
			}
		}
		return tm;
	}

	public TreeMap getDomainsForLDAP(String accountId) throws Exception {
		Integer id=null;

		String tableName="LDAPAdapter";
		Criteria cri=new Criteria(Column.getColumn("LDAPAdapter","ISIMPORTED"),true,QueryConstants.EQUAL);
		SelectQuery sq = new SelectQueryImpl(Table.getTable(tableName));
		sq.addSelectColumn(Column.getColumn(tableName,"DOMAINNAME"));
		sq.addSelectColumn(Column.getColumn(tableName, "LDAP_ID"));
		// Unlike the Long overload, this one filters by account only under an MSP license and a
		// non-null id; in every other case all imported adapters are listed.
		if(ServiceDeskUtil.getInstance().isMSPLicense() && accountId != null) {
			sq.addSelectColumn(Column.getColumn("LDAPAccountMapping","*"));
			Join join=new Join("LDAPAdapter","LDAPAccountMapping",new String[]{"LDAP_ID"},new String[]{"LDAPID"},Join.INNER_JOIN);
			sq.addJoin(join);
			cri=cri.and(new Criteria(Column.getColumn("LDAPAccountMapping","ACCOUNTID"),accountId,QueryConstants.EQUAL));
		}
		sq.setCriteria(cri);
		DataObject dObject=DataAccessUtil.getInstance().get(sq);
		TreeMap tm=new TreeMap(new AlphabeticSortImpl());
		if(dObject.isEmpty()){
			return tm;
		}else{
			Iterator domains=dObject.getRows("LDAPAdapter");
			int count=0;
			while(domains.hasNext()){
				Row row=(Row)domains.next();
				String domainname=(String)row.get("DOMAINNAME");
				tm.put(domainname,count);
				count++;
			}
		}
		return tm;
	}
	
	/**
	 * Domains shown on the login page.
	 */
	public TreeMap getAllDomainsForLogin(String accountID) throws Exception{
		// Delegates to MSPScanUtil with the account id unchanged.
		return MSPScanUtil.getInstance().getAllDomainsForLogin(accountID);
	}
	
	public boolean isLdapDomain(String domainName) throws Exception{
		boolean isLdapDomain=false;
		SelectQuery sq = new SelectQueryImpl(Table.getTable("LDAPAdapter"));
		sq.addSelectColumn(Column.getColumn("LDAPAdapter", "LDAP_ID"));
		sq.addSelectColumn(Column.getColumn("LDAPAdapter", "DOMAINNAME"));
		  
		// The test is an equality match on DOMAINNAME; a single matching adapter is enough for the
		// result to be true.
		Criteria ct1=new Criteria(Column.getColumn("LDAPAdapter","DOMAINNAME"),domainName,QueryConstants.EQUAL);
		sq.setCriteria(ct1);
		DataObject dObject=DataAccessUtil.getInstance().get(sq);
		if(!dObject.isEmpty()){
			isLdapDomain=true;
		}
		logger.log(Level.INFO, "isLdapDomain ::: {0}", isLdapDomain);
		return isLdapDomain;
	}
	
	@Override
	protected Criteria getSiteCriteriaForDepartment(Object[] siteID) throws Exception {
		Criteria sdpCriteria = super.getSiteCriteriaForDepartment(siteID);
		//MSP: only departments that have a SITEID
		Criteria crit = new Criteria(Column.getColumn("DepartmentDefinition","SITEID"),null,QueryConstants.NOT_EQUAL);
		// The non-null SITEID test is ANDed in front of the base criteria, so departments without
		// a site are dropped from whatever the base selects.
		crit = crit.and(sdpCriteria);
		return crit;
	}


	/**
	 * True when any SharedDomainAccMapping row has this DOMAINID.
	 */
	public boolean isSharedDomain(Long domid) throws Exception {
		SelectQuery sq = new SelectQueryImpl(Table.getTable("SharedDomainAccMapping"));
		sq.addSelectColumn(Column.getColumn("SharedDomainAccMapping","*"));
		
		sq.setCriteria(new Criteria(Column.getColumn("SharedDomainAccMapping","DOMAINID"), domid,QueryConstants.EQUAL));
		DataObject doWO = DataAccessUtil.getInstance().get(sq);
		
		if(!doWO.isEmpty()) {
			return true;
		}
		else {
			return false;
		}
	}

	/* to get all the assets of the account for the given asset category type
	 * @arguments(1)  accid --> accountid 
	 *           (2)  assetcategory--> assetcategory type (IT,Non-IT) 
	 * @return ArrayList--> list of resource ids of all the assets
	 */
	public ArrayList getAllAssetsForAccount(Long accid, String assetCategoryType) throws Exception{
		ArrayList accountassets = new ArrayList();
		SelectQueryImpl queryObj = new SelectQueryImpl(Table.getTable("Resources"));;
		queryObj.addSelectColumn(Column.getColumn("Resources","RESOURCEID"));
		queryObj.addSelectColumn(Column.getColumn("ResourceAccountMapping","RESOURCEID"));
		queryObj.addSelectColumn(Column.getColumn("ResourceAccountMapping","ACCOUNTID"));
		queryObj.addSelectColumn(Column.getColumn("ComponentDefinition","COMPONENTID"));
		queryObj.addSelectColumn(Column.getColumn("ComponentType","COMPONENTTYPEID"));
		
		Join join = new Join("Resources","ResourceAccountMapping",new String[]{"RESOURCEID"}, new String[]{"RESOURCEID"},Join.LEFT_JOIN);    		
		queryObj.addJoin(join);
		// Because ACCOUNTID is tested with equality on the left-joined table, only resources that
		// have a mapping to accid come back.
		Criteria c = new Criteria (Column.getColumn("ResourceAccountMapping", "ACCOUNTID"),accid,QueryConstants.EQUAL);
		queryObj.setCriteria(c);
		
		String[] rcompId ={"COMPONENTID"};
		String[] componentId ={"COMPONENTID"};
		Join j1 = new Join("Resources","ComponentDefinition", rcompId,componentId,Join.LEFT_JOIN);
		queryObj.addJoin(j1);
		      
		String[] componentTypeId={"COMPONENTTYPEID"};
		String[] compTypeId={"COMPONENTTYPEID"};
		  
		Join j2=new Join("ComponentDefinition","ComponentType", componentTypeId,compTypeId,Join.LEFT_JOIN);
		queryObj.addJoin(j2);
		
		// To filter by Asset Category Type (IT or Non-IT)
		if("IT".equals(assetCategoryType) || "Non-IT".equals(assetCategoryType))        {
			// The category test is built on c, so the account filter is kept when the criteria are
			// replaced.
			Criteria c1 = c.and(new Criteria (Column.getColumn("ComponentType", "RESOURCECATEGORYID"),getResourceCategoryId(assetCategoryType),QueryConstants.EQUAL));
			queryObj.setCriteria(c1);
		}
		DataObject dObj = DataAccessUtil.getInstance().get(queryObj);
		if(dObj.containsTable("Resources"))
		{
			Iterator resrow = dObj.getRows("Resources");
			while (resrow.hasNext())
			{
				Row r = (Row)resrow.next();
				Long resid = (Long)r.get("RESOURCEID");
				accountassets.add(resid);
			}
		}
		
		return accountassets;
	}
	
	public Long getResourceCategoryId(String type) throws Exception{
		// The guard ignores case, but the lookup below uses the CATEGORY text as stored as the map
		// key.
		if(!"IT".equalsIgnoreCase(type) && !"Non-IT".equalsIgnoreCase(type)){
			return null;
		}
		
		ArrayList<String> tableNames = new ArrayList<String>();
		tableNames.add("ResourceCategory");
		// The map is cached under a name registered with the ResourceCategory table list passed
		// alongside it.
		HashMap map = (HashMap)MSPCacheUtil.getFromCache("CATEGORYTYPE_TO_ID_MAP", tableNames, false);
		// A missing or empty cached map triggers a reload of both categories from the database.
		if(map == null || map.isEmpty()){
			map = new HashMap();
			SelectQuery sql = new SelectQueryImpl(Table.getTable("ResourceCategory"));
			sql.addSelectColumn(Column.getColumn("ResourceCategory","*"));
			Criteria criteria = new Criteria(Column.getColumn("ResourceCategory","CATEGORY"),"IT",QueryConstants.EQUAL,false);
			criteria = criteria.or(new Criteria(Column.getColumn("ResourceCategory","CATEGORY"),"Non-IT",QueryConstants.EQUAL,false));
			sql.setCriteria(criteria);
			DataObject dob = DataAccessUtil.getInstance().get(sql);
			// The map is cached only when rows were found, so a missing table result is queried
			// again on the next call.
			if(dob.containsTable("ResourceCategory")) {
				Iterator it = dob.getRows("ResourceCategory");
				while(it.hasNext()) {
					Row r = (Row) it.next();	
					Long id = r.getLong("RESOURCECATEGORYID");
					String catType = r.getString("CATEGORY");
					map.put(catType, id);
				}
				MSPCacheUtil.addToCache("CATEGORYTYPE_TO_ID_MAP", map,tableNames);
			}
		}
		
		Object categoryId = map.get(type);
		// The cached value is turned into a Long through toString, so the numeric type stored in
		// the cache does not matter.
		return (categoryId == null) ? null : Long.valueOf(categoryId.toString());	
	}
	
	public DataObject getsharedDomainDO(Long domainID) throws Exception {
		// Returns every mapping row for the domain, which may be an empty DataObject.
		SelectQuery sq = new SelectQueryImpl(Table.getTable("SharedDomainAccMapping"));
		sq.addSelectColumn(Column.getColumn("SharedDomainAccMapping","*"));
		
		sq.setCriteria(new Criteria(Column.getColumn("SharedDomainAccMapping","DOMAINID"), domainID,QueryConstants.EQUAL));
		DataObject doWO = DataAccessUtil.getInstance().get(sq);
		
		return doWO;
	}

	public boolean isDomainSharedForAccount(Long domainId,Long accountId) throws Exception {
		// Shared domains are checked against their mapping rows; other domains are checked against
		// their single owning account.
		List<Long> accList = getAccountsForDomain(domainId);
		return accList.contains(accountId);
	}
	
	public List<Long> getAccountsForDomain(Long domainId) throws Exception {
		ArrayList<Long> accountList = null;
		// For a shared domain, every ACCOUNTID in its mapping rows is collected; otherwise the
		// list holds the one value from getAccountForDomain, which can be null.
		if(isSharedDomain(domainId)) {
			Criteria crit = new Criteria(Column.getColumn("SharedDomainAccMapping", "DOMAINID"), domainId, QueryConstants.EQUAL);
			DataObject dobj = DataAccessUtil.getInstance().get("SharedDomainAccMapping", crit);
			if(!dobj.isEmpty()){
				Iterator itr = dobj.getRows("SharedDomainAccMapping");
				accountList = new ArrayList<Long>();
				while(itr.hasNext()) {
					Row row = (Row)itr.next();
					Long accId = (Long)row.get("ACCOUNTID");
					accountList.add(accId);
				}
			}
		}
		else {
			accountList = new ArrayList<Long>();
			Long accountId = getAccountForDomain(domainId);
			accountList.add(accountId);
		}
		
		logger.log(Level.FINE, "AccountList to be returned is: {0}", accountList);
		return accountList;
	}
	

	@Override
	public ArrayList getRDSMethods(String targetOSType) throws Exception{
		ArrayList rdsList = new ArrayList();
		// The base list replaces the empty list created on the line above, and extra entries are
		// appended to it.
		rdsList=super.getRDSMethods(targetOSType);

		DataObject rdsDO = null;
		SelectQuery sq = new SelectQueryImpl(Table.getTable("RdsMethods"));
		sq.addSelectColumn(Column.getColumn("RdsMethods","*"));
		rdsDO=DataAccessUtil.getInstance().get(sq);
		Criteria rdsCri=new Criteria(Column.getColumn("RdsMethods","NAME"),"Zoho Assist",QueryConstants.EQUAL);
		// The row is picked by NAME from all RdsMethods rows, which were fetched without a filter.
		Row rdsRow=rdsDO.getRow("RdsMethods",rdsCri);
		if(rdsRow!=null){
			// The id 0 serves both as the Hashtable key and as the rdsId property of the added
			// entry.
			Long rdsId=0L;
			// The entry is added only when ServiceDeskUtil reports that remote service as
			// configured; its display name comes from the matched row.
			if(ServiceDeskUtil.getInstance().isZohoAssistConfigured()){
				String dispName=(String)rdsRow.get("DISPLAYNAME");
				Properties webRdpList = new Properties();
				webRdpList.put("rdsId",rdsId);
				webRdpList.put("name","Across Networks");
				webRdpList.put("dispName", dispName);

				Hashtable rdsMap=new Hashtable();
				rdsMap.put(rdsId,webRdpList);
				rdsList.add(rdsMap);
			}
		}
		return rdsList;
	}
	//If we have same asset for multiple accounts, send accountid also as parameter
	//A null accountId skips the account filter
	public Long getResourceIDForAccount(String resourceName, Long accountId) throws Exception{
		SelectQuery query = new SelectQueryImpl(Table.getTable("Resources"));
		Criteria cri = new Criteria(Column.getColumn("Resources", "RESOURCENAME"), resourceName, QueryConstants.EQUAL,false);
		query.addSelectColumn(Column.getColumn("Resources","*"));
		if(accountId != null ){
			// The inner join restricts results to resources that are mapped to the given account.
			query.addJoin(new Join("Resources","ResourceAccountMapping",new String[] {"RESOURCEID"},new String[]{"RESOURCEID"},Join.INNER_JOIN));
			cri = cri.and(new Criteria(Column.getColumn("ResourceAccountMapping", "ACCOUNTID"), accountId, QueryConstants.EQUAL));
			query.addSelectColumn(Column.getColumn("ResourceAccountMapping","*"));
		}
		query.setCriteria(cri);
		DataObject dObj = DataAccessUtil.getInstance().get(query);
		if (dObj.containsTable("Resources")) {
			// When several resources share the name, the first row returned is used.
			Row row = dObj.getFirstRow("Resources");
			return (Long)row.get("RESOURCEID");
		}
		return null;
	}

	public void markSelectedSharedOus(Long domainId,long[] ouArray,String objectType) throws Exception { //objectType --> user/computer
		// The current account is read from the thread map under key "1"; when it is null, the
		// first mapping row of the domain is used instead.
		String accId = (String)MSPThreadLocal.get().get("1");

		SelectQuery sq = new SelectQueryImpl(Table.getTable("SharedDomainAccMapping"));
		sq.addSelectColumn(Column.getColumn("SharedDomainAccMapping","*"));

		Criteria ct1=new Criteria(Column.getColumn("SharedDomainAccMapping","DOMAINID"),domainId,QueryConstants.EQUAL);    
		sq.setCriteria(ct1);
		
		if(accId != null) {
			Criteria ct2 = new Criteria(Column.getColumn("SharedDomainAccMapping", "ACCOUNTID"), accId, QueryConstants.EQUAL);
			ct1 = ct1.and(ct2);
			sq.setCriteria(ct1);
		}

		DataObject doWO = DataAccessUtil.getInstance().get(sq);
		Row row1=null;
		DataObject addDO = DataAccessUtil.getInstance().constructDataObject();

		Row row2 = doWO.getRow("SharedDomainAccMapping");
		// The MAPPINGID of the first matching row becomes the OUMAPPINGID of every row written
		// below.
		Long id =(Long)row2.get("MAPPINGID");
		
		Criteria ct3=new Criteria(Column.getColumn("SharedDomainOUMapping","OUMAPPINGID"),id,QueryConstants.EQUAL);
		// The existing rows for these OUs under this mapping are deleted before new ones are
		// added, so repeated calls do not pile up duplicates.
		Criteria ct4= new Criteria(Column.getColumn("SharedDomainOUMapping","OUID"),ouArray,QueryConstants.IN);
		ct3=ct3.and(ct4);	

		try{
			// The delete and the add run inside a single user transaction.
			ResourcesUtil.getInstance().getUserTransaction().begin();
			logger.log(Level.FINE,"Transaction has began:");
			DataAccessUtil.getInstance().delete(ct3);
			for(int k=0;k<ouArray.length;k++){
				Long ouid=ouArray[k];
				row1 =new Row("SharedDomainOUMapping");
				row1.set("OUMAPPINGID",id);
				row1.set("OUID",ouid);
				// The object type is compared ignoring case; any value other than user or computer
				// adds rows with neither import flag set.
				if(objectType.equalsIgnoreCase("user")) {
					row1.set("ISUSERIMPORTED",true);
				}
				else if(objectType.equalsIgnoreCase("computer")) {
					row1.set("ISCOMPUTERIMPORTED",true);
				}
				addDO.addRow(row1);
			}
			DataAccessUtil.getInstance().add(addDO);
			ResourcesUtil.getInstance().getUserTransaction().commit();
			logger.log(Level.FINE,"Transaction has been committed");
		}catch (Exception e){
			// On any failure the transaction is rolled back and the exception is rethrown to the
			// caller.
			e.printStackTrace();
				ResourcesUtil.getInstance().getUserTransaction().rollback();
				logger.log(Level.INFO,"Transaction has been rolled back");
               throw e;
		}
	}
	public void unSelectOusOfAccount(Long domainId, String objectType) throws Exception {
		String accId = (String) MSPThreadLocal.get().get("1");
		// Without an account in the thread map, nothing is changed.
		if(accId != null) {
			String accountsOU = AccountUtil.getInstance().getOusForAccount(accId, domainId);
			
			if(accountsOU != null && !accountsOU.isEmpty()) {
				OUHandler ouHandler = new OUHandler();
				// The account's OUs come as one comma-separated string, which is split and passed
				// to markOUs with false.
				ouHandler.markOUs(domainId,accountsOU.split(","),objectType,false);
			}
		}
	}
	
	public void deleteSharedDomainOUMapping(Object[] deleteOUsArray) throws Exception{
		// Removes the SharedDomainOUMapping rows whose OUID is in the array, using the base
		// helper.
		AssetUtil.getInstance().splitDeleteQuery("SharedDomainOUMapping", "OUID",deleteOUsArray, QueryConstants.IN,false);
	}
	/*
	 * For MSP, it will check whether the user has sufficient privilege on the network's account to perform the operation
	 */
	public void checkAccountMappedToUser(Long networkId) throws Exception {
		// A null network id skips the check entirely.
		if(networkId != null){
		SelectQuery sq1 = new SelectQueryImpl(new Table("DiscoveryConfigMapping"));
    	  		sq1.addSelectColumn(new Column("DiscoveryConfigMapping", "*"));
    	  		Criteria c1 = new Criteria(new Column("DiscoveryConfigMapping", "NETWORKID"), networkId, QueryConstants.EQUAL);
    	  		sq1.setCriteria(c1);
    	  		DataObject dObj1 = ResourcesUtil.getInstance().get(sq1);
    	  		Row row = dObj1.getFirstRow("DiscoveryConfigMapping");
    	  		// ACCOUNTID is taken from the first mapping row and converted to Long through its
    	  		// String form.
    	  		Long accountIdForNetwork = Long.valueOf(String.valueOf(row.get("ACCOUNTID"))); 
    	  		Long technicianId = ServiceDeskUtil.getInstance().getUserId();
    	  		// A technician who is not associated with the network's account gets a plain
    	  		// Exception.
    	  		if(!MSPUserAPIUtil.getInstance().isTechAssociatedWithAccount(accountIdForNetwork,technicianId)){
    	  			throw new Exception("User does not have sufficient privilege to perform this operation.");
    	  		}
		}
	}
	
	public Long getAccIdFromOUname (String distinguishedName) throws Exception {
		ArrayList<String> tableNames = new ArrayList<String>();
		tableNames.add("ADOrganizationalUnits");
		tableNames.add("SharedDomainOUMapping");
		tableNames.add("SharedDomainAccMapping");
		Long accId = null;
		// Drops the first component of the name. For example, "OU=Sales,DC=example,DC=com" has its
		// first comma at index 8, which leaves "DC=example,DC=com". With no comma, indexOf returns
		// -1 and the whole string is kept.
		distinguishedName = distinguishedName.substring(distinguishedName.indexOf(",",1)+1); //To get the parent OU for root OU 
		// The cached DataObject holds all OUs left-joined to their shared mappings, so one load
		// serves every later lookup.
		DataObject allOUsDO = (DataObject)MSPCacheUtil.getFromCache("ALL_AD_OU_DO");
		if(allOUsDO == null || allOUsDO.isEmpty()) {
			SelectQuery sq=new SelectQueryImpl(Table.getTable("ADOrganizationalUnits")); 
			sq.addSelectColumn(Column.getColumn("ADOrganizationalUnits","*"));
			sq.addSelectColumn(Column.getColumn("SharedDomainOUMapping","*"));
			sq.addSelectColumn(Column.getColumn("SharedDomainAccMapping","*"));
			
			Join j1=new Join("ADOrganizationalUnits","SharedDomainOUMapping", new String[]{"OUID"},new String[]{"OUID"},Join.LEFT_JOIN);    
			sq.addJoin(j1);
			Join j2 =new Join("SharedDomainOUMapping","SharedDomainAccMapping", new String[]{"OUMAPPINGID"},new String[]{"MAPPINGID"},Join.LEFT_JOIN);    
			sq.addJoin(j2);
			
			allOUsDO = DataAccessUtil.getInstance().get(sq);
			// The cache entry is registered against the three tables the query reads.
			MSPCacheUtil.addToCache("ALL_AD_OU_DO", allOUsDO,tableNames);

		}
		
		Criteria sharedCriteria1=new Criteria(Column.getColumn("ADOrganizationalUnits","DISTINGUISHED_NAME"),distinguishedName,QueryConstants.EQUAL);
		// Only OUs whose users were imported can yield an account.
		sharedCriteria1=sharedCriteria1.and(new Criteria(Column.getColumn("ADOrganizationalUnits","ISUSERSIMPORTED"),true,QueryConstants.EQUAL));
			
		Row ouRow = allOUsDO.getRow("ADOrganizationalUnits", sharedCriteria1);
		if(ouRow != null) {
			// Each getRow call follows the join from the given row to its related row in the next
			// table; the result stays null when any link is missing.
			Row shareOuRow = allOUsDO.getRow("SharedDomainOUMapping", ouRow);
			if(shareOuRow != null) {
				Row ouAccRow = allOUsDO.getRow("SharedDomainAccMapping", shareOuRow);
				if(ouAccRow != null) {
					accId= (Long)ouAccRow.get("ACCOUNTID");
				}
			}
		}
		return accId;
	}
	
	public Hashtable<Long, String> getAssetsByUser(Long userID) throws Exception {
		// Returns the user's assets, keyed on the ResourceOwner USERID column.
		return getAssetsByUserOrDept(userID, "USERID");
	}
	
	public Hashtable<Long, String> getAssetsByDept(Long deptID) throws Exception {
		// Returns the department's assets, keyed on the ResourceOwner DEPTID column.
		return getAssetsByUserOrDept(deptID, "DEPTID");
	}
	
	private Hashtable<Long, String> getAssetsByUserOrDept(Long userIdOrDeptId, String columnName) throws Exception {
		// The map goes from resource id to name; because it is a Hashtable, the name sort used by
		// the query is not kept.
		Hashtable<Long, String> ht = new Hashtable<Long, String>();
		DataObject resourceDO = getAssetsDOByUserOrDept(userIdOrDeptId, columnName);
		
		Iterator it = resourceDO.getRows("Resources");
		while(it.hasNext()) {
			Row row = (Row)it.next();
			Long resourceId = (Long)row.get("RESOURCEID");
			String resourceName = (String)row.get("RESOURCENAME");
			ht.put(resourceId, resourceName);
		}
		
		return ht;
	}
	
	private DataObject getAssetsDOByUserOrDept(Long userOrDeptId, String columnName) throws Exception {
		
		// The base all-assets query is extended with an inner join to ResourceOwner and then
		// filtered on the given owner column.
		SelectQueryImpl sqImpl = (SelectQueryImpl) getAllAssetsSQL();
		Join joinOwner = new Join("Resources","ResourceOwner",new String[]{"RESOURCEID"},new String[]{"RESOURCEID"},Join.INNER_JOIN);
		sqImpl.addJoin(joinOwner);
		Criteria criteria = new Criteria(Column.getColumn("ResourceOwner",columnName), userOrDeptId,QueryConstants.EQUAL);
		sqImpl.setCriteria(criteria);
		sqImpl.addSelectColumn(Column.getColumn("Resources", "RESOURCEID"));
		sqImpl.addSelectColumn(Column.getColumn("Resources", "RESOURCENAME"));
		sqImpl.addSortColumn(new SortColumn(Column.getColumn("Resources", "RESOURCENAME"),false));
		
		return DataAccessUtil.getInstance().get(sqImpl);
	}
	
	private Long getAssetAccountFromInputData(JSONObject inputData, boolean useSite) throws Exception {
		Long accID = null;
		// Both a Java null and JSONObject.NULL count as no input, which gives null.
		if(inputData == null || inputData == JSONObject.NULL) {
			return accID;
		}
		
		// The source depends on useSite. {"site":{"id":3}} with useSite true gives the account of
		// site 3, while {"account":{"id":8}} with useSite false gives 8.
		if(useSite) {
			if(inputData.has("site") && !inputData.isNull("site")) {
				JSONObject siteObj = inputData.getJSONObject("site");
				if(siteObj != null && siteObj != JSONObject.NULL && siteObj.has("id") && !siteObj.isNull("id")) {
					Long siteID = siteObj.getLong("id");
					accID = AccountUtil.getInstance().getAccountForSite(siteID);
				}
			}
		}
		else {
			if(inputData.has("account") && !inputData.isNull("account")) {
				JSONObject accObj = inputData.getJSONObject("account");
				if(accObj != null && accObj != JSONObject.NULL && accObj.has("id") && !accObj.isNull("id")) {
					accID = accObj.getLong("id");
				}
			}
		}
		
		return accID;
	}
	
	public boolean isMSPAssetAssociatedToNonMSPUser(JSONObject inputData, boolean useSite) throws Exception {
		
		if(inputData == null || inputData == JSONObject.NULL) {
			return false;
		}
		
		Long assetAccId = getAssetAccountFromInputData(inputData, useSite);
		// Only assets that belong to the MSP organization are checked; all other cases fall
		// through to false.
		if(AccountUtil.getInstance().isMSPOrganization(assetAccId)) {
			if(inputData.has("user") && !inputData.isNull("user")) {
				JSONObject userObj = inputData.getJSONObject("user");
				if(userObj != null && userObj != JSONObject.NULL) {
					Long userAccId = null;
					// The user's account comes from user.account.id when that object is present;
					// otherwise it is looked up as the requester account of user.id.
					if(userObj.has("account") && !userObj.isNull("account")) {
						JSONObject userAccObj = userObj.getJSONObject("account");
						if (userAccObj != null && userAccObj != JSONObject.NULL && userAccObj.has("id") && !userAccObj.isNull("id")) {
							userAccId = userAccObj.getLong("id");
						} 
					} else if (userObj.has("id") && !userObj.isNull("id")) {
						Long userId = userObj.getLong("id");
						userAccId = AccountUtil.getInstance().getRequesterAccount(userId);
					}
					
					// When the accounts differ, including when the user has none, the result is
					// whether the given state has ownership enabled; a missing state gives false.
					if(!assetAccId.equals(userAccId)) {
						//If no USER Account, still the association has to be restricted if first ownership enabled state is set
						if(inputData.has("state") && !inputData.isNull("state")) {
							JSONObject stateObj = inputData.getJSONObject("state");
							if(stateObj != null && stateObj != JSONObject.NULL && stateObj.has("id") && !stateObj.isNull("id")) {
								Long stateId = stateObj.getLong("id");
								return ResourceStateInfoUtil.getInstance().isOwnershipEnabled(stateId);
							}
						}
					}
				}
			}
		}
		
		return false;
	}

	/** The AD domains of the account (its own and those shared with it; 0: all), by name: DomainInfo rows. */
	public DataObject getSortedDomainDO(Long accountId) throws Exception {
		return DataAccessUtil.getInstance().get(com.adventnet.mspdesk.util.MSPDeskUtil.getInstance().getSqlToGetAllAdDomains(accountId));
	}
}

/*
 * Handles site operations for MSP setups: checks run before a site is deleted, user mapping
 * cleanup at delete time, and deactivation of sites when an account is archived.
 * checkDeletionForMSP runs the permission check, the asset and default-site checks, and then the
 * last-site check, in that order. Each check reports a failure by throwing an Exception whose
 * message is a fixed keyword. That keyword is turned into a localized message and reported with
 * the site name as an INFO message with code 4005. A single instance is created lazily and shared.
 */
package com.adventnet.servicedesk.setup.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.mspdesk.util.MSPDeskUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.MSPFactory;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.utils.SDResourceBundle;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class MSPSiteUtil extends SiteUtil {

	private static Logger logger = Logger.getLogger(MSPSiteUtil.class.getName());
	/**
	 * Shared instance, created on the first getInstance call; the synchronized accessor keeps
	 * concurrent first calls from creating two.
	 */
	private static MSPSiteUtil util = null;

	protected MSPSiteUtil() throws Exception {

	}

	public static synchronized MSPSiteUtil getInstance() throws Exception {
		if (util == null) {
			util = new MSPSiteUtil();

		}
		return util;
	}

	/**
	 * Rejects with "AssetsNotEmpty" when any ResourceLocation row points at the site, then always
	 * goes on to the default-site check.
	 */
	private void checkSiteDeletable(Long siteId) throws Exception {
		Criteria criteria = null;
		if (siteId != null) {
			criteria = new Criteria(Column.getColumn("ResourceLocation", "SITEID"), siteId, Criteria.EQUAL);
		}
		DataObject dataObject = DataAccessUtil.getInstance().get("ResourceLocation", criteria);
		try {
			if (dataObject.containsTable("ResourceLocation")) {
				throw new Exception("AssetsNotEmpty");
			}
		} catch (NullPointerException np) {
			logger.log(Level.INFO, "Site has no assets associated to it"); // NO I18N
		}
		chkDefaultSiteforaccount(siteId);
	}

	/**
	 * Rejects with "DefaultSite" when any account uses this site as its default site; a null
	 * lookup result is printed and the check passes.
	 */
	private void chkDefaultSiteforaccount(Long siteId) throws Exception {
		Criteria criteria = null;
		if (siteId != null) {
			criteria = new Criteria(Column.getColumn("AccountDefinition", "DEFAULTSITEID"), siteId, Criteria.EQUAL); // NO I18N
		}
		DataObject dataObject = DataAccessUtil.getInstance().get("AccountDefinition", criteria); // NO I18N

		try {
			if (dataObject.containsTable("AccountDefinition")) // NO I18N
			{
				throw new Exception("DefaultSite");
			}
		} catch (NullPointerException np) {
			np.printStackTrace();
		}
	}

	/**
	 * Counts the site mappings of the account that owns the site: with exactly 1 mapping the site
	 * is the account's only one and "LastSite" is thrown; with 2 or more the check passes.
	 */
	private void checkLastSite(Long siteId) throws Exception {
		SelectQuery query = new SelectQueryImpl(Table.getTable("AccountSiteMapping"));
		Long accountId = MSPFactory.getAccountUtil().getAccountForSite(siteId);
		query.addSelectColumn(Column.getColumn("AccountSiteMapping", "*"));
		Criteria criteria = new Criteria(Column.getColumn("AccountSiteMapping", "ACCOUNTID"), accountId,
				Criteria.EQUAL);
		query.setCriteria(criteria);
		DataObject dataObject = DataAccessUtil.getInstance().get(query);
		if (dataObject.containsTable("AccountSiteMapping")) {
			int count = dataObject.size("AccountSiteMapping");
			if (count == 1) {
				throw new Exception("LastSite");
			}
		} else {
			// No mapping rows for the owning account also fails the check, but with a message that
			// checkDeletionForMSP does not map to a localized text.
			throw new Exception("Impossible scenario!");
		}

	}

	/**
	 * Under an MSP license the criteria argument is ignored and the not-deleted sites for the ids
	 * come from MSPDeskUtil; otherwise the base class builds the DataObject.
	 */
	public DataObject getSiteDOForDeleteForMSP(Long[] ids, Criteria criteria) throws Exception {

		if (ServiceDeskUtil.getInstance().isMSPLicense()) {
			return MSPDeskUtil.getInstance().getNotDeletedSites(ids);

		} else {
			return super.getBaseSiteDOForDelete(ids, criteria);
		}
	}

	public void checkAccountPermission(Long siteId) throws Exception {
		// Only users who have SDAccountAdmin but not SDAdmin are restricted; SDAdmin users and
		// users with neither role pass without a lookup.
		if (!ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")
				&& ServiceDeskUtil.getInstance().isUserContainsRole("SDAccountAdmin")) {
			Long accId = AccountUtil.getInstance().getAccountForSite(siteId);
			// A site with no owning account is treated the same as an account the user may not
			// manage.
			if (accId == null || !AccountUtil.getInstance().isUserAuthorizedForAccount(accId.toString())) {
				throw new Exception("UnAuthorized");
			}
		}
	}

	/**
	 * Returns true only when all checks pass; otherwise returns false and adds one info message
	 * describing the first failure.
	 */
	public boolean checkDeletionForMSP(APIRequest apiRequest, EntityMessages messages) throws Exception {
		Long siteID = apiRequest.inputData.getCurrentEntityID();
		boolean deletable = true;
		try {
			// Order matters because the first throw skips the later checks, so an unauthorized
			// user gets "UnAuthorized" even for a site that has assets or is an account's last
			// site.
			checkAccountPermission(siteID);
			checkSiteDeletable(siteID);
			checkLastSite(siteID);
		} catch (Exception e) {
			e.printStackTrace();
			deletable = false;
			JSONObject returnJSON = new JSONObject();
			if ("LastSite".equals(e.getMessage())) {
				returnJSON.put("message",SDResourceBundle.getI18nMsg("sdp.msp.admin.site.deletesite.failure.lastSite"));
			} else if ("DefaultSite".equals(e.getMessage())) {
				returnJSON.put("message", SDResourceBundle.getI18nMsg("sdp.msp.defsite.delete"));
			} else if ("AssetsNotEmpty".equals(e.getMessage())) {
				returnJSON.put("message", SDResourceBundle.getI18nMsg("sdp.admin.site.deletesite.failure.referenced"));
			}
			else if ("UnAuthorized".equals(e.getMessage())) {
				returnJSON.put("message", SDResourceBundle.getI18nMsg("sdp.api.unauthorized"));
			}
			// Any other exception, such as a database error, still produces a message object, but
			// it carries only the site name.
			returnJSON.put("name", ServiceDeskUtil.getInstance().getSiteName(siteID)); // No I18N
			messages.addMessageObject(MessageType.INFO, 4005, returnJSON);
		}
		
		return deletable;
	}

	@Override
	protected void handleUserSiteMappingForDelete() throws Exception {
		Long siteID = deletingSiteId;
		SelectQuery sq = new SelectQueryImpl(Table.getTable("SiteConfigSettings")); // NO I18N
		sq.addSelectColumn(Column.getColumn("SiteConfigSettings", "*")); // NO I18N
		Criteria crt = new Criteria(Column.getColumn("SiteConfigSettings", "SITEID"), siteID, Criteria.EQUAL); // NO I18N
		sq.setCriteria(crt);
		DataObject oldSiteConfSettingDO = DataAccessUtil.getInstance().get(sq);
		MSPDeskUtil.getInstance().handleUserSiteMappingForReferSite(siteID, oldSiteConfSettingDO, new Long("-1"));
		super.handleUserSiteMappingForDelete();
	}
	
	/**
	 * Each id must be a Long or the cast fails; the first failing site stops the loop and the
	 * exception reaches the caller.
	 */
	public void deactivateSitesForAccountArchive(Object[] siteIds) throws Exception{
		for(Object siteId: siteIds){
			logger.log(Level.INFO, "deactivateSitesForAccountArchive invoked for site : {0}", siteId);
			deactivateSites((Long)siteId);
		}
	}

	public void deleteChildEntitiesForAccountArchive(Object[] siteIds){
		// Any exception stops the remaining sites, skips the queue update and is only logged, so
		// callers never see a failure.
		try{
			for(Object siteId: siteIds){
				logger.log(Level.INFO, "deleteChildEntitiesForAccountArchive invoked for site : {0}", siteId);
				deleteChildEntity((Long)siteId);
			}
			updateSiteGroupsAsInactive(siteIds);
		}catch(Exception ex){
			logger.log(Level.INFO, "Swallowing exception in deleteChildEntitiesForAccountArchive : ", ex);
		}
	}

	/**
	 * Marks the queues of all listed sites as deleted in one update statement.
	 */
	private void updateSiteGroupsAsInactive(Object[] siteIds) throws Exception{
		UpdateQuery upd = new UpdateQueryImpl("QueueDefinition");
		// 8: IN comparator
		upd.setCriteria(new Criteria(Column.getColumn("QueueDefinition", "SITEID"), siteIds, Criteria.IN));
		upd.setUpdateColumn("ISDELETED", true);
		DataAccessUtil.getInstance().update(upd);
	}
}

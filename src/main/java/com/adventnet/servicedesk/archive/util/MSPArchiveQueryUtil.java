/*
 * Adds account awareness to archived-request queries. List and detail queries left-join the
 * work-order-to-account mapping, and list queries also pull the account name. Requester scope is
 * widened or replaced by account membership for sales reps and account-manager roles, and account
 * filter views skip the requester filter. For the archive exception type, the rule query also
 * matches requests whose account is inactive, or matches only those during inactive-account
 * archiving.
 */
package com.adventnet.servicedesk.archive.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.servicedesk.setup.util.UserAdminUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

public class MSPArchiveQueryUtil extends SDArchiveQueryUtil {
	public static MSPArchiveQueryUtil mspArchiveQueryUtilObj = null;
	public Logger logger;

	protected MSPArchiveQueryUtil() throws Exception {
		this.logger = Logger.getLogger((MSPArchiveQueryUtil.class).getName());
	}

	/**
	 * The instance is created on the first call.
	 */
	public static MSPArchiveQueryUtil getInstance() throws Exception {
		if (mspArchiveQueryUtilObj == null) {
			mspArchiveQueryUtilObj = new MSPArchiveQueryUtil();
		}
		return mspArchiveQueryUtilObj;
	}

	@Override
	protected Criteria getFilterViewRequesterCriteria(Long userId, String filterViewName, Criteria statusCriteria)
			throws Exception {
		logger.log(Level.FINE, "STATUS CRITERIA::::::::::::" + statusCriteria);
		// Filter views whose name contains "_Account" keep only the status criteria and skip the
		// requester filter of the parent class.
		if (filterViewName.indexOf("_Account") != -1) {
			return statusCriteria;
		}
		return super.getFilterViewRequesterCriteria(userId, filterViewName, statusCriteria);

	}

	/**
	 * Only the "Requester" user type yields a criterion, matching the requester's account id. Any
	 * other type returns null.
	 */
	private Criteria getAccountCriteria(Long userId, String userType) throws Exception {
		Criteria userAccountCriteria = null;
		if (userType.equals("Requester")) {
			Long requesterAccount = AccountUtil.getInstance().getRequesterAccount(userId);
			userAccountCriteria = new Criteria(
					Column.getColumn("Arc_WorkOrderAccountMapping", "ACCOUNTID"), requesterAccount, Criteria.EQUAL);
		}
		logger.log(Level.FINE, " getAccountCriteria @ getAccountCriteria >> {0}", userAccountCriteria);
		return userAccountCriteria;
	}

	@Override
	protected SelectQuery getListViewQuery(boolean isExportOperation) throws Exception {
		SelectQuery sq = super.getListViewQuery(isExportOperation);
		// Left joins keep archived requests that have no account mapping. The chain is
		// Arc_WorkOrder to the mapping on WORKORDERID, the mapping's ACCOUNTID to
		// AccountDefinition.ORG_ID, and then ORG_ID to PortalAccounts.ACCOUNTID.
		sq.addJoin(new Join("Arc_WorkOrder", "Arc_WorkOrderAccountMapping", new String[] { "WORKORDERID" },
				new String[] { "WORKORDERID" }, Join.LEFT_JOIN));
		sq.addJoin(new Join("Arc_WorkOrderAccountMapping", "AccountDefinition", new String[] { "ACCOUNTID" },
				new String[] { "ORG_ID" }, Join.LEFT_JOIN));
		sq.addJoin(new Join("AccountDefinition", "PortalAccounts", new String[] { "ORG_ID" },
				new String[] { "ACCOUNTID" }, Join.LEFT_JOIN));
		sq.addSelectColumn(Column.getColumn("Arc_WorkOrderAccountMapping", "ACCOUNTID", "accountId"));
		sq.addSelectColumn(Column.getColumn("AccountDefinition", "ORG_NAME", "AccountName"));
		return sq;
	}

	@Override
	protected Criteria getRequsterScopeCriteria(Long requesterId) throws Exception {
		// For sales-rep users the scope is replaced by the ids, taken from the map keys, of the
		// accounts returned for this user.
		if (ServiceDeskUtil.getInstance().isSalesRepSDUserType()) {
			return new Criteria(Column.getColumn("Arc_WorkOrderAccountMapping", "ACCOUNTID"),
					AccountUtil.getInstance().getSalesRepAccounts(requesterId).keySet().toArray(), Criteria.IN);
		}
		return super.getRequsterScopeCriteria(requesterId);
	}

	@Override
	protected Criteria modifyScopeCriteriaForManagerRole(Criteria requesterScopeCriteria, Long requesterId,
			Integer managerRole) throws Exception {
		// The account-manager role widens the existing scope with OR, so requests of the user's
		// account also match; other roles are handled by the parent class.
		if (UserAdminUtil.MANAGERROLE_ACCOUNT_REQUEST.equals(managerRole)) {
			Criteria accountCriteria = getAccountCriteria(requesterId, "Requester");
			if (accountCriteria != null) {
				requesterScopeCriteria = requesterScopeCriteria.or(accountCriteria);
			}
		} else {
			requesterScopeCriteria = super.modifyScopeCriteriaForManagerRole(requesterScopeCriteria, requesterId,
					managerRole);
		}
		return requesterScopeCriteria;
	}

	@Override
	public SelectQuery getDetailViewQuery(Long id, String serviceDynamicTable) throws Exception {
		SelectQuery sq = super.getDetailViewQuery(id, serviceDynamicTable);
		sq.addJoin(new Join("Arc_WorkOrder", "Arc_WorkOrderAccountMapping", new String[] { "WORKORDERID" },
				new String[] { "WORKORDERID" }, Join.LEFT_JOIN));
		sq.addSelectColumn(Column.getColumn("Arc_WorkOrderAccountMapping", "*"));
		return sq;
	}

	@Override
	public SelectQuery getArchiveRuleSelectQuery(SelectQuery doNotArchiveQuery, String type, Boolean isArchiveDelete)
			throws Exception {
		// Types other than the exception type use the parent query unchanged.
		if(!SDArchiveConfigUtil.archiveExceptionType.equals(type)) {
			return super.getArchiveRuleSelectQuery(doNotArchiveQuery, type,isArchiveDelete);
		}
		SelectQuery archiveRuleQuery = super.getArchiveRuleSelectQuery(doNotArchiveQuery, type,isArchiveDelete);
		Criteria inactiveAccountRequestsCriteria = new Criteria(Column.getColumn("WorkOrder", "IS_ACCOUNT_ACTIVE"),
				Boolean.FALSE,Criteria.EQUAL);
		
		// During inactive-account archiving, the rule criteria are replaced by IS_ACCOUNT_ACTIVE =
		// false. Otherwise that condition is ORed onto any existing criteria, or used alone when
		// there are none.
		if(MSPArchiveUtil.getInstance().isInactiveEntitiesArchiving()) {
			archiveRuleQuery.setCriteria(inactiveAccountRequestsCriteria);
		}else {
			Criteria archiveCriteria = archiveRuleQuery.getCriteria();
			archiveRuleQuery.setCriteria((archiveCriteria == null) ? inactiveAccountRequestsCriteria : archiveCriteria.or(inactiveAccountRequestsCriteria));
		}
		logger.log(Level.FINE, "Archive Rule SelectQuery: {0}",archiveRuleQuery);
		return archiveRuleQuery;
	}

}

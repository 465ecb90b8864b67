/*
 * Builds the query behind the account list view. It starts from the shared account list query and,
 * when the product has no SCP license and the current user lacks the SDAdmin role, narrows it to
 * the accounts that user can reach. It then adds the active-account condition and caps the first
 * fetch at the range 1 to 25. The view title is the product name.
 */
package com.adventnet.servicedesk.setup.action;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.common.listview.SDTableRetrieverAction;

import java.util.Set;
import java.util.logging.Logger;

public class AccountListViewController extends SDTableRetrieverAction{
	
	private static Logger logger = Logger.getLogger(AccountListViewController.class.getName());
	
	public SelectQuery fetchAndCacheSelectQuery(ViewContext viewCtx) throws Exception {
		SelectQuery query=AccountUtil.getInstance().getAccountsListViewSelectQuery();
		// The narrowing applies only when both conditions hold, so SCP-licensed installs and
		// SDAdmin users see every active account.
		if(!ServiceDeskUtil.getInstance().isSCPLicense() && !ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin", ServiceDeskUtil.getInstance().getUserId())) {
			// The keys of the user's account map are the account ids, and they are matched against
			// AccountDefinition.ORG_ID.
			Set sites = AccountUtil.getInstance().getAllAccounts(ServiceDeskUtil.getInstance().getUserId()).keySet();
			// 8: IN comparator
			Criteria crit = new Criteria(Column.getColumn("AccountDefinition", "ORG_ID"), sites.toArray(), Criteria.IN);
			query.setCriteria(crit);
		}
		// Added after any access condition, so both conditions must hold for an account to be
		// listed.
		AccountUtil.getInstance().appendAccountActiveCriteriaInSQL(true, query);
		query.setRange(new Range(1, 25));
		return query;
	}

	public String getTitle(ViewContext vc)
    {
        return SDDataManager.getInstance().getProductName();
	}

}

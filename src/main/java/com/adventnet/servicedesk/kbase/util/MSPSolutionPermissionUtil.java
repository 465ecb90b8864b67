package com.adventnet.servicedesk.kbase.util;

import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Solution permissions per account: a technician may forward a solution that is shared with one of
 * their accounts, or with no account in particular (SolutionAccountMapping); an SDAdmin any.
 */
public class MSPSolutionPermissionUtil {
	private static MSPSolutionPermissionUtil instance = null;

	public static synchronized MSPSolutionPermissionUtil getInstance() {
		if (instance == null) {
			instance = new MSPSolutionPermissionUtil();
		}
		return instance;
	}

	public boolean isUserPermittedForSolutionForward(Long solutionId) throws Exception {
		Long userId = ServiceDeskUtil.getInstance().getUserIdFromAPIContext();
		if (userId == null || !ServiceDeskUtil.getInstance().isTechnicianCheck(userId)) {
			return false;
		}
		if (ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin", userId)) {
			return true;
		}
		List<Long> solutionAccounts = new ArrayList<Long>(AccountUtil.getInstance().getAccountsForTemplates(solutionId, "Solution"));
		if (solutionAccounts.isEmpty()) {
			return true;
		}
		solutionAccounts.retainAll(AccountUtil.getInstance().getUserAccounts(userId));
		return !solutionAccounts.isEmpty();
	}

	/** Whether the user of the call holds the permission (a role of that name, or SDAdmin) and may reach the solution (isUserPermittedForSolutionForward). */
	public boolean isUserPermitted(String permission, Long solutionId) throws Exception {
		Long userId = ServiceDeskUtil.getInstance().getUserIdFromAPIContext();
		boolean holds = userId != null && (ServiceDeskUtil.getInstance().isUserContainsRole(permission, userId) || ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin", userId));
		return holds && isUserPermittedForSolutionForward(solutionId);
	}

	/** The technicians of the accounts who may edit solutions (the role EditSolution, or SDAdmin): id to {id, name}, by name. */
	public java.util.LinkedHashMap<Long, java.util.HashMap> getTechniciansWithSolutionEditPermissionForAccounts(Long[] accountIds) throws Exception {
		java.util.Map<Long, String> techs = AccountUtil.getInstance().getAccountTechs(accountIds, ServiceDeskUtil.getInstance().getUserId());
		java.util.List<java.util.Map.Entry<Long, String>> sorted = new ArrayList<java.util.Map.Entry<Long, String>>(techs.entrySet());
		sorted.sort((a, b) -> String.valueOf(a.getValue()).compareToIgnoreCase(String.valueOf(b.getValue())));
		java.util.LinkedHashMap<Long, java.util.HashMap> editors = new java.util.LinkedHashMap<Long, java.util.HashMap>();
		for (java.util.Map.Entry<Long, String> tech : sorted) {
			if (ServiceDeskUtil.getInstance().isUserContainsRole(new String[]{"EditSolution", "SDAdmin"}, tech.getKey(), false)) {
				java.util.HashMap<String, Object> details = new java.util.HashMap<String, Object>();
				details.put("id", tech.getKey());
				details.put("name", tech.getValue());
				editors.put(tech.getKey(), details);
			}
		}
		return editors;
	}
}

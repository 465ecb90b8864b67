package com.calvodex.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.sdpod.v3api.utils.SCPUserAPIUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.json.JSONObject;

/**
 * The customer portal (CustomerPortal, one per help desk): what it offers without a login
 * (solutions, announcements, the login page, requests and self-registration), the captcha of
 * its forms (the text kept in the session attribute <form>_captcha_text), and the transient
 * object that marks a V3 call as made for the portal (customer_portal_call).
 */
public class CustomerPortalUtil {

	private static Logger logger = Logger.getLogger(CustomerPortalUtil.class.getName());
	private static CustomerPortalUtil customerPortalUtil = null;

	public static synchronized CustomerPortalUtil getInstance() {
		if (customerPortalUtil == null) {
			customerPortalUtil = new CustomerPortalUtil();
		}
		return customerPortalUtil;
	}

	private Row getPortal(Long portalId) throws Exception {
		return (portalId == null) ? null : DataAccessUtil.getInstance().get("CustomerPortal", new Criteria(Column.getColumn("CustomerPortal", "ID"), portalId, Criteria.EQUAL)).getRow("CustomerPortal");
	}

	public Long getCustomerPortalIdOfHelpdesk(Long helpdeskId) throws Exception {
		Row row = DataAccessUtil.getInstance().get("CustomerPortal", new Criteria(Column.getColumn("CustomerPortal", "HELPDESKID"), helpdeskId, Criteria.EQUAL)).getRow("CustomerPortal");
		return (row == null) ? null : (Long) row.get("ID");
	}

	private boolean isEnabled(Long portalId, String column) throws Exception {
		Row row = getPortal(portalId);
		return row != null && Boolean.TRUE.equals(row.get("IS_ENABLED")) && Boolean.TRUE.equals(row.get(column));
	}

	public boolean isSolutionsEnabled(Long portalId) throws Exception {
		return isEnabled(portalId, "SOLUTIONS_ENABLED");
	}

	public boolean isAnnouncementsEnabled(Long portalId) throws Exception {
		return isEnabled(portalId, "ANNOUNCEMENTS_ENABLED");
	}

	public boolean isLoginEnabled(Long portalId) throws Exception {
		return isEnabled(portalId, "LOGIN_ENABLED");
	}

	/** The announcement is of the thread's help desk, shown to requesters, and shown now. */
	public boolean canShowAnnouncement(Long announcementId) throws Exception {
		Criteria criteria = new Criteria(Column.getColumn("Announcement", "ANNOUNCEID"), announcementId, Criteria.EQUAL)
				.and(new Criteria(Column.getColumn("Announcement", "HELPDESKID"), MDHThreadLocal.getHelpdesk(), Criteria.EQUAL));
		Row row = DataAccessUtil.getInstance().get("Announcement", criteria).getRow("Announcement");
		if (row == null || !Boolean.TRUE.equals(row.get("SHOW_TO_REQUESTER"))) {
			return false;
		}
		long now = System.currentTimeMillis();
		Long from = (Long) row.get("SHOWFROM");
		Long to = (Long) row.get("SHOWTO");
		return (from == null || from <= now) && (to == null || to >= now);
	}

	/** The transient object of a V3 call made for the customer portal (added to the given map, if any). */
	public Object getTransientObjForCustomerPortalCalls(Object transientObj) {
		Map<String, Object> values = new HashMap<String, Object>();
		if (transientObj instanceof Map) {
			for (Map.Entry<?, ?> entry : ((Map<?, ?>) transientObj).entrySet()) {
				values.put(String.valueOf(entry.getKey()), entry.getValue());
			}
		}
		values.put("customer_portal_call", Boolean.TRUE);
		return values;
	}

	public Object getTransientObjForCustomerPortalCalls(Object transientObj, Long portalId) {
		Map<String, Object> values = (Map<String, Object>) getTransientObjForCustomerPortalCalls(transientObj);
		values.put("customer_portal_id", portalId);
		return values;
	}

	/** What the portal's login page fills in: its name, welcome text and what it offers. */
	public JSONObject getPortalLoginPlaceHolderDetails(HttpServletRequest request, Long portalId) throws Exception {
		Row row = getPortal(portalId);
		JSONObject details = new JSONObject();
		details.put("portal_id", String.valueOf(portalId));
		details.put("portal_name", row.get("NAME"));
		details.put("welcome_text", row.get("WELCOME_TEXT") == null ? "" : row.get("WELCOME_TEXT"));
		details.put("header_logo", HeaderUtil.getInstance().getLogoURL(request));
		details.put("login_enabled", Boolean.TRUE.equals(row.get("LOGIN_ENABLED")));
		details.put("submit_request_enabled", Boolean.TRUE.equals(row.get("SUBMIT_REQUEST_ENABLED")));
		details.put("registration_enabled", Boolean.TRUE.equals(row.get("REGISTRATION_ENABLED")));
		return details;
	}

	/** The text matches the captcha the session holds for the form. */
	public boolean isVaildCaptcha(HttpServletRequest request, String form, String captchaText) {
		HttpSession session = request.getSession(false);
		Object expected = (session == null) ? null : session.getAttribute(form + "_captcha_text");
		return expected != null && captchaText != null && expected.toString().equals(captchaText);
	}

	/**
	 * A request from the portal without a login: the requester is the user of email_id, the
	 * request is added in the portal's help desk for the requester's account. Answers
	 * {"request": ...} or {"ERRORMSG": text}.
	 */
	public JSONObject submitNLRequest(JSONObject requestDetails) throws Exception {
		Row portal = getPortal(requestDetails.getLong("portalId"));
		if (!Boolean.TRUE.equals(portal.get("IS_ENABLED")) || !Boolean.TRUE.equals(portal.get("SUBMIT_REQUEST_ENABLED"))) {
			return new JSONObject().put("ERRORMSG", "sdp.customerportal.submit.request.disabled");
		}
		Long requesterId = getUserIdForEmail(requestDetails.optString("email_id", null));
		if (requesterId == null) {
			return new JSONObject().put("ERRORMSG", "sdp.customerportal.requester.unknown");
		}
		JSONObject input = new JSONObject().put("subject", requestDetails.optString("subject")).put("description", requestDetails.optString("description"))
				.put("requester", new JSONObject().put("id", String.valueOf(requesterId)));
		Long accountId = com.adventnet.mspdesk.util.AccountUtil.getInstance().getRequesterAccount(requesterId);
		if (accountId != null) {
			input.put("account", new JSONObject().put("id", String.valueOf(accountId)));
		}
		return inPortal((Long) portal.get("HELPDESKID"), "request", input, requesterId);
	}

	/**
	 * Self-registration on the portal: a new contact (name, email_id) in status REGISTERED,
	 * which the user util turns into one awaiting approval. Answers {"user": ...} or {"ERRORMSG": text}.
	 */
	public JSONObject registerUser(JSONObject registerDetails) throws Exception {
		Row portal = getPortal(registerDetails.getLong("portalId"));
		if (!Boolean.TRUE.equals(portal.get("IS_ENABLED")) || !Boolean.TRUE.equals(portal.get("REGISTRATION_ENABLED"))) {
			return new JSONObject().put("ERRORMSG", "sdp.customerportal.registration.disabled");
		}
		String email = registerDetails.optString("email_id", "");
		if (email.isEmpty() || !SCPUserAPIUtil.getInstance().isEmailUnique(new Criteria(Column.getColumn("RequesterEMailIDs", "EMAILID"), email, Criteria.EQUAL))) {
			return new JSONObject().put("ERRORMSG", "sdp.customerportal.register.email.exists");
		}
		JSONObject input = new JSONObject().put("name", registerDetails.optString("name", email)).put("email_id", email).put("org_user_status", "REGISTERED");
		return inPortal((Long) portal.get("HELPDESKID"), "user", input, null);
	}

	/** Adds the entity through the V3 API in the help desk, as the user given (else the system user). */
	private JSONObject inPortal(Long helpdeskId, String entity, JSONObject input, Long userId) throws Exception {
		Long oldHelpdesk = MDHThreadLocal.getHelpdesk();
		MDHThreadLocal.setHelpdeskId(helpdeskId);
		try {
			Long asUser = (userId != null) ? userId : com.adventnet.servicedesk.utils.ServiceDeskUtil.getInstance().getSystemUser();
			APIRequest request = SDPAPIUtil.invokeAPICall(entity, null, EntityOperation.ADD, input, null, null, true, asUser, true, getTransientObjForCustomerPortalCalls(null));
			JSONObject result = request.er.getResultJSON(EntityOperation.ADD);
			if (request.er.getFinalStatus() == MessageType.FAILED) {
				logger.log(Level.INFO, "Customer portal {0} not added: {1}", new Object[]{entity, result});
				return new JSONObject().put("ERRORMSG", result.getJSONObject("response_status").getJSONArray("messages").getJSONObject(0).optString("message"));
			}
			result.remove("response_status");
			return result;
		} finally {
			MDHThreadLocal.setHelpdeskId(oldHelpdesk);
		}
	}

	/** The user of an e-mail address (RequesterEMailIDs), or null. */
	private Long getUserIdForEmail(String email) throws Exception {
		if (email == null || email.isEmpty()) {
			return null;
		}
		Row row = DataAccessUtil.getInstance().get("RequesterEMailIDs", new Criteria(Column.getColumn("RequesterEMailIDs", "EMAILID"), email, Criteria.EQUAL)).getRow("RequesterEMailIDs");
		return (row == null) ? null : (Long) row.get("USERID");
	}
}

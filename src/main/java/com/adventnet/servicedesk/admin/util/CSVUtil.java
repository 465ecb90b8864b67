/*
 * Imports requester and user records from CSV files into the service desk, and finds or creates
 * the sites and departments those records name. getInstance hands out one shared instance, taken
 * from the utility class registered under "CSV_UTIL" when there is one and built directly
 * otherwise. The form-driven importDataFromCSV maps column positions onto a RequesterDefForm for
 * each row, adds or updates the requester depending on login lookups, and returns outcome
 * counters. The scheduled importDataFromCSV builds a JSON payload per row through updateReqForm,
 * adds user-defined field values, and adds or updates the user through the v3 API. Both paths
 * resolve departments through getDepartmentID, which can create a missing site or department.
 */
package com.adventnet.servicedesk.admin.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.asset.util.ScheduledCSVUserImportUtil;
import com.adventnet.servicedesk.cmdb.util.CMDBUtil;
import com.adventnet.servicedesk.setup.form.ConfirmImportForm;
import com.adventnet.servicedesk.setup.form.RequesterDefForm;
import com.adventnet.servicedesk.setup.form.SiteDefForm;
import com.adventnet.servicedesk.setup.util.SiteUtil;
import com.adventnet.servicedesk.setup.util.UserAdminUtil;
import com.adventnet.servicedesk.util.CSVReader;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.MSPFactory;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.message.EntityMessages;
import com.calvodex.sdpod.v3api.message.MessageType;
import com.calvodex.servicedesk.utils.FeatureConfigurator;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Objects;
import java.util.Properties;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class CSVUtil {

	private static Logger logger = Logger.getLogger(CSVUtil.class.getName());

	/**
	 * Shared instance; null until the first getInstance call, and only read or written inside the
	 * synchronized getInstance.
	 */
	private static CSVUtil csvUtil = null;

	/**
	 * Synchronized, so concurrent first calls create a single instance. When the registered lookup
	 * yields null, a plain CSVUtil is used, whose getUserDepartment returns null and whose
	 * getMSPSite returns its siteID argument unchanged.
	 */
	public static synchronized CSVUtil getInstance() throws Exception {
		if (csvUtil == null) {
			ServiceDeskUtil.getInstance();
			csvUtil = (CSVUtil) ServiceDeskUtil.getUtilClassInstance("CSV_UTIL", null);
			if (csvUtil == null) {
				csvUtil = new CSVUtil();
			}
		}
		return csvUtil;
	}

	/**
	 * This method will read the CSV file and return all the headers in the form of a
	 * vector
	 * 
	 * @param stream InputStream which represents the CSV File
	 * @return Vector
	 */

	public Vector getHeadersFromCSV(InputStream stream) throws Exception {
		// Reads only the header line, decoding with the platform default charset. The reader is
		// closed in finally, so the stream is released even when reading the first line throws;
		// that exception still reaches the caller.
		CSVReader reader = new CSVReader(new InputStreamReader(stream));
		Vector headers = new Vector();
		try {
			headers.addAll(reader.getAllFieldsInLine());
		} finally {
			reader.close();
		}
		return headers;
	}
	
	/**
	 * Same as the overload above but decodes with the named charset. An unknown charset name makes
	 * the InputStreamReader constructor throw before any reader exists, which is why reader is
	 * null-checked before closing.
	 */
	public Vector getHeadersFromCSV(InputStream stream, String filEnc) throws UnsupportedEncodingException, EOFException, IOException {
        logger.log(Level.INFO, "Getting the fileEnc : {0}", filEnc);
        CSVReader reader = null;
        Vector headers = null;
        try {
            reader = new CSVReader(new InputStreamReader(stream, filEnc));
            headers = new Vector(reader.getAllFieldsInLine());
        } finally {
            if (reader != null) {
                reader.close();
            }
        }
        return headers;
	}

	/**
	 * This method imports the data in the CSV file and populates the database
	 * accordingly.
	 * 
	 * @param stream InputStream which represents the CSV File
	 * @param cif    ConfirmImportForm which contains the column mapping of the CSV
	 *               file against the requester fields
	 * @return Hashtable
	 */

	public Hashtable importDataFromCSV(InputStream stream, ConfirmImportForm cif) throws Exception {
		// An empty Properties means no header maps to an additional field, so only the column
		// indexes from the form are imported.
		Properties mappingInfoProp = new Properties();
		return importDataFromCSV(stream, cif, mappingInfoProp);
	}

	/**
	 * @param stream          InputStream which represents the CSV File
	 * @param cif             ConfirmImportForm which contains the column mapping of
	 *                        the CSV file against the requester fields
	 * @param mappingInfoProp Properties that contains mapping
	 * @return Hashtable
	 */

	public Hashtable importDataFromCSV(InputStream stream, ConfirmImportForm cif, Properties mappingInfoProp)
			throws Exception {
		// Filled only when the end of the file is reached; values are decimal strings under the
		// keys ADDED, FAILED, UPDATED, TOTAL, NAME_UNAVAILABLE and UNKNOWN_ERROR.
		Hashtable addition_details = new Hashtable();
		int addSuccess = 0;
		int updateSuccess = 0;
		int addFailure = 0;
		int totalEntries = 0;
		int nameUnavailable = 0;
		int duplicateLoginName = 0;
		int unknownError = 0;
		// Uses the platform default charset, unlike the getHeadersFromCSV overload that takes an
		// encoding.
		CSVReader reader = new CSVReader(new InputStreamReader(stream));
		String mspSiteName = null;
		String accountName = null;
		int iaccount = 0;

		ServiceDeskUtil.getInstance();
		// Under an MSP license a site id of "-1" means the form chose an account, parsed into
		// iaccount. Otherwise the form's office value is kept as mspSiteName and the form's office
		// is overwritten with "-1", so ioffice below becomes -1, no CSV column is read as the
		// office, and the account name comes from the account owning the chosen site.
		if (ServiceDeskUtil.isMSPLicense()) {
			String siteId = cif.getSiteId();
			if ("-1".equals(siteId)) {
				iaccount = Integer.parseInt(cif.getAccount());
			} else {
				mspSiteName = cif.getOffice();
				cif.setOffice("-1");
				accountName = MSPFactory.getAccountUtil().getAccountName(
						MSPFactory.getAccountUtil().getAccountForSite(new Long(siteId)));
			}
		}
		// Each value is a zero-based column index; -1 matches no column, so that field is never
		// set from the row. A non-numeric value throws NumberFormatException here, before any row
		// is read.
		int ifn = Integer.parseInt(cif.getFirstName());
		int iln = Integer.parseInt(cif.getLastName());
		int iemp = Integer.parseInt(cif.getEmpId());
		int iemail = Integer.parseInt(cif.getEmailId());
		int iphone = Integer.parseInt(cif.getPhone());
		int imobile = Integer.parseInt(cif.getMobile());
		int idept = Integer.parseInt(cif.getDepartment());
		int ioffice = Integer.parseInt(cif.getOffice());
		int ijobTitle = Integer.parseInt(cif.getJobTitle());
		int iusername = Integer.parseInt(cif.getUserName());
		int ipassword = Integer.parseInt(cif.getPassword());

		int iuserdomain = Integer.parseInt(cif.getUserDomain());

		Boolean moveAssetsAlso = cif.getMoveAssetsAlso();
		logger.log(Level.INFO, "moveAssetsAlso : {0}", moveAssetsAlso);
		String dateFormat = cif.getDateFormat();
		logger.log(Level.INFO, "Selected Date Format : {0}", dateFormat);
		Vector headers = new Vector();

		try {
			// The header row's cell names are matched against mappingInfoProp values to route
			// cells into additional fields.
			headers.addAll(reader.getAllFieldsInLine());
		} catch (Exception ex) {
			ex.printStackTrace();
			reader.close();
			throw ex;
		}
		// The loop leaves only through the EOFException return. Every row path increments
		// totalEntries exactly once, together with one of addSuccess, updateSuccess or addFailure.
		while (true) {
			Vector data = null;
			try {
				data = reader.getAllFieldsInLine();
			} catch (EOFException eof) {
				System.out.println("Inside eof exception");
				reader.close();
				addition_details.put("ADDED", "" + addSuccess);
				addition_details.put("FAILED", "" + addFailure);
				addition_details.put("UPDATED", "" + updateSuccess);
				addition_details.put("TOTAL", "" + totalEntries);
				addition_details.put("NAME_UNAVAILABLE", "" + nameUnavailable);
				addition_details.put("UNKNOWN_ERROR", "" + unknownError);
				System.out.println("addition_details :: " + addition_details);
				ServiceDeskUtil.getInstance().populateSystemLog("Admin", "CSV",
						"CSV import completed, record details - Added: " + addSuccess + ", Updated: " + updateSuccess
								+ ", Failure: " + addFailure + ", Total Records: " + totalEntries,
						"", 2, 4);
				return addition_details;
			} catch (Exception ex) {
				// An unreadable line is counted as an unknown error and a failure, and reading
				// moves on to the next line.
				System.out.println("Inside general exception.  Continuing...");
				ex.printStackTrace();
				unknownError++;
				addFailure++;
				totalEntries++;
				continue;
			}

			try {
				// A fresh form for every row; the department defaults to "None", and the user
				// domain "-" means no domain.
				RequesterDefForm rdf = new RequesterDefForm();
				rdf.setDeptName("None");
				String firstName = null;
				String lastName = null;
				boolean isUserAlreadyAvailable = false;
				// These locals are reset for every row, so nothing carries over from one row to
				// the next.
				String prevRowDeptName = null;
				String prevRowSiteName = null;
				String prevRowAccountName = null;
				String strUserDomain = "-";
				String strUserName1 = null;
				rdf.setMoveAssetsAlso(moveAssetsAlso);
				rdf.setImportFromCSV(true);
				HashMap returnMap = new HashMap();

				// Row cells are walked by position, and each index is compared with every mapped
				// column. A row with more cells than the header row makes headers.get throw, and
				// the catch at the end counts that row as failed.
				for (int j = 0; j < data.size(); j++) {
					String strData = (String) data.get(j);
					String head = (String) headers.get(j);

					if (j == iemp) {
						rdf.setEmployeeID(strData);
					}
					if (j == iuserdomain) {
						// The domain is uppercased; a nonblank value other than "-" with no
						// matching DomainInfo row is inserted as a public domain before the login
						// lookup uses it.
						strData = strData.toUpperCase();
						rdf.setUserDomain(strData);
						strUserDomain = strData.toUpperCase();
						DataObject dataO = DataAccessUtil.getInstance().constructDataObject();
						if (strUserDomain != null && !"".equals(strUserDomain.trim())
								&& !"-".equals(strUserDomain.trim())) {
							Criteria c4 = new Criteria(Column.getColumn("DomainInfo", "DOMAINNAME"), strUserDomain, Criteria.EQUAL,
									false);
							String domain = (String) DBUtilities.getInstance().getResultObject("DomainInfo", c4,
									"DOMAINNAME");
							if (domain == null) {
								Row row = new Row("DomainInfo");
								row.set("DOMAINNAME", strUserDomain);
								row.set("ISPUBLIC", true);
								dataO.addRow(row);
								DataAccessUtil.getInstance().add(dataO);
							}
						}
					}
					// The full name depends on column order. Example: firstName at 2 and lastName
					// at 1: at j=1 lastName is stored, and at j=2 iln<ifn sets "Ann Lee". With
					// firstName at 0 and lastName at 1, the name is set at j=1 instead. With no
					// last-name column (-1), the full name is the first name alone. An empty first
					// name is counted and replaced by a placeholder.
					if (j == ifn) {
						firstName = strData;
						if (firstName == null || firstName.equals("")) {
							nameUnavailable++;
							firstName = "Name Not Provided";
						}
						if (iln != -1) {
							if (iln < ifn) {
								rdf.setFullName(firstName + " " + lastName);
							}
						} else {
							rdf.setFullName(firstName);
						}
						returnMap.put("CI_CI_CINAME", rdf.getFullName());
					}

					if (j == iln) {
						lastName = strData;
						if (iln >= ifn) {
							rdf.setFullName(firstName + " " + lastName);
						}
					}
					if (j == iemail) {
						rdf.setEmail(strData);
					}
					if (j == iphone) {
						rdf.setPhone(strData);
					}
					if (j == imobile) {
						rdf.setMobile(strData);
					}
					// Department and office names are kept as raw text here, with blanks turned
					// into null, and resolved to ids after the whole row is read.
					if (j == idept) {
						if (strData != null && !strData.trim().equals("")) {
							prevRowDeptName = strData;
						} else {
							prevRowDeptName = null;
						}
					}
					if (j == ioffice) {
						if (strData != null && !strData.trim().equals("")) {
							prevRowSiteName = strData;
						} else {
							prevRowSiteName = null;
						}
					}
					if (j == ijobTitle) {
						rdf.setJobTitle(strData);
					}

					// For every cell, each mapping whose value equals this cell's header, ignoring
					// case, stores the cell under the mapping's key as an additional field.
					// Several keys can take the same column.
					Enumeration propKeys = mappingInfoProp.keys();
					while (propKeys.hasMoreElements()) {
						String key = (String) propKeys.nextElement();
						String value = mappingInfoProp.getProperty(key);
						if (value.equalsIgnoreCase(head)) {
							if (key != null) {
								rdf.setAdditionalField(key, strData);
							}

						}

					}

					// The login name is held back until after the loop, because the existing-user
					// lookup needs the domain as well.
					if (j == iusername) {
						strUserName1 = strData;
					}
					if (j == ipassword) {
						rdf.setUserPwd(strData);
					}

				}

				// Looks for an existing login by name in the row's domain ("-" when no domain
				// column is mapped). A match switches the row to update and copies the user's CI
				// type from the CMDB; otherwise the login name is set for a new requester.
				Criteria c2 = new Criteria(Column.getColumn("AaaLogin", "NAME"), strUserName1, Criteria.EQUAL, false);
				Criteria c3 = new Criteria(new Column("AaaLogin", "DOMAINNAME"), strUserDomain, Criteria.EQUAL, false);
				c2 = c2.and(c3);
				Long userId1 = (Long) DBUtilities.getInstance().getResultObject("AaaLogin", c2, "USER_ID");
				if (userId1 == null) {
					rdf.setUserName(strUserName1);
				} else {
					isUserAlreadyAvailable = true;
					rdf.setUserID("" + userId1);
					Long userCiId = CMDBUtil.getInstance().getCIIDForUser(userId1);
					Long userCITypeId = CMDBUtil.getInstance().getCITypeId(userCiId);
					rdf.setCiTypeId(userCITypeId.toString());
				}

				ServiceDeskUtil.getInstance();
				// Under MSP, the account name is reset for every row, so whenever the form chose a
				// site, the site and account names come from the form rather than from the row. An
				// existing user is updated only when they are not a technician and their current
				// requester site belongs to the same account; otherwise the row is counted as
				// failed and skipped.
				if (ServiceDeskUtil.isMSPLicense()) {
					if (prevRowAccountName == null && accountName != null) {
						prevRowSiteName = mspSiteName;
						prevRowAccountName = accountName;
					}

					if (isUserAlreadyAvailable) {
						Long currentUserAccount = MSPFactory.getAccountUtil()
								.getMSPAccountIdLowerCase(prevRowAccountName);
						Long userID = new Long(rdf.getUserID());

						boolean importUser = false;
						if (!UserAdminUtil.getInstance().isTechnician(userID)) {
							Long availableUserSite = ServiceDeskUtil.getInstance().getRequesterSite(userID);
							Long availableUserAccount = MSPFactory.getAccountUtil()
									.getAccountForSite(availableUserSite);
							if (Objects.equals(availableUserAccount, currentUserAccount)) {
								importUser = true;
							}
						}

						if (!importUser) {
							logger.log(Level.FINE, "not importing user :" + rdf);
							totalEntries++;
							addFailure++;
							continue;
						}

					}

				}

				String emailAddress = rdf.getEmail();
				// With email-based import on, a requester not matched by login but whose non-empty
				// email belongs to an existing user is updated instead of added.
				boolean isEmailIDBased = ServiceDeskUtil.getInstance().isEmailIDBasedUserImportEnabled();
				if (isEmailIDBased && !isUserAlreadyAvailable) {
					if (emailAddress != null && !emailAddress.equals("")) {
						Long userId = UserAdminUtil.getInstance().getUserId(emailAddress);
						if (userId != null) {
							isUserAlreadyAvailable = true;
							rdf.setUserID("" + userId);
						}
					}
				}

				// Last fallback: the same login name stored without a domain ("-"). Example:
				// "jdoe" in domain "CORP" is not found above, but a "jdoe" with domain "-" exists,
				// so that user is updated rather than duplicated.
				if (!isUserAlreadyAvailable) {
					String strUserName = rdf.getUserName();
					Criteria c4 = new Criteria(Column.getColumn("AaaLogin", "NAME"), strUserName, Criteria.EQUAL, false);
					Criteria c5 = new Criteria(new Column("AaaLogin", "DOMAINNAME"), "-", Criteria.EQUAL, false);
					c4 = c4.and(c5);
					Long userId = (Long) DBUtilities.getInstance().getResultObject("AaaLogin", c4, "USER_ID");
					if (userId != null) {
						isUserAlreadyAvailable = true;
						rdf.setUserID("" + userId);
					}
				}

				ServiceDeskUtil.getInstance();
				// Under MSP the department comes from the getUserDepartment hook, and a result of
				// "-1" skips the row as a failure. The base hook returns null, so no row is
				// skipped and the department stays at the "None" default.
				if (ServiceDeskUtil.isMSPLicense()) {
					String userDept = getUserDepartment(prevRowDeptName, prevRowSiteName, prevRowAccountName, rdf,
							isUserAlreadyAvailable);
					if ("-1".equals(userDept)) {
						totalEntries++;
						addFailure++;
						continue;
					}
				} else {
					// No department or office in the row: existing users keep their current site
					// and department ids, and new users get a null department. Only an office, for
					// an existing user: the current department is kept. Otherwise getDepartmentID
					// resolves or creates both by name; an office alone for a new user yields that
					// site's "General" department.
					if (prevRowDeptName == null && prevRowSiteName == null) {
						if (isUserAlreadyAvailable) {
							Long requesterId = new Long(rdf.getUserID());
							Long userSiteId = ServiceDeskUtil.getInstance().getUserSite(requesterId);
							if (userSiteId != null) {
								rdf.setSite(userSiteId.toString());
							} else {
								rdf.setSite(null);
							}
							Long userDeptId = ServiceDeskUtil.getInstance().getUserDeptID(requesterId);
							if (userDeptId != null) {
								rdf.setDeptName(userDeptId.toString());
							} else {
								rdf.setDeptName(null);
							}
						} else {
							rdf.setDeptName(null);
						}
					} else if (prevRowDeptName == null && prevRowSiteName != null && isUserAlreadyAvailable) {
						Long userDeptId = ServiceDeskUtil.getInstance().getUserDeptID(new Long(rdf.getUserID()));
						if (userDeptId != null) {
							rdf.setDeptName(userDeptId.toString());
						} else {
							rdf.setDeptName(null);
						}
					} else {
						rdf.setDeptName(getDepartmentID(prevRowDeptName, prevRowSiteName));
					}
				}

				// On the add path, a login notification mail is sent with the new user's details
				// when enabled for that user id. Any failure rolls back and is rethrown, so the
				// outer catch counts the row as failed.
				if (!isUserAlreadyAvailable) {
					try {
						DataObject dObject = UserAdminUtil.getInstance().addRequester(rdf);
						Long userID = (Long) dObject.getFirstRow("AaaUser").get("USER_ID");
						String email = rdf.getEmail();
						String userName = rdf.getUserName();
						String userPwd = rdf.getUserPwd();
						String fullName = rdf.getFullName();
						HashMap userMap = new HashMap();
						userMap.put("userID", userID);
						userMap.put("email", email);
						userMap.put("userName", userName);
						userMap.put("userPwd", userPwd);
						userMap.put("fullName", fullName);
						if (ServiceDeskUtil.getInstance().isLoginNotificationEnabled(userID)) {
							ServiceDeskUtil.getInstance().sendMail(userMap, dObject);
						}
						addSuccess++;
					} catch (Exception ex) {
						ServiceDeskUtil.getInstance();
						ServiceDeskUtil.rollback("Exception adding User");
						throw ex;
					}
				} else {
					// Same failure handling as the add path: roll back, rethrow, and count the row
					// as failed.
					try {
						rdf.setIsLog(false);
						UserAdminUtil.getInstance().updateRequester(rdf);
						updateSuccess++;
					} catch (Exception epn) {
						ServiceDeskUtil.getInstance();
						ServiceDeskUtil.rollback("Exception adding User");
						throw epn;
					}
				}

				// Reached only after a successful add or update.
				totalEntries++;
			} catch (Exception e) {
				e.printStackTrace();
				addFailure++;
				totalEntries++;
			}
		}
	}

	/**
	 * Each shorter overload passes null for its missing trailing arguments, down to the
	 * six-argument form.
	 */
	public String getDepartmentID(String deptName, String siteName) throws Exception {
		return this.getDepartmentID(deptName, siteName, null);
	}

	public String getDepartmentID(String deptName, String siteName, String accountId) throws Exception {
		return this.getDepartmentID(deptName, siteName, accountId, null);
	}

	public String getDepartmentID(String deptName, String siteName, String accountId, Long siteID) throws Exception {
		return this.getDepartmentID(deptName, siteName, accountId, siteID, null);
	}

	public String getDepartmentID(String deptName, String siteName, String accountId, Long siteID, String accountName)
			throws Exception {

		return this.getDepartmentID(deptName, siteName, accountId, siteID, accountName, null);
	}

	/**
	 * Returns the department id as a string, "None" when neither a department nor a site name is
	 * given, and null when restoring or adding the department fails. importType only selects the
	 * description of a site created here.
	 */
	public String getDepartmentID(String deptName, String siteName, String accountId, Long siteID, String accountName,
			String importType) throws Exception {

		System.out.println("deptName111 " + deptName + " siteName " + siteName);
		ServiceDeskUtil.getInstance();
		if (!ServiceDeskUtil.isMSPLicense()) {
			// Non-MSP: a site name without an id is looked up among organizations by name, and
			// created through addSite when absent.
			if (siteName != null && siteID == null) {
				Criteria siteIDSelCri = new Criteria(Column.getColumn("SDOrganization", "NAME"), siteName, Criteria.EQUAL, false);
				siteID = (Long) DBUtilities.getInstance().getResultObject("SDOrganization", siteIDSelCri, "ORG_ID");
				if (siteID == null) {
					siteID = addSite(siteName, importType);
				}
				// The organization id is checked against SiteDefinition, so siteID ends up null
				// when that organization has no site definition.
				siteIDSelCri = new Criteria(Column.getColumn("SiteDefinition", "SITEID"), siteID, Criteria.EQUAL);
				siteID = (Long) DBUtilities.getInstance().getResultObject("SiteDefinition", siteIDSelCri, "SITEID");
			}
		}
		ServiceDeskUtil.getInstance();
		if (ServiceDeskUtil.isMSPLicense()) {
			// MSP: with no site name, the account's default site is used when an account id is
			// given, and "Common Site" otherwise. The final id comes from the getMSPSite hook,
			// which here returns the id it is given.
			if (siteID == null && (accountName != null || siteName != null)) {
				if (siteName == null) {
					if (accountId != null) {
						siteID = MSPFactory.getAccountUtil().getDefaultSiteForAccount(Long.valueOf(accountId));
						if (siteID != null) {
							siteName = ServiceDeskUtil.getInstance().getSiteName(siteID);
						}
					} else {
						siteName = "Common Site";
					}
				}
				siteID = getMSPSite(accountId, accountName, siteName, siteID);
			}

		}

		// Example: (null, null) returns "None"; (null, "Branch A") looks up or creates the
		// department "General" under site "Branch A".
		if (deptName == null) {
			if (siteName == null) {
				return "None";
			} else {
				deptName = "General";
			}
		}

		// The site is activated before its department is looked up or created.
		if (siteID != null) {
			SiteUtil.getInstance().autoActivateSite(siteID);
		}

		Long deptID = null;

		// Lists departments named deptName, either in this site or with no site, over the "all"
		// filter and asking for id and deleted, so a previously deleted department is found and
		// reused rather than created again.
		JSONObject input_data = new JSONObject();
		JSONObject search_cri = new JSONObject().put("field", "name").put("condition", "is")
				.put("value", deptName)
				.put("logical_operator", "AND");

		JSONArray child_cri = new JSONArray();

		if (siteID != null) {
			child_cri.put(new JSONObject().put("field", "site.id")
					.put("condition", "is")
					.put("value", siteID)
					.put("logical_operator", "AND"));
		} else {
			child_cri.put(new JSONObject().put("field", "site")
					.put("condition", "is")
					.put("value", JSONObject.NULL)
					.put("logical_operator", "AND"));
		}

		search_cri.put("children", child_cri);
		input_data.put("search_criteria", search_cri);
		input_data.put("filter_by", new JSONObject().put("name", "all"));
		input_data.put("fields_required", new JSONArray().put("id").put("deleted"));

		JSONObject listInfo = new JSONObject().put("list_info", input_data);

		APIRequest request = SDPAPIUtil.invokeListAPICall("department", listInfo, null, null, null,
				ServiceDeskUtil.getInstance().getUserId(), true, false, null, null, null, true);
		JSONArray deptJSON = request.result.getResultJSON(EntityOperation.GET).optJSONArray("departments");

		// The first match wins. A deleted match is restored by setting deleted to false, and null
		// is returned if that update does not succeed.
		if (deptJSON.length() > 0) {

			deptID = Long.parseLong(deptJSON.getJSONObject(0).getString("id"));
			Boolean isDeleted = (Boolean) deptJSON.getJSONObject(0).get("deleted");
			if (isDeleted) {
				JSONObject inputJSONForUpdate = new JSONObject();
				inputJSONForUpdate.put("deleted", false);
				APIRequest requestObject = SDPAPIUtil.invokeUpdateAPI("department", deptID, null, inputJSONForUpdate,
						ServiceDeskUtil.getInstance().getUserId(), false, false, false, false, null, true, true);
				if (!requestObject.er.getFinalStatus().equals(MessageType.SUCCESS)) {
					return null;
				}
			}
		} else {
			// No match: the department is added, with a site only when siteID is known. The two
			// calls differ only in two boolean flags, set to true when the thread carries an
			// "isSchedule" entry. If the add does not succeed, deptID stays null and null is
			// returned.
			JSONObject inputJSONForAdd = new JSONObject();
			inputJSONForAdd.put("name", deptName);

			if (siteID != null) {
				inputJSONForAdd.put("site", new JSONObject().put("id", siteID));
			}

			Boolean isScheduled = MDHThreadLocal.getAdditionalInfo("isSchedule") != null;
			APIRequest requestObject = null;
			if (isScheduled) {
				requestObject = SDPAPIUtil.invokeAddAPI("department", null, inputJSONForAdd,
						ServiceDeskUtil.getInstance().getUserId(), true, true, false, false, null, false, false);
			} else {
				requestObject = SDPAPIUtil.invokeAddAPI("department", null, inputJSONForAdd,
						ServiceDeskUtil.getInstance().getUserId(), false, false, false, false, null, false, false);
			}
			JSONObject responseObject = requestObject.result.getResultJSON(EntityOperation.ADD);
			if (requestObject.er.getFinalStatus().equals(MessageType.SUCCESS)) {
				deptID = responseObject.getJSONObject("department").optLong("id");
			}
		}

		return (deptID == null) ? null : deptID.toString();
	}

	public Long addDepartment(String deptName, Long siteID) throws Exception {
		
		return null;
	}

	public long addSite(String siteName) throws Exception {
		return this.addSite(siteName, null);
	}

	/**
	 * Creates a site named siteName whose description depends on importType, compared ignoring
	 * case; null or any other value gives the CSV import description. The region is "None",
	 * departments use their own settings, and the other settings are set to "refer". Returns the
	 * SITEID from the result's SiteDefinition table, or null when that table is absent.
	 */
	public Long addSite(String siteName, String importType) throws Exception {
		System.out.println("Site " + siteName + " not available...");
		String siteDescription;
		if ("ADImport".equalsIgnoreCase(importType)) {
			siteDescription = "Site Created from AD import";
		} else if ("LDAPImport".equalsIgnoreCase(importType)) {
			siteDescription = "Site created from LDAP import";
		} else if ("SAML".equalsIgnoreCase(importType)) {
			siteDescription = "Site created from SAML Dynamic User Addition";
		} else if ("AzureImport".equalsIgnoreCase(importType)) {
			siteDescription = "Site Created from Microsoft EntraID import";
		} else {
			siteDescription = "Site created from CSV import";
		}
		SiteDefForm siteForm = new SiteDefForm();
		siteForm.setSiteName(siteName);
		siteForm.setRegion("None");
		siteForm.setDescription(siteDescription);
		siteForm.setOperationalHoursSetting("refer");
		siteForm.setHolidaysSetting("refer");
		siteForm.setAssocTechSetting("refer");
		siteForm.setGroupsSetting("refer");
		siteForm.setDepartmentsSetting("custom");
		siteForm.setSlaSetting("refer");
		DataObject siteDO = SiteUtil.getInstance().addSiteDetails(siteForm, null);
		if (siteDO.containsTable("SiteDefinition")) {
			return (Long) siteDO.getFirstValue("SiteDefinition", "SITEID");
		}
		return null;
	}

	/**
	 * Fills and returns userInputData for one scheduled-import row. Each userMapping value is a
	 * column index as text; a missing value or "-1" means the field is not mapped, and a blank
	 * cell is generally left out of the payload. Throws when the mapped login cell is empty or no
	 * name can be formed; the caller logs that and counts the row as failed.
	 */
	public JSONObject updateReqForm(Properties userMapping, Vector data, JSONObject userInputData) throws Exception {

		// Mapping fields from schedule
		String displayName = userMapping.getProperty("displayName");
		String firstName = userMapping.getProperty("firstName");
		String middleName = userMapping.getProperty("middleName");
		String lastName = userMapping.getProperty("lastName");
		String empId = userMapping.getProperty("empId");
		String emailId = userMapping.getProperty("emailId");
		String phone = userMapping.getProperty("phone");
		String mobile = userMapping.getProperty("mobile");
		String dept = userMapping.getProperty("department");
		String reportingTo = userMapping.getProperty("reportingTo");
		String reportingToEMail = userMapping.getProperty("reportingToEMail");
		String jobTitle = userMapping.getProperty("jobTitle");
		String site = userMapping.getProperty("office");
		String userName = userMapping.getProperty("userName");
		String userPwd = userMapping.getProperty("password");
		String userDomain = userMapping.getProperty("userDomain");

		// Moveassetsalso values from schedule
		Boolean moveAssetsAlso = true;
		// Assets move by default; only the exact text "false" turns this off.
		if ("false".equals(userMapping.getProperty("moveAssetsAlso"))) {
			moveAssetsAlso = false;
		}

		// Values read from the CSV row
		String csvUserName = null;
		String csvUserDomain = null;
		String csvEmailId = null;

		if (userName != null && !"-1".equals(userName)) {
			csvUserName = (String) data.get(Integer.parseInt(userName));
			if ("".equals(csvUserName) == true) {
				throw new Exception("Login name cannot be empty");
			}
			userInputData.put("login_name", csvUserName);
		}

		// A non-empty domain is resolved to an id through CSVAssetUtil, with true as its second
		// argument, and sent as an object with id and name. Otherwise the user lookup below uses
		// "-".
		if (userDomain != null && !"-1".equals(userDomain)) {
			csvUserDomain = (String) data.get(Integer.parseInt(userDomain));
			if ("".equals(csvUserDomain) == false) {
				Long domainId = CSVAssetUtil.getInstance().getDomainId(csvUserDomain, true);
				JSONObject domainJSON = new JSONObject();
				domainJSON.put("id", domainId);
				domainJSON.put("name", csvUserDomain);
				userInputData.put("domain", domainJSON);
			}
		}

		if (csvUserDomain == null) {
			csvUserDomain = "-";
		}

		String alternateMailList = "";

		if (emailId != null && !"-1".equals(emailId)) {

			// The first email id is the primary one, the rest are alternates
			String emailIdList = (String) data.get(Integer.parseInt(emailId));

			int i = emailIdList.indexOf(",");// takes comma separated emailIds
			if (i != -1) {
				csvEmailId = emailIdList.substring(0, i);
				alternateMailList = emailIdList.substring(i + 1);
			} else {
				csvEmailId = (String) data.get(Integer.parseInt(emailId));
			}

			if ("".equals(csvEmailId) == false) {
				userInputData.put("email_id", csvEmailId);
				if ("".equals(alternateMailList) == false) {
					userInputData.put("secondary_emailids", alternateMailList);
				}
			}
		}

		String userType = null;
		// A user type is passed to the lookup only for an SCP license with MDH set up; it depends
		// on whether the thread is in an ESM directory.
		if (ServiceDeskUtil.isSCPLicense() && MDHSettings.getInstance().isMDHSetup()) {
			if (MDHThreadLocal.isESMDirectory()) {
				userType = "OrganizationUser";
			} else {
				userType = "Contact";
			}
		}

		// An existing user is found by email, login name and domain; its id, put into the payload,
		// is what makes the caller update instead of add.
		Long userId = null;
		if (!ServiceDeskUtil.isSCPLicense()) {
			userId = UserAdminUtil.getInstance().getUserIdToUpdate(csvEmailId, csvUserName, csvUserDomain);
		} else {
			userId = UserAdminUtil.getInstance().getUserIdToUpdate(csvEmailId, csvUserName, csvUserDomain,
					null, null, userType);
		}

		if (userId != null) {
			userInputData.put("id", userId);
		}

		String csvDisplayName = "";
		String csvFirstName = null;
		String csvMiddleName = null;
		String csvLastName = null;
		// A mapped, non-empty display name wins. Otherwise non-empty first, middle and last names
		// are joined with spaces: "Ann", empty, "Lee" gives "Ann Lee". When every part is empty,
		// an exception is thrown.
		boolean isDisplayNameGiven = true;

		if (displayName != null && !"-1".equals(displayName.trim())) {
			csvDisplayName = (String) data.get(Integer.parseInt(displayName));
		}

		if ((csvDisplayName == null) || "".equals(csvDisplayName)) {
			isDisplayNameGiven = false;
		}

		if (firstName != null && !"-1".equals(firstName.trim())) {
			csvFirstName = (String) data.get(Integer.parseInt(firstName));
			if (csvFirstName != null && !"".equals(csvFirstName)) {
				userInputData.put("first_name", csvFirstName);
				if (!isDisplayNameGiven) {
					csvDisplayName = csvFirstName;
				}
			}
		}

		if (middleName != null && !"-1".equals(middleName.trim())) {
			csvMiddleName = (String) data.get(Integer.parseInt(middleName));
			if (csvMiddleName != null && !"".equals(csvMiddleName)) {
				userInputData.put("middle_name", csvMiddleName);
				if (!isDisplayNameGiven) {
					csvDisplayName = "".equals(csvDisplayName) ? csvMiddleName : csvDisplayName + " " + csvMiddleName;
				} 
			}
		}

		if (lastName != null && !"-1".equals(lastName.trim())) {
			csvLastName = (String) data.get(Integer.parseInt(lastName));
			if (csvLastName != null && !"".equals(csvLastName)) {
				userInputData.put("last_name", csvLastName);
				if (!isDisplayNameGiven) {
					csvDisplayName = "".equals(csvDisplayName) ? csvLastName : csvDisplayName + " " + csvLastName;
				}
			}
		} 

		if ((csvDisplayName == null) || "".equals(csvDisplayName)) {
			throw new Exception("You did not provide a proper name");
		}

		userInputData.put("name", csvDisplayName);

		if (empId != null && !"-1".equals(empId)) {
			String csvEmpId = (String) data.get(Integer.parseInt(empId));
			if ("".equals(csvEmpId) == false) {
				userInputData.put("employee_id", csvEmpId);
			}
		}

		if (phone != null && !"-1".equals(phone)) {
			String csvPhone = (String) data.get(Integer.parseInt(phone));
			if ("".equals(csvPhone) == false) {
				userInputData.put("phone", csvPhone);
			}
		}

		if (mobile != null && !"-1".equals(mobile)) {
			String csvMobile = (String) data.get(Integer.parseInt(mobile));
			if ("".equals(csvMobile) == false) {
				userInputData.put("mobile", csvMobile);
			}
		}

		if (jobTitle != null && !"-1".equals(jobTitle)) {
			String csvJobTitle = (String) data.get(Integer.parseInt(jobTitle));
			if ("".equals(csvJobTitle) == false) {
				userInputData.put("jobtitle", csvJobTitle);
			}
		}
		
		String csvreportingTo = null;
		String csvreportingToEMail =null;
		Long reportingToid = null;
		// With both reporting-to columns mapped, the lookup uses every non-empty one of the two;
		// with only one mapped, that one. reporting_to is set only when an active user is found.
		if(reportingTo != null && reportingToEMail !=null && !"-1".equals(reportingTo) && !"-1".equals(reportingToEMail)) {
		
			csvreportingTo = (String) data.get(Integer.parseInt(reportingTo));
			csvreportingToEMail = (String) data.get(Integer.parseInt(reportingToEMail));
			if(!"".equals(csvreportingTo) && !"".equals(csvreportingToEMail)) {
				reportingToid = UserAdminUtil.getInstance().getActiveUserId(csvreportingToEMail,csvreportingTo);
			}else if(!"".equals(csvreportingTo)){
				reportingToid = UserAdminUtil.getInstance().getActiveUserId(null,csvreportingTo);
			}else if(!"".equals(csvreportingToEMail)){
				reportingToid = UserAdminUtil.getInstance().getActiveUserId(csvreportingToEMail,null);
			}
			
		}else if(reportingToEMail !=null && !"-1".equals(reportingToEMail)) {
			csvreportingToEMail = (String) data.get(Integer.parseInt(reportingToEMail));
			if(!"".equals(csvreportingToEMail)) {
				reportingToid = UserAdminUtil.getInstance().getActiveUserId(csvreportingToEMail,null);
			}
			
		}else if(reportingTo != null && !"-1".equals(reportingTo)){
			csvreportingTo = (String) data.get(Integer.parseInt(reportingTo));
			if(!"".equals(csvreportingTo)){
				reportingToid = UserAdminUtil.getInstance().getActiveUserId(null,csvreportingTo);
			}
		}
		if(reportingToid != null) {
			JSONObject reportingToJSON = new JSONObject();
			reportingToJSON.put("id",reportingToid);
			userInputData.put("reporting_to",reportingToJSON);
		}
		
		if (userPwd != null && !"-1".equals(userPwd)) {
			String csvUserPwd = (String) data.get(Integer.parseInt(userPwd));
			if ("".equals(csvUserPwd) == false) {
				userInputData.put("password", csvUserPwd);
			}
		}

		userInputData.put("moveAssetsAlso", moveAssetsAlso);

		String csvDept = null;
		String csvSite = null;

		// Blank department or office cells become null, so they count as not given.
		if (dept != null && !"-1".equals(dept)) {
			csvDept = (String) data.get(Integer.parseInt(dept));
			if ("".equals(csvDept) == true) {
				csvDept = null;
			}
		}

		if (site != null && !"-1".equals(site)) {
			csvSite = (String) data.get(Integer.parseInt(site));
			if ("".equals(csvSite) == true) {
				csvSite = null;
			}
		}

		// With at least one of the two given, the department is resolved through the shared
		// instance. A null id, from a failed restore or add, is sent as an explicit JSON null;
		// with neither given, the department key is left out.
		if ( csvDept != null || csvSite != null ) {
			String deptId = getInstance().getDepartmentID(csvDept, csvSite);
			if ( deptId != null ) {
				JSONObject departmentJSON = new JSONObject();
				departmentJSON.put("id",deptId);
				userInputData.put("department",departmentJSON);
			} else {
				userInputData.put("department", JSONObject.NULL);
			}
		}

		return userInputData;
	}

	/**
	 * Reads the header row and then imports each row until the end of the file. A failing row is
	 * logged, marks containsFailedRecords and does not stop the loop, and the thread's helpdesk id
	 * is restored after every row. Once all rows are done, an error mail is sent when the license
	 * is MSP or SCP, the notification feature is on and any row failed.
	 */
	public void importDataFromCSV(InputStream stream, Properties headerMappingProp, Properties userMappings)
			throws Exception {

		// Compared below with the string "true"; a missing entry counts as not scheduled.
		Object isSchedule = MDHThreadLocal.getAdditionalInfo("isSchedule");

		Hashtable addition_details = new Hashtable();
		CSVReader reader = new CSVReader(new InputStreamReader(stream));
		Vector headers = new Vector();
		try {
			headers.addAll(reader.getAllFieldsInLine());
		} catch (Exception ex) {
			ex.printStackTrace();
			reader.close();
			throw ex;
		}
		Vector data = null;

		String dateFormat = headerMappingProp.getProperty("dateFormat");
		// Saved so that a per-row portal switch can be undone in the finally block.
		Long oldHelpdeskId = MDHThreadLocal.getHelpdesk();
		boolean containsFailedRecords = false;
		while (true) {
			try {
				try {
					data = reader.getAllFieldsInLine();
				} catch (EOFException eof) {
					logger.log(Level.SEVERE, "Inside eof exception");
					break;
				} catch (Exception ex) {
					// An unreadable line is skipped without marking the run as having failed
					// records.
					logger.log(Level.SEVERE, "Inside general exception.  Continuing...");
					ex.printStackTrace();
					continue;
				}

				String portalidMappingStr = headerMappingProp.getProperty("portalId");
				// For a scheduled run on SCP with MDH, a mapped portal column picks the helpdesk
				// for each row. An invalid id fails the row only when the thread had no helpdesk
				// to begin with; otherwise the row stays on the original one. A non-numeric id
				// throws and fails the row.
				if (ServiceDeskUtil.isSCPLicense() && MDHSettings.getInstance().isMDHSetup()
						&& "true".equals(isSchedule)) {
					if (portalidMappingStr != null && !"-1".equals(portalidMappingStr)) {
						Long portalId = Long.valueOf((String) data.get(Integer.parseInt(portalidMappingStr)));
						if (MDHSettings.getInstance().isValidHelpdeskId(portalId)) {
							MDHThreadLocal.setHelpdeskId(portalId);
							logger.log(Level.FINE, "Portal Id param found for the record, hence importing under portal {0}",
									portalId);
						} else if (oldHelpdeskId == null) {
							throw new Exception("User Import failed, Invalid portal Id found in csv, Portal Id is mandatory");
						}
					}
				}

				JSONObject userInputData = new JSONObject();
				
				try {
				// A payload error is written to the system log and rethrown, so the outer catch
				// marks the row as failed.
				userInputData = updateReqForm(headerMappingProp, data, userInputData);
				}catch (Exception e) {
					ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Scheduled CSV Users import", "The mandatory fields are not mapped in the file scheduledCSVUserImportMapping.xml or the fields are not available in the csv file", e.getMessage(), 1, 1);
				    throw e;
				}

				try {

					// Fetches the user module's custom fields for every row, asking for up to 100
					// of them; display names are lowercased so mapping keys match regardless of
					// case.
					JSONObject inputData = new JSONObject();
					JSONObject list_info = new JSONObject();
					list_info.put("row_count", 100);
					inputData.put("list_info", list_info);
					JSONObject category = new JSONObject();
					category.put("name", "user");
					inputData.put("module", category);

					APIRequest apiCFGetResponse = SDPAPIUtil.invokeListAPICall("udf_field", inputData, null,
							"/udf_fields", null, MDHThreadLocal.getUserId(), true, false, null, null, null, true);
					JSONArray fieldsJSONArray = (JSONArray) apiCFGetResponse.result.getResultJSON(EntityOperation.GET)
							.get("udf_fields");

					ArrayList<String> field_api_names = new ArrayList<String>();
					ArrayList<String> field_display_names = new ArrayList<String>();

					JSONObject fieldJSON = null;

					for (int i = 0; i < fieldsJSONArray.length(); i++) {

						fieldJSON = (JSONObject) fieldsJSONArray.get(i);
						String display_name = (String) fieldJSON.get("display_name");
						String api_name = (String) fieldJSON.get("name");
						field_api_names.add(api_name);
						field_display_names.add(display_name.toLowerCase());

					}

					JSONObject addFieldJSON = new JSONObject();

					// A userMappings key is a custom field's display name and its value is a CSV
					// header. Date fields are parsed with the schedule's dateFormat into epoch
					// milliseconds, in the JVM's default time zone, and an empty cell becomes
					// null; a parse error fails the row. Multi-line fields have CRLF turned into
					// LF.
					for (int j = 0; j < data.size(); j++) {

						String strData = (String) data.get(j);
						String head = (String) headers.get(j);

						Enumeration propKeys = userMappings.keys();
						while (propKeys.hasMoreElements()) {
							String key = (String) propKeys.nextElement();
							String value = userMappings.getProperty(key);

							if (value.equalsIgnoreCase(head)) {
								if (key != null) {
									Boolean isUpdated = false;

									if (isUpdated == false) {
										if (field_display_names.contains(key.toLowerCase())) {
											int index = field_display_names.indexOf(key.toLowerCase());
											String apiKeyName = field_api_names.get(index);

											if (apiKeyName.contains("udf_date")) {
												if (strData != null && !"".equals(strData)) {
													SimpleDateFormat f = new SimpleDateFormat(dateFormat);
													Date d = f.parse(strData);
													long milliseconds = d.getTime();
													strData = String.valueOf(milliseconds);
												} else {
													strData = null;
												}

											} else if (apiKeyName.contains("udf_mline")) {
												if (strData != null) {
													strData = strData.replaceAll("\\r\\n", "\n");
												}
											}

											addFieldJSON.put(apiKeyName, strData);
										}
									}
								}
							}
						}
					}
					userInputData.put("user_udf_fields", addFieldJSON);
					userInputData.put("dataFrom", "csvImport");
					// optLong gives 0 when no existing user was found, so a positive id selects
					// the update path; the id is removed from the body because it is passed
					// separately.
					Long userId = userInputData.optLong("id");
					if (userId != null && userId > 0) {
						userInputData.remove("id");
						APIRequest apiRequest = null;
						// && binds before ||: the "user" entity is used when MDH is not set up, or
						// when the caller is not an org admin and the license is SCP or the run is
						// not scheduled; in every other case "orguser" is used.
						if (!ServiceDeskUtil.getInstance().isUserContainsRole("SDOrgAdmin")
								&& (ServiceDeskUtil.isSCPLicense() || isSchedule == null
										|| !"true".equals(isSchedule))
								|| !MDHSettings.getInstance().isMDHSetup()) {

							apiRequest = SDPAPIUtil.invokeAPICall("user", userId, EntityOperation.UPDATE, userInputData,
									null, null, null, true, false, false, MDHThreadLocal.getUserId(), true, null, true);

						} else {
							apiRequest = SDPAPIUtil.invokeAPICall("orguser", userId, EntityOperation.UPDATE, userInputData,
									null, null, null, false, false, false, MDHThreadLocal.getUserId(), true, null, true);

						}
						// A failed status logs the first error message and throws, so the row
						// counts as failed.
						if (!apiRequest.er.getFinalStatus().equals(com.calvodex.sdpod.v3api.message.MessageType.SUCCESS)) {
							logger.log(Level.INFO, "User Updation failed in CSV import. File : CSVUtil");
							logger.log(Level.INFO, "Error while import user :" + ((EntityMessages) apiRequest.er.getMessages().get(0)).getMessagesJSON(null, false).optJSONArray("messages"));
							throw new Exception("User Import failed");
						}
						logger.log(Level.INFO, "User Updated successfully in CSV import");
					} else {

						APIRequest apiRequest = null;

						if (!ServiceDeskUtil.getInstance().isUserContainsRole("SDOrgAdmin")
								&& (ServiceDeskUtil.isSCPLicense() || isSchedule == null
										|| !"true".equals(isSchedule))
								|| !MDHSettings.getInstance().isMDHSetup()) {
							// With MDH set up, a caller who is not an org admin cannot add users
							// outside a scheduled run.
							if (MDHSettings.getInstance().isMDHSetup() && !ServiceDeskUtil.getInstance().isUserContainsRole("SDOrgAdmin") && (isSchedule == null || !"true".equals(isSchedule))) {
								throw new Exception("User cannot be added inside the portal");
							}
							apiRequest = SDPAPIUtil.invokeAPICall("user", null, EntityOperation.ADD, userInputData, null,
									null, null, false, false, false, MDHThreadLocal.getUserId(), true, null, true, true);

						} else {

							apiRequest = SDPAPIUtil.invokeAPICall("orguser", null, EntityOperation.ADD, userInputData,
									null, null, null, false, false, false, MDHThreadLocal.getUserId(), true, null, true,
									true);

						}
						if (!apiRequest.er.getFinalStatus().equals(com.calvodex.sdpod.v3api.message.MessageType.SUCCESS)) {
							logger.log(Level.INFO, "User Addition failed in CSV import.File CSVUtil");
							logger.log(Level.INFO, "Error while import user :" + ((EntityMessages) apiRequest.er.getMessages().get(0)).getMessagesJSON(null, false).optJSONArray("messages"));
							throw new Exception("User Import failed");
						}
						logger.log(Level.INFO, "User Added successfully in CSV import");
					}

				} catch (Exception e) {
					// Logged to the system log and then rethrown to the outer catch, which marks
					// the row as failed.
					ServiceDeskUtil.getInstance().populateSystemLog("Admin", "Scheduled CSV Users import", "Unexpected error during the scheduled csv users import", e.getMessage(), 1, 1);
					throw e;
				}

			} catch (Exception e) {
				logger.log(Level.SEVERE, "Exception while importing user from the schedule.");
				e.printStackTrace();
				containsFailedRecords = true;
			}finally {
				// Runs for every row, including skipped ones, so one row's portal never carries
				// into the next.
				MDHThreadLocal.setHelpdeskId(oldHelpdeskId);
			}
		}

		reader.close();
		// The mail goes out at most once per run, after every row has been tried.
		if(ServiceDeskUtil.isMSPOrSCP() && FeatureConfigurator.NOTIFY_CSV_USER_IMPORT_FAILURE && containsFailedRecords) {
			ScheduledCSVUserImportUtil.getInstance().sendErrorMail(userMappings, "Scheduled CSV Users import", "Some records failed while importing, Check the system log for more details");
		}
	}

	/**
	 * Department hook for the MSP form import; returning "-1" skips the row. This version returns
	 * null, so rows are never skipped here and the department stays at the form's "None" default.
	 */
	protected String getUserDepartment(String prevRowDeptName, String prevRowSiteName, String prevRowAccountName,
			RequesterDefForm rdf, boolean isUserAlreadyAvailable) throws Exception {

		return null;
	}

	/**
	 * Site hook for getDepartmentID's MSP branch; this version returns the given siteID, which is
	 * the account's default site or null.
	 */
	protected Long getMSPSite(String accountId, String accountName, String siteName, Long siteID) throws Exception {

		return siteID;
	}
}

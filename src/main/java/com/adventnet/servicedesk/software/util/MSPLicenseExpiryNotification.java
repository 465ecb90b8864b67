/*
 * Fills the license expiry notification template with contact details for two parties: the account
 * tied to an agreement and the MSP organization. getModifiedDetails resolves both organizations,
 * sets the section and field labels from the resource bundle, and sets the names, addresses, mail
 * ids and phone numbers as HTML-encoded values. It returns the template object it was given, after
 * changing it. A single instance is created lazily and shared.
 */
package com.adventnet.servicedesk.software.util;

import cb.jdynamite.JDynamiTe;

import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.mspdesk.util.MSPBillingUtil;
import com.adventnet.mspdesk.util.MSPDeskUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.security.XSSEncoder;

import java.util.Hashtable;
import java.util.logging.Logger;

public class MSPLicenseExpiryNotification extends LicenseExpiryNotification{
	
	private static Logger logger = Logger.getLogger(MSPLicenseExpiryNotification.class.getName());
	private static MSPLicenseExpiryNotification contractNotification = null;
	
	public static synchronized MSPLicenseExpiryNotification getInstance() {
		if (contractNotification == null) {
			contractNotification = new MSPLicenseExpiryNotification();
		}
		return contractNotification;
	}
	/**
	 * The agreement id is resolved to its account's organization id, and the MSP organization is
	 * looked up separately.
	 */
	public JDynamiTe getModifiedDetails(Long agreementId, SDResourceBundle bnd,JDynamiTe dynamiTe) throws Exception
	{
		Long orgID = MSPDeskUtil.getInstance().getAgreementAccount(agreementId);
		Hashtable orgDetails = ServiceDeskUtil.getInstance().getOrganizationDetails(orgID);
		Long mspOrgID = AccountUtil.getInstance().getMSPOrganization();
		Hashtable msporgDetails = ServiceDeskUtil.getInstance().getOrganizationDetails(mspOrgID);
		// The HTML break followed by a non-breaking space is passed to getOrgAddress to format
		// both addresses.
		String nextLineAnd4SpaceAdjustmentString ="<br>&nbsp;"; 
		dynamiTe.setVariable("ACCOUNTDETAILS",bnd.getString("sdp.admin.organization.organizationdetails")); // NO I18N
		dynamiTe.setVariable("MSPACCOUNTDETAILS",bnd.getString("sdp.msp.admin.mspDetails")); // NO I18N
		dynamiTe.setVariable("ACCOUNTNAMELABEL",bnd.getString("sdp.admin.account.accountName")); // NO I18N
		// Account names come from a separate lookup and are encoded here, because they are not
		// taken from the encoded detail tables.
		dynamiTe.setVariable("ACCOUNTNAME",XSSEncoder.getInstance().encodeHTML(AccountUtil.getInstance().getAccountName(orgID))); // NO I18N
		dynamiTe.setVariable("MSPACCOUNTNAMELABEL",bnd.getString("sdp.admin.account.accountName")); // NO I18N
		dynamiTe.setVariable("MSPACCOUNTNAME",XSSEncoder.getInstance().encodeHTML(AccountUtil.getInstance().getAccountName(mspOrgID))); // NO I18N
		// Encoding the whole detail tables up front means the address, mail id and phone values
		// below are already escaped.
		orgDetails = encodeHTMLValues(orgDetails);
		msporgDetails = encodeHTMLValues(msporgDetails);
		dynamiTe.setVariable("ACCOUNTADDRESS",MSPBillingUtil.getInstance().getOrgAddress(orgDetails,nextLineAnd4SpaceAdjustmentString)); // NO I18N
		dynamiTe.setVariable("MSPACCOUNTADDRESS",MSPBillingUtil.getInstance().getOrgAddress(msporgDetails,nextLineAnd4SpaceAdjustmentString)); // NO I18N
		// A missing EMAILID or LANDLINE entry becomes an empty string, so the template variable is
		// never left unset.
		dynamiTe.setVariable("ACCOUNTMAILID",orgDetails.get("EMAILID") != null? (String)orgDetails.get("EMAILID"):""); // NO I18N
		dynamiTe.setVariable("MSPACCOUNTMAILID",msporgDetails.get("EMAILID") != null? (String)msporgDetails.get("EMAILID"):""); // NO I18N
		dynamiTe.setVariable("ACCOUNTPHNO",orgDetails.get("LANDLINE") != null? (String)orgDetails.get("LANDLINE"):""); // NO I18N
		dynamiTe.setVariable("MSPACCOUNTPHNO",msporgDetails.get("LANDLINE") != null? (String)msporgDetails.get("LANDLINE"):""); // NO I18N
		return dynamiTe;
	
	}

	/**
	 * Returns a new table holding every entry, with String values HTML-encoded and all other
	 * values copied as they are; the input table is left unchanged, and null input returns null.
	 */
	private Hashtable encodeHTMLValues(Hashtable details) throws Exception
	{
		if (details == null) {
			return null;
		}
		Hashtable encoded = new Hashtable();
		for (Object key : details.keySet()) {
			Object value = details.get(key);
			encoded.put(key, value instanceof String ? XSSEncoder.getInstance().encodeHTML((String) value) : value);
		}
		return encoded;
	}
	
}

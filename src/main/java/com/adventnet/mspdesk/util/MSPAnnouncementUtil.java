/*
 * Sets up the shared MSPTemplateUtil account-mapping logic for announcements: the Announcement
 * table, its AnnouncementAccountMapping rows joined on ANNOUNCEID, and the ANNOUNCEMENT_ACCS_LIST
 * cache key. getInstance creates one instance on first use.
 */
package com.adventnet.mspdesk.util;

public class MSPAnnouncementUtil extends MSPTemplateUtil {
	private static  MSPAnnouncementUtil mspAnnouncementUtil = null;
	private MSPAnnouncementUtil() {
		this.cacheKey = "ANNOUNCEMENT_ACCS_LIST";
		this.templateTable = "Announcement";
		this.mappingTable = "AnnouncementAccountMapping";
		this.accountIdColumn = "ACCOUNTID";
		this.templateTableIdColumn = "ANNOUNCEID";
		this.mappingTableIdColumn = "ANNOUNCEID";
		// Announcements mark their all-accounts flag with is_global rather than all_accounts.
		this.allAccountsFieldName = "is_global"; 
		this.entityName = "announcement";
	}
    public static MSPAnnouncementUtil getInstance() {
        if (MSPAnnouncementUtil.mspAnnouncementUtil == null) {
        	MSPAnnouncementUtil.mspAnnouncementUtil = new MSPAnnouncementUtil();
        }
        return MSPAnnouncementUtil.mspAnnouncementUtil;
    }
}

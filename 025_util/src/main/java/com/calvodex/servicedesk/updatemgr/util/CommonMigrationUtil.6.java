package com.calvodex.servicedesk.updatemgr.util;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;
import org.json.JSONObject;

/**
 * Migration helper for stored report queries. The work shown here replaces the SQL text of the
 * audit history sub-reports kept in SubQueryReport.
 */
public class CommonMigrationUtil extends BaseMigrationUtil {

    /**
     * Shared by all instances; records go out under this class's fully qualified name.
     */
    private static Logger logger = Logger.getLogger(CommonMigrationUtil.class.getName());


    // Rewrites the stored audit history sub-report queries, matched by SUBQUERYID.
    public void updateAuditHistoryQueries() throws Exception {
        // Every failure, from building the queries to writing them back, is logged and rethrown
        // unchanged, so the caller still sees the original exception type.
        try {
            // Maps SUBQUERYID, as decimal text, to the full replacement SQL. Keys 1 to 5 are the
            // only rows this method can change.
            JSONObject subReportQueryObj = new JSONObject();

            // The CASE takes the first WHEN that matches. The table-specific branches must stay
            // ahead of the generic OPERATION = 'delete' and 'add' branches, and those must stay
            // ahead of the RESOURCENAME/COMPONENTID/SERVICETAG branch and the ELSE.
            subReportQueryObj.put("1","select max(AssetHistoryGroup.RESOURCEID) as \" WORKSTATIONID \" , ( CASE WHEN AssetSubHistoryDiff.TABLE_NAME = 'NetworkInfo' THEN "+
      "CONCAT( CONCAT( CAST( HOUR( FROM_UNIXTIME(max(AssetHistoryGroup.OPERATIONTIME) / 1000) ) AS CHAR(2) ), ':', "+
      "CAST( MINUTE( FROM_UNIXTIME(max(AssetHistoryGroup.OPERATIONTIME) / 1000) ) AS CHAR(2) ) ), "+
      "' - sdp.inventory.detailWS.networkTitle(', max(AssetSubHistoryDiff.TABLE_COLUMN_NAME), ') "+
      "sdp.purchase.history.changedfrom ', COALESCE(max(AssetSubHistoryDiff.PREV_VALUE), '0'), ' "+
      "sdp.purchase.history.to ', max(AssetSubHistoryDiff.CURRENT_VALUE) ) WHEN AssetSubHistoryDiff.TABLE_NAME = 'OsInfo' THEN "+
      "CONCAT( CONCAT( CAST( HOUR( FROM_UNIXTIME(max(AssetHistoryGroup.OPERATIONTIME) / 1000) ) AS CHAR(2) ), ':', "+
      "CAST( MINUTE( FROM_UNIXTIME(max(AssetHistoryGroup.OPERATIONTIME) / 1000) ) AS CHAR(2) ) ), "+
      "' - sdp.inventory.workstations.listview.os (', max(AssetSubHistoryDiff.TABLE_COLUMN_NAME), ') "+
      "sdp.purchase.history.changedfrom ', COALESCE(max(AssetSubHistoryDiff.PREV_VALUE), '0'), ' "+
      "sdp.purchase.history.to ', max(AssetSubHistoryDiff.CURRENT_VALUE) ) WHEN AssetSubHistoryDiff.TABLE_NAME = 'PrinterInfo' THEN "+
      "CONCAT( CONCAT( CAST( HOUR( FROM_UNIXTIME(max(AssetHistoryGroup.OPERATIONTIME) / 1000) ) AS CHAR(2) ), ':', "+
      "CAST( MINUTE( FROM_UNIXTIME(max(AssetHistoryGroup.OPERATIONTIME) / 1000) ) AS CHAR(2) ) ), "+
      "' - sdp.inventory.breadcrumb.printers(', max(AssetSubHistoryDiff.TABLE_COLUMN_NAME), ') "+
      "sdp.purchase.history.changedfrom ', COALESCE(max(AssetSubHistoryDiff.PREV_VALUE), '0'), ' "+
      "sdp.purchase.history.to ', max(AssetSubHistoryDiff.CURRENT_VALUE) ) WHEN AssetSubHistoryDiff.TABLE_NAME = 'ProcessorInfo' THEN "+
      "CONCAT( CONCAT( CAST( HOUR( FROM_UNIXTIME(max(AssetHistoryGroup.OPERATIONTIME) / 1000) ) AS CHAR(2) ), ':', "+
      "CAST( MINUTE( FROM_UNIXTIME(max(AssetHistoryGroup.OPERATIONTIME) / 1000) ) AS CHAR(2) ) ), "+
      "' - sdp.inventory.detailWS.processorTitle (', max(AssetSubHistoryMapping.SEC_PK_VALUE), ')', "+
      "max(AssetSubHistoryDiff.TABLE_COLUMN_NAME), ' sdp.purchase.history.changedfrom ', COALESCE(max(AssetSubHistoryDiff.PREV_VALUE), '0'), ' "+
      "sdp.purchase.history.to ', max(AssetSubHistoryDiff.CURRENT_VALUE) ) "+
      "WHEN AssetSubHistoryDiff.TABLE_NAME = 'PhysicalDriveInfo' THEN "+
      "CONCAT( CONCAT( CAST( HOUR( FROM_UNIXTIME(max(AssetHistoryGroup.OPERATIONTIME) / 1000) ) AS CHAR(2) ), ':', "+
      "CAST( MINUTE( FROM_UNIXTIME(max(AssetHistoryGroup.OPERATIONTIME) / 1000) ) AS CHAR(2) ) ), "+
      "' - sdp.inventory.wsDetailView.hw.phyDriveTitle ', '''', max(AssetSubHistoryMapping.SEC_PK_VALUE), '''"+
      "(', max(AssetSubHistoryDiff.TABLE_COLUMN_NAME), ') sdp.purchase.history.changedfrom ', "+
      "( CAST( CAST(max(AssetSubHistoryDiff.PREV_VALUE) AS BIGINT) /"+
      "(1024 * 1024) AS CHAR ) ), ' sdp.reports.units.mb "+
      "sdp.purchase.history.to ', CAST( CAST(max(AssetSubHistoryDiff.CURRENT_VALUE) AS BIGINT) /(1024 * 1024) AS CHAR ), ' sdp.reports.units.mb "+
      "' ) WHEN AssetSubHistoryDiff.TABLE_NAME = 'DriveInfo' THEN "+
      "CONCAT( CONCAT( CAST( HOUR( FROM_UNIXTIME(max(AssetHistoryGroup.OPERATIONTIME) / 1000) ) AS CHAR(2) ), ':', "+
      "CAST( MINUTE( FROM_UNIXTIME(max(AssetHistoryGroup.OPERATIONTIME) / 1000) ) AS CHAR(2) ) ), "+
      "' - sdp.inventory.wsDetailView.ws.drive ', '''', max(AssetSubHistoryMapping.SEC_PK_VALUE), '''"+
      "(', max(AssetSubHistoryDiff.TABLE_COLUMN_NAME), ') sdp.purchase.history.changedfrom ', "+
      "( CAST( CAST(max(AssetSubHistoryDiff.PREV_VALUE) AS BIGINT) /(1024 * 1024) AS CHAR ) ), "+
      "' sdp.reports.units.mb sdp.purchase.history.to ', "+
      "( CAST( CAST(max(AssetSubHistoryDiff.CURRENT_VALUE) AS BIGINT) /(1024 * 1024) AS CHAR ) ), "+
      "' sdp.reports.units.mb ' ) WHEN AssetSubHistoryDiff.TABLE_NAME = 'DriveInfo' THEN "+
      "CONCAT( CAST( HOUR( FROM_UNIXTIME(max(AssetHistoryGroup.OPERATIONTIME) / 1000) ) AS CHAR(2) ), ':', "+
      "( CAST( MINUTE( FROM_UNIXTIME(max(AssetHistoryGroup.OPERATIONTIME) / 1000) ) AS CHAR(2) ) ), "+
      "' - sdp.inventory.wsDetailView.ws.drive ', '''', max(AssetSubHistoryMapping.SEC_PK_VALUE), '''"+
      "(', max(AssetSubHistoryDiff.TABLE_COLUMN_NAME), ') sdp.purchase.history.changedfrom ', "+
      "( CAST( COALESCE(max(AssetSubHistoryDiff.PREV_VALUE), '-') AS CHAR ) ), "+
      "' sdp.purchase.history.to ', ( CAST(max(AssetSubHistoryDiff.CURRENT_VALUE) AS CHAR) ) ) "+
      "WHEN AssetSubHistoryDiff.TABLE_NAME = 'HardDiskInfo' THEN "+
      "CONCAT( CONCAT( CAST( HOUR( FROM_UNIXTIME(max(AssetHistoryGroup.OPERATIONTIME) / 1000) ) AS CHAR(2) ), ':', "+
      "CAST( MINUTE( FROM_UNIXTIME(max(AssetHistoryGroup.OPERATIONTIME) / 1000) ) AS CHAR(2) ) ), "+
      "' - sdp.folder.software.harddriveinfo ', '''', max(AssetSubHistoryMapping.SEC_PK_VALUE), '''"+
      "(', max(AssetSubHistoryDiff.TABLE_COLUMN_NAME), ') sdp.purchase.history.changedfrom ', "+
      "( CAST( CAST(max(AssetSubHistoryDiff.PREV_VALUE) AS BIGINT) /(1024 * 1024) AS CHAR ) ), "+
      "' sdp.reports.units.mb sdp.purchase.history.to ', "+
      "( CAST( CAST(max(AssetSubHistoryDiff.CURRENT_VALUE) AS BIGINT) /(1024 * 1024) AS CHAR ) ), "+
      "' sdp.reports.units.mb ' ) WHEN AssetSubHistoryDiff.TABLE_NAME = 'HardDiskInfo' THEN "+
      "CONCAT( CONCAT( CAST( HOUR( FROM_UNIXTIME(max(AssetHistoryGroup.OPERATIONTIME) / 1000) ) AS CHAR(2) ), ':', "+
      "CAST( MINUTE( FROM_UNIXTIME(max(AssetHistoryGroup.OPERATIONTIME) / 1000) ) AS CHAR(2) ) ), "+
      "' - (', max(AssetSubHistoryDiff.TABLE_COLUMN_NAME), ') "+
      "sdp.purchase.history.changedfrom ', COALESCE(max(AssetSubHistoryDiff.PREV_VALUE), '0'), ' "+
      "sdp.purchase.history.to ', max(AssetSubHistoryDiff.CURRENT_VALUE) ) "+
      "WHEN AssetHistoryDiff.TABLE_NAME = 'NetworkInfo' and AssetSubHistory.OPERATION = 'delete' THEN "+
      "CONCAT( CONCAT( CAST( HOUR( FROM_UNIXTIME(max(AssetHistoryGroup.OPERATIONTIME) / 1000) ) AS CHAR(2) ), ':', "+
      "CAST( MINUTE( FROM_UNIXTIME(max(AssetHistoryGroup.OPERATIONTIME) / 1000) ) AS CHAR(2) ) ), "+
      "' - sdp.inventory.detailWS.networkTitle(', max(AssetHistoryDiff.TABLE_COLUMN_NAME), ')''', max(AssetSubHistoryMapping.SEC_PK_VALUE), ''''"+
      ", ' sdp.inventory.resource.history.removed' ) WHEN AssetHistoryDiff.TABLE_NAME = 'NetworkInfo' and AssetSubHistory.OPERATION = 'add' THEN "+
      "CONCAT( CONCAT( CAST( HOUR( FROM_UNIXTIME(max(AssetHistoryGroup.OPERATIONTIME) / 1000) ) AS CHAR(2) ), ':', "+
      "CAST( MINUTE( FROM_UNIXTIME(max(AssetHistoryGroup.OPERATIONTIME) / 1000) ) AS CHAR(2) ) ), "+
      "' - sdp.inventory.detailWS.networkTitle', '''', max(AssetSubHistoryMapping.SEC_PK_VALUE), '''"+
      "', ' sdp.itil.propview.added' ) WHEN AssetHistoryDiff.TABLE_NAME = 'OsInfo' and AssetSubHistory.OPERATION = 'delete' THEN "+
      "CONCAT( CONCAT( CAST( HOUR( FROM_UNIXTIME(max(AssetHistoryGroup.OPERATIONTIME) / 1000) ) AS CHAR(2) ), ':', "+
      "CAST( MINUTE( FROM_UNIXTIME(max(AssetHistoryGroup.OPERATIONTIME) / 1000) ) AS CHAR(2) ) ), "+
      "' - sdp.inventory.workstations.listview.os ', '''', max(AssetSubHistoryMapping.SEC_PK_VALUE), '''"+
      "', ' sdp.inventory.software.listView.uninstalled' ) WHEN AssetHistoryDiff.TABLE_NAME = 'PrinterInfo' and AssetSubHistory.OPERATION = 'delete' THEN "+
      "CONCAT( CONCAT( CAST( HOUR( FROM_UNIXTIME(max(AssetHistoryGroup.OPERATIONTIME) / 1000) ) AS CHAR(2) ), ':', "+
      "CAST( MINUTE( FROM_UNIXTIME(max(AssetHistoryGroup.OPERATIONTIME) / 1000) ) AS CHAR(2) ) ), "+
      "' - sdp.inventory.breadcrumb.printers(', max(AssetHistoryDiff.TABLE_COLUMN_NAME), ')''', max(AssetSubHistoryMapping.SEC_PK_VALUE), ''''"+
      ", ' sdp.inventory.resource.history.removed' ) WHEN AssetHistoryDiff.TABLE_NAME = 'PrinterInfo' and AssetSubHistory.OPERATION = 'add' THEN "+
      "CONCAT( CONCAT( CAST( HOUR( FROM_UNIXTIME(max(AssetHistoryGroup.OPERATIONTIME) / 1000) ) AS CHAR(2) ), ':', "+
      "CAST( MINUTE( FROM_UNIXTIME(max(AssetHistoryGroup.OPERATIONTIME) / 1000) ) AS CHAR(2) ) ), "+
      "' - sdp.inventory.breadcrumb.printers', '''', max(AssetSubHistoryMapping.SEC_PK_VALUE), '''"+
      "', ' sdp.itil.propview.added' ) WHEN AssetHistoryDiff.TABLE_NAME = 'OsInfo' and AssetSubHistory.OPERATION = 'add' THEN "+
      "CONCAT( CONCAT( CAST( HOUR( FROM_UNIXTIME(max(AssetHistoryGroup.OPERATIONTIME) / 1000) ) AS CHAR(2) ), ':', "+
      "CAST( MINUTE( FROM_UNIXTIME(max(AssetHistoryGroup.OPERATIONTIME) / 1000) ) AS CHAR(2) ) ), "+
      "' - sdp.inventory.workstations.listview.os ', '''', max(AssetSubHistoryMapping.SEC_PK_VALUE), '''"+
      "', ' sdp.inventory.software.listView.installed' ) WHEN AssetHistoryDiff.TABLE_NAME = 'ProcessorInfo' and AssetSubHistory.OPERATION = 'delete' THEN "+
      "CONCAT( CONCAT( CAST( HOUR( FROM_UNIXTIME(max(AssetHistoryGroup.OPERATIONTIME) / 1000) ) AS CHAR(2) ), ':', "+
      "CAST( MINUTE( FROM_UNIXTIME(max(AssetHistoryGroup.OPERATIONTIME) / 1000) ) AS CHAR(2) ) ), "+
      "' - sdp.inventory.detailWS.processorTitle ', '''', max(AssetSubHistoryMapping.SEC_PK_VALUE), '''"+
      "', ' sdp.inventory.resource.history.removed' ) WHEN AssetHistoryDiff.TABLE_NAME = 'ProcessorInfo' and AssetSubHistory.OPERATION = 'add' THEN "+
      "CONCAT( CONCAT( CAST( HOUR( FROM_UNIXTIME(max(AssetHistoryGroup.OPERATIONTIME) / 1000) ) AS CHAR(2) ), ':', "+
      "CAST( MINUTE( FROM_UNIXTIME(max(AssetHistoryGroup.OPERATIONTIME) / 1000) ) AS CHAR(2) ) ), "+
      "' - sdp.inventory.detailWS.processorTitle ', '''', max(AssetSubHistoryMapping.SEC_PK_VALUE), '''"+
      "', ' sdp.itil.propview.added' ) WHEN AssetHistoryDiff.TABLE_NAME = 'PhysicalDriveInfo' and AssetSubHistory.OPERATION = 'delete' THEN "+
      "CONCAT( CONCAT( CAST( HOUR( FROM_UNIXTIME(max(AssetHistoryGroup.OPERATIONTIME) / 1000) ) AS CHAR(2) ), ':', "+
      "CAST( MINUTE( FROM_UNIXTIME(max(AssetHistoryGroup.OPERATIONTIME) / 1000) ) AS CHAR(2) ) ), "+
      "' - sdp.inventory.wsDetailView.hw.phyDriveTitle ', '''', max(AssetSubHistoryMapping.SEC_PK_VALUE), '''"+
      "', ' sdp.inventory.resource.history.removed' ) WHEN AssetHistoryDiff.TABLE_NAME = 'PhysicalDriveInfo' and AssetSubHistory.OPERATION = 'add' THEN "+
      "CONCAT( CONCAT( CAST( HOUR( FROM_UNIXTIME(max(AssetHistoryGroup.OPERATIONTIME) / 1000) ) AS CHAR(2) ), ':', "+
      "CAST( MINUTE( FROM_UNIXTIME(max(AssetHistoryGroup.OPERATIONTIME) / 1000) ) AS CHAR(2) ) ), "+
      "' - sdp.inventory.wsDetailView.hw.phyDriveTitle ', '''', max(AssetSubHistoryMapping.SEC_PK_VALUE), '''"+
      "', ' sdp.itil.propview.added' ) WHEN AssetHistoryDiff.TABLE_NAME = 'DriveInfo' and AssetSubHistory.OPERATION = 'delete' THEN "+
      "CONCAT( CONCAT( CAST( HOUR( FROM_UNIXTIME(max(AssetHistoryGroup.OPERATIONTIME) / 1000) ) AS CHAR(2) ), ':', "+
      "CAST( MINUTE( FROM_UNIXTIME(max(AssetHistoryGroup.OPERATIONTIME) / 1000) ) AS CHAR(2) ) ), "+
      "' - sdp.inventory.wsDetailView.ws.drive ', '''', max(AssetSubHistoryMapping.SEC_PK_VALUE), '''"+
      "', ' sdp.inventory.resource.history.removed' ) WHEN AssetHistoryDiff.TABLE_NAME = 'DriveInfo' and AssetSubHistory.OPERATION = 'add' THEN "+
      "CONCAT( CONCAT( CAST( HOUR( FROM_UNIXTIME(max(AssetHistoryGroup.OPERATIONTIME) / 1000) ) AS CHAR(2) ), ':', "+
      "CAST( MINUTE( FROM_UNIXTIME(max(AssetHistoryGroup.OPERATIONTIME) / 1000) ) AS CHAR(2) ) ), "+
      "' - sdp.inventory.wsDetailView.ws.drive ', '''', max(AssetSubHistoryMapping.SEC_PK_VALUE), '''"+
      "', ' sdp.itil.propview.added' ) WHEN AssetHistoryDiff.TABLE_NAME = 'HardDiskInfo' and AssetSubHistory.OPERATION = 'delete' THEN "+
      "CONCAT( CONCAT( CAST( HOUR( FROM_UNIXTIME(max(AssetHistoryGroup.OPERATIONTIME) / 1000) ) AS CHAR(2) ), ':', "+
      "CAST( MINUTE( FROM_UNIXTIME(max(AssetHistoryGroup.OPERATIONTIME) / 1000) ) AS CHAR(2) ) ), "+
      "' - sdp.folder.software.harddriveinfo ', '''', max(AssetSubHistoryMapping.SEC_PK_VALUE), '''"+
      "', ' sdp.inventory.resource.history.removed' ) WHEN AssetHistoryDiff.TABLE_NAME = 'HardDiskInfo' and AssetSubHistory.OPERATION = 'add' THEN "+
      "CONCAT( CONCAT( CAST( HOUR( FROM_UNIXTIME(max(AssetHistoryGroup.OPERATIONTIME) / 1000) ) AS CHAR(2) ), ':', "+
      "CAST( MINUTE( FROM_UNIXTIME(max(AssetHistoryGroup.OPERATIONTIME) / 1000) ) AS CHAR(2) ) ), "+
      "' - sdp.folder.software.harddriveinfo ', '''', max(AssetSubHistoryMapping.SEC_PK_VALUE), '''"+
      "', ' sdp.itil.propview.added' ) WHEN AssetSubHistory.OPERATION = 'delete' THEN "+
      "CONCAT( CONCAT( CAST( HOUR( FROM_UNIXTIME(max(AssetHistoryGroup.OPERATIONTIME) / 1000) ) AS CHAR(2) ), ':', "+
      "CAST( MINUTE( FROM_UNIXTIME(max(AssetHistoryGroup.OPERATIONTIME) / 1000) ) AS CHAR(2) ) ), "+
      "' - (', max(AssetHistoryDiff.TABLE_COLUMN_NAME), ')''', max(AssetSubHistoryMapping.SEC_PK_VALUE), ''''"+
      ", ' sdp.inventory.resource.history.removed' ) WHEN AssetSubHistory.OPERATION = 'add' THEN "+
      "CONCAT( CONCAT( CAST( HOUR( FROM_UNIXTIME(max(AssetHistoryGroup.OPERATIONTIME) / 1000) ) AS CHAR(2) ), ':', "+
      "CAST( MINUTE( FROM_UNIXTIME(max(AssetHistoryGroup.OPERATIONTIME) / 1000) ) AS CHAR(2) ) ), "+
      "' - (', max(AssetHistoryDiff.TABLE_COLUMN_NAME), ') ''', max(AssetSubHistoryMapping.SEC_PK_VALUE), ''''"+
      ", ' sdp.itil.propview.added' ) "+
      "WHEN AssetHistoryDiff.TABLE_COLUMN_NAME in ('RESOURCENAME', 'COMPONENTID', 'SERVICETAG') THEN CONCAT( "+
      "RTRIM( CAST( FROM_UNIXTIME(max(AssetHistoryGroup.OPERATIONTIME) / 1000) AS NCHAR ) ), "+
      "' - ', max(Resources.RESOURCENAME), ' - (', max(AssetHistoryDiff.TABLE_COLUMN_NAME), ') "+
      "sdp.purchase.history.changedfrom ', COALESCE(max(AssetHistoryDiff.PREV_VALUE), '-'), "+
      "' sdp.purchase.history.to ', COALESCE(max(AssetHistoryDiff.CURRENT_VALUE), '-') ) ELSE CONCAT( CONCAT( "+
      "CAST( HOUR( FROM_UNIXTIME(max(AssetHistoryGroup.OPERATIONTIME) / 1000) ) AS CHAR(2) ), ':', CAST( MINUTE( FROM_UNIXTIME(max(AssetHistoryGroup.OPERATIONTIME) / 1000) ) "+
    "AS CHAR(2) ) ), ' - (', max(AssetSubHistoryDiff.TABLE_COLUMN_NAME), ') "+
      "sdp.purchase.history.changedfrom ', COALESCE(max(AssetSubHistoryDiff.PREV_VALUE), '-'), ' "+
      "sdp.purchase.history.to ', COALESCE("+
      "max(AssetSubHistoryDiff.CURRENT_VALUE), '-') ) END ) as \" Hardware History \" , DATE_FORMAT( "+
      "FROM_UNIXTIME(max(AssetHistoryGroup.OPERATIONTIME) / 1000), '%a %b %d %Y' ) as \" Scan Date \" from "+
      "AssetHistoryGroup LEFT JOIN AssetHistoryDiff ON AssetHistoryGroup.HISTORYID = "+
      "AssetHistoryDiff.GROUP_ID LEFT JOIN AssetSubHistoryMapping ON AssetHistoryDiff.DIFFID = "+
      "AssetSubHistoryMapping.ASSETHISTORYDIFFID LEFT JOIN AssetSubHistory ON AssetSubHistoryMapping."+
      "ASSETSUBHISTORYID = AssetSubHistory.HISTORYID LEFT JOIN AssetSubHistoryDiff ON AssetSubHistory.HISTORYID = "+
      "AssetSubHistoryDiff.HISTORYID INNER JOIN SystemInfo ON SystemInfo.WORKSTATIONID = AssetHistoryGroup."+
      "RESOURCEID LEFT JOIN Resources ON SystemInfo.WORKSTATIONID = "+
      "Resources.RESOURCEID LEFT JOIN OperationSource ON OperationSource."+
      "SOURCEID = AssetHistoryGroup.SOURCE WHERE (AssetHistoryDiff.HISTORYID IS NOT NULL) AND ( "+
      "AssetHistoryGroup.OPERATION = 'add' OR ( AssetHistoryDiff.TABLE_COLUMN_NAME IS NOT NULL "+
      "AND AssetHistoryDiff.TABLE_COLUMN_NAME in ('RESOURCENAME', 'COMPONENTID', "+
      "'SERVICETAG') ) OR ( AssetSubHistoryDiff.TABLE_COLUMN_NAME IS NOT NULL "+
      "AND AssetSubHistoryDiff.TABLE_COLUMN_NAME in( 'PRINTERNAME', "+
      "'SERVERNAME', 'PRINTERTYPE', 'ISDEFAULTPRINTER', 'PRINTERMODEL', "+
      "'PRINTERLOCATION', 'CAPACITY', 'PROCESSORCOUNT', 'CPUNAME', "+
      "'SPEED', 'CPUMODEL', 'VENDOR', 'OSNAME', 'VERSION', 'BUILDNUMBER', "+
      "'SERVICEPACK', 'NICNAME', 'IPADDRESS', 'MACADDRESS', 'IPNETMASK', 'NETWORK', "+
      "'GATEWAY', 'DHCPSERVER', 'SOUNDCARDNAME', "+
      "'MOUSETYPE', 'MOUSESERIALNUMBER', 'MOUSEMANUFACTURER', 'VIDOECARDNAME', 'VIDEOCARDMEMORY', "+
      "'VIDOECARDCHIPSET', 'DNSSERVERNAME', 'MONITORTYPE', "+
      "'MAXRESOLUTION', 'OUID' ) ) OR (AssetSubHistory.HISTORYID IS NOT NULL AND AssetSubHistoryDiff.DIFF_ID IS NULL) ) AND (OperationSource.NAME = 'SCAN') AND (AssetHistoryDiff.COLUMNNAME IS "+
      "NULL OR (AssetHistoryDiff.COLUMNNAME IS NOT NULL AND AssetHistoryDiff.COLUMNNAME != 'softwares')"+
      " )");

            // Query 2 returns one row per software change without aggregation. It maps
            // AssetHistoryDiff.OPERATION 'add', 'delete' and 'edit' to installed, uninstalled and
            // upgraded text. Any other operation leaves the column NULL, because the CASE has no
            // ELSE.
            subReportQueryObj.put("2","select AssetHistoryGroup.RESOURCEID as \" WORKSTATIONID \" , ( CASE "+
      "WHEN AssetHistoryDiff.OPERATION = 'add' THEN CONCAT( CONCAT( "+
      "CAST( HOUR(FROM_UNIXTIME(AssetHistoryGroup.OPERATIONTIME / 1000)) AS CHAR(2) ), ':', "+
      "CAST( MINUTE(FROM_UNIXTIME(AssetHistoryGroup.OPERATIONTIME / 1000)) AS CHAR(2) ) ), "+
      "' - ', AssetSubHistoryMapping.SEC_PK_VALUE, "+
      "' sdp.inventory.software.listView.installed' ) WHEN AssetHistoryDiff.OPERATION = "+
      "'delete' THEN CONCAT( CONCAT( CAST( HOUR(FROM_UNIXTIME(AssetHistoryGroup."+
      "OPERATIONTIME / 1000)) AS CHAR(2) ), ':', CAST( "+
      "MINUTE(FROM_UNIXTIME(AssetHistoryGroup.OPERATIONTIME / 1000)) AS CHAR(2) "+
      ") ), ' - sdp.header.software ', AssetSubHistoryMapping.SEC_PK_VALUE, "+
      "' sdp.inventory.software.listView.uninstalled' ) WHEN "+
      "AssetHistoryDiff.OPERATION = 'edit' THEN CONCAT( CONCAT( CAST( "+
      "HOUR(FROM_UNIXTIME(AssetHistoryGroup.OPERATIONTIME / 1000)) AS CHAR(2) ),"+
      " ':', "+
      "CAST( MINUTE(FROM_UNIXTIME(AssetHistoryGroup.OPERATIONTIME / 1000)) AS "+
      "CHAR(2) ) ), ' - sdp.header.software ', AssetSubHistoryMapping."+
      "SEC_PK_VALUE, ' sdp.inventory.scanning.swchanges.upgraded' ) "+
      "END ) as \" Sw AuditHistory \" , DATE_FORMAT(FROM_UNIXTIME(AssetHistoryGroup.OPERATIONTIME / 1000), "+
      "'%a %b %d %Y') as \" Scan Date \" from AssetHistoryGroup "+
      "LEFT JOIN AssetHistoryDiff ON AssetHistoryGroup.HISTORYID = "+
      "AssetHistoryDiff.GROUP_ID LEFT JOIN AssetSubHistoryMapping ON "+
      "AssetHistoryDiff.DIFFID = "+
      "AssetSubHistoryMapping.ASSETHISTORYDIFFID LEFT JOIN AssetSubHistory ON "+
      "AssetSubHistoryMapping.ASSETSUBHISTORYID = AssetSubHistory.HISTORYID LEFT JOIN AssetSubHistoryDiff ON "+
      "AssetSubHistory.HISTORYID = "+
      "AssetSubHistoryDiff.HISTORYID INNER JOIN SystemInfo ON "+
      "SystemInfo.WORKSTATIONID = AssetHistoryGroup.RESOURCEID LEFT JOIN "+
      "Resources ON "+
      "SystemInfo.WORKSTATIONID = Resources.RESOURCEID LEFT JOIN "+
      "OperationSource ON "+
      "OperationSource.SOURCEID = AssetHistoryGroup.SOURCE WHERE "+
      "(AssetHistoryDiff.HISTORYID IS NOT NULL) AND "+
      "(AssetHistoryDiff.columnname "+
      "= 'softwares') AND (OperationSource.NAME = 'SCAN')");


            // Query 3 carries the same text as query 1. A change to one needs the same change to
            // the other for the two sub-reports to stay alike.
            subReportQueryObj.put("3","select max(AssetHistoryGroup.RESOURCEID) as \" WORKSTATIONID \" , ( CASE WHEN AssetSubHistoryDiff.TABLE_NAME = 'NetworkInfo' THEN "+
                      "CONCAT( CONCAT( CAST( HOUR( FROM_UNIXTIME(max(AssetHistoryGroup.OPERATIONTIME) / 1000) ) AS CHAR(2) ), ':', "+
                      "CAST( MINUTE( FROM_UNIXTIME(max(AssetHistoryGroup.OPERATIONTIME) / 1000) ) AS CHAR(2) ) ), "+
                      "' - sdp.inventory.detailWS.networkTitle(', max(AssetSubHistoryDiff.TABLE_COLUMN_NAME), ') "+
                      "sdp.purchase.history.changedfrom ', COALESCE(max(AssetSubHistoryDiff.PREV_VALUE), '0'), ' "+
                      "sdp.purchase.history.to ', max(AssetSubHistoryDiff.CURRENT_VALUE) ) WHEN AssetSubHistoryDiff.TABLE_NAME = 'OsInfo' THEN "+
                      "CONCAT( CONCAT( CAST( HOUR( FROM_UNIXTIME(max(AssetHistoryGroup.OPERATIONTIME) / 1000) ) AS CHAR(2) ), ':', "+
                      "CAST( MINUTE( FROM_UNIXTIME(max(AssetHistoryGroup.OPERATIONTIME) / 1000) ) AS CHAR(2) ) ), "+
                      "' - sdp.inventory.workstations.listview.os (', max(AssetSubHistoryDiff.TABLE_COLUMN_NAME), ') "+
                      "sdp.purchase.history.changedfrom ', COALESCE(max(AssetSubHistoryDiff.PREV_VALUE), '0'), ' "+
                      "sdp.purchase.history.to ', max(AssetSubHistoryDiff.CURRENT_VALUE) ) WHEN AssetSubHistoryDiff.TABLE_NAME = 'PrinterInfo' THEN "+
                      "CONCAT( CONCAT( CAST( HOUR( FROM_UNIXTIME(max(AssetHistoryGroup.OPERATIONTIME) / 1000) ) AS CHAR(2) ), ':', "+
                      "CAST( MINUTE( FROM_UNIXTIME(max(AssetHistoryGroup.OPERATIONTIME) / 1000) ) AS CHAR(2) ) ), "+
                      "' - sdp.inventory.breadcrumb.printers(', max(AssetSubHistoryDiff.TABLE_COLUMN_NAME), ') "+
                      "sdp.purchase.history.changedfrom ', COALESCE(max(AssetSubHistoryDiff.PREV_VALUE), '0'), ' "+
                      "sdp.purchase.history.to ', max(AssetSubHistoryDiff.CURRENT_VALUE) ) WHEN AssetSubHistoryDiff.TABLE_NAME = 'ProcessorInfo' THEN "+
                      "CONCAT( CONCAT( CAST( HOUR( FROM_UNIXTIME(max(AssetHistoryGroup.OPERATIONTIME) / 1000) ) AS CHAR(2) ), ':', "+
                      "CAST( MINUTE( FROM_UNIXTIME(max(AssetHistoryGroup.OPERATIONTIME) / 1000) ) AS CHAR(2) ) ), "+
                      "' - sdp.inventory.detailWS.processorTitle (', max(AssetSubHistoryMapping.SEC_PK_VALUE), ')', "+
                      "max(AssetSubHistoryDiff.TABLE_COLUMN_NAME), ' sdp.purchase.history.changedfrom ', COALESCE(max(AssetSubHistoryDiff.PREV_VALUE), '0'), ' "+
                      "sdp.purchase.history.to ', max(AssetSubHistoryDiff.CURRENT_VALUE) ) "+
                      "WHEN AssetSubHistoryDiff.TABLE_NAME = 'PhysicalDriveInfo' THEN "+
                      "CONCAT( CONCAT( CAST( HOUR( FROM_UNIXTIME(max(AssetHistoryGroup.OPERATIONTIME) / 1000) ) AS CHAR(2) ), ':', "+
                      "CAST( MINUTE( FROM_UNIXTIME(max(AssetHistoryGroup.OPERATIONTIME) / 1000) ) AS CHAR(2) ) ), "+
                      "' - sdp.inventory.wsDetailView.hw.phyDriveTitle ', '''', max(AssetSubHistoryMapping.SEC_PK_VALUE), '''"+
                      "(', max(AssetSubHistoryDiff.TABLE_COLUMN_NAME), ') sdp.purchase.history.changedfrom ', "+
                      "( CAST( CAST(max(AssetSubHistoryDiff.PREV_VALUE) AS BIGINT) /"+
                      "(1024 * 1024) AS CHAR ) ), ' sdp.reports.units.mb "+
                      "sdp.purchase.history.to ', CAST( CAST(max(AssetSubHistoryDiff.CURRENT_VALUE) AS BIGINT) /(1024 * 1024) AS CHAR ), ' sdp.reports.units.mb "+
                      "' ) WHEN AssetSubHistoryDiff.TABLE_NAME = 'DriveInfo' THEN "+
                      "CONCAT( CONCAT( CAST( HOUR( FROM_UNIXTIME(max(AssetHistoryGroup.OPERATIONTIME) / 1000) ) AS CHAR(2) ), ':', "+
                      "CAST( MINUTE( FROM_UNIXTIME(max(AssetHistoryGroup.OPERATIONTIME) / 1000) ) AS CHAR(2) ) ), "+
                      "' - sdp.inventory.wsDetailView.ws.drive ', '''', max(AssetSubHistoryMapping.SEC_PK_VALUE), '''"+
                      "(', max(AssetSubHistoryDiff.TABLE_COLUMN_NAME), ') sdp.purchase.history.changedfrom ', "+
                      "( CAST( CAST(max(AssetSubHistoryDiff.PREV_VALUE) AS BIGINT) /(1024 * 1024) AS CHAR ) ), "+
                      "' sdp.reports.units.mb sdp.purchase.history.to ', "+
                      "( CAST( CAST(max(AssetSubHistoryDiff.CURRENT_VALUE) AS BIGINT) /(1024 * 1024) AS CHAR ) ), "+
                      "' sdp.reports.units.mb ' ) WHEN AssetSubHistoryDiff.TABLE_NAME = 'DriveInfo' THEN "+
                      "CONCAT( CAST( HOUR( FROM_UNIXTIME(max(AssetHistoryGroup.OPERATIONTIME) / 1000) ) AS CHAR(2) ), ':', "+
                      "( CAST( MINUTE( FROM_UNIXTIME(max(AssetHistoryGroup.OPERATIONTIME) / 1000) ) AS CHAR(2) ) ), "+
                      "' - sdp.inventory.wsDetailView.ws.drive ', '''', max(AssetSubHistoryMapping.SEC_PK_VALUE), '''"+
                      "(', max(AssetSubHistoryDiff.TABLE_COLUMN_NAME), ') sdp.purchase.history.changedfrom ', "+
                      "( CAST( COALESCE(max(AssetSubHistoryDiff.PREV_VALUE), '-') AS CHAR ) ), "+
                      "' sdp.purchase.history.to ', ( CAST(max(AssetSubHistoryDiff.CURRENT_VALUE) AS CHAR) ) ) "+
                      "WHEN AssetSubHistoryDiff.TABLE_NAME = 'HardDiskInfo' THEN "+
                      "CONCAT( CONCAT( CAST( HOUR( FROM_UNIXTIME(max(AssetHistoryGroup.OPERATIONTIME) / 1000) ) AS CHAR(2) ), ':', "+
                      "CAST( MINUTE( FROM_UNIXTIME(max(AssetHistoryGroup.OPERATIONTIME) / 1000) ) AS CHAR(2) ) ), "+
                      "' - sdp.folder.software.harddriveinfo ', '''', max(AssetSubHistoryMapping.SEC_PK_VALUE), '''"+
                      "(', max(AssetSubHistoryDiff.TABLE_COLUMN_NAME), ') sdp.purchase.history.changedfrom ', "+
                      "( CAST( CAST(max(AssetSubHistoryDiff.PREV_VALUE) AS BIGINT) /(1024 * 1024) AS CHAR ) ), "+
                      "' sdp.reports.units.mb sdp.purchase.history.to ', "+
                      "( CAST( CAST(max(AssetSubHistoryDiff.CURRENT_VALUE) AS BIGINT) /(1024 * 1024) AS CHAR ) ), "+
                      "' sdp.reports.units.mb ' ) WHEN AssetSubHistoryDiff.TABLE_NAME = 'HardDiskInfo' THEN "+
                      "CONCAT( CONCAT( CAST( HOUR( FROM_UNIXTIME(max(AssetHistoryGroup.OPERATIONTIME) / 1000) ) AS CHAR(2) ), ':', "+
                      "CAST( MINUTE( FROM_UNIXTIME(max(AssetHistoryGroup.OPERATIONTIME) / 1000) ) AS CHAR(2) ) ), "+
                      "' - (', max(AssetSubHistoryDiff.TABLE_COLUMN_NAME), ') "+
                      "sdp.purchase.history.changedfrom ', COALESCE(max(AssetSubHistoryDiff.PREV_VALUE), '0'), ' "+
                      "sdp.purchase.history.to ', max(AssetSubHistoryDiff.CURRENT_VALUE) ) "+
                      "WHEN AssetHistoryDiff.TABLE_NAME = 'NetworkInfo' and AssetSubHistory.OPERATION = 'delete' THEN "+
                      "CONCAT( CONCAT( CAST( HOUR( FROM_UNIXTIME(max(AssetHistoryGroup.OPERATIONTIME) / 1000) ) AS CHAR(2) ), ':', "+
                      "CAST( MINUTE( FROM_UNIXTIME(max(AssetHistoryGroup.OPERATIONTIME) / 1000) ) AS CHAR(2) ) ), "+
                      "' - sdp.inventory.detailWS.networkTitle(', max(AssetHistoryDiff.TABLE_COLUMN_NAME), ')''', max(AssetSubHistoryMapping.SEC_PK_VALUE), ''''"+
                      ", ' sdp.inventory.resource.history.removed' ) WHEN AssetHistoryDiff.TABLE_NAME = 'NetworkInfo' and AssetSubHistory.OPERATION = 'add' THEN "+
                      "CONCAT( CONCAT( CAST( HOUR( FROM_UNIXTIME(max(AssetHistoryGroup.OPERATIONTIME) / 1000) ) AS CHAR(2) ), ':', "+
                      "CAST( MINUTE( FROM_UNIXTIME(max(AssetHistoryGroup.OPERATIONTIME) / 1000) ) AS CHAR(2) ) ), "+
                      "' - sdp.inventory.detailWS.networkTitle', '''', max(AssetSubHistoryMapping.SEC_PK_VALUE), '''"+
                      "', ' sdp.itil.propview.added' ) WHEN AssetHistoryDiff.TABLE_NAME = 'OsInfo' and AssetSubHistory.OPERATION = 'delete' THEN "+
                      "CONCAT( CONCAT( CAST( HOUR( FROM_UNIXTIME(max(AssetHistoryGroup.OPERATIONTIME) / 1000) ) AS CHAR(2) ), ':', "+
                      "CAST( MINUTE( FROM_UNIXTIME(max(AssetHistoryGroup.OPERATIONTIME) / 1000) ) AS CHAR(2) ) ), "+
                      "' - sdp.inventory.workstations.listview.os ', '''', max(AssetSubHistoryMapping.SEC_PK_VALUE), '''"+
                      "', ' sdp.inventory.software.listView.uninstalled' ) WHEN AssetHistoryDiff.TABLE_NAME = 'PrinterInfo' and AssetSubHistory.OPERATION = 'delete' THEN "+
                      "CONCAT( CONCAT( CAST( HOUR( FROM_UNIXTIME(max(AssetHistoryGroup.OPERATIONTIME) / 1000) ) AS CHAR(2) ), ':', "+
                      "CAST( MINUTE( FROM_UNIXTIME(max(AssetHistoryGroup.OPERATIONTIME) / 1000) ) AS CHAR(2) ) ), "+
                      "' - sdp.inventory.breadcrumb.printers(', max(AssetHistoryDiff.TABLE_COLUMN_NAME), ')''', max(AssetSubHistoryMapping.SEC_PK_VALUE), ''''"+
                      ", ' sdp.inventory.resource.history.removed' ) WHEN AssetHistoryDiff.TABLE_NAME = 'PrinterInfo' and AssetSubHistory.OPERATION = 'add' THEN "+
                      "CONCAT( CONCAT( CAST( HOUR( FROM_UNIXTIME(max(AssetHistoryGroup.OPERATIONTIME) / 1000) ) AS CHAR(2) ), ':', "+
                      "CAST( MINUTE( FROM_UNIXTIME(max(AssetHistoryGroup.OPERATIONTIME) / 1000) ) AS CHAR(2) ) ), "+
                      "' - sdp.inventory.breadcrumb.printers', '''', max(AssetSubHistoryMapping.SEC_PK_VALUE), '''"+
                      "', ' sdp.itil.propview.added' ) WHEN AssetHistoryDiff.TABLE_NAME = 'OsInfo' and AssetSubHistory.OPERATION = 'add' THEN "+
                      "CONCAT( CONCAT( CAST( HOUR( FROM_UNIXTIME(max(AssetHistoryGroup.OPERATIONTIME) / 1000) ) AS CHAR(2) ), ':', "+
                      "CAST( MINUTE( FROM_UNIXTIME(max(AssetHistoryGroup.OPERATIONTIME) / 1000) ) AS CHAR(2) ) ), "+
                      "' - sdp.inventory.workstations.listview.os ', '''', max(AssetSubHistoryMapping.SEC_PK_VALUE), '''"+
                      "', ' sdp.inventory.software.listView.installed' ) WHEN AssetHistoryDiff.TABLE_NAME = 'ProcessorInfo' and AssetSubHistory.OPERATION = 'delete' THEN "+
                      "CONCAT( CONCAT( CAST( HOUR( FROM_UNIXTIME(max(AssetHistoryGroup.OPERATIONTIME) / 1000) ) AS CHAR(2) ), ':', "+
                      "CAST( MINUTE( FROM_UNIXTIME(max(AssetHistoryGroup.OPERATIONTIME) / 1000) ) AS CHAR(2) ) ), "+
                      "' - sdp.inventory.detailWS.processorTitle ', '''', max(AssetSubHistoryMapping.SEC_PK_VALUE), '''"+
                      "', ' sdp.inventory.resource.history.removed' ) WHEN AssetHistoryDiff.TABLE_NAME = 'ProcessorInfo' and AssetSubHistory.OPERATION = 'add' THEN "+
                      "CONCAT( CONCAT( CAST( HOUR( FROM_UNIXTIME(max(AssetHistoryGroup.OPERATIONTIME) / 1000) ) AS CHAR(2) ), ':', "+
                      "CAST( MINUTE( FROM_UNIXTIME(max(AssetHistoryGroup.OPERATIONTIME) / 1000) ) AS CHAR(2) ) ), "+
                      "' - sdp.inventory.detailWS.processorTitle ', '''', max(AssetSubHistoryMapping.SEC_PK_VALUE), '''"+
                      "', ' sdp.itil.propview.added' ) WHEN AssetHistoryDiff.TABLE_NAME = 'PhysicalDriveInfo' and AssetSubHistory.OPERATION = 'delete' THEN "+
                      "CONCAT( CONCAT( CAST( HOUR( FROM_UNIXTIME(max(AssetHistoryGroup.OPERATIONTIME) / 1000) ) AS CHAR(2) ), ':', "+
                      "CAST( MINUTE( FROM_UNIXTIME(max(AssetHistoryGroup.OPERATIONTIME) / 1000) ) AS CHAR(2) ) ), "+
                      "' - sdp.inventory.wsDetailView.hw.phyDriveTitle ', '''', max(AssetSubHistoryMapping.SEC_PK_VALUE), '''"+
                      "', ' sdp.inventory.resource.history.removed' ) WHEN AssetHistoryDiff.TABLE_NAME = 'PhysicalDriveInfo' and AssetSubHistory.OPERATION = 'add' THEN "+
                      "CONCAT( CONCAT( CAST( HOUR( FROM_UNIXTIME(max(AssetHistoryGroup.OPERATIONTIME) / 1000) ) AS CHAR(2) ), ':', "+
                      "CAST( MINUTE( FROM_UNIXTIME(max(AssetHistoryGroup.OPERATIONTIME) / 1000) ) AS CHAR(2) ) ), "+
                      "' - sdp.inventory.wsDetailView.hw.phyDriveTitle ', '''', max(AssetSubHistoryMapping.SEC_PK_VALUE), '''"+
                      "', ' sdp.itil.propview.added' ) WHEN AssetHistoryDiff.TABLE_NAME = 'DriveInfo' and AssetSubHistory.OPERATION = 'delete' THEN "+
                      "CONCAT( CONCAT( CAST( HOUR( FROM_UNIXTIME(max(AssetHistoryGroup.OPERATIONTIME) / 1000) ) AS CHAR(2) ), ':', "+
                      "CAST( MINUTE( FROM_UNIXTIME(max(AssetHistoryGroup.OPERATIONTIME) / 1000) ) AS CHAR(2) ) ), "+
                      "' - sdp.inventory.wsDetailView.ws.drive ', '''', max(AssetSubHistoryMapping.SEC_PK_VALUE), '''"+
                      "', ' sdp.inventory.resource.history.removed' ) WHEN AssetHistoryDiff.TABLE_NAME = 'DriveInfo' and AssetSubHistory.OPERATION = 'add' THEN "+
                      "CONCAT( CONCAT( CAST( HOUR( FROM_UNIXTIME(max(AssetHistoryGroup.OPERATIONTIME) / 1000) ) AS CHAR(2) ), ':', "+
                      "CAST( MINUTE( FROM_UNIXTIME(max(AssetHistoryGroup.OPERATIONTIME) / 1000) ) AS CHAR(2) ) ), "+
                      "' - sdp.inventory.wsDetailView.ws.drive ', '''', max(AssetSubHistoryMapping.SEC_PK_VALUE), '''"+
                      "', ' sdp.itil.propview.added' ) WHEN AssetHistoryDiff.TABLE_NAME = 'HardDiskInfo' and AssetSubHistory.OPERATION = 'delete' THEN "+
                      "CONCAT( CONCAT( CAST( HOUR( FROM_UNIXTIME(max(AssetHistoryGroup.OPERATIONTIME) / 1000) ) AS CHAR(2) ), ':', "+
                      "CAST( MINUTE( FROM_UNIXTIME(max(AssetHistoryGroup.OPERATIONTIME) / 1000) ) AS CHAR(2) ) ), "+
                      "' - sdp.folder.software.harddriveinfo ', '''', max(AssetSubHistoryMapping.SEC_PK_VALUE), '''"+
                      "', ' sdp.inventory.resource.history.removed' ) WHEN AssetHistoryDiff.TABLE_NAME = 'HardDiskInfo' and AssetSubHistory.OPERATION = 'add' THEN "+
                      "CONCAT( CONCAT( CAST( HOUR( FROM_UNIXTIME(max(AssetHistoryGroup.OPERATIONTIME) / 1000) ) AS CHAR(2) ), ':', "+
                      "CAST( MINUTE( FROM_UNIXTIME(max(AssetHistoryGroup.OPERATIONTIME) / 1000) ) AS CHAR(2) ) ), "+
                      "' - sdp.folder.software.harddriveinfo ', '''', max(AssetSubHistoryMapping.SEC_PK_VALUE), '''"+
                      "', ' sdp.itil.propview.added' ) WHEN AssetSubHistory.OPERATION = 'delete' THEN "+
                      "CONCAT( CONCAT( CAST( HOUR( FROM_UNIXTIME(max(AssetHistoryGroup.OPERATIONTIME) / 1000) ) AS CHAR(2) ), ':', "+
                      "CAST( MINUTE( FROM_UNIXTIME(max(AssetHistoryGroup.OPERATIONTIME) / 1000) ) AS CHAR(2) ) ), "+
                      "' - (', max(AssetHistoryDiff.TABLE_COLUMN_NAME), ')''', max(AssetSubHistoryMapping.SEC_PK_VALUE), ''''"+
                      ", ' sdp.inventory.resource.history.removed' ) WHEN AssetSubHistory.OPERATION = 'add' THEN "+
                      "CONCAT( CONCAT( CAST( HOUR( FROM_UNIXTIME(max(AssetHistoryGroup.OPERATIONTIME) / 1000) ) AS CHAR(2) ), ':', "+
                      "CAST( MINUTE( FROM_UNIXTIME(max(AssetHistoryGroup.OPERATIONTIME) / 1000) ) AS CHAR(2) ) ), "+
                      "' - (', max(AssetHistoryDiff.TABLE_COLUMN_NAME), ') ''', max(AssetSubHistoryMapping.SEC_PK_VALUE), ''''"+
                      ", ' sdp.itil.propview.added' ) "+
                      "WHEN AssetHistoryDiff.TABLE_COLUMN_NAME in ('RESOURCENAME', 'COMPONENTID', 'SERVICETAG') THEN CONCAT( "+
                      "RTRIM( CAST( FROM_UNIXTIME(max(AssetHistoryGroup.OPERATIONTIME) / 1000) AS NCHAR ) ), "+
                      "' - ', max(Resources.RESOURCENAME), ' - (', max(AssetHistoryDiff.TABLE_COLUMN_NAME), ') "+
                      "sdp.purchase.history.changedfrom ', COALESCE(max(AssetHistoryDiff.PREV_VALUE), '-'), "+
                      "' sdp.purchase.history.to ', COALESCE(max(AssetHistoryDiff.CURRENT_VALUE), '-') ) ELSE CONCAT( CONCAT( "+
                      "CAST( HOUR( FROM_UNIXTIME(max(AssetHistoryGroup.OPERATIONTIME) / 1000) ) AS CHAR(2) ), ':', CAST( MINUTE( FROM_UNIXTIME(max(AssetHistoryGroup.OPERATIONTIME) / 1000) ) "+
                      "AS CHAR(2) ) ), ' - (', max(AssetSubHistoryDiff.TABLE_COLUMN_NAME), ') "+
                      "sdp.purchase.history.changedfrom ', COALESCE(max(AssetSubHistoryDiff.PREV_VALUE), '-'), ' "+
                      "sdp.purchase.history.to ', COALESCE("+
                      "max(AssetSubHistoryDiff.CURRENT_VALUE), '-') ) END ) as \" Hardware History \" , DATE_FORMAT( "+
                      "FROM_UNIXTIME(max(AssetHistoryGroup.OPERATIONTIME) / 1000), '%a %b %d %Y' ) as \" Scan Date \" from "+
                      "AssetHistoryGroup LEFT JOIN AssetHistoryDiff ON AssetHistoryGroup.HISTORYID = "+
                      "AssetHistoryDiff.GROUP_ID LEFT JOIN AssetSubHistoryMapping ON AssetHistoryDiff.DIFFID = "+
                      "AssetSubHistoryMapping.ASSETHISTORYDIFFID LEFT JOIN AssetSubHistory ON AssetSubHistoryMapping."+
                      "ASSETSUBHISTORYID = AssetSubHistory.HISTORYID LEFT JOIN AssetSubHistoryDiff ON AssetSubHistory.HISTORYID = "+
                      "AssetSubHistoryDiff.HISTORYID INNER JOIN SystemInfo ON SystemInfo.WORKSTATIONID = AssetHistoryGroup."+
                      "RESOURCEID LEFT JOIN Resources ON SystemInfo.WORKSTATIONID = "+
                      "Resources.RESOURCEID LEFT JOIN OperationSource ON OperationSource."+
                      "SOURCEID = AssetHistoryGroup.SOURCE WHERE (AssetHistoryDiff.HISTORYID IS NOT NULL) AND ( "+
                      "AssetHistoryGroup.OPERATION = 'add' OR ( AssetHistoryDiff.TABLE_COLUMN_NAME IS NOT NULL "+
                      "AND AssetHistoryDiff.TABLE_COLUMN_NAME in ('RESOURCENAME', 'COMPONENTID', "+
                      "'SERVICETAG') ) OR ( AssetSubHistoryDiff.TABLE_COLUMN_NAME IS NOT NULL "+
                      "AND AssetSubHistoryDiff.TABLE_COLUMN_NAME in( 'PRINTERNAME', "+
                      "'SERVERNAME', 'PRINTERTYPE', 'ISDEFAULTPRINTER', 'PRINTERMODEL', "+
                      "'PRINTERLOCATION', 'CAPACITY', 'PROCESSORCOUNT', 'CPUNAME', "+
                      "'SPEED', 'CPUMODEL', 'VENDOR', 'OSNAME', 'VERSION', 'BUILDNUMBER', "+
                      "'SERVICEPACK', 'NICNAME', 'IPADDRESS', 'MACADDRESS', 'IPNETMASK', 'NETWORK', "+
                      "'GATEWAY', 'DHCPSERVER', 'SOUNDCARDNAME', "+
                      "'MOUSETYPE', 'MOUSESERIALNUMBER', 'MOUSEMANUFACTURER', 'VIDOECARDNAME', 'VIDEOCARDMEMORY', "+
                      "'VIDOECARDCHIPSET', 'DNSSERVERNAME', 'MONITORTYPE', "+
                      "'MAXRESOLUTION', 'OUID' ) ) OR (AssetSubHistory.HISTORYID IS NOT NULL AND AssetSubHistoryDiff.DIFF_ID IS NULL) ) AND (OperationSource.NAME = 'SCAN') AND (AssetHistoryDiff.COLUMNNAME IS "+
                      "NULL OR (AssetHistoryDiff.COLUMNNAME IS NOT NULL AND AssetHistoryDiff.COLUMNNAME != 'softwares')"+
                      " )");


            // Query 4 adds a TABLENAME column that turns each history table name into a label key.
            // MemoryInfo gets the plain text 'Memory Details', and an unlisted table passes
            // through under its own name via the ELSE.
            subReportQueryObj.put("4","select ( CASE WHEN AssetHistoryDiff.TABLE_NAME = 'NetworkInfo' "+
                      "THEN 'sdp.inventory.wsDetailView.netdets.title' WHEN "+
                      "AssetHistoryDiff.TABLE_NAME = 'DriveInfo' THEN "+
                      "'sdp.inventory.detailWS.driveDetails' WHEN "+
                      "AssetHistoryDiff.TABLE_NAME = 'MemoryInfo' THEN 'Memory "+
                      "Details' "+
                      "WHEN AssetHistoryDiff.TABLE_NAME = 'ProcessorInfo' THEN "+
                      "'sdp.inventory.detailWS.processorDetails' WHEN "+
                      "AssetHistoryDiff.TABLE_NAME = 'OsInfo' THEN "+
                      "'sdp.folder.software.osdetails' WHEN "+
                      "AssetHistoryDiff.TABLE_NAME = 'HardDiskInfo' THEN "+
                      "'sdp.folder.software.harddriveDetails' WHEN "+
                      "AssetHistoryDiff.TABLE_NAME = 'SoundCardInfo' THEN "+
                      "'sdp.inventory.wsDetailView.hw.scDetails' WHEN "+
                      "AssetHistoryDiff.TABLE_NAME = 'MouseInfo' THEN "+
                      "'sdp.inventory.detailWS.mouseDetails' WHEN "+
                      "AssetHistoryDiff.TABLE_NAME = 'SystemInfo' THEN "+
                      "'sdp.header.newworkstation' WHEN "+
                      "AssetHistoryDiff.TABLE_NAME = 'MultiMediaInfo' THEN "+
                      "'sdp.inventory.wsDetailView.hw.multimediaDetails' "+
                      "WHEN "+
                      "AssetHistoryDiff.TABLE_NAME = 'PhysicalDriveInfo' THEN "+
                      "'sdp.folder.software.PDinfo' WHEN "+
                      "AssetHistoryDiff.TABLE_NAME = 'NetworkDnsInfo' THEN "+
                      "'sdp.inventory.wsDetailView.netdets.dnsdetailstitle' "+
                      "WHEN "+
                      "AssetHistoryDiff.TABLE_NAME = 'MonitorInfo' THEN "+
                      "'sdp.inventory.detailWS.monitorDetails' "+
                      "ELSE AssetHistoryDiff.TABLE_NAME END ) as \" TABLENAME \" , ( CASE WHEN AssetSubHistoryDiff.TABLE_NAME = 'NetworkInfo' THEN "+
                      "CONCAT( RTRIM( CAST( FROM_UNIXTIME(max(AssetHistoryGroup.OPERATIONTIME) / 1000) AS NCHAR ) ), "+
                      "' - ', max(Resources.RESOURCENAME), ' - sdp.inventory.detailWS.networkTitle(', max(AssetSubHistoryDiff.TABLE_COLUMN_NAME), ') "+
                      "sdp.purchase.history.changedfrom ', COALESCE(max(AssetSubHistoryDiff.PREV_VALUE), '0'), ' "+
                      "sdp.purchase.history.to ', max(AssetSubHistoryDiff.CURRENT_VALUE) ) WHEN "+
                      "AssetSubHistoryDiff.TABLE_NAME = 'PrinterInfo' THEN CONCAT( CONCAT( CAST( HOUR( "+
                      "FROM_UNIXTIME(max(AssetHistoryGroup.OPERATIONTIME) / 1000) ) AS CHAR(2) ), ':', "+
                      "CAST( MINUTE( FROM_UNIXTIME(max(AssetHistoryGroup.OPERATIONTIME) / 1000) ) AS CHAR(2) ) ), "+
                      "' - ', max(Resources.RESOURCENAME), ' - sdp.inventory.breadcrumb.printers(', "+
                      "max(AssetSubHistoryDiff.TABLE_COLUMN_NAME), ') sdp.purchase.history.changedfrom ', "+
                      "COALESCE(max(AssetSubHistoryDiff.PREV_VALUE), '0'), ' "+
                      "sdp.purchase.history.to ', max(AssetSubHistoryDiff.CURRENT_VALUE) ) WHEN "+
                      "AssetSubHistoryDiff.TABLE_NAME = 'OsInfo' THEN CONCAT( RTRIM( "+
                      "CAST( FROM_UNIXTIME(max(AssetHistoryGroup.OPERATIONTIME) / 1000) AS NCHAR ) ), "+
                      "' - ', max(Resources.RESOURCENAME), ' - sdp.inventory.workstations.listview.os (', "+
                      "max(AssetSubHistoryDiff.TABLE_COLUMN_NAME), ') "+
                      "sdp.purchase.history.changedfrom ', COALESCE(max(AssetSubHistoryDiff.PREV_VALUE), '0'), ' "+
                      "sdp.purchase.history.to ', max(AssetSubHistoryDiff.CURRENT_VALUE) ) WHEN AssetSubHistoryDiff."+
                      "TABLE_NAME = 'ProcessorInfo' THEN CONCAT( RTRIM( "+
                      "CAST( FROM_UNIXTIME(max(AssetHistoryGroup.OPERATIONTIME) / 1000) AS NCHAR ) ), ' - ', max(Resources.RESOURCENAME), ' - "+
                      "sdp.inventory.detailWS.processorTitle (', max(AssetSubHistoryMapping.SEC_PK_VALUE), ')', "+
                      "max(AssetSubHistoryDiff.TABLE_COLUMN_NAME), ' sdp.purchase.history.changedfrom ', COALESCE(max(AssetSubHistoryDiff.PREV_VALUE), '0'), ' "+
                      "sdp.purchase.history.to ', max(AssetSubHistoryDiff.CURRENT_VALUE) ) WHEN "+
                      "AssetSubHistoryDiff.TABLE_NAME = 'PhysicalDriveInfo' THEN CONCAT( RTRIM( CAST( "+
                      "FROM_UNIXTIME(max(AssetHistoryGroup.OPERATIONTIME) / 1000) AS NCHAR ) ), ' - ', max(Resources.RESOURCENAME), ' - "+
                      "sdp.inventory.wsDetailView.hw.phyDriveTitle ', '''', max(AssetSubHistoryDiff.TABLE_COLUMN_NAME), '''(', max(AssetSubHistoryMapping.SEC_PK_VALUE), ') "+
                      "sdp.purchase.history.changedfrom ', ( CAST( CAST(max(AssetSubHistoryDiff.PREV_VALUE) "+
                      "AS BIGINT) /(1024 * 1024) AS CHAR ) ), ' sdp.reports.units.mb "+
                      "sdp.purchase.history.to ', CAST( CAST(max(AssetSubHistoryDiff.CURRENT_VALUE) AS "+
                      "BIGINT) /(1024 * 1024) AS CHAR ), ' sdp.reports.units.mb ' ) "+
                      "WHEN AssetSubHistoryDiff.TABLE_NAME = 'DriveInfo' THEN CONCAT( RTRIM( CAST( "+
                      "FROM_UNIXTIME(max(AssetHistoryGroup.OPERATIONTIME) / 1000) AS NCHAR ) ), ' - ', "+
                      "max(Resources.RESOURCENAME), ' - sdp.inventory.wsDetailView.ws.drive ', '''', "+
                      "max(AssetSubHistoryMapping.SEC_PK_VALUE), '''(', max(AssetSubHistoryDiff.TABLE_COLUMN_NAME), ') sdp.purchase.history.changedfrom '"+
                      ", ( CAST( CAST(max(AssetSubHistoryDiff.PREV_VALUE) AS BIGINT) /(1024 * 1024) AS "+
                      "CHAR ) ), ' sdp.reports.units.mb sdp.purchase.history.to ', ( CAST( "+
                      "CAST(max(AssetSubHistoryDiff.CURRENT_VALUE) AS BIGINT) /(1024 * 1024) AS CHAR ) "+
                      "), ' sdp.reports.units.mb ' ) WHEN AssetSubHistoryDiff.TABLE_NAME = 'DriveInfo' THEN CONCAT( RTRIM( CAST( "+
                      "FROM_UNIXTIME(max(AssetHistoryGroup.OPERATIONTIME) / 1000) AS NCHAR ) ), ' - ', "+
                      "max(Resources.RESOURCENAME), ' - sdp.inventory.wsDetailView.ws.drive ', '''', "+
                      "max(AssetSubHistoryMapping.SEC_PK_VALUE), '''(', max(AssetHistoryDiff.TABLE_COLUMN_NAME), ') "+
                      "sdp.purchase.history.changedfrom ', CAST(max(AssetSubHistoryDiff.PREV_VALUE) "+
                      "AS CHAR), ' sdp.purchase.history.to ', CAST(max(AssetSubHistoryDiff.CURRENT_VALUE) AS CHAR) ) "+
                      "WHEN AssetSubHistoryDiff.TABLE_NAME = 'HardDiskInfo' THEN CONCAT( "+
                      "RTRIM( CAST( FROM_UNIXTIME(max(AssetHistoryGroup.OPERATIONTIME) / 1000) AS NCHAR ) ), "+
                      "' - ', max(Resources.RESOURCENAME), ' - sdp.folder.software.harddriveinfo ', '''', "+
                      "max(AssetSubHistoryMapping.SEC_PK_VALUE), '''(', max(AssetHistoryDiff.TABLE_COLUMN_NAME), ') "+
                      "sdp.purchase.history.changedfrom ', ( CAST( CAST(max(AssetSubHistoryDiff.PREV_VALUE) "+
                      "AS BIGINT) /(1024 * 1024) AS CHAR ) ), ' sdp.reports.units.mb "+
                      "sdp.purchase.history.to ', CAST( CAST(max(AssetSubHistoryDiff.CURRENT_VALUE) AS "+
                      "BIGINT) /(1024 * 1024) AS CHAR ), ' sdp.reports.units.mb ' ) "+
                      "WHEN AssetSubHistoryDiff.TABLE_NAME = 'HardDiskInfo' THEN CONCAT( RTRIM( CAST( "+
                      "FROM_UNIXTIME(max(AssetHistoryGroup.OPERATIONTIME) / 1000) AS NCHAR ) ), ' - ', max(Resources.RESOURCENAME), ' - "+
                      "(', max(AssetHistoryDiff.TABLE_COLUMN_NAME), ') sdp.purchase.history.changedfrom ', COALESCE(max(AssetSubHistoryDiff.PREV_VALUE), '0'), ' "+
                      "sdp.purchase.history.to ', max(AssetSubHistoryDiff.CURRENT_VALUE) ) WHEN "+
                      "AssetHistoryDiff.TABLE_NAME = 'NetworkInfo' and AssetSubHistory.OPERATION = 'delete' THEN CONCAT( RTRIM( CAST( "+
                      "FROM_UNIXTIME(max(AssetHistoryGroup.OPERATIONTIME) / 1000) AS NCHAR ) ), ' - ', "+
                      "max(Resources.RESOURCENAME), ' - "+
                      "sdp.inventory.detailWS.networkTitle(', "+
                      "max(AssetHistoryDiff.TABLE_COLUMN_NAME), "+
                      "')''', max(AssetSubHistoryMapping.SEC_PK_VALUE), '''"+
                      "', ' sdp.inventory.resource.history.removed' ) WHEN "+
                      "AssetHistoryDiff.TABLE_NAME = 'NetworkInfo' and "+
                      "AssetSubHistory.OPERATION = 'add' THEN CONCAT( RTRIM( "+
                      "CAST( FROM_UNIXTIME(max(AssetHistoryGroup.OPERATIONTIME) / 1000) AS NCHAR ) ), ' - ', "+
                      "max(Resources.RESOURCENAME), ' - "+
                      "sdp.inventory.detailWS.networkTitle', '''', "+
                      "max(AssetSubHistoryMapping.SEC_PK_VALUE), '''', "+
                      "' sdp.itil.propview.added' ) WHEN "+
                      "AssetHistoryDiff.TABLE_NAME = 'PrinterInfo' and "+
                      "AssetSubHistory.OPERATION = 'delete' THEN CONCAT( "+
                      "CONCAT( CAST( HOUR( FROM_UNIXTIME(max(AssetHistoryGroup.OPERATIONTIME) / 1000) ) AS "+
                      "CHAR(2) ), ':', CAST( MINUTE( FROM_UNIXTIME(max(AssetHistoryGroup.OPERATIONTIME) / "+
                      "1000) ) AS CHAR(2) ) ), ' - ', max(Resources.RESOURCENAME), ' - "+
                      "sdp.inventory.breadcrumb.printers(', max(AssetHistoryDiff.TABLE_COLUMN_NAME), ')''', "+
                      "max(AssetSubHistoryMapping.SEC_PK_VALUE), '''', ' sdp.inventory.resource.history.removed' ) "+
                      "WHEN AssetHistoryDiff.TABLE_NAME = 'PrinterInfo' and AssetSubHistory.OPERATION = 'add' "+
                      "THEN CONCAT( CONCAT( CAST( HOUR( FROM_UNIXTIME(max(AssetHistoryGroup.OPERATIONTIME) / "+
                      "1000) ) AS CHAR(2) ), ':', CAST( MINUTE( FROM_UNIXTIME(max(AssetHistoryGroup.OPERATIONTIME) "+
                      "/ 1000) ) AS CHAR(2) ) ), ' - ', max(Resources.RESOURCENAME), ' - "+
                      "sdp.inventory.breadcrumb.printers', '''', max(AssetSubHistoryMapping.SEC_PK_VALUE), "+
                      "'''', ' sdp.itil.propview.added' ) WHEN AssetHistoryDiff.TABLE_NAME = 'OsInfo' and "+
                      "AssetSubHistory.OPERATION = 'delete' THEN CONCAT( RTRIM( CAST( "+
                      "FROM_UNIXTIME(max(AssetHistoryGroup.OPERATIONTIME) / 1000) AS NCHAR ) ), ' - ', max(Resources.RESOURCENAME), ' - "+
                      "sdp.inventory.workstations.listview.os ', '''', max(AssetSubHistoryMapping.SEC_PK_VALUE), "+
                      "'''', ' sdp.inventory.software.listView.uninstalled' ) WHEN "+
                      "AssetHistoryDiff.TABLE_NAME = 'OsInfo' and AssetSubHistory.OPERATION = 'Insert' "+
                      "THEN CONCAT( RTRIM( CAST( FROM_UNIXTIME(max(AssetHistoryGroup.OPERATIONTIME) / 1000) "+
                      "AS NCHAR ) ), ' - ', max(Resources.RESOURCENAME), ' - "+
                      "sdp.inventory.workstations.listview.os ', '''', "+
                      "max(AssetSubHistoryMapping.SEC_PK_VALUE), '''', ' "+
                      "sdp.inventory.software.listView.installed' ) WHEN "+
                      "AssetHistoryDiff.TABLE_NAME = 'ProcessorInfo' and "+
                      "AssetSubHistory.OPERATION = 'delete' THEN "+
                      "CONCAT( RTRIM( CAST( FROM_UNIXTIME(max(AssetHistoryGroup.OPERATIONTIME) / 1000) AS NCHAR ) ), ' - "+
                      "', max(Resources.RESOURCENAME), ' - "+
                      "sdp.inventory.detailWS.processorTitle ', "+
                      "'''', max(AssetSubHistoryMapping.SEC_PK_VALUE), '''"+
                      "', ' "+
                      "sdp.inventory.resource.history.removed' ) WHEN "+
                      "AssetHistoryDiff.TABLE_NAME = 'ProcessorInfo' and "+
                      "AssetSubHistory.OPERATION = 'add' THEN "+
                      "CONCAT( RTRIM( CAST( FROM_UNIXTIME(max(AssetHistoryGroup.OPERATIONTIME) / 1000) "+
                      "AS NCHAR ) ), ' - ', max(Resources.RESOURCENAME), ' - "+
                      "sdp.inventory.detailWS.processorTitle ', "+
                      "'''', max(AssetSubHistoryMapping.SEC_PK_VALUE), '''"+
                      "', "+
                      "' sdp.itil.propview.added' ) WHEN "+
                      "AssetHistoryDiff.TABLE_NAME = 'PhysicalDriveInfo' "+
                      "and AssetSubHistory.OPERATION = 'delete' THEN "+
                      "CONCAT( RTRIM( CAST( FROM_UNIXTIME(max(AssetHistoryGroup.OPERATIONTIME) / 1000) "+
                      "AS NCHAR ) ), ' - ', max(Resources.RESOURCENAME), ' - "+
                      "sdp.inventory.wsDetailView.hw.phyDriveTitle "+
                      "', '''', max(AssetSubHistoryMapping.SEC_PK_VALUE), "+
                      "'''', "+
                      "' sdp.inventory.resource.history.removed' ) WHEN "+
                      "AssetHistoryDiff.TABLE_NAME = 'PhysicalDriveInfo' "+
                      "and AssetSubHistory.OPERATION = 'add' THEN "+
                      "CONCAT( RTRIM( CAST( FROM_UNIXTIME(max(AssetHistoryGroup.OPERATIONTIME) / 1000) "+
                      "AS NCHAR ) ), ' - ', max(Resources.RESOURCENAME), ' - "+
                      "sdp.inventory.wsDetailView.hw.phyDriveTitle ', "+
                      "'''', max(AssetSubHistoryMapping.SEC_PK_VALUE), "+
                      "'''', "+
                      "' sdp.itil.propview.added' ) WHEN "+
                      "AssetHistoryDiff.TABLE_NAME = 'DriveInfo' and "+
                      "AssetSubHistory.OPERATION = 'delete' THEN "+
                      "CONCAT( RTRIM( CAST( FROM_UNIXTIME(max(AssetHistoryGroup.OPERATIONTIME) / 1000) "+
                      "AS NCHAR ) ), ' - ', max(Resources.RESOURCENAME), ' - "+
                      "sdp.inventory.wsDetailView.ws.drive "+
                      "', '''', max(AssetSubHistoryMapping.SEC_PK_VALUE), "+
                      "'''', "+
                      "' sdp.inventory.resource.history.removed' ) WHEN "+
                      "AssetHistoryDiff.TABLE_NAME = 'DriveInfo' and "+
                      "AssetSubHistory.OPERATION = 'add' THEN "+
                      "CONCAT( RTRIM( CAST( FROM_UNIXTIME(max(AssetHistoryGroup.OPERATIONTIME) / 1000) "+
                      "AS NCHAR ) ), ' - ', max(Resources.RESOURCENAME), ' - "+
                      "sdp.inventory.wsDetailView.ws.drive "+
                      "', '''', max(AssetSubHistoryMapping.SEC_PK_VALUE), "+
                      "'''', "+
                      "' sdp.itil.propview.added' ) WHEN "+
                      "AssetHistoryDiff.TABLE_NAME = 'HardDiskInfo' and "+
                      "AssetSubHistory.OPERATION = 'delete' THEN "+
                      "CONCAT( RTRIM( CAST( FROM_UNIXTIME(max(AssetHistoryGroup.OPERATIONTIME) / 1000) "+
                      "AS NCHAR ) ), ' - ', max(Resources.RESOURCENAME), ' - "+
                      "sdp.folder.software.harddriveinfo "+
                      "', '''', max(AssetSubHistoryMapping.SEC_PK_VALUE), "+
                      "'''', "+
                      "' sdp.inventory.resource.history.removed' ) WHEN "+
                      "AssetHistoryDiff.TABLE_NAME = 'HardDiskInfo' and "+
                      "AssetSubHistory.OPERATION = 'add' THEN "+
                      "CONCAT( RTRIM( CAST( FROM_UNIXTIME(max(AssetHistoryGroup.OPERATIONTIME) / 1000) "+
                      "AS NCHAR ) ), ' - ', max(Resources.RESOURCENAME), ' - "+
                      "sdp.folder.software.harddriveinfo "+
                      "', '''', max(AssetSubHistoryMapping.SEC_PK_VALUE), "+
                      "'''', "+
                      "' sdp.itil.propview.added' ) WHEN "+
                      "AssetHistoryDiff.TABLE_NAME = 'HardDiskInfo' and "+
                      "AssetSubHistory.OPERATION = 'delete' THEN "+
                      "CONCAT( RTRIM( CAST( FROM_UNIXTIME(max(AssetHistoryGroup.OPERATIONTIME) / 1000) "+
                      "AS NCHAR ) ), ' - ', max(Resources.RESOURCENAME), ' - "+
                      "(', max(AssetHistoryDiff.TABLE_COLUMN_NAME), ')''', "+
                      "max(AssetSubHistoryMapping.SEC_PK_VALUE), '''', ' sdp.inventory.resource.history.removed' ) WHEN "+
                      "AssetSubHistory.OPERATION = 'add' THEN "+
                      "CONCAT( RTRIM( CAST( FROM_UNIXTIME(max(AssetHistoryGroup.OPERATIONTIME) / 1000) "+
                      "AS NCHAR ) ), ' - ', max(Resources.RESOURCENAME), ' - "+
                      "(', max(AssetHistoryDiff.TABLE_COLUMN_NAME), ') ''', "+
                      "max(AssetSubHistoryMapping.SEC_PK_VALUE), '''', ' sdp.itil.propview.added' ) WHEN "+
                      "AssetHistoryDiff.TABLE_COLUMN_NAME in ('RESOURCENAME', 'COMPONENTID', 'SERVICETAG') THEN CONCAT( "+
                      "RTRIM( CAST( FROM_UNIXTIME(max(AssetHistoryGroup.OPERATIONTIME) / 1000) AS NCHAR ) ), ' - ', max(Resources.RESOURCENAME), ' - "+
                      "(', max(AssetHistoryDiff.TABLE_COLUMN_NAME), ') sdp.purchase.history.changedfrom ', "+
                      "COALESCE(max(AssetHistoryDiff.PREV_VALUE), '-'), ' sdp.purchase.history.to ', "+
                      "COALESCE(max(AssetHistoryDiff.CURRENT_VALUE), '-') ) ELSE CONCAT( RTRIM( CAST( "+
                      "FROM_UNIXTIME(max(AssetHistoryGroup.OPERATIONTIME) / 1000) AS NCHAR ) ), "+
                      "' - ', max(Resources.RESOURCENAME), ' - (', "+
                      "max(AssetHistoryDiff.TABLE_COLUMN_NAME), ') "+
                      "sdp.purchase.history.changedfrom ', "+
                      "COALESCE(max(AssetSubHistoryDiff.PREV_VALUE), '-'), ' sdp.purchase.history.to ', "+
                      "COALESCE(max(AssetSubHistoryDiff.CURRENT_VALUE), '-') ) END ) as \" Hardware History \" "+
                      "from AssetHistoryGroup LEFT JOIN AssetHistoryDiff ON "+
                      "AssetHistoryGroup.HISTORYID = AssetHistoryDiff.GROUP_ID LEFT JOIN "+
                      "AssetSubHistoryMapping ON AssetHistoryDiff.DIFFID = "+
                      "AssetSubHistoryMapping.ASSETHISTORYDIFFID LEFT JOIN "+
                      "AssetSubHistory ON AssetSubHistoryMapping.ASSETSUBHISTORYID = "+
                      "AssetSubHistory.HISTORYID LEFT JOIN AssetSubHistoryDiff ON "+
                      "AssetSubHistory.HISTORYID = AssetSubHistoryDiff.HISTORYID "+
                      "INNER JOIN SystemInfo ON SystemInfo.WORKSTATIONID = "+
                      "AssetHistoryGroup.RESOURCEID LEFT JOIN Resources ON "+
                      "SystemInfo.WORKSTATIONID = Resources.RESOURCEID LEFT JOIN "+
                      "OperationSource ON OperationSource.SOURCEID = "+
                      "AssetHistoryGroup.SOURCE WHERE "+
                      "(AssetHistoryDiff.HISTORYID IS NOT NULL) AND "+
                      "( AssetHistoryGroup.OPERATION = 'add' OR "+
                      "( AssetHistoryDiff.TABLE_COLUMN_NAME IS NOT NULL AND "+
                      "AssetHistoryDiff.TABLE_COLUMN_NAME in "+
                      "('RESOURCENAME', 'COMPONENTID', 'SERVICETAG') ) OR "+
                      "( AssetSubHistoryDiff.TABLE_COLUMN_NAME IS NOT NULL AND "+
                      "AssetSubHistoryDiff.TABLE_COLUMN_NAME in( "+
                      "'PRINTERNAME', "+
                      "'SERVERNAME', 'PRINTERTYPE', 'ISDEFAULTPRINTER', 'PRINTERMODEL', "+
                      "'PRINTERLOCATION', 'CAPACITY', 'PROCESSORCOUNT', 'CPUNAME', "+
                      "'SPEED', 'CPUMODEL', 'VENDOR', 'OSNAME', 'VERSION', 'BUILDNUMBER', "+
                      "'SERVICEPACK', 'NICNAME', 'IPADDRESS', 'MACADDRESS', 'IPNETMASK', 'NETWORK', "+
                      "'GATEWAY', 'DHCPSERVER', 'SOUNDCARDNAME', "+
                      "'MOUSETYPE', 'MOUSESERIALNUMBER', 'MOUSEMANUFACTURER', 'VIDOECARDNAME', 'VIDEOCARDMEMORY', "+
                      "'VIDOECARDCHIPSET', 'DNSSERVERNAME', 'MONITORTYPE', "+
                      "'MAXRESOLUTION', 'OUID' ) ) OR (AssetSubHistory.HISTORYID IS NOT NULL AND AssetSubHistoryDiff.DIFF_ID IS NULL) ) "+
                      "AND (OperationSource.NAME = 'SCAN')"+
                      " AND "+
                      "(AssetHistoryDiff.COLUMNNAME "+
                      "IS NULL OR (AssetHistoryDiff.COLUMNNAME IS NOT NULL AND AssetHistoryDiff.COLUMNNAME != 'softwares')"+
                      " )");



            // Query 5 is the per-row software list with resource names. Its aliases "Sw
            // AuditHistory" and "Scan Date" have no surrounding spaces, unlike query 2, and Scan
            // Date is the unformatted FROM_UNIXTIME value.
            subReportQueryObj.put("5","select ( CASE WHEN AssetHistoryDiff."+
                    "OPERATION = 'add' THEN CONCAT( "+
                    "RTRIM(CAST(FROM_UNIXTIME(AssetHistoryGroup.OPERATIONTIME / 1000) AS NCHAR)), ' - ', Resources.RESOURCENAME, ' - ', "+
                    "AssetSubHistoryMapping.SEC_PK_VALUE, "+
                    "' sdp.inventory.software.listView.installed' ) WHEN AssetHistoryDiff.OPERATION = "+
                    "'delete' THEN CONCAT( RTRIM(CAST(FROM_UNIXTIME(AssetHistoryGroup."+
                    "OPERATIONTIME / 1000) AS NCHAR)), ' - ', Resources.RESOURCENAME, ' - "+
                    "sdp.header.software ', AssetSubHistoryMapping.SEC_PK_VALUE, "+
                    "' sdp.inventory.software.listView.uninstalled' ) WHEN "+
                    "AssetHistoryDiff.OPERATION = 'edit' THEN CONCAT( RTRIM(CAST("+
                    "FROM_UNIXTIME(AssetHistoryGroup.OPERATIONTIME / 1000) AS NCHAR)), "+
                    "' - sdp.header.software ', AssetSubHistoryMapping.SEC_PK_VALUE, "+
                    "' sdp.inventory.scanning.swchanges.upgraded' ) END ) as \"Sw AuditHistory\" , "+
                    "FROM_UNIXTIME(AssetHistoryGroup.OPERATIONTIME / 1000) as \"Scan Date\" from AssetHistoryGroup LEFT JOIN AssetHistoryDiff ON "+
                    "AssetHistoryGroup.HISTORYID = AssetHistoryDiff.GROUP_ID LEFT "+
                    "JOIN AssetSubHistoryMapping ON AssetHistoryDiff.DIFFID = "+
                    "AssetSubHistoryMapping.ASSETHISTORYDIFFID LEFT JOIN AssetSubHistory "+
                    "ON AssetSubHistoryMapping.ASSETSUBHISTORYID = "+
                    "AssetSubHistory.HISTORYID LEFT JOIN AssetSubHistoryDiff ON "+
                    "AssetSubHistory.HISTORYID = AssetSubHistoryDiff.HISTORYID "+
                    "INNER JOIN SystemInfo ON SystemInfo.WORKSTATIONID = "+
                    "AssetHistoryGroup.RESOURCEID LEFT JOIN Resources ON "+
                    "SystemInfo.WORKSTATIONID = Resources.RESOURCEID LEFT JOIN "+
                    "OperationSource ON OperationSource.SOURCEID = "+
                    "AssetHistoryGroup.SOURCE WHERE (AssetHistoryDiff.HISTORYID IS NOT "+
                    "NULL) AND (AssetHistoryDiff.columnname = 'softwares') "+
                    "AND (OperationSource.NAME = "+
                    "'SCAN')");

            // No Criteria is passed. The SUBQUERYID check in the loop, not this fetch, decides
            // which rows change.
            DataObject subReportQueryDO = DataAccessUtil.getInstance().get("SubQueryReport", (Criteria) null);
            // When the fetched object holds no SubQueryReport table, nothing is written and the
            // method returns without error.
            if(subReportQueryDO.containsTable("SubQueryReport")) {
                // Rows are matched one by one on their own ID, so the order the DataObject returns
                // them in does not affect the result.
                Iterator itr = subReportQueryDO.getRows("SubQueryReport");
                while(itr.hasNext()) {
                    Row row = (Row) itr.next();
                    // The cast requires the column to come back as a Long. A null SUBQUERYID fails
                    // at toString below with a NullPointerException, which the catch logs and
                    // rethrows.
                    Long subQueryID = (Long) row.get("SUBQUERYID");
                    // Keys are SUBQUERYID written as decimal text, so row 4 is looked up as "4".
                    // Rows whose ID has no key here keep their stored QUERY unchanged.
                    if(subReportQueryObj.has(subQueryID.toString())) {
                        // The whole stored QUERY is replaced, not merged, so any other text held
                        // for these IDs is lost. Running the method again writes the same strings,
                        // so repeated runs give the same result.
                        row.set("QUERY", subReportQueryObj.getString(subQueryID.toString()));
                        // Only matched rows are marked here. The database write is the single
                        // update() call after the loop, so an exception inside the loop skips that
                        // write.
                        subReportQueryDO.updateRow(row);
                    }
                }
                // Called once for the whole DataObject, even when no row matched a key.
                DataAccessUtil.getInstance().update(subReportQueryDO);
            }
        } catch (Exception e) {
            // Logged at SEVERE with the exception attached, so the stack trace reaches the
            // configured log handlers.
            logger.log(Level.SEVERE, "Error while updating audit history query", e);
            // Also writes the trace to System.err, alongside the log record.
            e.printStackTrace();
            // Rethrown so the failure propagates to the caller instead of ending here.
            throw e;
        }
    }


}

/*
 * Runs upgrade-time migration steps: a lazily built singleton picks this class or an
 * edition-specific subclass, and each public method performs one self-contained data or file
 * fix-up. Database steps use the persistence layer's query builders. Several steps loop over every
 * helpdesk, set the thread-local helpdesk id before each query, and restore the caller's id in a
 * finally block. Some edit rows inside an in-memory DataObject and persist them with one update
 * call; others issue update or delete queries directly. Two hooks change the pending actions of a
 * diff DataObject instead of the database.
 */
package com.calvodex.servicedesk.updatemgr.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.AlterTableQuery;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.ActionInfo;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.SDPDDChangeListener;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.servicedesk.updatemgr.util.SDPatchValidator;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.utils.DataAccessUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;

/**
 * Overrides the base migration hooks with this edition's property file, help links, file paths and
 * table fixes; flags such as isSDP and helpers such as copyFile, getArchitecture and getUpgradeRow
 * are used here but not defined in this class.
 */
public class SDMigrationUtil extends CommonMigrationUtil
{
	private static Logger logger = Logger.getLogger(SDMigrationUtil.class.getName());
	/**
	 * Cached result of getInstance; it can hold this class or a subclass obtained by reflection,
	 * and callers share it.
	 */
	private static SDMigrationUtil sdMigrationUtil = null;
	/**
	 * Working directory captured once at class load; only the bot file cleanup reads this field,
	 * while the other path builders call System.getProperty again.
	 */
	private static String userdir=System.getProperty("user.dir");

	/**
	 * Creates the shared instance on first use. For the base edition it constructs this class
	 * directly; for the other two editions it calls the static getInstance of the matching
	 * subclass, so the subclass controls how its own instance is built.
	 */
	public static SDMigrationUtil getInstance() throws Exception
	{
		if (sdMigrationUtil == null)
		{
			if(isSDP)
			{
				sdMigrationUtil = new SDMigrationUtil();
			}
			else if(isMSPOrSCP)
			{
				// isMSP picks between the two subclass names; the class is resolved by name at run
				// time, so the named class must be on the classpath or Class.forName throws.
				String className = isMSP ? "com.calvodex.servicedesk.updatemgr.util.MSPMigrationUtil" : "com.calvodex.servicedesk.updatemgr.util.SCPMigrationUtil";
				// Passing null as the parameter types selects the no-argument getInstance; it must
				// be public and static, because it is invoked with a null target.
				Method getInstance = Class.forName(className).getMethod("getInstance", null);
				// The cast requires the subclass result to extend SDMigrationUtil; any other type
				// fails here with a ClassCastException.
				sdMigrationUtil = (SDMigrationUtil)getInstance.invoke(null, null);
				logger.log(Level.INFO, "sdMigrationUtil.getClass().getName() : {0} ", sdMigrationUtil.getClass().getName());
			} 
		}
		// When neither isSDP nor isMSPOrSCP is set, nothing is assigned and null is returned; the
		// next call goes through the checks again.
		return sdMigrationUtil;
	}

	/**
	 * Returns the target build: the patch validator's current build number, the same value
	 * checkDataConsistency passes to the base check.
	 */
	@Override
	public int getToBuildNumer(){
		return SDPatchValidator.curBuildNo;
	}

	/**
	 * Delegates to the base check with this edition's cleanup property file and the current build
	 * number as the target build.
	 */
	@Override
	public boolean checkDataConsistency(String[] moduleNames) throws Exception {
		String propertiesFile = "sdp_migration_cleanup.properties";
		return super.checkDataConsistency(moduleNames, propertiesFile, SDPatchValidator.curBuildNo);
	}

	/**
	 * The settings path text is the same in both branches; only the help link handed to the base
	 * check changes when isRebrand() is true.
	 */
	@Override
	public boolean checkHAUpgrade() throws Exception {
		String url = "https://docs.vendor.example/admin-high-availability-configuration";
		String tab = "Admin / ESM Directory > General Settings ->" + " HA Configuration";
		if(isRebrand()) {
			return super.checkHAUpgrade("https://acme.example", tab);
		}
		return super.checkHAUpgrade(url, tab);
	}

	/**
	 * Starts from the inherited product name and help link and replaces both only when isRebrand()
	 * is true, then lets the base class show the warning.
	 */
	@Override
	public void customizeAntiVirusWarning() throws Exception {
		String prodName = productNameStr;
		String url = systemRequirementsAVHelpDocLink;
		if(isRebrand()) {
			prodName = "Acme ITSM";
			url = "https://acme.example";
		}
		super.customizeAntiVirusWarning(prodName, url);
	}

	@Override
	public void completePendingDataModel() throws Exception
	{
		// Works on the listener's static list of pending schema changes, which can hold alter
		// queries and table definitions; entries are handled in list order.
		ArrayList pendingDDCahanges = SDPDDChangeListener.pendingAlterTableList;

		logger.log(Level.INFO, "pendingDDChanges count ::{0}", pendingDDCahanges.size());

		if(!pendingDDCahanges.isEmpty())
		{
			// Items of any other type are only logged, so the loop never fails on an unexpected
			// entry.
			for(int i = 0; i < pendingDDCahanges.size(); i++)
			{
				Object ptObj = pendingDDCahanges.get(i);

				if(ptObj instanceof AlterTableQuery)
				{
					AlterTableQuery atq = (AlterTableQuery)ptObj;

					logger.log(Level.INFO, "AlterTableQuery :: {0}", atq);

					try
					{
						// A failed alteration is not rethrown; the listener's handler receives the
						// query and the exception, and the loop moves on to the next entry.
						DataAccess.alterTable(atq);
						logger.log(Level.INFO, "Executed the altertable query");
					}
					catch (Exception e)
					{
						logger.log(Level.INFO, "Ignorable error while executing DataAccess.AlterTableQuery - {0}, this case is handled specially", e.getMessage());
						SDPDDChangeListener sdpDDChangeListener = new SDPDDChangeListener();
						sdpDDChangeListener.handleExceptionForAlterTable(atq, e);
					}
				}
				else if(ptObj instanceof TableDefinition)
				{
					// A TableDefinition in this list stands for a drop; unlike a failed
					// alteration, a failing drop here propagates and stops the remaining entries.
					logger.log(Level.INFO, "droptable in post processor - {0}", ((TableDefinition)ptObj).getTableName());
					DataAccess.dropTable(((TableDefinition)ptObj).getTableName());
				}
				else
				{
					logger.log(Level.INFO, "other instance, no need to do changes.");
				}
			}
		}

		// The separate drop list is processed only after every entry of the alter list; an empty
		// list just logs a count of zero.
		List<TableDefinition> pendingDropTableList = SDPDDChangeListener.pendingDropTableList;
		logger.log(Level.INFO,"pendingDropTableList count :: " + pendingDropTableList.size());
		for(TableDefinition tableDefinition : pendingDropTableList)
		{
			logger.log(Level.INFO, "droptable in post processor - {0}", tableDefinition.getTableName());
			DataAccess.dropTable(tableDefinition.getTableName());
		}
		
	}

	/**
	 * Copies the wrapper.exe file from the 64bit folder to the bin folder when the recorded architecture is 64-bit.
	 * @throws Exception
	 */
	@Override
	public void copyDlls_x64() throws Exception
	{
		// The file name and node name tell the base helpers where the recorded processor
		// architecture is stored.
		String xmlFileName = "sdpArchitecture.xml";
		String nodeName = "SERVICEDESK_DATA";

		// The base copy always runs first; the architecture is read again afterwards to decide
		// whether the extra wrapper copy is needed.
		super.copyDlls_x64(xmlFileName, nodeName);

		String processorArchitecture = getArchitecture(xmlFileName, nodeName);

		// Only the exact string "64" triggers the copy; null or any other value leaves bin
		// unchanged. Both paths are relative, so they resolve against the process working
		// directory.
		if(processorArchitecture != null && processorArchitecture.equals("64"))
		{
			String srcPath = "64bit" + File.separator + "bin"+ File.separator + "wrapper.exe";
			String wrapperDestPath = "bin"+ File.separator + "wrapper.exe";

			copyFile(new File(srcPath), new File(wrapperDestPath));
		}
	}
	
	/**	
	 * Deletes the unused files before the upgrade. Errors are logged and ignored.
	 */
	@SuppressWarnings("deprecation")
	public int preFileRemoval()
	{
		logger.log(Level.INFO, "preFileRemoval method invoked");
		logger.log(Level.INFO, "Going to delete the unused files");
	    // Any exception from building or deleting the list is logged at INFO and swallowed, so an
	    // upgrade step calling this never sees a failure.
	    try
	    {
			getUnusedPreFileList();
	    }
	    catch (Exception e)
	    {
	    	logger.log(Level.INFO, "Exception in deleting unused file list", e);
	    }
	   	// The result is 1 whether deletion succeeded or not, so it carries no status.
	   	return 1;
	}
	
	/**
	 * Add file or directory names to the list to get them deleted before the upgrade.
	 * @throws Exception
	 */
	protected void getUnusedPreFileList() throws Exception
	{
		// The list is created fresh on each call and passed to the base class, which performs the
		// actual removal.
		List<String> list =  new ArrayList<String>();
		super.getUnusedPreFileList(list);
	}
	
	/**
	 * Deletes the unused files after the upgrade. Errors are logged and ignored.
	 */
	@SuppressWarnings("deprecation")
	public int postFileRemoval()
	{
		logger.log(Level.INFO, "postFileRemoval method invoked");
	   	// Both lists share one try block: if the general list throws, the Patch-relative list is
	   	// not processed.
	   	try
	   	{
			// Runs the general post-upgrade list first, then the list whose names are resolved
			// against the Patch directory.
			getUnusedPostFileList();
			getUnusedPostFileList("Patch");
	   	}
	   	catch (Exception e)
	   	{
	   		logger.log(Level.INFO, "Exception in deleting unused file list",e);
		}
		return 1;
	}
	
	/**
	 * Add file or directory names to the list to get them deleted after the upgrade.
	 * @throws Exception
	 */
	protected void getUnusedPostFileList() throws Exception
	{	
		logger.log(Level.INFO, "Going to delete the old files");		
		// The names collected in this list are handed to deleteUnusedPostFileList, which does the
		// deleting.
		List<String> list =  new ArrayList<String>();
		deleteUnusedPostFileList(list);
	}
	
	/**
	 * Add file or directory names, relative to the given source directory, to the list to get them deleted.
	 * @param sourceDirectoryName
	 * @throws IOException
	 */
	protected void getUnusedPostFileList(String sourceDirectoryName) throws IOException
	{	
		// Same as the no-argument version, but the names are resolved relative to
		// sourceDirectoryName.
		List<String> list =  new ArrayList<String>();
		deleteUnusedPostFileList(sourceDirectoryName,list);
	}


	/**
	 * Deletes the SolutionToRequestListViewAPI list views from the ViewConfiguration and ACColumnConfigurationList tables
	 * and also removes their mickey client entries.
	 * @throws DataAccessException
	 */
	@Override
	public void deleteSolutionToRequestListViewMickyClientEntries() throws DataAccessException
	{
		logger.log(Level.INFO,"Started deleting the SolutionToRequest list view mickey client entries.");
		try
		{
			// The view rows are removed first, then the list-column rows, and finally the
			// UVHValues entries of either table that match the same pattern.
			DataAccess.delete("ViewConfiguration", new Criteria(new Column("ViewConfiguration", "VIEWNAME"), "*SolutionToRequestListViewAPI*",Criteria.LIKE));
			DataAccess.delete("ACColumnConfigurationList", new Criteria(new Column("ACColumnConfigurationList", "NAME"), "*SolutionToRequestListViewAPI*",Criteria.LIKE));
			// Criteria are chained in the order built: the two table-name alternatives are joined
			// with OR, and that result is ANDed with the pattern match.
			Criteria UVHCriteria = new Criteria(new Column("UVHValues", "TABLE_NAME"), "ViewConfiguration", Criteria.EQUAL);
			UVHCriteria = UVHCriteria.or(new Criteria(new Column("UVHValues", "TABLE_NAME"), "ACColumnConfigurationList", Criteria.EQUAL));
			UVHCriteria = UVHCriteria.and(new Criteria(new Column("UVHValues", "PATTERN"), "*SolutionToRequestListViewAPI*",Criteria.LIKE));
			DataAccess.delete("UVHValues",UVHCriteria);
			logger.log(Level.INFO,"Completed deleting the  SolutionToRequest list view mickey client entries.");
		}
		catch (DataAccessException e)
		{
			// Any DataAccessException is rethrown unchecked, so callers receive a RuntimeException
			// instead of the declared checked type.
			throw new RuntimeException(e);
		}
	}

	@Override
	public void reIndexSolutions() throws Exception{
        // The solution index directory under the working directory is deleted outright before any
        // records are queued; if the path is absent or is not a directory, nothing is removed.
        String path = System.getProperty("user.dir")+File.separator+"LuceneIndex"+File.separator+"Solution_index";
		File solIndexDir = new File(path);
        if (solIndexDir.exists() && solIndexDir.isDirectory()) {
			FileUtils.deleteDirectory(solIndexDir);
		}

		ResultSet rs = null;
		Connection conn = null;
		Statement stmt = null, upStmt =null,delStmt=null;
		try
		{
			final String SOLUTION_MODULE_NAME = "Solution";
			conn = RelationalAPI.getInstance().getConnection();
			stmt = conn.createStatement();
			upStmt = conn.createStatement();
			delStmt = conn.createStatement();
			String query;
			// Only the first SearchModule row whose NAME matches "Solution" is used; when no row
			// matches, no records are queued and the method ends normally.
			rs = stmt.executeQuery("SELECT MODULEID,BASETABLE FROM SearchModule WHERE NAME like \'"+SOLUTION_MODULE_NAME+"\'");
			if(rs.next()){
				Long moduleID = rs.getLong("MODULEID");
				// Old pending entries for the module are cleared before the insert, so each
				// base-table row ends up queued exactly once.
				delStmt.executeUpdate("DELETE FROM PendingIndexRecords WHERE MODULEID = " + moduleID);
				String tableName = rs.getString("BASETABLE");
				TableDefinition baseTableObj = MetaDataUtil.getTableDefinitionByName(tableName);
				// Only the first primary-key column of the base table is read, and it supplies
				// both RECORDID and PKCOLUMNVALUE.
				String primaryKeyColName = (String)baseTableObj.getPrimaryKey().getColumnList().get(0);
				// Example: with module id 5, base table T and key column K, the statement becomes
				// INSERT INTO PendingIndexRecords(...) SELECT K,5,K,1, HELPDESKID FROM T, queuing
				// every row of T with operation id 1 and its own helpdesk.
				query = "INSERT INTO PendingIndexRecords(RECORDID,MODULEID,PKCOLUMNVALUE,OPERATIONID, HELPDESKID) " + "SELECT "
						+ primaryKeyColName + "," + moduleID + "," + primaryKeyColName + ",1 , HELPDESKID FROM " + tableName;
				logger.log(Level.INFO,"LuceneIndex Query {0}",query);
				upStmt.executeUpdate(query);
			}
		}
		catch(Exception ex){
			// Failures are logged at SEVERE and rethrown unchanged; the finally block still closes
			// whatever was opened.
			logger.log(Level.SEVERE,"Exception while reIndexing Solutions",ex);
			throw ex;
		}
		finally
		{
			// Every handle is null-checked because an exception can occur before some of them are
			// created.
			if(conn!=null)
			{
				conn.close();
			}
			if(rs!=null)
			{
				rs.close();
			}
			if(stmt!=null)
			{
				stmt.close();
			}
			if(upStmt!=null)
			{
				upStmt.close();
			}
			if(delStmt!=null)
			{
				delStmt.close();
			}
		}

	}

	public void replaceCopyrightUrl() throws Exception {
		logger.log(Level.INFO, "Inside replaceCopyrightUrls() method");
		String oldUrl = "http://www.vendor.example/products/service-desk/help-desk-software.html";
		String newUrl = "https://www.vendor.example/products/service-desk/help-desk-software.html";

		// Both the page and its temporary copy live in custom/login under the working directory,
		// so the rename below stays inside one directory.
		String filePath = System.getProperty("user.dir") + File.separator + "custom" + File.separator + "login" + File.separator + "custom.html";
		String tempFilePath = System.getProperty("user.dir") + File.separator + "custom" + File.separator + "login" + File.separator + "custom_temp.html";

		File customFile = new File(filePath);

		// Nothing happens when the custom login page does not exist.
		if (customFile.exists()) {
			try (BufferedReader reader = new BufferedReader(new FileReader(filePath));
				 BufferedWriter writer = new BufferedWriter(new FileWriter(tempFilePath))) {
				String line;
				// Each occurrence of the old link on a line is replaced. Every line is written
				// back followed by newLine, so line endings become the platform separator and the
				// file always ends with one.
				while ((line = reader.readLine()) != null) {
					line = line.replace(oldUrl, newUrl);
					writer.write(line);
					writer.newLine();
				}
				logger.log(Level.INFO, "Url replacement completed successfully.");
			}

			// The original is swapped only after try-with-resources has closed both streams. If
			// the delete fails, the temporary file stays next to the unchanged original and an
			// error is logged.
			try {
				File temp = new File(tempFilePath);
				if (customFile.delete()) {
					temp.renameTo(customFile);
				} else {
					logger.log(Level.SEVERE, "Failed to replace the original custom.html file with the updated file.");
				}
			} catch (Exception e) {
				logger.log(Level.SEVERE, "Error while replacing the original custom.html file with the updated file.", e);
			}
		}
	}

	public void rescheduleOperationsFor15100(){
		try {
			logger.log(Level.INFO,"Rescheduling operations for 15100 Started");
			long buildNo = 15100L;
			// getUpgradeRow returning null for build 15100 ends the method without doing any work.
			Row upgradeRow = getUpgradeRow(buildNo);
			if(upgradeRow == null) {
				return;
			}
			String patchNumber = null;
			// A missing PATCH_NUMBER counts as patch "0".
			if(upgradeRow.get("PATCH_NUMBER") != null) {
				patchNumber = upgradeRow.getString("PATCH_NUMBER");
			} else {
				patchNumber = "0";
			}
    		// Example: recorded patch "1" or "0" runs both steps in order; patch "2" or higher
    		// skips them and only the completion message is logged.
    		if("1".equalsIgnoreCase(patchNumber) || "0".equalsIgnoreCase(patchNumber)) {
				updateAssetCMMigrationTaskIfFailed();
				upgradeMigrateAuditHistoryTaskStatus();
    		}
			logger.log(Level.INFO,"Rescheduling operations for 15100 Completed");
		} catch (Exception e){
			logger.log(Level.WARNING,"Exception while rescheduling operations for 15100",e);
			e.printStackTrace();
		}
	}

	public void disableZiaParser()
	{
		try
		{
			logger.log(Level.INFO, "Disabling Zia Parser");
			// Clears ACTION_ENABLED on every AI_Module row whose ACTIONNAME is "parser"; a failure
			// is logged and not rethrown.
			UpdateQuery uq = new UpdateQueryImpl("AI_Module");
			uq.setUpdateColumn("ACTION_ENABLED",false);
			uq.setCriteria(new Criteria(Column.getColumn("AI_Module", "ACTIONNAME"), "parser", Criteria.EQUAL));

			DataAccess.update(uq);
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE, "Error while disabling Zia Parser", e);
		}
	}

	public void increaseRequestUDFLimits() throws Exception
	{
		logger.log(Level.INFO, "Going the update the Request UDF admin and template limit for MSSQL and PGSQL configurations");
		// Loads every row of both limit categories into one DataObject; each helper call below
		// edits rows of that object in memory, and the single update at the end writes all the
		// changes together.
		SelectQuery sql = new SelectQueryImpl(Table.getTable("GlobalConfig"));
		sql.addSelectColumn(Column.getColumn("GlobalConfig", "GLOBALCONFIGID"));
		sql.addSelectColumn(Column.getColumn("GlobalConfig", "CATEGORY"));
		sql.addSelectColumn(Column.getColumn("GlobalConfig", "PARAMETER"));
		sql.addSelectColumn(Column.getColumn("GlobalConfig", "PARAMVALUE"));
		sql.setCriteria(new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"),new String[]{"Request_UDF_Admin_Limits","Request_UDF_Template_Limits"},Criteria.IN));

		DataObject globalConfigDO = DataAccess.get(sql);
		// When neither category has rows, nothing is written, but the success message is still
		// logged.
		if(globalConfigDO.containsTable("GlobalConfig")){
			// Each call only touches a row that already exists for its category and parameter; a
			// parameter missing from the table is not created. Admin limits are set first, then
			// template limits, each for the MSSQL_ and PGSQL_ parameter sets.
			updateRequestUDFLimitInGC("Request_UDF_Admin_Limits","MSSQL_MAX_FIELDS",2000L,globalConfigDO);
			updateRequestUDFLimitInGC("Request_UDF_Admin_Limits","MSSQL_MAX_SINGLE_LINE",500L,globalConfigDO);
			updateRequestUDFLimitInGC("Request_UDF_Admin_Limits","MSSQL_MAX_MULTI_LINE",200L,globalConfigDO);
			updateRequestUDFLimitInGC("Request_UDF_Admin_Limits","MSSQL_MAX_MULTISELECT_CHECKBOX",250L,globalConfigDO);
			updateRequestUDFLimitInGC("Request_UDF_Admin_Limits","PGSQL_MAX_FIELDS",1000L,globalConfigDO);
			updateRequestUDFLimitInGC("Request_UDF_Admin_Limits","PGSQL_MAX_SINGLE_LINE",300L,globalConfigDO);
			updateRequestUDFLimitInGC("Request_UDF_Admin_Limits","PGSQL_MAX_MULTI_LINE",100L,globalConfigDO);
			updateRequestUDFLimitInGC("Request_UDF_Admin_Limits","PGSQL_MAX_MULTISELECT_CHECKBOX",150L,globalConfigDO);
			
			updateRequestUDFLimitInGC("Request_UDF_Template_Limits","MSSQL_MAX_FIELDS",150L,globalConfigDO);
			updateRequestUDFLimitInGC("Request_UDF_Template_Limits","MSSQL_MAX_REFER_FIELDS",30L,globalConfigDO);
			updateRequestUDFLimitInGC("Request_UDF_Template_Limits","MSSQL_MAX_REFER_RADIO_CHECKBOX",15L,globalConfigDO);
			updateRequestUDFLimitInGC("Request_UDF_Template_Limits","MSSQL_MAX_MULTISELECT_CHECKBOX",80L,globalConfigDO);
			updateRequestUDFLimitInGC("Request_UDF_Template_Limits","PGSQL_MAX_FIELDS",100L,globalConfigDO);
			updateRequestUDFLimitInGC("Request_UDF_Template_Limits","PGSQL_MAX_REFER_FIELDS",20L,globalConfigDO);
			updateRequestUDFLimitInGC("Request_UDF_Template_Limits","PGSQL_MAX_REFER_RADIO_CHECKBOX",10L,globalConfigDO);
			updateRequestUDFLimitInGC("Request_UDF_Template_Limits","PGSQL_MAX_MULTISELECT_CHECKBOX",50L,globalConfigDO);
			
			DataAccess.update(globalConfigDO);
		}
		logger.log(Level.INFO, "Successfully updated the Request UDF admin and template limit for MSSQL and PGSQL configurations");
	}

	/**
	 * Raises one limit in the shared DataObject without persisting it; the caller writes the
	 * change. Matching rows are taken from the in-memory object, not queried again.
	 */
	public void updateRequestUDFLimitInGC(String category, String parameter, Long newLimit, DataObject globalConfigDO) throws Exception{
		logger.log(Level.INFO,"Going to check Request UDF Limit for category {0}, parameter {1}",new Object[]{category,parameter});

		Criteria criteria = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), category, Criteria.EQUAL);
		criteria = criteria.and(new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), parameter, Criteria.EQUAL));
		// Rows whose stored value already equals the new limit as text are left out before
		// parsing.
		criteria = criteria.and(new Criteria(Column.getColumn("GlobalConfig", "PARAMVALUE"), newLimit.toString(), Criteria.NOT_EQUAL));

		DataObject currentGlobalConfigDO = globalConfigDO.getDataObject("GlobalConfig",criteria);

		if(currentGlobalConfigDO.containsTable("GlobalConfig")){
        	Iterator iterator = currentGlobalConfigDO.getRows("GlobalConfig");

			while(iterator.hasNext()){
				Row globalConfigRow = (Row) iterator.next();

            	// The stored value defaults to 0 when it cannot be parsed as a long, so a
            	// malformed value is always replaced by the new limit.
            	Long limitFromGC=0L;
            	try{
            		limitFromGC = Long.valueOf(globalConfigRow.getString("PARAMVALUE"));
            	} catch (Exception e){
            		logger.log(Level.INFO,"Exception occurred while parsing the Request UDF limitFromGC value for category {0} and parameter {1}. So setting the default updated limitFromGC of {2}.",new Object[]{category, parameter, newLimit});
            		e.printStackTrace();
            	}

            	// Limits are only raised, never lowered. Example: with new limit 2000, a stored
            	// "1500" becomes "2000", while a stored "2500" is kept.
            	if(limitFromGC<newLimit){
					globalConfigRow.set("PARAMVALUE",newLimit.toString());
					globalConfigDO.updateRow(globalConfigRow);
					logger.log(Level.INFO,"Updated the Request UDF Limit for category {0}, parameter {1} with new Limit {2}. old limitFromGC : {3}",new Object[]{category, parameter, newLimit, limitFromGC});
            	}
			}
		}
	}

	@Override
	public void removeOrphanReferences() throws Exception {
		logger.log(Level.INFO, "Inside removeOrphanReferences method");

		// Each round fetches and clears at most BATCH_SIZE rows; the same number decides, below,
		// whether another round is needed.
		final int BATCH_SIZE = 1000;
		final String ATTACHMENT_ID_COL = "ATTACHMENTID";
		// Configuration for each table cleanup operation
		class TableCleanupSpec {
			final String baseTable;      // e.g. "WorkOrderToDescription"
			final String baseIdCol;      // e.g. "WORKORDERID"
			final String fkCol;          // e.g. "ATTACHMENTID"
			final String parentTable;    // e.g. "SDeskAttachment"
			final String parentIdCol;    // e.g. "ATTACHMENTID"

			TableCleanupSpec(String baseTable, String baseIdCol, String fkCol,
							 String parentTable, String parentIdCol) {
				this.baseTable = baseTable;
				this.baseIdCol = baseIdCol;
				this.fkCol = fkCol;
				this.parentTable = parentTable;
				this.parentIdCol = parentIdCol;
			}
		}
		// The first three specs clear attachment references that no longer resolve; the fourth
		// clears recommended-template references whose template row is gone.
		List<TableCleanupSpec> specs = Arrays.asList(
				new TableCleanupSpec("WorkOrderToDescription", "WORKORDERID", ATTACHMENT_ID_COL, "SDeskAttachment", ATTACHMENT_ID_COL),
				new TableCleanupSpec("RequestResolution", "REQUESTID", ATTACHMENT_ID_COL, "SDeskAttachment", ATTACHMENT_ID_COL),
				new TableCleanupSpec("RequestNotificationToDesc", "NOTIFICATIONID", ATTACHMENT_ID_COL, "SDeskAttachment", ATTACHMENT_ID_COL),
				new TableCleanupSpec("Notify_WorkOrder", "NOTIFICATIONID", "RECOMMEND_TEMPLATEID", "RequestTemplate_List", "TEMPLATEID")
		);

		// The caller's helpdesk id is saved here and restored in finally, because the loop below
		// switches it for each helpdesk.
		Long previousHelpdeskId = MDHThreadLocal.getHelpdesk();
		Map<Long,String> allHelpdesks = MDHSettings.getInstance().getAllHelpdeskNames();
		try {
			for (Map.Entry<Long, String> helpdesk : allHelpdesks.entrySet()) {
				Long helpdeskId = helpdesk.getKey();
				MDHThreadLocal.setHelpdeskId(helpdeskId);
				for (TableCleanupSpec spec : specs) {
					logger.log(Level.INFO, "Processing for helpdeskID {0} and table {1}", new Object[]{helpdeskId, spec.baseTable});

					int updatedThisBatch;
					// Rounds repeat per table. Example: with 2500 orphans, the rounds clear 1000,
					// 1000 and 500 rows and the loop stops after the third because 500 is below
					// BATCH_SIZE. Cleared rows no longer match, so each round fetches new ones.
					do {
						// 1. Find up to N rows in base table where fkCol is set,
						//    but the parent row is missing.
						SelectQueryImpl orphanQuery = new SelectQueryImpl(Table.getTable(spec.baseTable));
						orphanQuery.addSelectColumn(Column.getColumn(spec.baseTable, spec.baseIdCol));
						orphanQuery.addSelectColumn(Column.getColumn(spec.baseTable, spec.fkCol));
						// A left join keeps base rows even when no parent matches; the parent id
						// is then null, which is what the criteria below select on.
						Join parentLeftJoin = new Join(spec.baseTable,spec.parentTable,new String[]{spec.fkCol},new String[]{spec.parentIdCol}, Join.LEFT_JOIN);
						orphanQuery.addJoin(parentLeftJoin);

						// Rows whose reference is already null are not orphans and are left out.
						Criteria fkIsNotNull = new Criteria(Column.getColumn(spec.baseTable, spec.fkCol), null, Criteria.NOT_EQUAL);
						Criteria parentMissing = new Criteria(Column.getColumn(spec.parentTable, spec.parentIdCol), null, Criteria.EQUAL);

						orphanQuery.setCriteria(fkIsNotNull.and(parentMissing));
						// Caps each fetch at BATCH_SIZE rows so a large table is processed in
						// pieces.
						orphanQuery.setRange(new Range(1, BATCH_SIZE));

						DataObject batch = DataAccessUtil.getInstance().get(orphanQuery);
						// An empty result ends the loop; with exactly 1000 orphans, the second
						// round finds none and stops here.
						if(batch.isEmpty() || !batch.containsTable(spec.baseTable)){
							break;
						}
						List<Long> ids = new ArrayList<>(BATCH_SIZE);
						Iterator<Row> it = batch.getRows(spec.baseTable);
						while (it.hasNext()) {
							Row row = it.next();
							ids.add(row.getLong(spec.baseIdCol));
						}
						if (ids.isEmpty()) {
							break;
						}
						// 2. Update those base table rows: set fkCol = NULL
						UpdateQueryImpl uql = new UpdateQueryImpl(spec.baseTable);
						// The update is keyed by base id only, so it hits the rows collected in
						// this round.
						Criteria cri = new Criteria(Column.getColumn(spec.baseTable, spec.baseIdCol), ids.toArray(), Criteria.IN);
						uql.setCriteria(cri);
						uql.setUpdateColumn(spec.fkCol, null);

						// The count returned by the update, not the number of ids fetched, decides
						// whether another round runs.
						updatedThisBatch = DataAccessUtil.getInstance().update(uql);
					} while (updatedThisBatch >= BATCH_SIZE);
				}
				logger.log(Level.INFO, "Process finished for the helpdeskID {0}",new Object[]{helpdeskId});
			}
			logger.log(Level.INFO, "Process done for all helpdeskIds, exiting method");
		}catch (Exception e){
			// The error is logged and rethrown; the finally block still restores the caller's
			// helpdesk id.
			logger.log(Level.SEVERE,"Error in removeOrphanReferences",e);
			e.printStackTrace();
			throw e;
		}finally {
			MDHThreadLocal.setHelpdeskId(previousHelpdeskId);
		}
	}

	public void updateLastModifiedSourceFor15100(){
		try {
			long buildNo = 15100L;
			// Reads the upgrade row for build 15100; if none is returned, the method ends without
			// doing any work.
			Row upgradeRow = getUpgradeRow(buildNo);
			if(upgradeRow == null) {
				return;
			}
			String patchNumber = null;
			// A missing PATCH_NUMBER counts as patch "0".
			if(upgradeRow.get("PATCH_NUMBER") != null) {
				patchNumber = upgradeRow.getString("PATCH_NUMBER");
			} else {
				patchNumber = "0";
			}

			// Runs only for recorded patches "0" through "3"; example: patch "4" skips the update.
			if("3".equalsIgnoreCase(patchNumber) || "2".equalsIgnoreCase(patchNumber) || "1".equalsIgnoreCase(patchNumber) || "0".equalsIgnoreCase(patchNumber)) {
				updateLastModifiedSource();
			}
		} catch(Exception e){
			logger.log(Level.WARNING,"Exception while Updating PRODUCT_TYPE_LAST_MODIFIED_SOURCE for 15100",e);
		}
	}

	public void updateConfIdForBookingFields() throws DataAccessException {
		try{
			logger.log(Level.INFO,"Updating confId for booking fields");
			// Selects the ids of helpdesks whose type definition has INTERNAL_NAME "Facilities";
			// the criteria on the joined table drop helpdesks with no matching type row.
			SelectQuery sq = new SelectQueryImpl(Table.getTable("HelpDeskDetails"));
			sq.addJoin(new Join("HelpDeskDetails","HelpDeskTypeDefinition",new String[] {"TYPEID"},new String[] {"ID"},Join.LEFT_JOIN));
			sq.addSelectColumn(Column.getColumn("HelpDeskDetails","ID"));
			sq.setCriteria(new Criteria(Column.getColumn("HelpDeskTypeDefinition","INTERNAL_NAME"),"Facilities",Criteria.EQUAL));
			DataObject dObj = DataAccess.get(sq);
			if(!dObj.isEmpty()){
				Iterator<Row> iterator = dObj.getRows("HelpDeskDetails");
				while(iterator.hasNext()){
					Row hdRow = iterator.next();
					Long hdId = (Long)hdRow.get("ID");
					// Both config files are looked up per helpdesk by a path ending in the
					// helpdesk id; if either has no ConfFile row, that helpdesk is skipped.
					Long oldFileId = getConfIdForHDFromFilePath("conf/Asset/dynamic_config_files/" +hdId.toString()+ "/mdh-facility-servicedesk.xml");
					Long newFileId = getConfIdForHDFromFilePath("conf/Asset/dynamic_config_files/" +hdId.toString()+ "/mdh-facility-asset-module-entries.xml");
					if(oldFileId == null || newFileId == null){
						continue;
					}
					// Moves the BookingField UVHValues entries from the old file id to the new
					// one, so those entries belong to the new config file.
					UpdateQuery uq = new UpdateQueryImpl("UVHValues");
					uq.setUpdateColumn("FILEID",newFileId);
					Criteria cri = new Criteria(Column.getColumn("UVHValues","FILEID"),oldFileId,Criteria.EQUAL);
					cri = cri.and(new Criteria(Column.getColumn("UVHValues","TABLE_NAME"),"BookingField",Criteria.EQUAL, false));
					uq.setCriteria(cri);
					DataAccess.update(uq);
				}
			}
			logger.log(Level.INFO,"Completed updating confId for booking fields");
		}catch (Exception e){
			logger.log(Level.WARNING,"Exception while updating confId for booking fields",e);
			e.printStackTrace();
		}
	}

	/**
	 * Returns the FILEID of the ConfFile row whose URL ends with the given relative path, or null
	 * when none matches. When several rows match, getFirstRow picks one, and the query sets no
	 * order.
	 */
	private Long getConfIdForHDFromFilePath(String confFile) throws DataAccessException {
		try{
			SelectQuery sq = new SelectQueryImpl(Table.getTable("ConfFile"));
			sq.addSelectColumn(Column.getColumn("ConfFile","FILEID"));
			sq.addSelectColumn(Column.getColumn("ConfFile","URL"));
			sq.setCriteria(new Criteria(Column.getColumn("ConfFile","URL"),confFile, Criteria.ENDS_WITH));
			DataObject dObj = DataAccess.get(sq);
			if(dObj.isEmpty()){
				return null;
			}
			Row cfRow = dObj.getFirstRow("ConfFile");
			if(cfRow == null){
				return null;
			}
			return (Long) cfRow.get("FILEID");
		}catch (Exception e){
			logger.log(Level.WARNING,"Exception while fetching confId for confFile : "+confFile,e);
			e.printStackTrace();
			throw e;
		}
	}

	/**
	 * For each facilities helpdesk, deletes a fixed set of BookingField UVHValues entries attached
	 * to the new config file, but only when the old config file still holds the first booking
	 * field entry.
	 */
	public void removeInvalidUVHValuesOfBookingField() throws DataAccessException {
		try{
			logger.log(Level.INFO,"Removing invalid UVH values of booking fields Started");
			SelectQuery sq = new SelectQueryImpl(Table.getTable("HelpDeskDetails"));
			sq.addJoin(new Join("HelpDeskDetails","HelpDeskTypeDefinition",new String[] {"TYPEID"},new String[] {"ID"},Join.LEFT_JOIN));
			sq.addSelectColumn(Column.getColumn("HelpDeskDetails","ID"));
			sq.setCriteria(new Criteria(Column.getColumn("HelpDeskTypeDefinition","INTERNAL_NAME"),"Facilities",Criteria.EQUAL));
			DataObject dObj = DataAccess.get(sq);
			if(!dObj.isEmpty()){
				Iterator<Row> iterator = dObj.getRows("HelpDeskDetails");
				while(iterator.hasNext()){
					Row hdRow = iterator.next();
					Long hdId = (Long)hdRow.get("ID");
					Long oldFileId = getConfIdForHDFromFilePath("conf/Asset/dynamic_config_files/" +hdId.toString()+ "/mdh-facility-servicedesk.xml");
					if(oldFileId == null){
						continue;
					}
					// Helpdesks whose old file has no entry for field 100001 are skipped; the new
					// file id is looked up only after this check passes.
					if(!isExistingFacPortal(oldFileId)){
						continue;
					}
					Long newFileId = getConfIdForHDFromFilePath("conf/Asset/dynamic_config_files/" +hdId.toString()+ "/mdh-facility-asset-module-entries.xml");
					if(newFileId == null){
						continue;
					}
					handleInvalidUVHValuesDeletion(newFileId);
				}
			}
			logger.log(Level.INFO,"Completed removing invalid UVH values of booking fields");
		}catch (Exception e){
			logger.log(Level.WARNING,"Exception while removing invalid UVH values of booking fields",e);
			e.printStackTrace();
		}
	}

	/**
	 * Deletes the listed booking field patterns for one file id in six batches (five of ten
	 * patterns and one of eight), one delete query per batch. Ids not listed, such as 100015 and
	 * 100021, are left in place.
	 */
	private void handleInvalidUVHValuesDeletion(Long newFileId) throws DataAccessException {
		ArrayList<String> patterns = new ArrayList<>(
				Arrays.asList("BookingField:fieldid:100001",
						"BookingField:fieldid:100002",
						"BookingField:fieldid:100003",
						"BookingField:fieldid:100004",
						"BookingField:fieldid:100005",
						"BookingField:fieldid:100006",
						"BookingField:fieldid:100007",
						"BookingField:fieldid:100008",
						"BookingField:fieldid:100009",
						"BookingField:fieldid:100010")
		);
		deleteInvalidEntries(patterns,newFileId);

		patterns = new ArrayList<>(
				Arrays.asList("BookingField:fieldid:100011",
						"BookingField:fieldid:100012",
						"BookingField:fieldid:100013",
						"BookingField:fieldid:100014",
						"BookingField:fieldid:100016",
						"BookingField:fieldid:100017",
						"BookingField:fieldid:100018",
						"BookingField:fieldid:100019",
						"BookingField:fieldid:100020",
						"BookingField:fieldid:100022")
		);
		deleteInvalidEntries(patterns,newFileId);

		patterns = new ArrayList<>(
				Arrays.asList("BookingField:fieldid:100023",
						"BookingField:fieldid:100024",
						"BookingField:fieldid:100025",
						"BookingField:fieldid:100026",
						"BookingField:fieldid:100028",
						"BookingField:fieldid:100029",
						"BookingField:fieldid:100032",
						"BookingField:fieldid:100033",
						"BookingField:fieldid:100034",
						"BookingField:fieldid:100035")
		);
		deleteInvalidEntries(patterns,newFileId);

		patterns = new ArrayList<>(
				Arrays.asList("BookingField:fieldid:100036",
						"BookingField:fieldid:100038",
						"BookingField:fieldid:100039",
						"BookingField:fieldid:100040",
						"BookingField:fieldid:100041",
						"BookingField:fieldid:100042",
						"BookingField:fieldid:100043",
						"BookingField:fieldid:100044",
						"BookingField:fieldid:100045",
						"BookingField:fieldid:100046")
		);
		deleteInvalidEntries(patterns,newFileId);

		patterns = new ArrayList<>(
				Arrays.asList("BookingField:fieldid:100047",
						"BookingField:fieldid:100048",
						"BookingField:fieldid:100049",
						"BookingField:fieldid:100050",
						"BookingField:fieldid:100051",
						"BookingField:fieldid:100052",
						"BookingField:fieldid:100053",
						"BookingField:fieldid:100054",
						"BookingField:fieldid:100056",
						"BookingField:fieldid:100085")
		);
		deleteInvalidEntries(patterns,newFileId);

		patterns = new ArrayList<>(
				Arrays.asList("BookingField:fieldid:100086",
						"BookingField:fieldid:100087",
						"BookingField:fieldid:100088",
						"BookingField:fieldid:100089",
						"BookingField:fieldid:100090",
						"BookingField:fieldid:100091",
						"BookingField:fieldid:100092",
						"BookingField:fieldid:100093")
		);
		deleteInvalidEntries(patterns,newFileId);
	}

	/**
	 * Deletes UVHValues rows that belong to the given file id, have table name BookingField and
	 * whose PATTERN is one of the given strings; an empty list would produce an IN with no values.
	 */
	private void deleteInvalidEntries(ArrayList<String> patterns,Long newFileId) throws DataAccessException {
		try{
			Criteria cri = new Criteria(Column.getColumn("UVHValues","FILEID"),newFileId,Criteria.EQUAL);
			cri = cri.and(new Criteria(Column.getColumn("UVHValues","TABLE_NAME"),"BookingField",Criteria.EQUAL, false));
			cri = cri.and(new Criteria(Column.getColumn("UVHValues","PATTERN"),patterns.toArray(new String[0]),Criteria.IN,false));
			DataAccess.delete("UVHValues",cri);
		}catch (Exception e){
			logger.log(Level.WARNING,"Exception while deleting invalid UVH values of booking fields",e);
			e.printStackTrace();
			throw e;
		}
	}

	/**
	 * Returns true only when the given file id has at least one UVHValues row for BookingField
	 * with the pattern for field 100001.
	 */
	private boolean isExistingFacPortal(Long confFileId) throws DataAccessException {
		try{
			SelectQuery sq = new SelectQueryImpl(Table.getTable("UVHValues"));
			sq.addSelectColumn(Column.getColumn("UVHValues","UVHID"));
			Criteria cri = new Criteria(Column.getColumn("UVHValues","TABLE_NAME"),"BookingField",Criteria.EQUAL);
			cri = cri.and(new Criteria(Column.getColumn("UVHValues","PATTERN"),"BookingField:fieldid:100001",Criteria.EQUAL));
			cri = cri.and(new Criteria(Column.getColumn("UVHValues","FILEID"),confFileId,Criteria.EQUAL));
			sq.setCriteria(cri);
			DataObject dObj = DataAccess.get(sq);
			if(dObj.isEmpty() || !dObj.containsTable("UVHValues")){
				return false;
			}
			// Counts the selected rows; any count above zero means the entry exists.
			int uvhSize = dObj.size("UVHValues");
			if(uvhSize <= 0){
				return false;
			}
			return true;
		}catch (Exception e){
			logger.log(Level.WARNING,"Exception while checking existing facility portal for confFileId : "+confFileId,e);
			e.printStackTrace();
			throw e;
		}
	}

	public void addMissingSiteConfigSettings() throws Exception
	{
		// The caller's helpdesk id is saved before the loop and restored in finally.
		Long oldHelpDeskId = null;
		logger.log(Level.INFO,"addMissingSiteConfigSettings started");
		oldHelpDeskId = MDHThreadLocal.getHelpdesk();
		Map helpdeskDetails = MDHSettings.getInstance().getAllHelpdeskNames();
		try
		{
			for (Object keyObj : helpdeskDetails.keySet())
			{
				// A new site list is built for each helpdesk, so ids never carry over between
				// helpdesks.
				ArrayList sites = new ArrayList();

				// Finds sites whose settings count is not 7. The left join keeps sites with no
				// settings at all, which count 0 and are included.
				SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("SiteDefinition"));
				selectQuery.addSelectColumn(Column.getColumn("SiteDefinition","SITEID"));
				selectQuery.addSelectColumn(Column.getColumn("SiteConfigSettings","SITEID"));
				selectQuery.addSelectColumn(Column.getColumn("SiteConfigSettings","SITEID").count());
				Join siteConfigJoin = new Join("SiteDefinition", "SiteConfigSettings",new String[]{"SITEID"}, new String[]{"SITEID"}, Join.LEFT_JOIN);
				selectQuery.addJoin(siteConfigJoin);
				ArrayList<Column> gbcList = new ArrayList<Column>();
				gbcList.add(Column.getColumn("SiteDefinition","SITEID"));
				gbcList.add(Column.getColumn("SiteConfigSettings","SITEID"));
				// Sites that do not have exactly 7 config settings
				GroupByClause gbc = new GroupByClause(gbcList, new Criteria(Column.getColumn("SiteConfigSettings","SITEID").count(), 7, Criteria.NOT_EQUAL));
				selectQuery.setGroupByClause(gbc);

				// The helpdesk is switched only after the query is built and before it runs, so
				// the select and the later delete and insert apply to this helpdesk.
				MDHThreadLocal.setHelpdeskId((Long) keyObj);

				DataObject dataObject = DataAccessUtil.getInstance().get(selectQuery);
				if (dataObject.containsTable("SiteDefinition"))
				{
					Iterator itr = dataObject.getRows("SiteDefinition");
					while (itr.hasNext())
					{
						Row row = (Row) itr.next();
						sites.add(row.getLong("SITEID"));
					}
				}
				if (sites.size() > 0)
				{
					// A site's existing settings are deleted before new ones are added, so a site
					// that had, for example, 3 or 9 rows ends with exactly the seven added below.
					Criteria deleteCriteria = new Criteria(Column.getColumn("SiteConfigSettings", "SITEID"), sites.toArray(), Criteria.IN);
					DataAccessUtil.getInstance().delete(deleteCriteria);
					DataObject dObjectNew = DataAccessUtil.getInstance().constructDataObject();
					Row rowObj = null;
					for (Object siteid : sites)
					{
						// Creates CONFIGID 1 to 8 except 5, which is seven rows per site and
						// matches the count of 7 the query checks for.
						for (int i = 1; i <= 8; i++)
						{
							if(i!=5)
							{
								rowObj = new Row("SiteConfigSettings");
								rowObj.set("SITEID", (Long) siteid);
								rowObj.set("CONFIGID", i);
								// CONFIGID 3 is stored as "custom" and points to the site itself;
								// every other id is stored as "refer" with no target site.
								if (3 == i)
								{
									rowObj.set("SETTINGDETAIL", "custom");
									rowObj.set("REFER_TO_SITE_ID", (Long) siteid);
								}
								else
								{
									rowObj.set("SETTINGDETAIL", "refer");
									rowObj.set("REFER_TO_SITE_ID", null);
								}
								dObjectNew.addRow(rowObj);
							}

						}
					}
					// All new rows for all affected sites of the helpdesk are added in one call.
					DataAccessUtil.getInstance().add(dObjectNew);
				}
			}
			logger.log(Level.INFO,"addMissingSiteConfigSettings Completed.");
		}
		catch (Exception e)
		{
			// Errors are logged and rethrown; earlier helpdesks keep their changes.
			logger.log(Level.SEVERE, "Exception occurred handling siteconfigsettings table",e);
			e.printStackTrace();
			throw e;
		}
		finally
		{
			MDHThreadLocal.setHelpdeskId(oldHelpDeskId);
		}
	}

	public void deleteSdpbotJSONFilesForZia(){
		logger.log(Level.INFO, "ZIA:: Started deleting sdpbot_PORTALID.json files");
		try {
			// The bot directory sits under the working directory captured at class load.
			File ziaBotDir = new File(userdir + File.separator + "ZIA" + File.separator + "bot");
			// The filter keeps every entry except entity_properties.json, so any other file or
			// subdirectory there is deleted as well.
			FilenameFilter filter = (dir, name) -> !name.equals("entity_properties.json");

			File[] files = ziaBotDir.listFiles(filter);

			// listFiles returns null when the directory is missing or unreadable, and then nothing
			// is deleted.
			if(files != null) {
				List<String> sdpbotFilesToDelete = Arrays.stream(files).map(File::getAbsolutePath).collect(Collectors.toList());

				// Absolute paths are passed so the deletion does not depend on any other base
				// directory.
				deleteUnusedFiles(sdpbotFilesToDelete);
				logger.log(Level.INFO, "ZIA:: Completed deleting sdpbot_PORTALID.json files");
			}
		}
		catch (Exception e) {
			// Failures are logged without the exception and swallowed.
			logger.log(Level.SEVERE, "ZIA:: Failed to delete sdpbot_PORTALID.json files");
		}
	}

	/**
	 * Skips the update of the ZiaBot_Properties rows matching:
	 *
	 * name IN ('workflow_multiselect_node_count','workflow_action_node_count')
	 *
	 * and removes those rows from the diff DataObject.
	 * @param xmlDiffDO
	 * @throws java.lang.Exception
	 */
	public void skipZiaBotPropertiesUpdate(DataObject xmlDiffDO) throws Exception {
		// The cast requires a WritableDataObject; any other DataObject makes this throw
		// ClassCastException. Only pending update actions are read.
		Map<String, List<ActionInfo>> tableNameVsActionInfo = ((WritableDataObject) xmlDiffDO).getActionsFor("update");
		if (tableNameVsActionInfo != null && !tableNameVsActionInfo.isEmpty()) {
			List<ActionInfo> changes = tableNameVsActionInfo.get("ZiaBot_Properties");
			if (changes != null) {
				logger.log(Level.INFO, "Skipping ZiaBot_Properties Update - In Progress");
				// Removes, from the list returned for the bot properties table, each action whose
				// row NAME is one of the two node-count properties; actions for other names stay.
				changes.removeIf((actionInfo) -> {
					String name = actionInfo.getValue().getString("NAME");
					return "workflow_multiselect_node_count".equals(name) || "workflow_action_node_count".equals(name);
				});

				// The same two names are matched again to delete those rows from the diff
				// DataObject itself. This runs only when the diff held update actions for the
				// table.
				Criteria criteria = new Criteria(Column.getColumn("ZiaBot_Properties", "NAME"), "workflow_multiselect_node_count", Criteria.EQUAL);
				criteria = criteria.or(new Criteria(Column.getColumn("ZiaBot_Properties", "NAME"), "workflow_action_node_count", Criteria.EQUAL));
				xmlDiffDO.deleteRows("ZiaBot_Properties", criteria);
			}
		}

		// The DataObject is logged after the change, whether or not anything was removed.
		logger.log(Level.INFO, "XML diffDO after removing the rows in ZiaBOT_Properties table: {0}", xmlDiffDO);
		logger.log(Level.INFO, "Skipping ZiaBot_Properties Update - Completed");
	}

	/**
	 * Renames the internal names of the non-default multi-select and action nodes in ZiaBot_NodeDetails
	 * to custom_options_menu / custom_action, keeping the old internal name as the NAME.
	 * @throws java.lang.Exception
	 */
	public void handleZiaBotNodeInternalNameUpdate() throws Exception {
		// The caller's helpdesk id is restored in finally; this loop walks the keys of
		// getHelpdeskDetails rather than getAllHelpdeskNames.
		Long currentHelpDeskId = MDHThreadLocal.getHelpdesk();
		try {
			for (Long helpdeskId : MDHSettings.getInstance().getHelpdeskDetails().keySet()) {
				MDHThreadLocal.setHelpdeskId(helpdeskId);
				SelectQueryImpl selectQuery = new SelectQueryImpl(Table.getTable("ZiaBot_NodeDetails"));

				selectQuery.addSelectColumn(Column.getColumn("ZiaBot_NodeDetails", "ID"));
				selectQuery.addSelectColumn(Column.getColumn("ZiaBot_NodeDetails", "INTERNAL_NAME"));
				selectQuery.addSelectColumn(Column.getColumn("ZiaBot_NodeDetails", "TYPE"));
				selectQuery.addSelectColumn(Column.getColumn("ZiaBot_NodeType", "ID"));
				selectQuery.addSelectColumn(Column.getColumn("ZiaBot_NodeType", "STATEMENT_TYPE"));

				// The inner join keeps only nodes that have a node type row, so every selected
				// node has a statement type to read below.
				selectQuery.addJoin(new Join("ZiaBot_NodeDetails", "ZiaBot_NodeType", new String[]{"TYPE"}, new String[]{"ID"}, Join.INNER_JOIN));

				// Multi-select nodes qualify unless their internal name is one of five built-in
				// names or starts with default_options_menu_.
				Criteria msNodeCriteria = new Criteria(new Column("ZiaBot_NodeType", "STATEMENT_TYPE"), "multiSelectNode", Criteria.EQUAL);
				msNodeCriteria = msNodeCriteria.and(new Criteria(new Column("ZiaBot_NodeDetails", "INTERNAL_NAME"), new String[]{"error_assistance", "unauthorized_action", "gpt_solutions", "exit_gpt_node", "requester_interruption_node"}, Criteria.NOT_IN));
				msNodeCriteria = msNodeCriteria.and(new Criteria(new Column("ZiaBot_NodeDetails", "INTERNAL_NAME"), "default_options_menu_", Criteria.BEGINS_WITH).negate());

				// Action nodes qualify unless their internal name starts with default_action_.
				Criteria actionNodeCriteria = new Criteria(new Column("ZiaBot_NodeType", "STATEMENT_TYPE"), "action", Criteria.EQUAL);
				actionNodeCriteria = actionNodeCriteria.and(new Criteria(new Column("ZiaBot_NodeDetails", "INTERNAL_NAME"), "default_action_", Criteria.BEGINS_WITH).negate());

				Criteria criteria = msNodeCriteria.or(actionNodeCriteria);
				selectQuery.setCriteria(criteria);

				DataObject dataObject = DataAccessUtil.getInstance().get(selectQuery);
				logger.log(Level.INFO, "Before updating the DataObject : {0}", dataObject);
				if (!dataObject.isEmpty()) {
					Iterator iterator = dataObject.getRows("ZiaBot_NodeDetails");
					while (iterator.hasNext()) {

						Row nodeRow = (Row) iterator.next();

						String internalName = nodeRow.getString("INTERNAL_NAME");

						// The old internal name is kept as the display NAME before being replaced.
						// Example: an action node with internal name escalate_now ends with NAME
						// escalate_now and INTERNAL_NAME custom_action.
						nodeRow.set("NAME", internalName);

						Long nodeTypeId = nodeRow.getLong("TYPE");
						Criteria nodeTypeCriteria = new Criteria(new Column("ZiaBot_NodeType", "ID"), nodeTypeId, Criteria.EQUAL);
						// The node's type row is found in the same fetched DataObject, so no extra
						// query is made per node.
						Row nodeTypeRow = dataObject.getRow("ZiaBot_NodeType", nodeTypeCriteria);

						String statementType = nodeTypeRow.getString("STATEMENT_TYPE");
						// Every selected node is either a multi-select or an action node, so any
						// type other than multiSelectNode is treated as an action.
						String newInternalName = "custom_" + (statementType.equals("multiSelectNode") ? "options_menu" : "action");
						nodeRow.set("INTERNAL_NAME", newInternalName);
						dataObject.updateRow(nodeRow);
					}
					// All renamed rows of the helpdesk are written in one update.
					DataAccessUtil.getInstance().update(dataObject);
					logger.log(Level.INFO, "After updating the DataObject : {0}", dataObject);
				}
			}
		}finally {
			MDHThreadLocal.setHelpdeskId(currentHelpDeskId);
		}
	}

	public void handleZiaBotNodeMigration() throws Exception {
		// The old counts are the node totals before the upgrade and the new counts add the new
		// default nodes: two multi-select (16, 17) and three action (21 to 23), matching the
		// internal names below.
		int oldMultiSelectNodeCount = 15;
		int oldActionNodeCount = 20;
		int newMultiSelectNodeCount = 17;
		int newActionNodeCount = 23;
		String[] multiSelectNodeInternalNames = new String[]{"default_options_menu_16", "default_options_menu_17"};
		String[] actionNodeInternalNames = new String[]{"default_action_21", "default_action_22", "default_action_23"};

		// Built once outside the loop and reused for every helpdesk, since they only match fixed
		// internal names.
		Criteria multiSelectNodeDetailsCriteria = new Criteria(Column.getColumn("ZiaBot_NodeDetails","INTERNAL_NAME"),multiSelectNodeInternalNames,Criteria.IN);
		Criteria actionNodeDetailsCriteria = new Criteria(Column.getColumn("ZiaBot_NodeDetails","INTERNAL_NAME"),actionNodeInternalNames,Criteria.IN);

		Long currentHelpDeskId = MDHThreadLocal.getHelpdesk();
		try {
			for (Long helpdeskId : MDHSettings.getInstance().getHelpdeskDetails().keySet()) {
				MDHThreadLocal.setHelpdeskId(helpdeskId);

				Criteria multiSelectNodecriteria = new Criteria(Column.getColumn("ZiaBot_Properties", "NAME"), "workflow_multiselect_node_count", Criteria.EQUAL);
				Criteria actionNodecriteria = new Criteria(Column.getColumn("ZiaBot_Properties", "NAME"), "workflow_action_node_count", Criteria.EQUAL);

				Criteria criteria = multiSelectNodecriteria.or(actionNodecriteria);
				DataObject ziaBotPropertiesDO = DataAccessUtil.getInstance().get("ZiaBot_Properties", criteria);

				// When either count property exists, both are read; each is expected to hold an
				// integer string.
				if(!ziaBotPropertiesDO.isEmpty()) {
					logger.log(Level.INFO, "Before updating the ZiaBot_Properties table: {0}", ziaBotPropertiesDO);

					Row multiSelectNodeCountRow = ziaBotPropertiesDO.getRow("ZiaBot_Properties", multiSelectNodecriteria);
					Integer currentMultiSelectNodeCount = Integer.valueOf(multiSelectNodeCountRow.getString("VALUE"));
					int multiSelectNodeDifference = 0;
					// The difference is the number of nodes added beyond the old total; example: a
					// stored 18 gives a difference of 3 and a new value of 17 + 3 = 20, while a
					// stored 15 or less gives 17.
					if (currentMultiSelectNodeCount > oldMultiSelectNodeCount) {
						multiSelectNodeDifference = currentMultiSelectNodeCount - oldMultiSelectNodeCount;
					}
					multiSelectNodeCountRow.set("VALUE", String.valueOf(newMultiSelectNodeCount + multiSelectNodeDifference));
					ziaBotPropertiesDO.updateRow(multiSelectNodeCountRow);

					Row actionNodeCountRow = ziaBotPropertiesDO.getRow("ZiaBot_Properties", actionNodecriteria);
					Integer currentActionNodeCount = Integer.valueOf(actionNodeCountRow.getString("VALUE"));
					int actionNodeDifference = 0;
					// Example: a stored 22 gives a difference of 2 and a new action count of 23 +
					// 2 = 25.
					if (currentActionNodeCount > oldActionNodeCount) {
						actionNodeDifference = currentActionNodeCount - oldActionNodeCount;
					}
					actionNodeCountRow.set("VALUE", String.valueOf(newActionNodeCount + actionNodeDifference));
					ziaBotPropertiesDO.updateRow(actionNodeCountRow);

					DataAccessUtil.getInstance().update(ziaBotPropertiesDO);
					logger.log(Level.INFO, "After updating the ZiaBot_Properties table: {0}", ziaBotPropertiesDO);

					// The new default nodes are renamed only when the helpdesk already had extra
					// nodes, since their default numbers would otherwise overlap the existing
					// ones.
					Criteria nodeDetailsCriteria = null;
					if (multiSelectNodeDifference > 0) {
						nodeDetailsCriteria = multiSelectNodeDetailsCriteria;
					}
					if (actionNodeDifference > 0) {
						nodeDetailsCriteria = nodeDetailsCriteria != null ? nodeDetailsCriteria.or(actionNodeDetailsCriteria) : actionNodeDetailsCriteria;
					}
					if (nodeDetailsCriteria != null) {
						SelectQuery nodeDetailsQuery = new SelectQueryImpl(Table.getTable("ZiaBot_NodeDetails"));
						nodeDetailsQuery.addSelectColumn(Column.getColumn("ZiaBot_NodeDetails", "ID"));
						nodeDetailsQuery.addSelectColumn(Column.getColumn("ZiaBot_NodeDetails", "INTERNAL_NAME"));
						// Only rows with CAN_DELETE false are selected, which limits the renaming
						// to system nodes.
						nodeDetailsCriteria = nodeDetailsCriteria.and(new Criteria(Column.getColumn("ZiaBot_NodeDetails", "CAN_DELETE"), false, Criteria.EQUAL));
						nodeDetailsQuery.setCriteria(nodeDetailsCriteria);
						DataObject nodeDetailsDO = DataAccessUtil.getInstance().get(nodeDetailsQuery);
						logger.log(Level.INFO, "Before updating New Names for ZiaBot_NodeDetails table: {0}", nodeDetailsDO);
						if (!nodeDetailsDO.isEmpty()) {
							if (multiSelectNodeDifference > 0) {
								for (int i = 0; i < multiSelectNodeInternalNames.length; i++) {
									Row nodeDetailsRow = nodeDetailsDO.getRow("ZiaBot_NodeDetails", new Criteria(Column.getColumn("ZiaBot_NodeDetails", "INTERNAL_NAME"), multiSelectNodeInternalNames[i], Criteria.EQUAL));
									// Numbers continue after the existing nodes. Example: with a
									// difference of 3, default_options_menu_16 and _17 become
									// "Options Menu 19" and "Options Menu 20".
									String newName = "Options Menu " + (i + 1 + multiSelectNodeDifference + oldMultiSelectNodeCount);
									nodeDetailsRow.set("NAME", newName);
									nodeDetailsDO.updateRow(nodeDetailsRow);
								}
							}
							if (actionNodeDifference > 0) {
								for (int i = 0; i < actionNodeInternalNames.length; i++) {
									Row nodeDetailsRow = nodeDetailsDO.getRow("ZiaBot_NodeDetails", new Criteria(Column.getColumn("ZiaBot_NodeDetails", "INTERNAL_NAME"), actionNodeInternalNames[i], Criteria.EQUAL));
									// Example: with a difference of 2, default_action_21 to _23
									// become "Action 23", "Action 24" and "Action 25".
									String newName = "Action " + (i + 1 + actionNodeDifference + oldActionNodeCount);
									nodeDetailsRow.set("NAME", newName);
									nodeDetailsDO.updateRow(nodeDetailsRow);
								}
							}
							// Name changes for both node kinds are written together in one update.
							DataAccessUtil.getInstance().update(nodeDetailsDO);
							logger.log(Level.INFO, "After updating New Names for ZiaBot_NodeDetails table: {0}", nodeDetailsDO);
						}
					}
				}
			}
		}finally {
			MDHThreadLocal.setHelpdeskId(currentHelpDeskId);
		}
	}

	public void handleZiaBotOldButtonNames() throws Exception{
		logger.log(Level.INFO, "Checking to update Zia Bot old button names...");

		// Appends "_old" to every button whose NAME exactly equals the first label, then does the
		// same for the second label. Rows with any other name are untouched, and running it again
		// finds nothing left to change.
		UpdateQueryImpl uq = new UpdateQueryImpl("ZiaBot_ButtonDetails");
		uq.setUpdateColumn("NAME", "I have an issue_old");
		uq.setCriteria(new Criteria(Column.getColumn("ZiaBot_ButtonDetails", "NAME"), "I have an issue", Criteria.EQUAL));
		int rowsAffected = DataAccess.update(uq);
		// The update count is used only to decide whether to log the change.
		if(rowsAffected != 0) {
			logger.log(Level.INFO, "Updated Zia Bot button name from 'I have an issue' to 'I have an issue_old'");
		}

		uq = new UpdateQueryImpl("ZiaBot_ButtonDetails");
		uq.setUpdateColumn("NAME", "Ask for a resource / service_old");
		uq.setCriteria(new Criteria(Column.getColumn("ZiaBot_ButtonDetails", "NAME"), "Ask for a resource / service", Criteria.EQUAL));
		rowsAffected = DataAccess.update(uq);
		if(rowsAffected != 0) {
			logger.log(Level.INFO, "Updated Zia Bot button name from 'Ask for a resource / service' to 'Ask for a resource / service_old'");
		}

		logger.log(Level.INFO, "Checking done");
	}

	public void handlePlatformAIProperties() throws Exception{
		logger.log(Level.INFO, "Updating PlatformAI properties for is_solution_suggestion_curation_enabled and is_template_prediction_enabled");
		Long oldHelpDeskID = MDHThreadLocal.getHelpdesk();
		try {
			// Iterates every helpdesk id, setting the thread-local id before its queries; the
			// original id is restored in finally.
			Set<Long> helpdeskIDs = MDHSettings.getInstance().getAllHelpdeskNames().keySet();
			for(Long helpDeskID : helpdeskIDs){
				MDHThreadLocal.setHelpdeskId(helpDeskID);
				// Only helpdesks with an enabled vendor row receive the new properties.
				Criteria helpdekCriteria = new Criteria(Column.getColumn("PlatformAI_Vendor", "HELPDESKID"), helpDeskID, Criteria.EQUAL);
				Criteria vendorEnabled = new Criteria(Column.getColumn("PlatformAI_Vendor", "IS_ENABLED"), true, Criteria.EQUAL);

				DataObject vendorDObj = com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get("PlatformAI_Vendor",helpdekCriteria.and(vendorEnabled));
				if(!vendorDObj.isEmpty()) {
					// Fetches the helpdesk's existing property rows into a DataObject so the two
					// new rows can be added and written with one update.
					DataObject dObject = com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().get("PlatformAI_Properties", new Criteria(Column.getColumn("PlatformAI_Properties", "HELPDESKID"), helpDeskID, Criteria.EQUAL));
					// Both rows store "false", the value their descriptions tie to showing the
					// privacy message when the feature is enabled.
					Row platformAIRow1 = new Row("PlatformAI_Properties");
					platformAIRow1.set("NAME", "is_solution_suggestion_curation_enabled_once");
					platformAIRow1.set("VALUE", "false");
					platformAIRow1.set("DESCRIPTION", "If this value is false, then at the time of enabling the usecase in integrations page, we will be showing the privacy concern message. This is used for users that had GPT enabled when migrating to 14970");
					platformAIRow1.set("HELPDESKID", helpDeskID);
					dObject.addRow(platformAIRow1);

					Row platformAIRow2 = new Row("PlatformAI_Properties");
					platformAIRow2.set("NAME", "is_template_prediction_enabled_once");
					platformAIRow2.set("VALUE", "false");
					platformAIRow2.set("DESCRIPTION", "If this value is false, then at the time of enabling the usecase in integrations page, we will be showing the privacy concern message. This is used for users that had GPT enabled when migrating to 14970");
					platformAIRow2.set("HELPDESKID", helpDeskID);
					dObject.addRow(platformAIRow2);

					com.adventnet.servicedesk.utils.DataAccessUtil.getInstance().update(dObject);
				}
			}
			logger.log(Level.INFO, "PlatformAI properties updated successfully");
		}
		catch (Exception e){
			// The error is logged without the exception object and then rethrown.
			logger.log(Level.SEVERE, "Exception while PlatformAI properties");
			throw e;
		}
		finally {
			MDHThreadLocal.setHelpdeskId(oldHelpDeskID);
		}
	}

	public void handleZiaPredictionMigration() throws Exception{
		try{

			// copy the enabled flag from AI_Module to Zia_Module_Prediction_Mapping
			UpdateQuery modulepredictionEnableQuery =new UpdateQueryImpl("Zia_Module_Prediction_Mapping");
			// Runs first, while the old module table still exists: each mapping row takes
			// ACTION_ENABLED from the old module whose ACTIONNAME equals the prediction's
			// INTERNALNAME in the same helpdesk.
			modulepredictionEnableQuery.setUpdateColumn("ENABLED",Column.getColumn("AI_Module","ACTION_ENABLED"));
			Join predictionjoin =new Join("Zia_Module_Prediction_Mapping", "ZIA_PREDICTIONS", new String[]{"PREDICTIONID"}, new String[]{"ID"},Join.INNER_JOIN);
			modulepredictionEnableQuery.addJoin(predictionjoin);
			Join oldpredictionjoin = new Join("ZIA_PREDICTIONS", "AI_Module", new String[]{"INTERNALNAME"}, new String[]{"ACTIONNAME"},Join.INNER_JOIN);
			modulepredictionEnableQuery.addJoin(oldpredictionjoin);
			Criteria helpdeskcriteria = new Criteria(Column.getColumn("AI_Module", "HELPDESKID"),Column.getColumn("Zia_Module_Prediction_Mapping", "HELPDESKID"), Criteria.EQUAL);
			modulepredictionEnableQuery.setCriteria(helpdeskcriteria);
			DataAccess.update(modulepredictionEnableQuery);
			
			// Each of the next five updates replaces an old module id with the matching mapping
			// row's ID, using the shared joins added by ziaPredictionJoins.
			UpdateQuery aitrainingjobquery = new UpdateQueryImpl("AI_TrainingJob");
			Join aitrainingjobJoin = new Join("AI_TrainingJob","AI_Module", new String[]{"MODULEID"}, new String[]{"MODULEID"},Join.INNER_JOIN);
			aitrainingjobquery.addJoin(aitrainingjobJoin);
			// ziaPredictionJoins also sets the query criteria, so any extra criteria must be added
			// after it, as the audit history update does.
			ziaPredictionJoins(aitrainingjobquery);
			aitrainingjobquery.setUpdateColumn("MODULEID",Column.getColumn("Zia_Module_Prediction_Mapping", "ID"));
			DataAccess.update(aitrainingjobquery);
			
			UpdateQuery aiaccuracydetailsquery = new UpdateQueryImpl("AI_AccuracyDetails");
			Join aiAccuracydetailsJoin = new Join("AI_AccuracyDetails","AI_Module", new String[]{"MODULEID"}, new String[]{"MODULEID"},Join.INNER_JOIN);
			aiaccuracydetailsquery.addJoin(aiAccuracydetailsJoin);
			ziaPredictionJoins(aiaccuracydetailsquery);
			aiaccuracydetailsquery.setUpdateColumn("MODULEID",Column.getColumn("Zia_Module_Prediction_Mapping", "ID"));
			DataAccess.update(aiaccuracydetailsquery);
			
			UpdateQuery ziacumulativeaccuracyquery = new UpdateQueryImpl("ZIA_CumulativeAccuracy");
			Join ziacumulativeaccuracyJoin = new Join("ZIA_CumulativeAccuracy","AI_Module", new String[]{"MODULEID"}, new String[]{"MODULEID"},Join.INNER_JOIN);
			ziacumulativeaccuracyquery.addJoin(ziacumulativeaccuracyJoin);
			ziaPredictionJoins(ziacumulativeaccuracyquery);
			ziacumulativeaccuracyquery.setUpdateColumn("MODULEID",Column.getColumn("Zia_Module_Prediction_Mapping", "ID"));
			DataAccess.update(ziacumulativeaccuracyquery);
			
			UpdateQuery aiziamodelquery = new UpdateQueryImpl("AI_ZIAModel");
			Join aiziamodelJoin = new Join("AI_ZIAModel","AI_Module", new String[]{"MODULEID"}, new String[]{"MODULEID"},Join.INNER_JOIN);
			aiziamodelquery.addJoin(aiziamodelJoin);
			ziaPredictionJoins(aiziamodelquery);
			aiziamodelquery.setUpdateColumn("MODULEID",Column.getColumn("Zia_Module_Prediction_Mapping", "ID"));
			DataAccess.update(aiziamodelquery);
	
			UpdateQuery ziaparserQuery = new UpdateQueryImpl("ZIA_PARSER");
			Join ziaparserJoin = new Join("ZIA_PARSER","AI_Module", new String[]{"MODULEID"}, new String[]{"MODULEID"},Join.INNER_JOIN);
			ziaparserQuery.addJoin(ziaparserJoin);
			ziaPredictionJoins(ziaparserQuery);
			ziaparserQuery.setUpdateColumn("MODULEID",Column.getColumn("Zia_Module_Prediction_Mapping", "ID"));
			DataAccess.update(ziaparserQuery);
			
			UpdateQuery historyquery = new UpdateQueryImpl("AdminAuditHistory");
			// Audit history points to modules through ENTITYID rather than MODULEID.
			Join historyJoin = new Join("AdminAuditHistory","AI_Module", new String[]{"ENTITYID"}, new String[]{"MODULEID"},Join.INNER_JOIN);
			historyquery.addJoin(historyJoin);
			ziaPredictionJoins(historyquery);
			historyquery.setUpdateColumn("ENTITYID",Column.getColumn("Zia_Module_Prediction_Mapping", "ID"));
			// The criteria set by the shared join helper are read back and ANDed with the entity
			// filter, so only audit rows for the configuration entity are renumbered.
			Criteria ziajoinCriteria=(Criteria) historyquery.getCriteria();
			Criteria historyCriteria = new Criteria(Column.getColumn("AdminAuditHistory", "ENTITY"), "ziaconfigurations", Criteria.EQUAL);
			historyquery.setCriteria(ziajoinCriteria.and(historyCriteria));
			DataAccess.update(historyquery);
			// The old module table is dropped only after every update, because each update joins
			// through it.
			removeAimoduleTable();
			
	}catch(Exception e){
		logger.log(Level.SEVERE, "Exception occurred while handling ziaprediction values updation",e);
		throw e;
	}
  }
	/**
	 * Links an update query from the old module through predictions to mapping rows for the
	 * request entity in the same helpdesk. It replaces any criteria already set, so callers add
	 * their own afterwards.
	 */
	private void ziaPredictionJoins(UpdateQuery query){
		Join j2 = new Join("AI_Module", "ZIA_PREDICTIONS", new String[]{"ACTIONNAME"}, new String[]{"INTERNALNAME"},Join.INNER_JOIN);
		query.addJoin(j2);
		Join j3 = new Join("ZIA_PREDICTIONS", "Zia_Module_Prediction_Mapping", new String[]{"ID"}, new String[]{"PREDICTIONID"},Join.INNER_JOIN);
		query.addJoin(j3);
		Join j4 = new Join("Zia_Module_Prediction_Mapping", "EntityDefinition", new String[]{"MODULEID"}, new String[]{"ENTITY_ID"},Join.INNER_JOIN);
		query.addJoin(j4);
		Criteria requestModuleCriteria = new Criteria(Column.getColumn("EntityDefinition", "API_NAME"), "request", Criteria.EQUAL , false);
		Criteria helpdeskidCriteria=new Criteria(Column.getColumn("Zia_Module_Prediction_Mapping", "HELPDESKID"),Column.getColumn("AI_MODULE", "HELPDESKID"), Criteria.EQUAL);
		// Only mapping rows whose entity API_NAME is "request" are matched, so mappings for other
		// entities are not used as new ids.
		query.setCriteria(requestModuleCriteria.and(helpdeskidCriteria));
	}
	private void removeAimoduleTable() throws Exception{
		try{
			// The table is dropped first; the sequence-state rows are deleted after it.
			DataAccess.dropTable("AI_Module");

			// Removes the id-generator state rows for the dropped table's MODULEID sequence from
			// both sequence-state tables.
			Criteria seqgenstatecondition = new Criteria(Column.getColumn("SeqGenState", "SEQNAME"), "AI_Module.MODULEID", Criteria.EQUAL , false);
			DataAccess.delete(seqgenstatecondition);

			Criteria sdseqgenstatecondition = new Criteria(Column.getColumn("SDSeqGenState", "SEQNAME"), "AI_Module.MODULEID", Criteria.EQUAL , false);
			DataAccess.delete(sdseqgenstatecondition);

		}catch(Exception e){
			// Failure is logged and rethrown, which also stops handleZiaPredictionMigration.
			logger.log(Level.SEVERE,"Table deletion failed for table : AI_MODULE", e);
            throw e;
		}
	}

	public void skipaimoduleDeletion(DataObject dobj) throws Exception{
		logger.log(Level.INFO,"Inside skipping the AI_MODULE and its sub table entries deletion method.");
		// Reads the diff's pending delete actions per table; the cast requires a
		// WritableDataObject, and the returned map is expected to be non-null.
		Map<String, List<ActionInfo>> tableNameVsActionInfo = ((WritableDataObject) dobj).getActionsFor("delete");
		// The old module table and the two parser tables keep their rows because their pending
		// deletes are dropped here.
		List<String> tables = Arrays.asList("AI_Module","ZIA_PARSER","ZIA_PARSER_ACTION");
		for(String table : tables){
			List<ActionInfo> tableActions = tableNameVsActionInfo.get(table);
			if (null != tableActions){
				// Clearing the list empties the actions returned for that table; a table with no
				// pending deletes is skipped.
				tableActions.clear();
			}
		}

	}
}

/*
 * Pre- and post-steps around a database migration, invoked through the DBMigrationPrePostHandler
 * interface. preHandle inspects the source database and stops the JVM with System.exit(0) when
 * setup cannot continue: the server status is 6, a Postgres database is flagged as corrupted, the
 * build number in conf/buildInfo.xml differs from the one stored in GlobalConfig, or foreign-key
 * data is inconsistent. Rows it can clear are then deleted as orphans. postHandle works on the
 * destination connection from DBMigrationUtil, restoring configuration and, for a server
 * migration, taking a file backup. All file paths are built from the static serverPath.
 */
package com.adventnet.servicedesk.tools;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.migration.handler.DBMigrationPrePostHandler;
import com.adventnet.db.migration.util.DBMigrationUtil;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.Query;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.mfw.ConsoleOut;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.PersistenceUtil;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.servicedesk.tools.BackUp;
import com.calvodex.servicedesk.tools.CollationDBMigrationHandler;
import com.calvodex.servicedesk.tools.CreateDestDb;
import com.calvodex.servicedesk.tools.CreateDestDbGUI;
import com.calvodex.servicedesk.tools.MigrationRestoreUtil;
import com.zoho.conf.Configuration;
import com.zoho.framework.utils.FileUtils;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.io.FileInputStream;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;
import javax.xml.parsers.DocumentBuilder;

import org.w3c.dom.Document;

/**
 * Holds no instance state; every check reads the database or the filesystem again on each call.
 */
public class MigrationPrePostHandler implements DBMigrationPrePostHandler {

    private static Logger logger = Logger.getLogger( MigrationPrePostHandler.class.getName() );
    /**
     * Resolved once, when the class loads: server.home is used when set, otherwise app.home. Later
     * System.setProperty calls do not change it.
     */
    private static String serverPath = (Configuration.getString("server.home") != null) ? Configuration.getString("server.home") : Configuration.getString("app.home");
    
    /**
     * The first block's exceptions are logged and swallowed, so a failed status query still lets
     * the build and consistency checks run. Those three calls sit outside the try, so their
     * exceptions propagate to the caller.
     */
    @Override
    public void preHandle() throws Exception {
        try {
            SelectQuery sql=new SelectQueryImpl(new Table("ServerStatus"));
            sql.addSelectColumn(Column.getColumn("ServerStatus","*"));
            DataObject dob=DataAccessUtil.getInstance().get(sql);
            if(dob.containsTable("ServerStatus")) {
               Row row = dob.getFirstRow("ServerStatus");
               // Unboxes the column value; a null or non-Integer value throws, which lands in the
               // catch below and skips the status test.
               int status=(int)row.get("STATUS");
               // Status 6 matches the failed-upgrade case named in the message. Any other status,
               // or a ServerStatus table with no rows, lets preHandle continue.
               if(status==6) {
               		logger.log(Level.SEVERE,"Migration over upgrade failed setup is not possible");
               		ConsoleOut.println("*****************************************************************************************************************");
               		ConsoleOut.println("SEVERE : Migration over upgrade failed setup is not possible");
               		ConsoleOut.println("*****************************************************************************************************************");
               		// The dialog appears only outside console mode and when a display exists; the
               		// console lines above are always printed.
               		if (!CreateDestDb.isConsole && !GraphicsEnvironment.isHeadless()) {
               			JOptionPane.showMessageDialog(null, "Migration over upgrade failed setup is not possible", "Error", JOptionPane.ERROR_MESSAGE);
               		}
                    System.exit(0);
               }
            }

            // The corruption flag is checked only when the active database server is Postgres,
            // compared case-insensitively.
            if( "postgres".equalsIgnoreCase(ConnectionUtil.getActiveDBServer())){
                checkIsDBCorrupted();
            }
        }
        catch(Exception e){
            logger.log(Level.SEVERE,"Exception in DB Migration Pre-handling", e);
        }
        // Deletion of the destination config runs whether or not the checks above failed, as long
        // as the JVM has not exited.
        deleteFile();
        checkSourceBuildCompatibility();
        checkConsistency();
    }

    /**
     * Removes conf/DestDb.conf under serverPath when it is a regular file. File.delete reports
     * failure by returning false, which is ignored, so the catch only sees exceptions such as a
     * SecurityException.
     */
    public static void deleteFile() {
        File destDbConfFile = new File(serverPath+File.separator+"conf"+File.separator+"DestDb.conf");
        if(destDbConfFile.isFile()) {
            try {
                destDbConfFile.delete();
            } catch (Exception ex) {
                ConsoleOut.println( ex.getMessage());
            }
        }
    }

    /**
     * Setup passes only when GlobalConfig holds a BuildNumber/NEW_BUILD_NO row whose PARAMVALUE
     * exactly equals the file's build number. A missing row or a null value leaves isSameBuild
     * false and exits. Comparison is String.equals, so "100" and " 100" count as a mismatch.
     */
    private void checkSourceBuildCompatibility() throws Exception {
    	String buildNumber = getBuildNumber();
    	boolean isSameBuild = false;
    	String buildNum = null;
    	SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("GlobalConfig"));
    	sq.addSelectColumn(Column.getColumn("GlobalConfig", "*"));
    	Criteria c = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "BuildNumber", Criteria.EQUAL);
    	Criteria c2 = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "NEW_BUILD_NO", Criteria.EQUAL);
    	c = c.and(c2);
    	sq.setCriteria(c);
    	// The fetch and getRow both use the combined criteria, so r is the first matching row or
    	// null.
    	DataObject buildNodObj = DataAccessUtil.getInstance().get("GlobalConfig", c);
    	Row r = buildNodObj.getRow("GlobalConfig", c);
    	if (r != null) {
    		buildNum = (String) r.get("PARAMVALUE");
    		if (buildNum != null) {
    			isSameBuild = buildNumber.equals(buildNum);
    			logger.log(Level.FINE , "Build Number in GlobalConfig is {0}. Build Number in BuildInfo.xml is {1}" , new Object[]{buildNum, buildNumber});
    		}
    	}
    	// Unlike the other aborts, the dialog here is shown without a console or headless check.
    	if(!isSameBuild) {
    		JOptionPane.showMessageDialog(null, "Build Number mismatch found between backup buildnumber and database buildnumber", "Error", JOptionPane.ERROR_MESSAGE);
    		logger.log(Level.SEVERE , "Incompatible File Build number : {0} : when compared with Database Build Number : {1} : " , new Object[]{buildNumber, buildNum});
    		ConsoleOut.println("*****************************************************************************************************************");
    		ConsoleOut.println("SEVERE : Build Number mismatch found between backup buildnumber and database buildnumber");
    		ConsoleOut.println("*****************************************************************************************************************");
    		System.exit(0);
    	}
    }
    
    /**
     * Reads BACKUPSCHEDULE/IS_DB_CORRUPTED from GlobalConfig. Only a value of "true", in any case,
     * stops the migration; a missing row, a null or any other value continues.
     */
    private void checkIsDBCorrupted() throws Exception{
        SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("GlobalConfig"));
        sq.addSelectColumn(Column.getColumn("GlobalConfig", "*"));
        Criteria c = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "BACKUPSCHEDULE", Criteria.EQUAL);
        Criteria c2 = new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "IS_DB_CORRUPTED", Criteria.EQUAL);
        c = c.and(c2);
        sq.setCriteria(c);
        DataObject buildNodObj = DataAccessUtil.getInstance().get("GlobalConfig", c);
        Row r = buildNodObj.getRow("GlobalConfig", c);
        if (r != null) {
            String isCorrupted = (String) r.get("PARAMVALUE");
            if("true".equalsIgnoreCase(isCorrupted)) {
                logger.log(Level.SEVERE,"Migration over corrupted PostgresDb is not possible");
                ConsoleOut.println("*****************************************************************************************************************");
                ConsoleOut.println("SEVERE : Migration over corrupted PostgresDb is not possible");
                ConsoleOut.println("*****************************************************************************************************************");
                if (!CreateDestDb.isConsole && !GraphicsEnvironment.isHeadless()) {
                    JOptionPane.showMessageDialog(null, "Migration over corrupted PostgresDb is not possible", "Error", JOptionPane.ERROR_MESSAGE);
                }
                System.exit(0);
            }
        }
    }
            
     /**
      * Parses conf/buildInfo.xml with the document builder from SecurityUtil and returns the
      * number attribute of the first BUILD element. A missing element or attribute gives a null
      * node, which throws NullPointerException to the caller.
      */
     public String getBuildNumber() throws Exception {
   	   String bFile = serverPath + File.separator + "conf" + File.separator +"buildInfo.xml";                 
       DocumentBuilder docBuilder = SecurityUtil.getDocumentBuilder();  
       Document doc = docBuilder.parse(new File(bFile));
       String buildNumber  = doc.getElementsByTagName("BUILD").item(0).getAttributes().getNamedItem("number").getNodeValue();
       return buildNumber; 
     }
     /**
      * Checks both module groups before exiting, so inconsistencies in both are printed. The error
      * code depends on which failed: framework and application gives 1006, framework only 1007,
      * application only 1008. Orphan removal runs only when both groups pass.
      */
     private void checkConsistency() throws Exception {
    	   ConsoleOut.println("************************************************************************************");
           ConsoleOut.println("** CHECKING FOR INCONSISTENCY IN DATABASE, THIS MAY CONSUME SOME TIME PLEASE WAIT **");
           ConsoleOut.println("************************************************************************************");
    	   
    	   String [] frameworkModuleNames = new String [] {"MetaPersistence", "Persistence", "I18n", "Audit", "Authentication", "Authorization", "CustomView", "ClientFramework", "TaskEngine", "ClientComponents"};
           String [] app_ModuleNames = new String [] {"Asset", "CMDB", "Helpdesk", "HelpDeskDynamic", "ServiceDesk_Client"};
    	   // Each call returns false only when an orphan count was non-zero. Query exceptions
    	   // propagate rather than returning false.
    	   Boolean framework = checkDataConsistency(frameworkModuleNames);
    	   Boolean application = checkDataConsistency(app_ModuleNames);
    	   if(!framework) {
    	   	if(!application) {
    	   		ConsoleOut.println("\n\nERRORCODE:1006: Data inconsistency in Framework and Application tables");
    	   	} else {
    	   		ConsoleOut.println("\n\nERRORCODE:1007: Data inconsistency in Framework tables");
    	   	}
    	   	System.exit(0);
    	   } else if(!application){
               ConsoleOut.println("\n\nERRORCODE:1008: Data inconsistency in Application tables");
           	   System.exit(0);
           }
           removeKnownOrphanEntries();  
         ConsoleOut.println("**************************************************************************************");
         ConsoleOut.println("** COMPLETED CHECKING FOR INCONSISTENCY IN DATABASE AND NONE FOUND **");
         ConsoleOut.println("**************************************************************************************");
        }
    
     /**
      * Lists every foreign-key column pair whose referenced table belongs to one of the given
      * modules, using the framework's metadata tables. Ordering by constraint ID keeps the rows of
      * a multi-column key adjacent, and the loop groups them by that ID. For each group,
      * isDataConsistent counts orphan rows unless the key is self-referencing, either table is in
      * the skip list, or the local table is a listed child of the referenced table.
      */
     private Boolean checkDataConsistency(String[] moduleNames) throws Exception {
    	 
    	 List<Integer> moduleIDs = getModuleApplIDs(moduleNames);
    	 
    	 StringBuilder sb = new StringBuilder();
    	 sb.append("select t1.TABLE_NAME as LOCALTABLE, c1.COLUMN_NAME as LOCALCOLUMN, t2.TABLE_NAME AS REFTABLE, c2.COLUMN_NAME AS REFCOLUMN, FKColumnDefinition.FK_CONSTRAINT_ID from FKColumnDefinition ");
    	 sb.append("inner join ColumnDetails c1 on FKColumnDefinition.FK_LOCAL_COL_ID=c1.COLUMN_ID ");
    	 sb.append("inner join ColumnDetails c2 on FKColumnDefinition.FK_REF_COL_ID=c2.COLUMN_ID ");
    	 sb.append("inner join TableDetails as t1 on c1.TABLE_ID=t1.TABLE_ID ");
    	 sb.append("inner join TableDetails t2 on c2.TABLE_ID=t2.TABLE_ID ");
    	 sb.append("inner join FKDefinition on FKColumnDefinition.FK_CONSTRAINT_ID=FKDefinition.FK_CONSTRAINT_ID ");
    	 // The module IDs are inlined as numbers. When no module name matched, the generated list
    	 // is empty, giving IN ().
    	 sb.append(" where FKDefinition.FK_REF_TABLE_ID in (SELECT TABLE_ID FROM TableDetails WHERE APPL_ID IN (");
         for(int index=0; index < moduleIDs.size(); index++) {
             if(index != 0) {
                 sb.append(", ");
             }
             sb.append(moduleIDs.get(index));
         }
         sb.append(")) order by FKColumnDefinition.FK_CONSTRAINT_ID");
    	 boolean isInConsistentData = false;
       String sql = sb.toString();
       logger.log(Level.FINE, "Going to execute the SQL :: [{0}]", sql);
       // skipTables holds lowercase names and the lookups at the comparisons lowercase the table
       // names, so matching ignores case. For example, -Dsdp.skiptable.val="Foo, Bar" adds "foo"
       // and "bar" after trimming.
       ArrayList skipTables = skipTablesForValidation();
   	if(System.getProperty("sdp.skiptable.val")!=null) {
   		String[] ignoreTables = System.getProperty("sdp.skiptable.val").split(",");
		for (String element : ignoreTables) {
			logger.log(Level.INFO, "Ignored Table is  :: [{0}]\n", element);
			skipTables.add(element.toLowerCase().trim());
		}
   	}
      // Maps a referenced (parent) table to a comma-separated list of child tables. The lookup and
      // the split are case-sensitive and untrimmed, so child names must match the metadata exactly
      // and have no spaces.
      Map<String, String> knownTables = getSafeToDeleteTableHashMap();
      logger.log(Level.INFO, " tables skipped for data inconsistency checks are {0}", skipTables);
       Connection conn = null;
       Statement stmt = null;
       ResultSet rs = null;
       try {
           conn = RelationalAPI.getInstance().getConnection();
           stmt = conn.createStatement();
           rs = stmt.executeQuery(sql);
           List<String> localColumName = new ArrayList<>();
           List<String> refColumnName = new ArrayList<>();
           // The first row opens the first group; an empty result skips all checks and the method
           // returns true.
           if(rs.next()) {
               String localTableName = rs.getString(1);  
               localColumName.add(rs.getString(2));  
               String refTableName = rs.getString(3);    
               refColumnName.add(rs.getString(4));
               long constraintid = rs.getLong(5);
               
        	   // A row with the same constraint ID extends the current group. A new ID first
        	   // evaluates the finished group, then starts a new one. For rows (A,x,B,y,7),
        	   // (A,z,B,w,7), (C,p,B,q,9), group 7 is checked with columns [x,z] against [y,w]
        	   // when the row for 9 arrives.
        	   while(rs.next()) {
        		   if(constraintid == rs.getLong(5)) {
        			   localColumName.add(rs.getString(2));
                       refColumnName.add(rs.getString(4));
        			   continue;
        		   }
    				if ((!localTableName.equals(refTableName)) && (!skipTables.contains(localTableName.toLowerCase())) && (!skipTables.contains(refTableName.toLowerCase()))) {
    					String childTablesList = knownTables.get(refTableName);
    					if (!(childTablesList != null && Arrays.asList(childTablesList.split(",")).contains(localTableName))) {
    						Integer numberOfOrphanEntries = isDataConsistent(localTableName, localColumName.toArray(new String[0]), refTableName, refColumnName.toArray(new String[0]));
    						// isDataConsistent returns -1 when its query fails, which is non-zero,
    						// so an error is also reported as an inconsistency.
    						if (numberOfOrphanEntries != 0) {
    							// Only the first column of a composite key is named in the
    							// message.
    							logger.log(Level.SEVERE, "{0}.{1} has some data which is not available in {2}.{3}, COUNT: {4}", new Object[] { localTableName, localColumName.get(0), refTableName, refColumnName.get(0), numberOfOrphanEntries });
    							ConsoleOut.println("Data Inconsistency Found : " + localTableName + "." + localColumName.get(0) + " has some data which is not available in " + refTableName + "." + refColumnName.get(0) + ", COUNT: " + numberOfOrphanEntries);
    							isInConsistentData = true;
    						}
    					}
    				}
    			   localColumName = new ArrayList<>();
    			   refColumnName = new ArrayList<>();
    			     localTableName = rs.getString(1);  
                     localColumName.add(rs.getString(2));  
                     refTableName = rs.getString(3);    
                     refColumnName.add(rs.getString(4));
                     constraintid = rs.getLong(5);
    		   
    		   
    		   }
    		   
			// Evaluates the last group, which the loop leaves unchecked because no following row
			// with a different ID arrives.
			if ((!localTableName.equals(refTableName)) && (!skipTables.contains(localTableName.toLowerCase())) && (!skipTables.contains(refTableName.toLowerCase()))) {
				String childTablesList = knownTables.get(refTableName);
				if (!(childTablesList != null && Arrays.asList(childTablesList.split(",")).contains(localTableName))) {
					Integer numberOfOrphanEntries = isDataConsistent(localTableName, localColumName.toArray(new String[0]), refTableName, refColumnName.toArray(new String[0]));
					if (numberOfOrphanEntries != 0) {
						logger.log(Level.SEVERE, "{0}.{1} has some data which is not available in {2}.{3}, COUNT: {4}", new Object[] { localTableName, localColumName.get(0), refTableName, refColumnName.get(0), numberOfOrphanEntries });
						ConsoleOut.println("Data Inconsistency Found : " + localTableName + "." + localColumName.get(0) + " has some data which is not available in " + refTableName + "." + refColumnName.get(0) + ", COUNT: " + numberOfOrphanEntries);
						isInConsistentData = true;
					}
				}
			}

    		   
               // Returns false only after all groups are checked, so every inconsistent key is
               // printed first.
               if(isInConsistentData){
                   ConsoleOut.println("DBMigration is aborted as this may create some issues during data restoration");
                   logger.log(Level.INFO,"DBMigration aborted due to data inconsistency.  This may create issues during restoration, so aborting now");
                   return false;
               }
           }
       } finally {
           // Closed in reverse order of opening. Each safeClose ignores nulls and logs its own
           // failure, so a failed close does not prevent the later ones.
           safeClose(rs);
           safeClose(stmt);
           safeClose(conn);
       }
       return true;
   }
     
     /**
      * Maps module names to APPL_ID values from SB_Applications. Names with no row are silently
      * dropped, and the result order follows the database.
      */
     private List<Integer> getModuleApplIDs(String [] moduleNames) throws Exception {
    	 List<Integer> appModuleIDs = new ArrayList<>();
    	 String sql = "SELECT APPL_ID FROM SB_Applications WHERE APPL_NAME IN (" + getModuleNamesStr(moduleNames) + ")";
    	 Connection conn = null;
         Statement stmt = null;
         ResultSet rs = null;
         try {
             conn = RelationalAPI.getInstance().getConnection();
             stmt = conn.createStatement();
             logger.log(Level.FINE, "Going to execute the SQL :: [{0}]", sql);
             rs = stmt.executeQuery(sql);
             while(rs.next()) {
            	 appModuleIDs.add(rs.getInt(1));
             }
         } finally {
             safeClose(rs);
             safeClose(stmt);
             safeClose(conn);
         }
    	 
    	 return appModuleIDs;
     }
     
     /**
      * Wraps each name in single quotes and joins them with ", ". For example, {"Asset","CMDB"}
      * gives 'Asset', 'CMDB'; an empty array gives an empty string.
      */
     private String getModuleNamesStr(String [] s) {
    	 StringBuilder sb = new StringBuilder();
    	 for(String str : s) {
    		 if(sb.length() > 0) {
    			 sb.append(", ");
    		 }
    		 sb.append("'");
    		 sb.append(str);
    		 sb.append("'");
    	 }
    	return sb.toString();
     }

     /**
      * Ignores null and logs close failures instead of throwing, so cleanup in finally blocks
      * always reaches the next resource.
      */
     protected void safeClose(Connection c) {
         try {
             if (c != null) {
                 c.close();
             }
         } catch (Exception e) {
             logger.log(Level.SEVERE, "Exception while closing the Connection", e);
         }
     }

     protected void safeClose(Statement s) {
         try {
             if (s != null) {
                 s.close();
             }
         } catch (Exception e) {
             logger.log(Level.SEVERE, "Exception while closing the Statement", e);
         }
     }
     private void safeClose(ResultSet r) {
         try {
             if (r != null) {
                 r.close();
             }
         } catch (Exception e) {
             logger.log(Level.SEVERE, "Exception while closing the Result Set", e);
         }
     }

    /**
     * Left-joins the local table to the referenced table on all column pairs. It counts local rows
     * whose first local column is non-null but whose first referenced column comes back null,
     * meaning no parent row matched. The SQL text is produced by RelationalAPI for the active
     * database. It returns that count, or -1 when no row comes back or any exception occurs.
     */
    private Integer isDataConsistent(String localTableName, String[] localColumnName, String refTableName, String[] refColumnName){
        Connection conn = null;
        Statement stmt = null;
        ResultSet rs = null;
        try {
            conn = RelationalAPI.getInstance().getConnection();
            stmt = conn.createStatement();
            SelectQuery query = new SelectQueryImpl(Table.getTable(localTableName));
            query.addSelectColumn(Column.getColumn(localTableName, localColumnName[0]).count());
            Join join = new Join(localTableName, refTableName, localColumnName, refColumnName, Join.LEFT_JOIN);
            Criteria criteria = null;
            Criteria cr = new Criteria(Column.getColumn(refTableName, refColumnName[0]), null, Criteria.EQUAL);
            cr = cr.and(new Criteria(Column.getColumn(localTableName, localColumnName[0]), null, Criteria.NOT_EQUAL));
            query.addJoin(join);
            query.setCriteria(cr);
            String sql = RelationalAPI.getInstance().getSelectSQL((Query) query);
            rs = stmt.executeQuery(sql);
            if(rs.next()) {
                return rs.getInt(1);
            }
            return -1;
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Exception while checking the DB Consistency", e);
            return -1;
        } finally {
            safeClose(rs);
            safeClose(stmt);
            safeClose(conn);
        }
    }
    
    /**
     * Names are lowercased to match the lowercase lookups in checkDataConsistency. A new list is
     * built on each call, so the system-property additions made by one caller do not carry into
     * the next.
     */
    public ArrayList skipTablesForValidation() {
    	   ArrayList tableList = new ArrayList();
    	   tableList.add("MsSQLErrorCode".toLowerCase());
    	   tableList.add("Expression".toLowerCase());
    	   tableList.add("MySQLErrorCode".toLowerCase());
    	   tableList.add("OracleErrorCode".toLowerCase());
    	   tableList.add("PgSQLErrorCode".toLowerCase());
    	   tableList.add("AdventNetErrorCode".toLowerCase());
    	   tableList.add("UserDeptHistoryDetails".toLowerCase());
    	   tableList.add("PortalTechnicians".toLowerCase());
    	   return tableList;
    }
    /**
     * Reads conf/sdp_dbmigration_cleanup.properties on every call. It takes three key-list
     * properties, each a comma-separated list of parent table names, and maps each parent to the
     * value of its own property, a child-table list. A missing key-list property throws
     * NullPointerException on split. A parent without its own property maps to null. A parent
     * named in several lists keeps the last value read. When the file is absent, an empty map is
     * returned after the console message.
     */
    private Map<String, String> getSafeToDeleteTableHashMap() throws Exception{
        Map<String, String> knownTables = new HashMap();
                File f = new File(serverPath + File.separator + "conf" + File.separator + "sdp_dbmigration_cleanup.properties");
                if(f.exists()) {
                    FileInputStream fis = new FileInputStream(f);
                    try {
                        Properties prop = new Properties();
                        prop.load(fis);

                        String [] assetModuleTableKeyList = (prop.getProperty("asset.module.parent.table.keys")).split(",");
                        String [] requestModuleTableKeyList = (prop.getProperty("request.module.parent.table.keys")).split(",");
                        String [] otherModuleTableKeyList = (prop.getProperty("other.module.parent.table.keys")).split(",");

                        for(int i=0; i< assetModuleTableKeyList.length; i++) {
                            String parentTable = assetModuleTableKeyList[i];
                            String childTables =  prop.getProperty(parentTable);
                            knownTables.put(parentTable, childTables);
                        }
                         for(int i=0; i< requestModuleTableKeyList.length; i++) {
                            String parentTable = requestModuleTableKeyList[i];
                            String childTables =  prop.getProperty(parentTable);
                            knownTables.put(parentTable, childTables);
                        }
                        for(int i=0; i< otherModuleTableKeyList.length; i++) {
                            String parentTable = otherModuleTableKeyList[i];
                            String childTables =  prop.getProperty(parentTable);
                            knownTables.put(parentTable, childTables);
                        }
                    }
                    finally {
                        // Closed in finally so the stream is released even when loading or
                        // splitting throws.
                        fis.close();
                    }
                } else {
                    ConsoleOut.println("File not found: sdp_dbmigration_cleanup.properties, Proceeding without orphan entry cleaning up process");
                }
        return knownTables;
    }
    
     /**
      * Collects every child table named in the cleanup properties, plus the tables in
      * sdp.skiptable.val. For each foreign key those tables hold as child (slave) side, it calls
      * PersistenceUtil.removeOrphanRows. A parent mapped to null in the properties makes the split
      * below throw NullPointerException. A table named more than once is processed once per
      * occurrence.
      */
     private void removeKnownOrphanEntries() throws Exception {
    	 Map<String, String> SafeToDeleteTables = getSafeToDeleteTableHashMap();
    	 List knownTables = new ArrayList();
    	 for(String childTables : SafeToDeleteTables.values()) {
    		 String tableArray[] = childTables.split( "," );
    		 for(int i=0; i< tableArray.length; i++) {
    			 knownTables.add(tableArray[i]);
    		 }
    	 }
    	 // Unlike the skip handling in checkDataConsistency, entries here are trimmed, blank
    	 // entries are skipped, and each name must exist in the metadata or the method throws
    	 // before deleting anything.
    	 String additionalTables=System.getProperty("sdp.skiptable.val");
         if(additionalTables != null) {
        	 String strArray[] = additionalTables.split( "," );
        	 for(int i=0; i< strArray.length; i++) {
        		 String tableName = strArray[i].trim();
        		 if(tableName.isEmpty()) {
        			 continue;
        		 }
        		 TableDefinition td = MetaDataUtil.getTableDefinitionByName(tableName);
        		 if(td == null) {
        			 throw new Exception("Given table name in sdp.skiptable.val is invalid: " + tableName);
        		 } else {
        			 knownTables.add(strArray[i].trim());
        		 }
        	 }
         }
         // Server paths used while running in standalone mode
         System.setProperty("server.dir", serverPath + File.separator);
         // Standalone mode is switched on before any rows are deleted.
         com.adventnet.servicedesk.server.utils.SDDataManager.setStandAlone(true);
         System.setProperty("server.home", serverPath + File.separator);         
         // Child tables from the properties file that are missing from the metadata are only
         // logged at FINE and skipped, unlike sdp.skiptable.val names.
         for(int i=0; i < knownTables.size(); i++) {            
            String tableName = (String)knownTables.get(i);
            TableDefinition td = MetaDataUtil.getTableDefinitionByName(tableName);
            if(td == null) {
                 logger.log(Level.FINE, "Tablename not present in servicedeskplus {0}", tableName);
            } else {
                List fks = td.getForeignKeyList();
                if(fks != null) {
                    Iterator fkIterator = fks.iterator();
                    while( fkIterator.hasNext()) {
                        ForeignKeyDefinition fkd = (ForeignKeyDefinition)fkIterator.next();
                        String childTableName = fkd.getSlaveTableName();
                        String parentTableName = fkd.getMasterTableName();
                        // Self-referencing keys are skipped here too, matching the consistency
                        // check.
                        if(! parentTableName.equals(childTableName)) {
                        	// Returns the number of rows removed; only a non-zero count is logged.
                        	int noOfRowGotdeleted = PersistenceUtil.removeOrphanRows(fkd);
	                        if(noOfRowGotdeleted != 0) {
	                             logger.log(Level.SEVERE,"{0} has some Data that are not present in {1}. Number of Entries found and deleted={2}",
	                               new Object[]{childTableName, parentTableName, noOfRowGotdeleted});
	                         }
                        }
                    }
                }
            }
         }
    }
 
     /**
      * Runs after the data copy. Any value of the handleColTables property, even empty, triggers
      * collation-duplicate handling first. The MigrationRestoreUtil flags are set before the
      * restore calls. Those calls receive the destination connection from DBMigrationUtil, and the
      * report-function update also gets the source database type.
      */
     @Override
    public void postHandle() throws Exception {

         //Handling Data for tables with collation duplicates
         String handleCollationDuplicates=System.getProperty("handleColTables");
         if(handleCollationDuplicates!=null){
             CollationDBMigrationHandler.handleCollationDuplicates();
         }
            MigrationRestoreUtil.isdbMigration = true;
            MigrationRestoreUtil.isProduction = CreateDestDbGUI.isProduction;
            MigrationRestoreUtil.updateReportFunctionsStatus(DBMigrationUtil.getSrcDBType().toString(), DBMigrationUtil.getDestConnection());
            MigrationRestoreUtil.restoreRoUserConfiguration(DBMigrationUtil.getDestConnection());
            MigrationRestoreUtil.disableFOS(DBMigrationUtil.getDestConnection());
            
            // Index creation runs only when the destination type's string form is exactly "MSSQL".
            if("MSSQL".equals(DBMigrationUtil.getDestDBType().toString())){
                        MigrationRestoreUtil.createMssqlIndex(DBMigrationUtil.getDestConnection());
            }
            // For non-production setups, mail server settings are removed from the destination.
            if(!CreateDestDbGUI.isProduction) {
                MigrationRestoreUtil.removeMailServerSettings(DBMigrationUtil.getDestConnection());                
            }
            // The canonical path resolves relative segments, so the backup folder lands at one
            // absolute location under the root directory.
            String rootDirPath = new File(com.adventnet.servicedesk.server.utils.SDDataManager.getInstance().getRootDir()).getCanonicalPath(); 
                String fileAttachmentFolder = rootDirPath + File.separator + "dbMigrationFileBackup";
                // The file backup is taken only for a server migration. The trust-store cleanup
                // inside it also applies only to non-production setups.
                if(CreateDestDbGUI.isServerMigration) {
                        if(!CreateDestDbGUI.isProduction) {
                            MigrationRestoreUtil.removeCustomTrustStoreDBEntriesForTestSetup(DBMigrationUtil.getDestConnection());
                        }
                        // An existing backup folder is deleted first, so the new archive is
                        // written into an empty, freshly created folder.
                        if(new File(fileAttachmentFolder).exists()) {
                        FileUtils.deleteDir(fileAttachmentFolder);
                        }
                        String fileBackupName = "dbMigrationFileBackup.ezip";
                        try {
                            new File(fileAttachmentFolder).mkdirs(); // No I18n
                            BackUp.getInstance().dbMigrationFileBackup(fileAttachmentFolder,fileBackupName);
                        } catch(Exception e) {
                            logger.log(Level.SEVERE, "Exception while taking DB Migration File Backup. Hence deleting the dbMigrationFileBackup Folder", e);
                            FileUtils.deleteDir(fileAttachmentFolder);
                        }        
                    }
         }    
}

package com.adventnet.persistence;

import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.ds.query.AlterOperation;
import com.adventnet.ds.query.AlterTableQuery;
import com.adventnet.persistence.migration.DefaultDDChangeListener;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.updatemgr.util.CommonMigrationUtil;
import com.calvodex.servicedesk.updatemgr.util.SDMigrationUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SDPDDChangeListener extends DefaultDDChangeListener {

    private static final String CLASS_NAME = SDPDDChangeListener.class.getName();
    private static Logger logger = Logger.getLogger(CLASS_NAME);
    private SDMigrationUtil sdMigrationUtil = null;
    public static ArrayList<AlterTableQuery> pendingAlterTableList = new ArrayList<>();
    public static List<TableDefinition> pendingDropTableList = new ArrayList<>();

    private static String activeDBServerName = "postgres";
    Integer oldBuildNumber = null;

    /**
     * Initializes the SDPDDChangeListener
     * @throws Exception General Exception
     */
    public SDPDDChangeListener() throws Exception {
        logger.log(Level.INFO, " Inside SDPDDChangeListener.");

        this.sdMigrationUtil = SDMigrationUtil.getInstance();
        activeDBServerName = CommonMigrationUtil.getActiveDBServer();
        oldBuildNumber = sdMigrationUtil.getOldBuildNumber();


        if (SDMigrationUtil.isMSPOrSCP) {
            oldBuildNumber = SDMigrationUtil.getRespectiveSDPVersion(oldBuildNumber);
        }

        logger.log(Level.INFO, "DataBase Server Name : ------------------------IMPORTANT------------------------> {0}", activeDBServerName);

    }

    /**
     * Overriden function of DefaultDDChangeListener: preInvokeForAlterTable
     * @param alterTableQuery :ds object to alter table schema
     * @return Boolean :true or false whether the pre-invoke is successful or not
     * @throws Exception General Exception
     */
    @Override
    public boolean preInvokeForAlterTable(AlterTableQuery alterTableQuery) throws Exception {
        String tableName = alterTableQuery.getTableName();
        AlterOperation alterOp              = (AlterOperation)alterTableQuery.getAlterOperations().get(0);
        int operation                       = alterOp.getOperationType();

        logger.log(Level.INFO, "PreInvokeForAlterTable  :  Table Name ----> {0}", tableName);
        logger.log(Level.INFO, "PreInvokeForAlterTable  :  HelpdeskId ----> {0}", MDHThreadLocal.getHelpdesk());
        logger.log(Level.INFO, "PreInvokeForAlterTable  :  Operation  ----> {0}", operation);

        if (operation == 6) {
            logger.log(Level.INFO, "Pre invoke modify operation called");
            ForeignKeyDefinition fk = (ForeignKeyDefinition)alterOp.getAlterObject();
            String columNameString = (String)fk.childColumnNames().get(0);
            logger.log(Level.INFO, "Operation -----> add foreign key");
            logger.log(Level.INFO, "Column Name -----> : {0} ", columNameString);
            logger.log(Level.INFO, "Pre Invoke For Add Foreign Key : {0} finished here", tableName);
            if ("WorkOrderToDescription".equals(tableName) && "ATTACHMENTID".equals(columNameString)) {
                pendingAlterTableList.add(alterTableQuery);
                return false;
            } else if ("RequestNotificationToDesc".equals(tableName) && "ATTACHMENTID".equals(columNameString)) {
                pendingAlterTableList.add(alterTableQuery);
                return false;
            } else if ("RequestResolution".equals(tableName) && "ATTACHMENTID".equals(columNameString)) {
                pendingAlterTableList.add(alterTableQuery);
                return false;
            } else if ("Notify_WorkOrder".equals(tableName) && "RECOMMEND_TEMPLATEID".equals(columNameString)) {
                pendingAlterTableList.add(alterTableQuery);
                return false;
            }else if(tableName.equalsIgnoreCase("AI_TrainingJob") || tableName.equalsIgnoreCase("AI_ZIAModel")|| tableName.equalsIgnoreCase("ZIA_CumulativeAccuracy") || tableName.equalsIgnoreCase("AI_AccuracyDetails") || tableName.equalsIgnoreCase("ZIA_PARSER")) {
                logger.log(Level.INFO,"TableAliases - {0}",tableName);
                pendingAlterTableList.add(alterTableQuery);
                return false;
            }
        }
        return super.preInvokeForAlterTable(alterTableQuery);
    }

    /**
     * Overriden function of DefaultDDChangeListener: postInvokeForAlterTable
     * @param alterTableQuery :ds object to alter table schema
     * @throws Exception General Exception
     */
    @Override
    public void postInvokeForAlterTable(AlterTableQuery alterTableQuery) throws Exception {
        AlterOperation alterOp              = (AlterOperation)alterTableQuery.getAlterOperations().get(0);
        int operation                       = alterOp.getOperationType();

        String tableName = alterTableQuery.getTableName();
        super.postInvokeForAlterTable(alterTableQuery);
        logger.log(Level.INFO, "Post Invoke For Alter Table : {0} finished here", tableName);
    }

    /**
     * Overriden function of DefaultDDChangeListener: preInvokeForCreateTable
     * @param tableDefinition :ds object to add new table
     * @return Boolean :true or false whether the pre-invoke is successful or not
     * @throws Exception General Exception
     */
    @Override
    public boolean preInvokeForCreateTable(TableDefinition tableDefinition) throws Exception {
        logger.log(Level.INFO, "Pre Invoke For Create Table {0}" , tableDefinition);

        logger.log(Level.INFO, "PreInvokeForCreateTable  :  Table Name for create table ----> {0}", tableDefinition.getTableName());
        logger.log(Level.INFO, "preInvokeForCreateTable  :  HelpdeskId            ----> {0}", MDHThreadLocal.getHelpdesk());
        return super.preInvokeForCreateTable(tableDefinition);
    }

    /**
     * Overriden function of DefaultDDChangeListener: preInvokeForDropTable
     * @param tableDefinition :ds object to drop table
     * @return Boolean :true or false whether the pre-invoke is successful or not
     * @throws Exception General Exception
     */
    @Override
    public boolean preInvokeForDropTable(TableDefinition tableDefinition) throws Exception {
        String tableName = tableDefinition.getTableName();
        logger.log(Level.INFO, "PreInvokeForDropTable  : Table Name for drop table ----> "+tableName);
        logger.log(Level.INFO, "PreInvokeForDropTable  : HelpdeskId                ----> "+MDHThreadLocal.getHelpdesk());
        if (tableName.equalsIgnoreCase("AI_Module")) {
            logger.log(Level.INFO,"TableAliases - {0}",tableName);
            return false;
        }
        return super.preInvokeForDropTable(tableDefinition);
    }

    /**
     * Overriden function of DefaultDDChangeListener: postInvokeForCreateTable
     * @param tableDefinition :ds object to add a new table
     * @throws Exception General Exception
     */
    @Override
    public void postInvokeForCreateTable(TableDefinition tableDefinition) throws Exception {

        logger.log(Level.INFO, "\nPost Invoke For Create Table {0}",  tableDefinition);

        Long helpdeskID = MDHThreadLocal.getHelpdesk();
        if (helpdeskID != null) {
            sdMigrationUtil.addDyanmicTableEntry(tableDefinition.getModuleName(), tableDefinition.getTableName(), helpdeskID);
        }

        super.postInvokeForCreateTable(tableDefinition);
    }

    /**
     * Overriden function of DefaultDDChangeListener: postInvokeForDropTable
     * @param tableDefinition :ds object to drop an existing table
     * @throws Exception General Exception
     */
    @Override
    public void postInvokeForDropTable(TableDefinition tableDefinition) throws Exception {

        Long helpdeskID = MDHThreadLocal.getHelpdesk();
        if (helpdeskID != null) {
            sdMigrationUtil.deleteDynamicTableEntry(tableDefinition.getTableName(), helpdeskID);
        }
        super.postInvokeForDropTable(tableDefinition);
    }

    /**
     * Overriden function of DefaultDDChangeListener: handleExceptionForAlterTable
     * @param alterTableQuery :ds object to handle exception of the alter table schema
     * @param e :The exception object to be handled in alter table
     * @throws Exception General Exception
     */
    @Override
    public void handleExceptionForAlterTable (AlterTableQuery alterTableQuery, Exception e) throws Exception {
        super.handleExceptionForAlterTable( alterTableQuery, e);
    }

    /**
     * Overriden function of DefaultDDChangeListener: handleExceptionForCreateTable
     * @param tabDef :ds object to handle exception of the add new table option
     * @param e :The exception object to be handled in add new table option
     * @throws Exception General Exception
     */
    @Override
    public void handleExceptionForCreateTable (TableDefinition tabDef, Exception e) throws Exception {
        super.handleExceptionForCreateTable(tabDef, e);
    }

    /**
     * Overriden function of DefaultDDChangeListener: handleExceptionForDropTable
     * @param tabDef :ds object to handle exception of the drop table option
     * @param e :The exception object to be handled in drop table option
     * @throws Exception General Exception
     */
    @Override
    public void handleExceptionForDropTable (TableDefinition tabDef, Exception e) throws Exception {
        super.handleExceptionForDropTable(tabDef, e);
    }

}

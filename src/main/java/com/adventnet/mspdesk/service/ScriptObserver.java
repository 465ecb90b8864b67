/*
 * Maps database tables, per module, to script commands read from conf/ScriptObserver.xml under the
 * server.home directory. For each published persistence operation, it queues one external-action
 * job per affected entity ID. The constructor loads the XML once into two parallel maps, keyed
 * first by module and then by table: one holds the command, the other the column that supplies
 * entity IDs. publish checks every changed table against every module to check. For each mapped
 * pair it collects IDs from the operation's DataObject, from both current and deleted rows, and
 * hands each ID to the job queue as a SCRIPT job.
 */
package com.adventnet.mspdesk.service;

import com.adventnet.iam.security.SecurityUtil;
import com.adventnet.persistence.ActionInfo;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.OperationInfo;
import com.adventnet.persistence.Row;
import com.calvodex.jobscheduler.JobExecutorEnum;
import com.calvodex.jobscheduler.JobInput;
import com.calvodex.jobscheduler.JobInputObjectStore;
import com.calvodex.jobscheduler.JobQueue;
import com.calvodex.servicedesk.service.Observer;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ScriptObserver implements Observer {

	private static final String CLASS_NAME = ScriptObserver.class.getName();
	private static Logger logger = Logger.getLogger(CLASS_NAME);
	
	/**
	 * Set by getRootElement during construction; loadXml works from its own local copy of the
	 * returned element.
	 */
	private Element rootElement = null;
	private HashSet<String> modules = null;
	
	/**
	 * Holds module -> (table -> command). It is filled together with tableVsId, so both maps
	 * always hold the same module and table keys.
	 */
	private HashMap<String, HashMap<String, String>> tableVsCommand = null;
	/**
	 * Holds module -> (table -> name of the column whose Long value is sent as the entity ID).
	 */
	private HashMap<String, HashMap<String, String>> tableVsId = null;
	
	public ScriptObserver(HashSet<String> modules) throws Exception {
		this.modules = modules;
		// The XML is parsed in the constructor, so a missing or malformed file makes construction
		// throw and no observer is created.
		this.loadXml();
	}

	private Element getRootElement() throws Exception {
		FileInputStream fileInputStream = null;
		DocumentBuilder documentBuilder;
		try {
			StringBuffer path = new StringBuffer(System.getProperty("server.home"));
			path.append(File.separator).append("conf").append(File.separator) .append("ScriptObserver.xml");
			fileInputStream = new FileInputStream(path.toString());
			documentBuilder = SecurityUtil.createDocumentBuilder(false, false, null);
			Document document = documentBuilder.parse(fileInputStream);
			rootElement = document.getDocumentElement();
		} 
		finally {
			// The stream is null only if opening the file failed, in which case there is nothing
			// to close; otherwise it is closed whether or not parsing succeeds.
			if (fileInputStream != null) {
				fileInputStream.close();
			}
		}
		return rootElement;
	}
	
	private void loadXml() throws Exception {
		logger.log(Level.INFO, "Loading ScriptObserver.xml");
		
		tableVsCommand = new HashMap<String, HashMap<String, String>>();
		tableVsId = new HashMap<String, HashMap<String, String>>();
		
		Element rootElement = this.getRootElement();
		NodeList scripts = rootElement.getElementsByTagName("Script");
		
		if (scripts.getLength() > 0) {
			for (int i = 0; i < scripts.getLength(); i++) {
				Element element = (Element) scripts.item(i);
				String table = element.getAttribute("table");
				String command = element.getAttribute("command");
				String outputId = element.getAttribute("output");
				String module = element.getAttribute("module");
				
				// Groups entries by module. For example, a Script element with module M, table T,
				// command C and output ID yields tableVsCommand {M:{T:C}} and tableVsId
				// {M:{T:ID}}. A later Script with the same module and table overwrites both
				// values.
				HashMap tableMap = tableVsCommand.computeIfAbsent(module, m -> new HashMap<String, String>());
				tableMap.put(table, command);
				
				tableMap = tableVsId.computeIfAbsent(module, m -> new HashMap<String, String>());
				tableMap.put(table, outputId);
			}
		}
	}

	public HashSet<String> getModules() {
		return this.modules;
	}
	
	/**
	 * Builds the table list for operations that carry no original table names. It takes each
	 * pending operation's table name from the DataObject, keeps first-seen order and uses tableSet
	 * to drop duplicates.
	 */
	private ArrayList<String> getTableListForDelete(DataObject dObj) throws DataAccessException, Exception {
		HashSet<String> tableSet = new HashSet<>();
		ArrayList<String> tableList = new ArrayList<>();
		
		String tableName = null;

		ArrayList<ActionInfo> actionInfoList = (ArrayList) dObj.getOperations();
		for (int j=0; j<actionInfoList.size(); j++) {
			ActionInfo actionInfo = actionInfoList.get(j);
			tableName = actionInfo.getValue().getTableName();
			if (!tableSet.contains(tableName)) {
				tableSet.add(tableName);
				tableList.add(tableName);
			}
		}
		return tableList;
	}
	
	@Override
	public void publish(OperationInfo operationInfo, LinkedHashSet<String> modulesToCheck, boolean isModuleCreateDeleteOperation) throws DataAccessException, Exception {
	
		logger.log(Level.FINE, "dObj in Observer = {0}", new Object[]{operationInfo.getDataObject()}); //No I18N
		
		// When the operation gives no original table names, the table list is rebuilt from the
		// DataObject's operations instead.
		ArrayList<String> tables = (ArrayList) operationInfo.getOrigTableNames();
		
		if (tables == null) {
			tables = this.getTableListForDelete(operationInfo.getDataObject());
		}
		
		Iterator<String> tablesIterator = tables.iterator();
		
		// Nested loops test each table against each module, so a table mapped under two modules in
		// modulesToCheck queues its jobs once per module.
		while(tablesIterator.hasNext()) {
			String tableName = tablesIterator.next();
			Iterator<String> modulesIterator = modulesToCheck.iterator();
			while (modulesIterator.hasNext()) {
				String moduleName = modulesIterator.next();
				
				if (tableVsCommand.get(moduleName) != null && tableVsCommand.get(moduleName).containsKey(tableName)) {
						
						String command = tableVsCommand.get(moduleName).get(tableName);
						DataObject dObj = operationInfo.getDataObject();
						// tableVsId needs no null check here, because loadXml adds each module key
						// to both maps together.
						String entity_column = tableVsId.get(moduleName).get(tableName);
						Long[] entityID = this.getEntityIDs(dObj, tableName, entity_column);
						
						
						// Queues one job per entity ID, so an empty array queues nothing. command
						// becomes executorClass, and the ID is sent both as ENTITY_ID and inside
						// data.
						for (Long id : entityID) {
								JSONObject jobInputJson = new JSONObject();
								jobInputJson.put("ENTITY_ID", id);
								jobInputJson.put("invokeClass", "com.calvodex.servicedesk.actionplugin.SDPScriptExecutor");
								jobInputJson.put("executorClass", command);
								
								jobInputJson.put("actionName", "ScriptObserver");			//No I18N
								jobInputJson.put("EXECUTOR_MODULE", "ScriptObserver");
								jobInputJson.put("EXECUTORTYPE", "SCRIPT");						//NO I18N
								jobInputJson.put("is_empty_crit", "true");
								
								JSONObject data = new JSONObject();
								data.put("id", id);
								jobInputJson.put("data", data);
								
								// An exception here propagates out of publish, so any IDs and
								// tables after it are not processed.
								JobQueue.addOneTimeJobToQueue(new JobInput(jobInputJson), new JobInputObjectStore(), JobExecutorEnum.EXTERNAL_ACTION_JOB);
						}
						
				}
			}
		}
		
	}
		
	/**
	 * Reads entity_column from every current row of tableName first, then from every row marked
	 * deleted, so both kinds of change yield IDs. Each value is cast to Long, so the column must
	 * hold Long values.
	 */
	private Long[] getEntityIDs(DataObject dObj, String tableName, String entity_column) throws Exception {
		ArrayList<Long> entityIDs = new ArrayList<Long>();
		Iterator<Row> iterator = dObj.getRows(tableName);
		Row row = null;
		
		while(iterator.hasNext()) {
			row = iterator.next();
			entityIDs.add((Long) row.get(entity_column));
		}
		
		iterator = dObj.getDeletedRows(tableName);
		while(iterator.hasNext()) {
			row = iterator.next();
			entityIDs.add((Long) row.get(entity_column));
		}
		
		return entityIDs.toArray(new Long[entityIDs.size()]);
	}
	
}

/*
 * Rewrites a data-dictionary XML file so that its tables and their primary, foreign and unique
 * keys carry a helpdesk-id suffix, and reads persistence tables for portal, sequence-range and
 * configuration-file details. updatePortalIdInDDs parses the file, renames the elements in the
 * DOM, then hands the root to writeToFile, which writes it back over the same path. The query
 * methods build select queries with joins and criteria and return either plain maps or the fetched
 * DataObject. updateHelpdeskIDForConfigrationXML sets the current thread's helpdesk on the
 * matching rows of a diff DataObject.
 */
package com.calvodex.servicedesk.updatemgr.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.ActionInfo;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.mdh.MDHThreadLocal;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

public class ESMPostProcessorUtil {
	private static final Logger LOGGER = Logger.getLogger(ESMPostProcessorUtil.class.getName());
	/**
	 * Created on the first getInstance call and returned by every later call.
	 */
	private static ESMPostProcessorUtil esmPostProcessorUtil = null;

	public static ESMPostProcessorUtil getInstance() throws Exception {
		if (esmPostProcessorUtil == null) {
			esmPostProcessorUtil = new ESMPostProcessorUtil();
		}
		return esmPostProcessorUtil;
	}
	
	/**
	 * Renames every table element in the file by appending "_" plus helpdeskId, then renames its
	 * keys to match. For example, with table "Foo" and helpdeskId 5 the table becomes Foo_5, its
	 * primary key Foo_5_PK, and its foreign keys Foo_5_FK1, Foo_5_FK2 and so on. Parse or read
	 * failures propagate to the caller; write failures surface as a RuntimeException from
	 * writeToFile.
	 */
	public void updatePortalIdInDDs(String file_path,Long helpdeskId) throws Exception{
		LOGGER.log(Level.INFO,"Inside of updatePortalIdInDDs method ---> HELDPESKID : "+helpdeskId+"; FILE_PATH : "+file_path);
		File file = new File(file_path);
        DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
        DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
        // Resolve every external entity (e.g. the DTD) to an empty local file
        docBuilder.setEntityResolver(new EntityResolver() {
        	public InputSource resolveEntity(String publicId, String systemId) {
        	  					try {
        						// Creates an empty localhost.dtd in the working directory if it is
        						// missing, so that every entity reads as empty input. If this
        						// fails, returning null lets the parser fall back to its default
        						// resolution.
        						new File("localhost.dtd").createNewFile();
        	  					return new InputSource(new FileInputStream("localhost.dtd"));
        	  					}
        	  					catch(Exception ex) {
        	  						ex.printStackTrace();
        	  						return null;
        	  					}
        	  			}
        	});
        Document doc = docBuilder.parse(file);
       
        Element rootElement = doc.getDocumentElement();
       
        NodeList tableList = doc.getElementsByTagName("table");
        
        // A first pass records the original table names before any renaming. The second pass needs
        // them to tell whether a foreign key points at a table defined in this same file.
        ArrayList<String> dynamicTableList = new ArrayList<String>();
        
        for(int i=0;i<tableList.getLength();i++) {
        	Element element = (Element) tableList.item(i);
        	dynamicTableList.add(element.getAttribute("name"));
        }
        
        for(int i=0;i<tableList.getLength();i++) {//ForTable
        	Element element = (Element) tableList.item(i);
        	String tableName = element.getAttribute("name")+"_"+helpdeskId;
        	
        	element.setAttribute("name", tableName);
        	
        	// Only the first primary-key element under the table is renamed.
        	NodeList pkList = element.getElementsByTagName("primary-key");
        	((Element)pkList.item(0)).setAttribute("name", tableName+"_PK");
        	
        	NodeList pkautogenerator = element.getElementsByTagName("generator-name");//ForPrimarykey_autogenerator
        	
        	// The generator text is split on dots, and only the segment after the first dot is
        	// kept, prefixed with the new table name. For example, "Foo.ID" becomes "Foo_5.ID".
        	if ((Element)pkautogenerator.item(0)!=null){
        	String autoGeneratorName = ((Element)pkautogenerator.item(0)).getTextContent();
        	if(autoGeneratorName!=null) {
        	((Element)pkautogenerator.item(0)).setTextContent(tableName+"."+autoGeneratorName.split("[.]")[1]);
        	}
        	}
        	//ForForeignkey
        	NodeList fkList = element.getElementsByTagName("foreign-key");
        	// Foreign keys are numbered from 1 in document order. A reference table name is
        	// suffixed only when that table appears in this file; references to any other table
        	// are left unchanged.
        	for(int k=0;k<fkList.getLength();k++) {
        		Element fkElement = (Element) fkList.item(k);
        		fkElement.setAttribute("name", tableName+"_FK"+(k+1));
        		String masterTableName= fkElement.getAttribute("reference-table-name");
        		if(dynamicTableList.contains(masterTableName)) { 
        				fkElement.setAttribute("reference-table-name", masterTableName+"_"+helpdeskId);
        			}
        		}
        	//ForUniquekey
        		NodeList ukList = element.getElementsByTagName("unique");
        		// Unique-key numbering starts after the number of elements named unique whose text
        		// is "true", ignoring case. With two such elements, the first unique-key element
        		// becomes Foo_5_UK3.
        		int ukLength=0;
        		for(int j=0;j<ukList.getLength();j++) {
        			Element ukElement = (Element) ukList.item(j);
        			if("true".equalsIgnoreCase(ukElement.getTextContent())) {
        				ukLength++;
        			}
        		}
        		ukList = element.getElementsByTagName("unique-key");
        		for(int j=0;j<ukList.getLength();j++) {
        			Element ukElement = (Element) ukList.item(j);
        			ukLength++;
        			ukElement.setAttribute("name", tableName+"_UK"+ukLength);
        		}
        }
        
        // Overwrites the input file with the modified document.
        writeToFile(rootElement,file_path);
    }
	
	/**
	 * Serialises the element with an indented output transformer, creating the file first if it
	 * does not exist. Any failure is logged with the file name and rethrown as a RuntimeException.
	 */
	private static void writeToFile(Element rootElement,String fileName) {
        try {
	        TransformerFactory fac = TransformerFactory.newInstance();
	        Transformer trans = fac.newTransformer();
        	trans.setOutputProperty(OutputKeys.INDENT, "yes");
        	File file = new File(fileName);
   			if (!file.exists()) {
   				file.createNewFile();
   			}
	        DOMSource domSource = new DOMSource(rootElement);
	        FileWriter writer = new FileWriter(file);
	        StreamResult streamResult = new StreamResult(writer);
	
	        trans.transform(domSource, streamResult);
	
	        if(writer != null ){
	            writer.flush();
	            writer.close();
	        }
        }
        catch(Exception ex) {
        	LOGGER.log(Level.SEVERE, "Exception while writing file : " + fileName, ex);
        	throw new RuntimeException(ex);
        }
    }
	
	/**
	 * Maps each HelpDeskDetails ID to the SHORT_NAME of its type through an inner join on TYPEID.
	 * Types whose short name is "it" or "custom" are excluded. When SDMigrationUtil.isMSPOrSCP is
	 * set, helpdesks named "IT Helpdesk" are excluded as well.
	 */
	public  HashMap<Long,String> getAvailablePortalDetails() throws DataAccessException {
		HashMap<Long,String> portalDetails = new HashMap<Long,String>();
		SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("HelpDeskTypeDefinition"));
		sqImpl.addSelectColumn(Column.getColumn("HelpDeskTypeDefinition", "ID"));
		sqImpl.addSelectColumn(Column.getColumn("HelpDeskTypeDefinition", "SHORT_NAME"));
		sqImpl.addSelectColumn(Column.getColumn("HelpDeskDetails", "ID"));
		sqImpl.addSelectColumn(Column.getColumn("HelpDeskDetails", "TYPEID"));
		sqImpl.addJoin(new Join("HelpDeskTypeDefinition", "HelpDeskDetails", new String[] {"ID"}, new String[] {"TYPEID"}, Join.INNER_JOIN));
		Criteria criteria = new Criteria(Column.getColumn("HelpDeskTypeDefinition", "SHORT_NAME"), new String[] {"it","custom"}, Criteria.NOT_IN,false);
		if(SDMigrationUtil.isMSPOrSCP) {
		criteria = criteria.and(new Criteria(Column.getColumn("HelpDeskDetails", "NAME"), "IT Helpdesk", Criteria.NOT_EQUAL,false));
		}
		sqImpl.setCriteria(criteria);
		DataObject dObject = (DataObject) DataAccess.get(sqImpl);
		
		// If either table is absent from the result, the method returns an empty map.
		if(dObject.containsTable("HelpDeskDetails") && dObject.containsTable("HelpDeskTypeDefinition")){
			Row rowObj = null ;
			String shortName = null;
			Iterator it = dObject.getRows("HelpDeskDetails");
			while(it.hasNext()){
				rowObj = (Row) it.next();
				// The short name comes from looking up, within the same fetched DataObject, the
				// type row whose ID equals this detail row's TYPEID.
				shortName = (String) dObject.getRow("HelpDeskTypeDefinition", new Criteria(Column.getColumn("HelpDeskTypeDefinition", "ID"), (Long) rowObj.get("TYPEID"), Criteria.EQUAL)).get("SHORT_NAME");
				portalDetails.put((Long) rowObj.get("ID"), shortName);
			}
			
		}
		return portalDetails;
					
	}
	
	/**
	 * Groups every ESMSequenceConfig row by HELPDESKID into a map from START_SEQUENCE to
	 * END_SEQUENCE. For example, rows (7, 100, 199) and (7, 300, 399) give 7 -> {100=199,
	 * 300=399}. A repeated start value for the same helpdesk keeps the end value read last.
	 */
	public Map<Long, Map<Long, Long>> getAllocatedSequenceDetails() throws Exception{			
		Map<Long, Map<Long, Long>> allocatedSequenceDetails   =   new HashMap<Long, Map<Long, Long>>();
		DataObject dObject = (DataObject) DataAccess.get("ESMSequenceConfig",(Criteria)null);
		if (dObject.containsTable("ESMSequenceConfig"))
		{
			Row rowObj = null ;
			Long helpdeskID = null;
			Map<Long, Long> sequenceDetails = null;
			Iterator it = dObject.getRows("ESMSequenceConfig");
			while(it.hasNext())
			{
				rowObj = (Row) it.next();
				helpdeskID = (Long) rowObj.get("HELPDESKID");
				
				if(allocatedSequenceDetails.containsKey(helpdeskID)) {
					allocatedSequenceDetails.get(helpdeskID).put((Long) rowObj.get("START_SEQUENCE"), (Long) rowObj.get("END_SEQUENCE"));
				}
				else {
					sequenceDetails = new HashMap<Long, Long>();
					sequenceDetails.put((Long) rowObj.get("START_SEQUENCE"), (Long) rowObj.get("END_SEQUENCE"));
					allocatedSequenceDetails.put(helpdeskID, sequenceDetails);
				}					
			}							
		}
		return allocatedSequenceDetails;
	}
	
	/**
	 * Returns a new mutable list on each call, so changes made by a caller do not affect later
	 * calls.
	 */
	public ArrayList<String> getWorkingModules(){
		return new ArrayList<String>(Arrays.asList("Asset","CMDB","Helpdesk","ServiceDesk_Client"));
	}
	
	/**
	 * Left-joins helpdesk file links to their configuration file and then to its modules. It keeps
	 * only rows whose module name is in getWorkingModules and sorts them by ConfFile FILEID. Rows
	 * where the join found no module have a null name and are dropped by the IN criteria.
	 */
	public DataObject getConfigurationXMLsDO() throws Exception{
		SelectQuery query = new SelectQueryImpl(Table.getTable("ConfFileToHelpdesk"));
		query.addSelectColumn(Column.getColumn("ConfFileToHelpdesk", "CONFFILEID"));
		query.addSelectColumn(Column.getColumn("ConfFileToHelpdesk", "HELPDESKID"));

		query.addSelectColumn(Column.getColumn("ConfFile", "FILEID"));
		query.addSelectColumn(Column.getColumn("ConfFile", "URL"));
		
		query.addSelectColumn(Column.getColumn("ConfFileToModule", "MODULE_ID"));
		query.addSelectColumn(Column.getColumn("ConfFileToModule", "FILEID"));
		
		query.addSelectColumn(Column.getColumn("Module", "MODULE_ID"));
		query.addSelectColumn(Column.getColumn("Module", "MODULENAME"));
		
		
		query.addJoin(new Join("ConfFileToHelpdesk", "ConfFile", new String[] {"CONFFILEID"}, new String[] {"FILEID"}, Join.LEFT_JOIN));
		query.addJoin(new Join("ConfFile", "ConfFileToModule", new String[] {"FILEID"}, new String[] {"FILEID"}, Join.LEFT_JOIN));
		query.addJoin(new Join("ConfFileToModule", "Module", new String[] {"MODULE_ID"}, new String[] {"MODULE_ID"}, Join.LEFT_JOIN));
		
		query.setCriteria(new Criteria(Column.getColumn("Module", "MODULENAME"), getWorkingModules().toArray(), Criteria.IN));
		query.addSortColumn(new SortColumn(Column.getColumn("ConfFile", "FILEID"),true));
		
		return DataAccess.get(query);
	}
	
	/**
	 * Walks every operation in the diff. For operation code 1, it sets HELPDESKID on the row to
	 * MDHThreadLocal.getHelpdesk(), but only when MDHSettings reports the row's table as a direct
	 * MDH table. A null diff does nothing, and other operations are left untouched. Callers must
	 * run this on a thread whose thread-local helpdesk is already set.
	 */
	public void updateHelpdeskIDForConfigrationXML(DataObject diffDO) throws Exception{		
		Row rowObj = null;		
		if (diffDO != null)
		{							
			for (Object diffObject : diffDO.getOperations())
			{
				ActionInfo ai = (ActionInfo) diffObject;
				if (ai.getOperation() == 1)
				{ 
					rowObj = (Row) ai.getValue();
					if(MDHSettings.getInstance().isDirectMDHTable(rowObj.getTableName())) {								
						rowObj.set("HELPDESKID", MDHThreadLocal.getHelpdesk());						
					}
														
				}					
			}
		}
	}
}

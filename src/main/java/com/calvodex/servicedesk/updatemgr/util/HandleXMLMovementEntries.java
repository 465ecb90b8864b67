/*
 * Builds the static maps that pair a source XML config file with a destination file and list the
 * table entries to move between them, then adds portal-specific copies when the class loads. The
 * static block seeds the pattern map. It then queries the portal IDs and, for each portal,
 * rewrites both paths of every key into that portal's dynamic_config_files folder with the same
 * value. The static block adds nothing to xmlColumnMap, so its per-portal pass yields no entries
 * at load. Any failure during this stops the class from initialising.
 */
package com.calvodex.servicedesk.updatemgr.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class HandleXMLMovementEntries {
    private static Logger logger =  Logger.getLogger(HandleXMLMovementEntries.class.getName());
    /**
     * Keys are two file paths joined by ':'. Values are colon-separated table, column and value
     * strings, like the seeded ones.
     */
    protected static Map<String, List<String>> xmlPatternMap = new HashMap<>();
    /**
     * Uses the same key form as xmlPatternMap; each key maps a table name to that table's column
     * values.
     */
    protected static Map<String, Map<String, List<String>>> xmlColumnMap = new HashMap<String, Map<String, List<String>>>();


    static{
        logger.log(Level.INFO, " ::::: Adding Data in Map ::::: ");
        
        // The key is later split on ':', so neither path may contain a colon.
        xmlPatternMap.put("conf/Helpdesk/mdh-it-servicedesk.xml:conf/Helpdesk/mdh-it-zia-prediction.xml", List.of( "ZIA_PARSER:id:1", "ZIA_PARSER_ACTION:id:1" , "ZIA_PARSER_ACTION:id:2" , "ZIA_PARSER_ACTION:id:3" , "ZIA_PARSER_ACTION:id:4" , "ZIA_PARSER_ACTION:id:5" , "ZIA_PARSER_ACTION:id:6" , "ZIA_PARSER_ACTION:id:7" , "ZIA_PARSER_ACTION:id:8" , "ZIA_PARSER_ACTION:id:9"  ));

        try {
            addDynamicEntriesToMap();
        } catch (Exception e) {
            // Any failure, including the portal query, becomes a RuntimeException and aborts class
            // initialisation.
            throw new RuntimeException();
        }
    }

    /**
     * Keeps only the second path segment and the file name. Example:
     * "conf/Helpdesk/mdh-it-servicedesk.xml" with portal 5 gives
     * "conf/Helpdesk/dynamic_config_files/5/mdh-it-servicedesk.xml".
     */
    private static String generateModifiedFilePath(String filePath, Long portalId){
        String basePath = "conf/" + filePath.split("/")[1] + "/dynamic_config_files/" + portalId;
        return basePath+filePath.substring(filePath.lastIndexOf("/"));
    }

    private static void addDynamicEntriesToMap() throws Exception{
        // New entries are collected apart from the static maps because adding to a map during its
        // own forEach would fail; they are merged after the loop.
        Map<String, List<String>> dynamicEntriesForPattern = new HashMap<>();
        Map<String, Map<String, List<String>>> dynamicEntriesForColumnValues = new HashMap<>();
        for(Long portalId : getAllPortalIds()){
            xmlPatternMap.forEach((key, value) -> {
                String[] files = key.split(":");
                String modifiedSrcFile = generateModifiedFilePath(files[0], portalId);
                String modifiedDestFile = generateModifiedFilePath(files[1], portalId);
                dynamicEntriesForPattern.put(modifiedSrcFile + ":" + modifiedDestFile, value);
            });
            xmlColumnMap.forEach((key, tableToColumnMap) -> {
                String[] files = key.split(":");
                String modifiedSrcFile = generateModifiedFilePath(files[0], portalId);
                String modifiedDestFile = generateModifiedFilePath(files[1], portalId);
                // Every portal key shares the same column-value list objects as the original
                // entry.
                tableToColumnMap.forEach((tableName, columnValues) -> {
                    dynamicEntriesForColumnValues
                            .computeIfAbsent(modifiedSrcFile + ":" + modifiedDestFile, k -> new HashMap<>())
                            .put(tableName, columnValues);
                });
            });
        }
        // The original keys stay, so both the base and per-portal entries exist.
        xmlPatternMap.putAll(dynamicEntriesForPattern);
        xmlColumnMap.putAll(dynamicEntriesForColumnValues);
    }

    private static List<Long> getAllPortalIds() throws Exception{
        List<Long> portalIds = new ArrayList<>();
        // Reads portal rows from HelpDeskDetails, inner-joined to their type definitions by
        // TYPEID.
        SelectQueryImpl sqImpl = new SelectQueryImpl(Table.getTable("HelpDeskTypeDefinition"));
        sqImpl.addSelectColumn(Column.getColumn("HelpDeskTypeDefinition", "ID"));
        sqImpl.addSelectColumn(Column.getColumn("HelpDeskTypeDefinition", "SHORT_NAME"));
        sqImpl.addSelectColumn(Column.getColumn("HelpDeskDetails", "ID"));
        sqImpl.addSelectColumn(Column.getColumn("HelpDeskDetails", "TYPEID"));
        // join type 2: inner join
        sqImpl.addJoin(new Join("HelpDeskTypeDefinition", "HelpDeskDetails", new String[]{"ID"}, new String[]{"TYPEID"}, Join.INNER_JOIN));
        
        // comparator 9: portals whose type is not "it" or "custom"
        Criteria criteria = new Criteria(Column.getColumn("HelpDeskTypeDefinition", "SHORT_NAME"), new String[]{"it", "custom"}, Criteria.NOT_IN, false);
        sqImpl.setCriteria(criteria);
        DataObject dObject = DataAccess.get(sqImpl);
        // With no matching portals the list stays empty and no dynamic entries are added.
        if(dObject.containsTable("HelpDeskDetails")){
            Row rowObj = null;
            Iterator it  = dObject.getRows("HelpDeskDetails");
            while(it.hasNext()){
                rowObj = (Row)it.next();
                // The portal ID is the HelpDeskDetails ID, not the type definition's ID.
                portalIds.add(rowObj.getLong("ID"));
            }
        }
        return portalIds;
    }

}

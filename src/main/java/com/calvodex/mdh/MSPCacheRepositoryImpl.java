/*
 * Routes cache reads and writes through key-based rules before handing them to the inherited
 * cache. Keys listed in text files under the server's conf directory are either never cached or,
 * when marked account-based, redirected to LRU entries whose id carries the current account. The
 * account decision in processForAccountBasedCacheKey uses thread-local request data and the table
 * list remembered per key. On reads with cloning requested, returned collections are copied so
 * callers do not mutate the cached instance. Keys can also be monitored, which logs the caller's
 * stack trace whenever addToCache is called for that key.
 */
package com.calvodex.mdh;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.cache.DataObjectCache;
import com.adventnet.servicedesk.db.generator.AccountBasedTable;
import com.adventnet.servicedesk.db.generator.MSPSQLGenerator;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.MSPThreadLocal;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MSPCacheRepositoryImpl extends SDPCacheRepositoryImpl
{
	private static Logger logger = Logger.getLogger(MSPCacheRepositoryImpl.class.getName());
        
        /**
         * Loaded once in the constructor from conf files; a file that does not exist yields an
         * empty set rather than an error.
         */
        private HashSet nonCachedTableKeys = null;
	private HashSet nonCachedDynamicKeys = null;
	private HashSet accountBasedStaticKeys = null;
	private HashSet accountBasedDynamicKeys = null;
        /**
         * Remembers the last non-null table list seen per stripped key, so later lookups that pass
         * no list can still be matched to account-based pages; guarded by synchronizing on the map
         * itself.
         */
        private HashMap cacheKeysTablesMap = new HashMap();
        /**
         * Memo of className plus table-list text that already matched an account page, letting
         * later calls skip the generator scan.
         */
        private List accountBasedKeys = Collections.synchronizedList(new ArrayList());
        private ArrayList monitoredCaches = new ArrayList();
        private static Logger cacheMonitorLogger = Logger.getLogger("com.calvodex.mdh.CacheMonitor");
        
        /**
         * Appended to the stripped key to name the LRU cache that holds all per-account variants
         * of that key.
         */
        private static final String ACCOUNT_LRU_CACHEKEY_SUFFIX="_ACC_LRU";
        private DataObjectCache dataObjectCache= null;
        /**
         * Handle to the superclass's private dataObjectCache field, read after initialize so
         * dropCache can reach the underlying cache.
         */
        private Field doField=null;
        
	public MSPCacheRepositoryImpl() 
        {
                try{
                    // Reflection is needed because the field is declared on the superclass, not
                    // here.
                    doField = MSPCacheRepositoryImpl.class.getSuperclass().getDeclaredField("dataObjectCache");
                    doField.setAccessible(true);
                    // Builds "<server.home>/conf/" with a trailing separator, so each file name
                    // below is appended directly.
                    StringBuffer filePath = new StringBuffer(System.getProperty("server.home"));
                    filePath.append(File.separator);
                    filePath.append("conf");
                    filePath.append(File.separator);
                    String filePathStr = filePath.toString();
                    // Any exception here is only printed, leaving any sets not yet loaded at null.
                    nonCachedTableKeys = loadFileAsHashSet(new File(filePathStr + "NonCachedTableKeys.txt"));
                    nonCachedDynamicKeys = loadFileAsHashSet(new File(filePathStr + "NonCachedDynamicKeys.txt"));
                    accountBasedStaticKeys = loadFileAsHashSet(new File(filePathStr + "AccountBasedStaticCacheKeys.txt"));
                    accountBasedDynamicKeys = loadFileAsHashSet(new File(filePathStr + "AccountBasedDynamicCacheKeys.txt"));
            } catch (Exception e) {
                    e.printStackTrace();
            }
        }

        @Override
        public void initialize(int maxSize, boolean useSoftReference) 
             {
           
             super.initialize(maxSize,useSoftReference);
             // Copied only on the first initialize; later calls keep the instance already
             // captured.
             if(dataObjectCache ==null)

                 try 
                 {
                    
                    dataObjectCache = (DataObjectCache)this.doField.get(this);
                   
                 } 
                 catch (Exception e)
                 {
                   
                     e.printStackTrace();
                 }
        
         }
       
        /**
         * Package-visible switch that, when true, logs each key added and, at FINE level, its
         * value.
         */
        boolean  debugMode = false;
        @Override
        public Object addToCache(Object refId, Object cachedData, List tablesList) 
        {
            String key = refId.toString();

            // Monitoring happens before any skip rule, so even keys that end up not cached are
            // logged.
            if(!monitoredCaches.isEmpty() && monitoredCaches.contains(key))
            {
                cacheMonitorPrint(key,cachedData);
            }
            
            if(debugMode)
            {
                logger.log(Level.INFO, "adding cache for key :" + key);  
                logger.log(Level.FINE,"with value : {0}", cachedData);  
            }
            
            // Checked against the raw key, before digits and hyphens are stripped.
            if(nonCachedTableKeys.contains(key))
            {
                    return null;
            }
            
            boolean accountBasedStaticKey = accountBasedStaticKeys.contains(key);
            if( !accountBasedStaticKey ) 
            {
                // Static account-based keys keep their digits; every other key is reduced to its
                // digit-free form, e.g. "Request_42-7" becomes "Request_", for the lookups that
                // follow.
                key = getStrippedDynamicCacheKey(key);
            }
            
            if( nonCachedDynamicKeys.contains(key) ) 
            {
                    return null;
            }
            
            // Account handling fills additionalCacheProps: "skipCache" means do not store at all,
            // "lruKey" and "lruId" mean store in the LRU cache instead of the shared one.
            if( accountBasedStaticKey || accountBasedDynamicKeys.contains(key) ) 
            {		
                Properties additionalCacheProps = new Properties();
                additionalCacheProps.put("originalKey", refId.toString());
                try {
                   
                        processForAccountBasedCacheKey(key, tablesList, additionalCacheProps);
                        if (additionalCacheProps.getProperty("skipCache") != null) {
                                return null;
                        }
                        logger.log(Level.FINE,"putting to cache key " + key + " and value stored is:" + cachedData);
                        String lruKey = additionalCacheProps.getProperty("lruKey");
                        if (lruKey != null) {
                                // The value goes only to the LRU cache; returning here keeps it
                                // out of the shared cache.
                                CacheUtil.addToLRUCache(lruKey, additionalCacheProps.getProperty("lruId"), cachedData, tablesList);
                                return null;
                        }
                } catch(Exception ex) {
                        // A failure in account handling is printed and the value falls through to
                        // the shared cache under its original key.
                        ex.printStackTrace();
                }
            }
           
            // Passes the original refId, not the stripped key, so stripping only affects rule
            // lookups.
            return super.addToCache(refId, cachedData, tablesList);
       
        }
        
        private void cacheMonitorPrint(String cacheKey,Object cachedData){
            
            try{
                cacheMonitorLogger.log(Level.INFO,"The cache with key {0} is modified by the user {1}",new Object[]{cacheKey,ServiceDeskUtil.getInstance().getUserId()});
            }catch(Exception e){
                cacheMonitorLogger.log(Level.INFO,"Couldn't get the username trying to modify the cache {0}",cacheKey);
            }
            
            cacheMonitorLogger.log(Level.INFO,"Cache {0} ", cacheKey);
            cacheMonitorLogger.log(Level.FINE,"Cache value {0} ", cachedData);
            
            StringBuffer stringBuffer = new StringBuffer();
            // The full current stack is logged so the code path that changed a monitored cache can
            // be traced.
            StackTraceElement[] trace = Thread.currentThread().getStackTrace();
            for (int i = 0; i < trace.length; i++) {
                stringBuffer.append(" " + trace[i] + "\r\n");
            }
            cacheMonitorLogger.log(Level.INFO,"Stack trace of thread trying to modify the {0} cache: {1}",new Object[]{cacheKey,stringBuffer});
        }
        
        public boolean addCacheToMonitor(String cacheKey){
        
            // Ignores null and duplicates; returns true only when the key was newly added.
            if(cacheKey != null && !this.monitoredCaches.contains(cacheKey))
                return this.monitoredCaches.add(cacheKey);
                
            return false;
        }

        @Override
        public Object getFromCache(Object refId, List tablesList, boolean cloneData) {
                String key = refId.toString();
                Object obj = null;
                boolean accountBasedStaticKey = accountBasedStaticKeys.contains(key);
                if( !accountBasedStaticKey ) 
                {
                        // Same key derivation as addToCache, so reads and writes resolve to the
                        // same LRU entry.
                        key = getStrippedDynamicCacheKey(key);
                }
                String lruKey = null;
                if( accountBasedStaticKey || accountBasedDynamicKeys.contains(key) ) 
                {
			
                        Properties additionalCacheProps = new Properties();
                        additionalCacheProps.put("originalKey", refId.toString());
                        processForAccountBasedCacheKey(key, tablesList, additionalCacheProps);
                        if (additionalCacheProps.getProperty("skipCache") != null) {
                                return null;
                        }
                        lruKey = additionalCacheProps.getProperty("lruKey");
                        // An LRU hit or miss is final: when lruKey is set, the shared cache is
                        // never consulted, and an LRU failure yields null.
                        if (lruKey != null) {
                        	try {
                        		obj = CacheUtil.getFromLRUCache(lruKey,additionalCacheProps.getProperty("lruId"));
                        	} catch (Exception e) {
                        		logger.log(Level.SEVERE, "Exception while trying to fetch from LRU cache:" , e);
                        		return null;
                        	}
                        }
                }
                if (lruKey == null) {
                	obj = super.getFromCache(refId, tablesList, cloneData);
                }
                
                // DataObject results are returned as is even when cloning is requested.
                if (cloneData && obj != null && !(obj instanceof DataObject)) 
                {
                    		try
                            {
                    	    Object newObj = null;
                    	    // HashMap and Hashtable get a nested copy via deepClone; the other
                    	    // collection types below get only their own shallow clone, sharing
                    	    // elements with the cached copy.
                    	    if( obj instanceof HashMap ) {
                    	    	newObj = deepClone((HashMap) obj);
                    	    }
                    	    else if( obj instanceof HashSet){
                    		newObj = ((HashSet) obj).clone();
                    	    }
                            else if( obj instanceof ArrayList){
                    		newObj = ((ArrayList) obj).clone();
                    	    }
                            else if( obj instanceof TreeMap){
                    		newObj = ((TreeMap) obj).clone();
                    	    }
                            else if (obj instanceof Hashtable) {
                            	newObj = deepClone((Hashtable) obj);
                            }
                            else if (obj instanceof Vector) {
                            	newObj = ((Vector) obj).clone();
                            }
                            else {
                            	// Immutable wrapper and String values need no copy, so the cached
                            	// instance itself is returned.
                            	Class[] wrapperClasses = {String.class,
                            			Long.class,
                            			Double.class,
                            			Integer.class,
                            			Float.class,
                                                Boolean.class,
                            			Byte.class,    			
                            			Character.class,
                            			Short.class};
                            	
                            	HashSet wrappersSet = new HashSet(Arrays.asList(wrapperClasses));
                            	Class objClass = obj.getClass();
                            	if (wrappersSet.contains(objClass)) {
                            		newObj = obj;
                            	}
                            }
                    	    // Any other type raises CloneNotSupportedException, which is caught
                    	    // below and answered with the uncloned cached object.
                    	    if( newObj == null ) {
                    	    	throw new CloneNotSupportedException("Clone not supported for the object "+obj.getClass());
                    	    }
                    	    return newObj;
                            }
                            catch (CloneNotSupportedException ex)
                            {
                                    logger.log(Level.FINE,ex.getMessage());
                                    return obj;
                            }
                            catch (Exception ex) {
                            	    logger.log(Level.INFO,ex.getMessage());
                                    return obj;
                            }
                }
                return obj;
        }

        
        /**
         * Removes every digit and hyphen, e.g. "WO-12_3" becomes "WO_".
         */
        private  static String getStrippedDynamicCacheKey(String cacheKey) {
        	return cacheKey.replaceAll("(\\d|-)", "");
        }
        
	private void processForAccountBasedCacheKey(String key,List tablesList,Properties additionalCacheProperties) {
		try {
			HashMap threadlocalMap = MSPThreadLocal.get();
			// A non-null list replaces the stored one for the key; a null list is replaced by the
			// stored one, when present.
			synchronized (cacheKeysTablesMap) {
			if (tablesList != null) {
				cacheKeysTablesMap.put(key,tablesList);
			}else if (cacheKeysTablesMap.containsKey(key)){
				tablesList = (ArrayList)cacheKeysTablesMap.get(key);
			}
			}
			// Without thread-local data or any table list there is no account decision, and the
			// caller falls back to the shared cache.
			if (threadlocalMap != null && !threadlocalMap.isEmpty() && tablesList != null) {
				String className = (String)threadlocalMap.get("10");
				Map paramsMap = (Map)threadlocalMap.get("12");
				if(paramsMap!=null && paramsMap.size()>0) {
					// Request parameters are appended as map text, so the same class with
					// different parameters is matched separately.
					className +=paramsMap;
				}
				// "-1" is used when the thread-local map has no entry under "1".
				String accountId = "-1";
				String accId = (String) threadlocalMap.get("1");
				if (accId != null) {
					accountId = accId;
				}
                          
				// A memo hit skips the tablesToExist and tablesToNotExist checks entirely.
				if(accountBasedKeys.contains(className+tablesList)){
					getAccountBasedCacheKey(key, accountId,tablesList,additionalCacheProperties);
					return;
				}             
				String[] tablesToExist = null;
				String[] tablesToNotExist = null;
				// A page matches when the table list contains all its tablesToExist and none of
				// its tablesToNotExist; the first match wins, and pages with null tablesToExist
				// never match.
				ArrayList accountPages = MSPSQLGenerator.getGeneratorMapForClassName(className);
				if (accountPages != null) {
					Iterator accountPageIter = accountPages.iterator();
					AccountBasedTable accountPage = null;
					while (accountPageIter.hasNext()) {
						accountPage = (AccountBasedTable) accountPageIter.next();
						tablesToExist = accountPage.getTablesToExist();
						tablesToNotExist = accountPage.getTablesToNotExist();
						if ((tablesToExist != null) && (tablesList.containsAll(Arrays.asList(tablesToExist)))) {

							if((tablesToNotExist == null) || (tablesToNotExist != null && containsNone(tablesList, Arrays.asList(tablesToNotExist)))){
								getAccountBasedCacheKey(key, accountId,tablesList,additionalCacheProperties);
								// Memoized only after a match, so non-matching combinations are
								// rescanned on every call.
								accountBasedKeys.add(className+tablesList);
								break;
							}
						}
					}
				}
                       
			}
		} catch (Exception ex) {
                      logger.log(Level.FINE,"Exception while getting modified key for cache");
			ex.printStackTrace();
		}
	}

	private void getAccountBasedCacheKey(String key, String accountId,List tablesList,Properties additionalCacheProperties) {
		String originalKey = (String)additionalCacheProperties.get("originalKey");
		// E.g. key "Request_", original key "Request_15", account "7" gives lruKey
		// "Request__ACC_LRU" and lruId "Request_15_7".
		StringBuffer suffixToAdd = new StringBuffer("_").append(accountId);
		if(MSPSQLGenerator.canAppendAccountCriteria()) {
			// For accounts "0" or "-1" the id also gets "_<userId>", separating entries per user
			// when account criteria apply.
			if(("0".equals(accountId)||"-1".equals(accountId))) {
				try {
					if((!tablesList.contains("TechnicianAccountMapping")))
					{
						// Mutates the given list, which may be the instance stored in
						// cacheKeysTablesMap, so the change persists for that key.
						tablesList.add("TechnicianAccountMapping");
					}
					suffixToAdd.append("_").append(ServiceDeskUtil.getInstance().getUserIdFromAPIContext());
				}catch(Exception e) {
					logger.log(Level.SEVERE,"Exception in getting ServiceDeskUtil instance:",e);
					// Without a user id the entry would not be per-user, so caching is skipped
					// entirely.
					additionalCacheProperties.put("skipCache", "true");
					return;
				}
			}
		}
		additionalCacheProperties.put("lruKey", key+ACCOUNT_LRU_CACHEKEY_SUFFIX);
		additionalCacheProperties.put("lruId", originalKey+suffixToAdd);
	}
        
        /**
         * Shallow-clones the map, then replaces selected values in the copy with copies of their
         * own.
         */
        private HashMap deepClone(HashMap hashMap) throws Exception{

            HashMap clonedMap = (HashMap) hashMap.clone();
            deepClone(hashMap, clonedMap);
            return clonedMap;
        }
        
    	private Hashtable deepClone(Hashtable htable) throws Exception {
    		Hashtable clonedMap = (Hashtable) htable.clone();
    		deepClone(htable, clonedMap);
    		return clonedMap;
    	}
        
        /**
         * Walks the copy's keys: wrapper values are kept, nested HashMaps are recursively copied,
         * ArrayList and Vector get shallow clones, and other values stay shared with the original;
         * errors are printed and the partly copied map returned.
         */
        private Map deepClone(Map map, Map clonedMap) throws Exception {

                try{
            Iterator it = clonedMap.keySet().iterator();
            Object newkey, newobj, deepobj;
            Class objClass;

            while (it.hasNext()) {
                newkey = it.next();
                deepobj = null;
                    	newobj = clonedMap.get(newkey);
                    	objClass = (newobj == null) ? (null) : newobj.getClass();
                    	// Null values give a null class, which is not in wrappersSet, and fall
                    	// through to being put back unchanged.
                    	if( wrappersSet.contains(objClass) ) {
                        deepobj = newobj;
                        }
                    	else if( newobj instanceof HashMap ){
                            deepobj = deepClone((HashMap) newobj);
                        }
                    	else if( newobj instanceof ArrayList ){
                            deepobj = ((ArrayList) newobj).clone();
                        }
                        else if( newobj instanceof Vector ){
                            deepobj = ((Vector) newobj).clone();
                        }
                        else {
                                    deepobj = newobj;
                        }

                // Replacing values for existing keys does not change the key set, so the running
                // iterator is not disturbed.
                if( deepobj != null ) {
                    clonedMap.put(newkey, deepobj);
                    }
                else {
                    clonedMap.put(newkey, newobj);
                    }
            }
                }
                catch(Exception ex){
                    ex.printStackTrace();
                }
            return clonedMap;
        }
        
        /**
         * Reads every line, blank ones included, into a list in file order.
         */
        private ArrayList loadFileAsArrayList(File file) throws Exception{

            BufferedReader bufReader = new BufferedReader(new FileReader(file));
            String line = null;
            ArrayList filesList = new ArrayList();
            while((line = bufReader.readLine()) != null)
            {
                filesList.add(line);
            }
            bufReader.close();
            return filesList;
        }

	/**
	 * Each line, including blank ones, is one entry; a missing file gives an empty set.
	 */
	protected HashSet<String> loadFileAsHashSet(File file) throws Exception{

            HashSet<String> filesList = new HashSet<String>();
            if (file.exists()) {
                    BufferedReader bufReader = new BufferedReader(new FileReader(file));
                    String line = null;
                    while((line = bufReader.readLine()) != null)
                    {
                        filesList.add(line);
                    }
                    bufReader.close();
            }
            return filesList;
        }


	Class[] wrapperClasses = {
			String.class,
			Long.class,
			Double.class,
			Integer.class,
			Float.class,
                        Boolean.class,
			Byte.class,    			
			Character.class,
			Short.class};

	/**
	 * Used by deepClone to recognize immutable values that can be shared between original and
	 * copy.
	 */
	HashSet wrappersSet = new HashSet(Arrays.asList(wrapperClasses));

        /**
         * Returns true when check is empty or none of its elements is in base.
         */
        private boolean containsNone(List base, List check)
        {
            Iterator iter = check.iterator();
            Object element = null;
            while(iter.hasNext())
            {
                element = iter.next();
                if(base.contains(element))
                {
                    return false;
                }
            }
            return true;
        }
       
        
        /**
         * Maps each requested name to the exact TABLE_NAME stored in TableDetails, matched
         * case-insensitively, then clears cached data that depends on those tables.
         */
        public List dropCache(List tableNames)throws Exception{
            try{
                ArrayList list=new ArrayList();
                Iterator itr=tableNames.iterator();
                logger.log(Level.INFO,"Table names to be Removed from cache are {0}",tableNames);

                while(itr.hasNext())
                    {
                       String tableName=(String)itr.next();
                       DataObject tableDetailsDO= getTableDetailsDO();
                       Criteria cri= new Criteria(new Column("TableDetails", "TABLE_NAME"), tableName, Criteria.EQUAL,false);
                       // A name with no TableDetails row leads to an exception, which is printed,
                       // and the method returns null.
                       Row row=tableDetailsDO.getRow("TableDetails", cri);
                       String tableNameFromDB=(String)row.get("TABLE_NAME");
                       list.add(tableNameFromDB);
                    }
					// Relies on dataObjectCache having been captured in initialize.
					List removedCachedId  = dataObjectCache.clearCachedData(list);
                    logger.log(Level.INFO,"Removed cache IDs are {0}",removedCachedId);            
              
                return removedCachedId;
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
            return null;
        }
        
        /**
         * Loads all TableDetails rows once and caches them, declaring TableDetails as the
         * dependent table.
         */
        public DataObject getTableDetailsDO() throws Exception{

            DataObject tableDetailsDo = (DataObject)getFromCache("TableDetailsDO");
            if(tableDetailsDo == null)
            {
                SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("TableDetails"));
                sq.addSelectColumn(Column.getColumn("TableDetails", "*"));
                tableDetailsDo = DataAccessUtil.getInstance().get(sq);
                ArrayList tableNames = new ArrayList();
                tableNames.add("TableDetails");
                addToCache("TableDetailsDO", tableDetailsDo, tableNames);
            }
            return tableDetailsDo;
        }
       
        /**
         * The add runs before the key is marked non-cached, so it still goes through the normal
         * path; afterwards addToCache for this key returns null without storing.
         */
        public boolean addNonCachedTableKeys(String key){
        
                addToCache(key,null,null);
                boolean isAdded = this.nonCachedTableKeys.add(key);

                return isAdded;

        }
        
        /**
         * Matched against stripped keys, so the key should be given without digits or hyphens to
         * take effect.
         */
        public boolean addNonCachedDynamicKeys(String key){
        
                boolean isAdded = this.nonCachedDynamicKeys.add(key);

                return isAdded;

        }

}

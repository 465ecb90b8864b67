/*
 * Wraps the parent cache repository, filtering and rewriting keys before each store or lookup is
 * passed on. The constructor loads four key lists from the conf folder under the server.home
 * system property; initialize then reaches the parent's private cache object by reflection so
 * dropCache can clear entries by table. Keys listed as account based get an "_<account>" suffix
 * from getModifiedKeyForAccount. That suffix depends on the thread-local request map and on the
 * table rules of MSPSQLGenerator. The tables list first recorded for a key in cacheKeysTablesMap
 * is what later lookups use, so a key's first store or lookup fixes its table set.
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
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.MSPThreadLocal;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MSPCacheRepositoryImpl extends SDPCacheRepositoryImpl {

   private static Logger logger = Logger.getLogger(MSPCacheRepositoryImpl.class.getName());

   /**
    * Each of these four sets holds the lines of one conf file, read as-is, and an absent file
    * gives an empty set.
    */
   private  HashSet nonCachedTableKeys = null;
   private  HashSet nonCachedDynamicKeys = null;

   private  HashSet accountBasedStaticKeys = null;
   private  HashSet accountBasedDynamicKeys = null;

   /**
    * Maps a cache key to the tables list first recorded for it, so getFromCache can rebuild the
    * account suffix without being handed the tables; guarded by synchronizing on the map itself.
    */
   private HashMap cacheKeysTablesMap = new HashMap();

   /**
    * Remembers each "className + tablesList" string already found to be account based, so repeat
    * calls skip the generator scan; only positive matches are stored.
    */
   private ArrayList accountBasedKeys = new ArrayList();

   private DataObjectCache dataObjectCache = null;

   /**
    * Immutable value types that cloning hands back unchanged instead of copying.
    */
   Class[] wrapperClasses = {String.class, Long.class, Double.class,
			Integer.class, Float.class, Boolean.class, Byte.class,
			Character.class, Short.class};
   HashSet wrappersSet = new HashSet(Arrays.asList(wrapperClasses));

   /**
    * The parent's dataObjectCache field, opened by reflection because this class cannot reach it
    * directly.
    */
   private Field doField = null;
   public MSPCacheRepositoryImpl(){
   		try{
   			doField = MSPCacheRepositoryImpl.class.getSuperclass().getDeclaredField("dataObjectCache");
			doField.setAccessible(true);

			StringBuffer filePath = new StringBuffer (System.getProperty("server.home"));
		    filePath.append(File.separator).append("conf").append(File.separator);
		    String filePathStr = filePath.toString();

	   		nonCachedTableKeys = loadFileAsHashSet(new File(filePathStr+"NonCachedTableKeys.txt"));

			nonCachedDynamicKeys = loadFileAsHashSet(new File(filePathStr+"NonCachedDynamicKeys.txt"));

			accountBasedStaticKeys = loadFileAsHashSet(new File(filePathStr+"AccountBasedStaticCacheKeys.txt"));

			accountBasedDynamicKeys = loadFileAsHashSet(new File(filePathStr+"AccountBasedDynamicCacheKeys.txt"));

   		}catch(Exception e){
   			e.printStackTrace();
   		}
   }

   	@Override
	public void initialize(int maxSize, boolean useSoftReference){
		super.initialize(maxSize,useSoftReference);
		// The parent creates its cache inside super.initialize, so the field can only be read
		// afterwards; it is fetched once and kept for dropCache.
		if(dataObjectCache == null){
	   		try{
	   			dataObjectCache = (DataObjectCache) doField.get(this);
	   		}catch(Exception e){
	   			e.printStackTrace();
	   		}
	   	}
   	}

   /**
    * When true, every store is logged at INFO with its value.
    */
   boolean debugMode = false;

    /**
     * Skips keys that must not be cached and stores account based keys
     * under a key modified for the current account.
     */
    @Override
    public Object addToCache(Object refId, Object cachedData, List tablesList){
		String key = refId.toString();
		if(debugMode){
			logger.log(Level.INFO, "adding cache for key :" + key + ":: with value :" + cachedData);
		}
		// Exact-match check on the raw key: listed keys are never stored and the caller gets null.
		if (nonCachedTableKeys.contains(key)) {
			return null;
		}

		// If the store under the modified key throws, the trace is printed and the key still goes
		// through the dynamic checks below.
		if (accountBasedStaticKeys.contains(key)) {
			try {
				key = getModifiedKeyForAccount(key, tablesList);
				logger.log(Level.FINE, "putting to cache key " + key + " and value stored is:" + cachedData);
				return super.addToCache(key, cachedData, tablesList);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		// Dynamic keys are compared with every digit and hyphen removed, e.g. "Req_12-3" becomes
		// "Req_", so one entry covers all ids.
		key = key.replaceAll("(\\d|-)", "");
		if (nonCachedDynamicKeys.contains(key)) {
			return null;
		}
		if (accountBasedDynamicKeys.contains(key)) {
			try {
				key = getModifiedKeyForAccount(key, tablesList);
				logger.log(Level.FINE, "putting to cache key " + key + " and value stored is:" + cachedData);
				return super.addToCache(key, cachedData, tablesList);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		// Keys matching none of the lists are stored under the original refId, not the stripped
		// key.
		return super.addToCache(refId, cachedData, tablesList);
    }

    @Override
    public Object getFromCache(Object refId, List tablesList, boolean cloneData){
		String key = refId.toString();
		Object obj = null;
		// A key is only reduced to its digit-free form when the exact key is not a static account
		// key and the stripped form is a dynamic one, matching how addToCache stored it.
		if (!accountBasedStaticKeys.contains(key) && accountBasedDynamicKeys.contains(key.replaceAll("(\\d|-)", ""))) {
			key = key.replaceAll("(\\d|-)", "");
		}
		if (accountBasedStaticKeys.contains(key) || accountBasedDynamicKeys.contains(key)) {
			key = getModifiedKeyForAccount(key);
			obj = super.getFromCache(key, tablesList, cloneData);
		}else {
			obj = super.getFromCache(refId, tablesList, cloneData);
		}
		// DataObjects are returned as cached; other values are copied so callers cannot alter the
		// cached instance.
		if (cloneData && obj != null && !(obj instanceof DataObject)) {
			try {
				Object newObj = null;
				if (obj instanceof HashMap) {
					newObj = deepClone((HashMap) obj);
				} else if (obj instanceof java.util.HashSet) {
					newObj = ((HashSet) obj).clone();
				} else if (obj instanceof java.util.ArrayList) {
					newObj = ((ArrayList) obj).clone();
				} else if (obj instanceof java.util.TreeMap) {
					newObj = ((TreeMap) obj).clone();
				} else if (obj instanceof Hashtable) {
					newObj = deepClone((Hashtable) obj);
				} else if (obj instanceof java.util.Vector) {
					newObj = ((Vector) obj).clone();
				} else {
						Class[] wrapperClasses = {String.class, Long.class, Double.class,
							Integer.class, Float.class, Boolean.class, Byte.class,
							Character.class, Short.class};
						HashSet wrappersSet = new HashSet(Arrays.asList(wrapperClasses));

						Class objClass = obj.getClass();
						// Wrapper values are immutable, so the cached instance is returned. Any
						// other type leaves newObj null, which throws and is caught below, and the
						// cached object itself is returned.
						if (wrappersSet.contains(objClass)) {
							newObj = obj;
						}
				}
				if (newObj == null) {
					throw(new CloneNotSupportedException("Clone not supported for the object " + obj.getClass()));
				}
				return newObj;
			} catch (CloneNotSupportedException ex) {
				logger.log(Level.FINE,ex.getMessage());
			} catch (Exception ex) {
				logger.log(Level.INFO,ex.getMessage());
			}
		}
		return obj;
    }

	/**
	 * Used by lookups that have no tables list of their own; if nothing was recorded for the key,
	 * null is passed and the key comes back unchanged.
	 */
	private String getModifiedKeyForAccount(String key){
		ArrayList tablesList;
		synchronized (cacheKeysTablesMap) {
			tablesList = (ArrayList)cacheKeysTablesMap.get(key);
		}
		return getModifiedKeyForAccount(key, tablesList);
	}

	/**
	 * Returns the key, or the key with "_" plus the account id appended, e.g. "K" with account "5"
	 * gives "K_5", and "-1" is used when the thread map has no account entry. The key is unchanged
	 * when there is no thread map, it is empty, tablesList is null, or no generator rule matches.
	 * On an exception the current key is returned.
	 */
	private String getModifiedKeyForAccount(String key, List tablesList){
		try{
			HashMap threadlocalMap = MSPThreadLocal.get();
			synchronized (cacheKeysTablesMap) {
				// Only the first tables list seen for a key is recorded; later calls do not
				// replace it.
				if(!cacheKeysTablesMap.containsKey(key)){
					cacheKeysTablesMap.put(key, tablesList);
				}
			}
			if(threadlocalMap == null || threadlocalMap.isEmpty() || tablesList == null)
			return key;

			String className = (String)threadlocalMap.get("10");
			Map paramsMap = (Map)threadlocalMap.get("12");
			if(paramsMap!=null && paramsMap.size()>0){
				// The params map's string form is appended, so the same page with different
				// parameters becomes a separate memo entry and a separate generator lookup.
				className = className + paramsMap;
			}

			String accountId = "-1";
			String accId = (String)threadlocalMap.get("1");
			if(accId != null){
				accountId = accId;
			}

			boolean knownMatch;
			synchronized (accountBasedKeys) {
				// The memo key is string concatenation, e.g. className "X" and tables [A, B] give
				// "X[A, B]".
				knownMatch = accountBasedKeys.contains(className+tablesList);
			}
			if(knownMatch){
				return key +"_" + accountId;
			}

			String[] tablesToExist = null;
			String[] tablesToNotExist = null;

			ArrayList accountPages = MSPSQLGenerator.getGeneratorMapForClassName(className);
			if(accountPages == null)
			return key;

			Iterator accountPageIter = accountPages.iterator();
			AccountBasedTable accountPage = null;
			boolean containsTables = false;
			while (accountPageIter.hasNext()) {
				accountPage = (AccountBasedTable)accountPageIter.next();
				tablesToExist = accountPage.getTablesToExist();
				tablesToNotExist = accountPage.getTablesToNotExist();
				if (tablesToExist == null) {
					continue;
				}
				// A rule matches when every table it requires is in tablesList and, if it lists
				// excluded tables, none of those are present; rules without required tables are
				// skipped.
				containsTables = (tablesList.containsAll(Arrays.asList(tablesToExist)));
				if (tablesToNotExist != null) {
					containsTables = tablesToNotExist == null ? containsTables : (containsTables && containsNone(tablesList, Arrays.asList(tablesToNotExist)));
				}
				if (containsTables) {
					key = key +"_" + accountId;
					synchronized (accountBasedKeys) {
						accountBasedKeys.add(className+tablesList);
					}
					// The first matching rule decides; later rules are not checked.
					break;
				}
			}
		}catch(Exception ex){
			logger.log(Level.FINE,"Exception while getting modified key for cache");
			ex.printStackTrace();
		}
		return key;
	}

	private HashMap deepClone(HashMap hashMap) throws Exception {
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
	 * Replaces values in clonedMap in place, only for keys already present, which does not change
	 * the map's structure, so iterating its key set while putting is allowed. Nested HashMaps are
	 * copied recursively, and ArrayList and Vector values get a shallow clone. Every other value,
	 * nested Hashtables included, is shared with the cached map.
	 */
	private Map deepClone(Map map, Map clonedMap) throws Exception {
		try {
			Iterator it = clonedMap.keySet().iterator();
			while (it.hasNext()) {
				Object newkey = it.next();
				Object deepobj = null;
				Object newobj = clonedMap.get(newkey);
				Class objClass = newobj==null?null:newobj.getClass();
				if (wrappersSet.contains(objClass)) {
					deepobj = newobj;
				} else if (newobj instanceof HashMap) {
					deepobj = deepClone((HashMap) newobj);
				} else if (newobj instanceof java.util.ArrayList) {
					deepobj = ((ArrayList) newobj).clone();
				} else if (newobj instanceof java.util.Vector) {
					deepobj = ((Vector) newobj).clone();
				}else{
					deepobj = newobj;
			}
				clonedMap.put(newkey, deepobj);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return clonedMap;
	}

	/**
	 * Returns the file's lines in order; a missing file throws rather than giving an empty list.
	 */
	private ArrayList loadFileAsArrayList(File file) throws Exception {
    	BufferedReader bufReader = new BufferedReader (new FileReader(file));
	    String line = null;
	    ArrayList filesList = new ArrayList();
	    while( ( line = bufReader.readLine() ) != null ) {
			filesList.add(line);
	    }
		bufReader.close();
		return filesList;
	}

	/**
	 * Each line, including blank ones, becomes one entry; duplicates collapse. A missing file
	 * gives an empty set, and read errors propagate to the caller.
	 */
	protected HashSet<String> loadFileAsHashSet(File file) throws Exception {
    	HashSet<String> filesList = new HashSet();
    	if(file.exists()){
	    	BufferedReader bufReader = new BufferedReader (new FileReader(file));
		    String line = null;
		    while( ( line = bufReader.readLine() ) != null ) {
				filesList.add(line);
		    }
			bufReader.close();
		}
		return filesList;
	}

	/**
	 * True when base holds no element of check; an empty check list gives true.
	 */
	private boolean containsNone(List base, List check) {
		Iterator iter = check.iterator();
		Object element = null;
		while (iter.hasNext()) {
			element = iter.next();
			if (base.contains(element)) {
				return false;
			}
		}
		return true;
	}
        
        /**
         * Translates each given name into the TABLE_NAME value as stored in TableDetails, then
         * clears cached data tied to those tables and returns the removed cache ids. Clearing runs
         * only after every name resolves, so a name without a row makes the whole call return null
         * with nothing cleared. The same happens if initialize has not yet set dataObjectCache.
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
                       Row row=tableDetailsDO.getRow("TableDetails", cri);
                       String tableNameFromDB=(String)row.get("TABLE_NAME");
                       list.add(tableNameFromDB);
                    }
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
         * The TableDetails contents are read from the database on a cache miss and stored under
         * "TableDetailsDO", linked to the TableDetails table so clearing that table drops this
         * entry as well.
         */
        public DataObject getTableDetailsDO()throws Exception{
                DataObject tableDetailsDo  = (DataObject)getFromCache("TableDetailsDO");
                if(tableDetailsDo==null)
                {
                    SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("TableDetails"));
                    sq.addSelectColumn(Column.getColumn("TableDetails", "*"));
                    tableDetailsDo = DataAccessUtil.getInstance().get(sq);
                    List tableNames = new ArrayList();
                    tableNames.add("TableDetails");
                    addToCache("TableDetailsDO", tableDetailsDo, tableNames);
                }
                return tableDetailsDo;

        }

	public boolean addNonCachedTableKeys(String key){
		// The store runs before the key joins the set, so it takes the normal path with null data;
		// afterwards, addToCache returns null for this key without storing. Returns true only if
		// the key was not already listed.
		addToCache(key,null,null);
		boolean isAdded = nonCachedTableKeys.add(key);
		return isAdded;
	}
        
	/**
	 * Dynamic keys are compared after digits and hyphens are stripped, so the key must be given in
	 * that stripped form to have any effect.
	 */
	public boolean addNonCachedDynamicKeys(String key){
		boolean isAdded = nonCachedDynamicKeys.add(key);
		return isAdded;
	}
}

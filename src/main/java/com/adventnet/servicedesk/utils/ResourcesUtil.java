/*
 * Serves as a lazily created shared helper that resolves locales, resource bundles, date formats
 * and time zones for users, and wraps persistence calls. Locale resolution runs through getLocale,
 * getLocaleFromDB and getUserLocale. These share a "USER_LOCALE" cache map keyed by user id and
 * registered against the AaaUserProfile table, with "BrowserDefault" stored for users without a
 * saved language; results then fall back to the system language, the request or JVM locale, and
 * finally Locale.US. Profile rows, time zone definitions and the LanguageDetails locale list are
 * also cached. Writes through add and update trim strings, clean HTML in listed columns and
 * replace backslashes before reaching the notifying persistence, while the get methods use the
 * read-only one.
 */
package com.adventnet.servicedesk.utils;

import com.adventnet.client.view.web.ViewContext;
import com.adventnet.customview.CustomViewManager;
import com.adventnet.ds.query.AlterTableQuery;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.mfw.bean.BeanUtil;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.cache.CacheManager;
import com.adventnet.servicedesk.common.StringUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.server.utils.SDInstallUtil;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.taskengine.Scheduler;
import com.adventnet.tools.prevalent.Wield;
import com.calvodex.mdh.MDHLicense;
import com.calvodex.mdh.MDHSettings;
import com.calvodex.servicedesk.security.XSSEncoder;
import com.calvodex.servicedesk.utils.RebrandUtil;
import com.calvodex.servicedesk.utils.SDPersistenceBeanUtil;

import java.io.File;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.PageContext;
import javax.transaction.TransactionManager;
import javax.transaction.UserTransaction;

public class ResourcesUtil
{
	
	/**
	 * Shared instance, created on the first getInstance call and returned unchanged by every later
	 * call.
	 */
	private static ResourcesUtil resourceUtil = null;
	/**
	 * Set by initCVManager from the bean registered as "TableViewManager"; stays null if that
	 * lookup throws before assignment.
	 */
	private CustomViewManager cvMgr = null;
	private UserTransaction userTransaction = null;
	/**
	 * Set by initWorkEngine; both getTaskEngine overloads look the bean up again only while this
	 * is still null.
	 */
	private Scheduler scheduler = null;
	private static Logger logger = Logger.getLogger(ResourcesUtil.class.getName());

	/**
	 * Runs init so both beans are looked up; a failed lookup propagates, so getInstance stores no
	 * instance and the next call tries again.
	 */
	private ResourcesUtil() throws Exception
	{
		init();
	}
	
	/**
	 * Returns the persistence variant without notification, unlike add, update and delete below,
	 * which go through the notifying one.
	 */
	public Persistence getPersistenceLite() throws Exception {
	    return SDPersistenceBeanUtil.PERSISTENCE_WITHOUT_NOTIFICATION;
	}
	/**
	 * To get ResourceUtil's instance
	 * @return
	 * @throws Exception
	 */
	public static ResourcesUtil getInstance() throws Exception
	{
		// A null field means no instance has been built yet, or an earlier construction threw.
		if(resourceUtil == null )
		{
			
			resourceUtil = new ResourcesUtil();
			resourceUtil.init();
		}
		return resourceUtil;
	}
	
	/**
	 * To initialize customVewManager,TaskEngine
	 * @throws Exception
	 */
	
	private void init() throws Exception
	{
		// Custom view manager first, then scheduler; if the first lookup throws, the scheduler
		// lookup is not attempted.
		initCVManager();
		initWorkEngine();
	}
	/**
	 * To initialize customViewManager
	 * @throws Exception
	 */
	public void initCVManager() throws Exception
	{
		// The cast throws ClassCastException if the registered bean is not a CustomViewManager.
		Object cvObj = com.adventnet.mfw.bean.BeanUtil.lookup("TableViewManager");  
		this.cvMgr = (CustomViewManager) cvObj;
		
	}
	/**
	 * To initialize taskEngine
	 * @throws Exception
	 */
	public void initWorkEngine() throws Exception
	{
		Object twObj = com.adventnet.mfw.bean.BeanUtil.lookup("Scheduler");
		scheduler = (Scheduler) twObj;
	}
	/**
	 * To get customViewManager
	 * @return
	 */
	public CustomViewManager getCustomViewManager()
	{
		return this.cvMgr;
	}
	
	/**
	 * To get UserTransactionManager
	 * @return
	 */
	public TransactionManager getUserTransaction()
	{
		// Fetched from DataAccess on every call; nothing is kept on this instance.
		return DataAccess.getTransactionManager();
	}
	
	/**
	 * To get TaskEngine based on moduleName
	 * @param moduleName
	 * @return
	 * @throws Exception
	 */
	public Scheduler getTaskEngine( String moduleName) throws Exception
	{
		// Falls back to a fresh bean lookup only when init did not leave a scheduler behind; the
		// result is then kept for later calls.
		if ( scheduler == null )
		{
			Object obj = com.adventnet.mfw.bean.BeanUtil.lookup("Scheduler");
			scheduler = (Scheduler) obj;
		}
		return scheduler;
	}
	
	/**
	 * To get Taskengine
	 * @return
	 * @throws Exception
	 */
	public Scheduler getTaskEngine() throws Exception
	{
		if ( scheduler == null )
		{
			// Same lazy lookup as the overload above, so both return the same kept object once
			// set.
			scheduler = (Scheduler) BeanUtil.lookup("Scheduler");
		}
		return scheduler;
	}
	
	/**
	 * To get the activation (Wield) instance
	 * @return
	 */
	public Wield getWield()
	{
		// Obtained from Wield.getInstance on each call rather than held in a field.
		Wield wield = Wield.getInstance();
		return wield;
	}
	
	/** 
	 * To get locale
	 * @return
	 * @throws Exception
	 */
	public Locale getLocale() throws Exception
	{
		// Uses the current user id from ServiceDeskUtil, so the resolution order is that of
		// getLocale(Long).
		return getLocale(ServiceDeskUtil.getInstance().getUserId());
	}
	
	/**
	 * To get the Locale of the given user
	 * @param userId
	 * @return
	 * @throws Exception 
	 */
	public Locale getLocale(Long userId) throws Exception {
		Locale locale = null;
		// Without localization support in the license every user gets Locale.US, whatever is
		// stored.
		if(isLocalizationSupported()) {

			 // No request is passed, so a user marked "BrowserDefault" resolves through the system
			 // language or the JVM default, never a browser locale.
			 locale = getLocaleFromDB(null, userId);
             if (locale == null) {
                 // getLocaleFromDB can yield null, for example when the stored or system language
                 // is "default"; the JVM default covers that case.
                 locale =  Locale.getDefault();
             }
		}
		else {
			locale = Locale.US;
		}
	    return locale;
	 }
	 
	 /**
	  * Same order as getLocale(Long), except the caller's localeStr is tried before the JVM
	  * default when nothing is stored.
	  */
	 public Locale getLocale(Long userId,Locale localeStr) throws Exception {
			Locale locale = null;
			if(isLocalizationSupported()) {

				 locale = getLocaleFromDB(null, userId);
	             if (locale == null) {
	                 locale = localeStr;
	                 if(locale == null) {
	                	 locale =  Locale.getDefault();
	                 }
	             }
			}
			else {
				locale = Locale.US;
			}
		    return locale;
		 }
	 
	 /**
	  * Returns the user's saved locale as "language_COUNTRY", or null for no user, for a
	  * "BrowserDefault" user, or while the global language override is on.
	  */
	 public String getUserLocale(Long userID) throws Exception {
		 if(userID == null) {
			 return null;
		 }
		 String localeStr = null;
		 // The global IS_OVERWRITE/LANGUAGE setting decides whether a per-user language is read
		 // from the profile at all.
		 String is_language_overwrite =GlobalConfigUtil.getInstance().getGlobalConfigValue("IS_OVERWRITE", "LANGUAGE");
		 List tableNames = new ArrayList();
		 tableNames.add("AaaUserProfile");
		 Map userLocale = (Map) CacheManager.getCacheRepository().getFromCache("USER_LOCALE", tableNames, true);
		 // A cache hit answers without a query; the "BrowserDefault" marker is turned back into
		 // null here.
		 if(userLocale != null && userLocale.containsKey(userID)){
			 if(userLocale.get(userID).equals("BrowserDefault")) {
				 return null;
			 }
			 else {
				 return (String) userLocale.get(userID);
			 }
		 }
		 // Only the exact string "false" enables the profile lookup; any other value, including
		 // null, returns null and caches nothing.
		 if ("false".equals(is_language_overwrite)) {
			 if (userLocale == null) {
                 // The map is synchronized because it is shared through the cache; the whole map
                 // is re-added after every put.
                 userLocale = Collections.synchronizedMap(new HashMap());
             }
			 SelectQuery sq = new SelectQueryImpl(Table.getTable("AaaUserProfile"));
			 sq.addSelectColumn(Column.getColumn("AaaUserProfile", "USER_ID"));
			 sq.addSelectColumn(Column.getColumn("AaaUserProfile", "LANGUAGE_CODE"));
			 sq.addSelectColumn(Column.getColumn("AaaUserProfile", "COUNTRY_CODE"));
			 sq.setCriteria(new Criteria(Column.getColumn("AaaUserProfile", "USER_ID"),userID,Criteria.EQUAL));	
			 DataObject languageDO = MDHSettings.getInstance().getAllHelpdeskData(sq);
			 if (!languageDO.isEmpty()) {
				 Row languageRow = languageDO.getFirstRow("AaaUserProfile");
				 String languageCode = (String) languageRow.get("LANGUAGE_CODE");
				 String countryCode = (String) languageRow.get("COUNTRY_CODE");
				 // For example LANGUAGE_CODE "de" and COUNTRY_CODE "DE" give "de_DE", the form
				 // getLocaleFromString later splits on the underscore.
				 localeStr = languageCode + "_" + countryCode;
				 userLocale.put(userID, localeStr);
                 CacheManager.getCacheRepository().addToCache("USER_LOCALE", userLocale, tableNames); 
			 }
			 else {
				 // Caching the marker for a user without a profile row stops the query from
				 // repeating on every call.
				 userLocale.put(userID, "BrowserDefault");
                 CacheManager.getCacheRepository().addToCache("USER_LOCALE", userLocale, tableNames); 
			 }
		 }
		 return localeStr;
		 
	 }
	 
	 public Locale getLocale(HttpServletRequest request) throws Exception {
		 Locale locale = null;
		 // Order for a logged-in session user: saved locale, then the request locale. Without a
		 // user id, the system language is used if the login page setting is true, else the
		 // request locale.
		 if(isLocalizationSupported()) {
			 if(request != null && request.getSession() != null) {
				 // The session attribute "userID" must hold a Long, or the cast throws
				 // ClassCastException.
				 Long userID = (Long) request.getSession().getAttribute("userID"); 
				 if(userID != null ){
					locale = getLocaleFromDB(request, userID );
					if(locale == null) {
						locale = request.getLocale();
					}
				 }
				 else {
					 // Boolean.parseBoolean yields false for null or any text other than "true" in
					 // any case, so the browser locale is the default choice.
					 if( Boolean.parseBoolean(GlobalConfigUtil.getInstance().getGlobalConfigValue("APPLICATION_LANGUAGE_IN_LOGIN_PAGE", "System"))) {
						 locale = getSystemLocale(request);
					 }
					 else {
					 	locale = request.getLocale();
					 }
				 }	 
			 }
			 else if (request != null) {
				 if( Boolean.parseBoolean(GlobalConfigUtil.getInstance().getGlobalConfigValue("APPLICATION_LANGUAGE_IN_LOGIN_PAGE", "System"))) {
					 locale = getSystemLocale(request);
				 }
				 else {
				 	locale = request.getLocale();
				 }
			 }
			// Maps the chosen locale onto one listed in LanguageDetails so that a bundle for it is
			// expected to exist.
			locale = convertLocaleForSDP(locale);
		 }
		 else {
				locale = Locale.US;
		 }
		 // Reached with a null request or a null system locale; Locale.US guarantees callers never
		 // get null.
		 if(locale == null) {
			 locale = Locale.US;
		 }
		 return locale;
	 } 

	/**
	 * To get ResourceBundle determined by request's locales
	 * @param request
	 * @return
	 * @throws Exception 
	 */
	public ResourceBundle getResourceBundle( HttpServletRequest request ) throws Exception
	{
		// The bundle follows the same locale resolution as getLocale(request), including the
		// LanguageDetails mapping.
		return getResourceBundle(getLocale(request));
	}
	
	/**
	 * To get the ResourceBundle for the portal specific custom locale of the given locale
	 * @param locale
	 * @return
	 * @throws Exception
	 */
	public ResourceBundle getResourceBundle(Locale locale)throws Exception {
		// I18NUtil swaps in a portal-specific custom locale, so two portals can load different
		// bundles for the same user locale; getBundle throws MissingResourceException if none
		// exists.
		Long portalId = I18NUtil.getNullSafePortalId();
		return ResourceBundle.getBundle("resources/ApplicationResources", I18NUtil.getInstance().getCustomLocale(locale,portalId));
	}

	public ResourceBundle getResourceBundle() throws Exception
	{
		// Uses the current user's locale through getLocale().
		return getResourceBundle(getLocale());
	}
	
	public Hashtable setLanguages(HttpServletRequest request)
    throws Exception
    {
        // Maps each HTML-encoded LOCALE code to display text for a language picker.
        Hashtable languages = new Hashtable();
        ResourceBundle rb = getResourceBundle(request);
        DataObject localeDO=null;
        // In a rebranded install only the allowed languages are read, via an IN criteria on
        // LOCALE; otherwise every LanguageDetails row is used.
        if(RebrandUtil.getInstance().isRebrand()){
            Criteria cr=new Criteria(Column.getColumn("LanguageDetails","LOCALE"),RebrandUtil.getInstance().getAllowedLanguages(),Criteria.IN);
            localeDO=DataAccessUtil.getInstance().get("LanguageDetails", cr);
            
        }else{
            SelectQuery sq=getLanguageDetailsQuery();
            localeDO = DataAccessUtil.getInstance().get(sq);
        }
        Iterator ite = localeDO.getRows("LanguageDetails");
        String languageString="";
        Row r;
        XSSEncoder xssEncoder=XSSEncoder.getInstance();
        while(ite.hasNext())
        {
        	r = (Row)ite.next();
        	// For example a row with LANGUAGE "Deutsch" and an I18NKEY translating to "German"
        	// gives "German &lrm;[ Deutsch ]&lrm;"; the left-to-right marks keep the bracketed
        	// name in order inside right-to-left text.
        	languageString = rb.getString((String)r.get("I18NKEY"))+" &lrm;[ "+xssEncoder.encodeHTML((String)r.get("LANGUAGE"))+" ]&lrm;";
        	// A missing I18NKEY in the bundle throws MissingResourceException and aborts the whole
        	// map.
        	languages.put(xssEncoder.encodeHTML((String)r.get("LOCALE")),languageString );
        }
        return languages;
    }
	
	 /**
	 * To check whether localization is supported by the license
	 * @return 
	 */
	public boolean isLocalizationSupported(){
		
		// Only reports the flag from MDHLicense; every locale method above checks this before
		// reading stored languages.
		boolean isLocalizationSupported = MDHLicense.getInstance().isLocalizationSupported();
		
		return isLocalizationSupported;
	}
	
	/**
	 * 
	 * @param language - The supported language String (eg.en_US)
	 * @return - Locale instance for the supplied locale string (eg. Locale(en, US))
	 * 
	 * NOTE:This is to be used only if localization is supported. If the language string is null returns null.
	 */
	
	public Locale getLocaleFromString(String language){
		Locale locale = null;
		// Null or "default" in any case yields null, which callers replace with their own
		// fallback.
		if(language != null && !language.equalsIgnoreCase("default")){
			if(language.contains("_")){
				try {
					HashMap languagesMap = ServiceDeskUtil.getInstance().getSelectedLanguages();
					// Only languages in ServiceDeskUtil's selected-languages map become their own
					// Locale; for example "ja_JP" when selected gives Locale("ja", "JP"), while an
					// unselected one gives the JVM default.
					if (languagesMap.containsKey(language)){
						String[] codes = language.split("_");
						// Only the first two underscore parts are used, so a value like "a_B_c"
						// keeps "a" and "B".
						locale = new Locale(codes[0], codes[1]);
					}
					else{
						locale =  Locale.getDefault();
					}
				}
				catch (Exception ex) {
					// Any failure while reading the selected languages is logged and answered with
					// the JVM default rather than thrown.
					logger.log(Level.SEVERE, "Exception in ResourcesUtil.getLocaleFromString() {0}", ex);
					locale =  Locale.getDefault();
				}
		   }
		   else{
			   locale =  Locale.getDefault();
		   }
		}
		return locale;
	}
	
	/**
	 * To get the system language and return as corresponding Locale
	 * @param request
	 * @return Locale
	 * @throws Exception
	 */
	private Locale getSystemLocale(HttpServletRequest request) throws Exception{
		// Order: configured system language, then the request locale, then the JVM default; the
		// first branch can return null for "default".
		String languageStr = ServiceDeskUtil.getInstance().getSystemLanguage();
		if(languageStr != null) {
			return getLocaleFromString(languageStr);
		}
		if( request != null ) {
			 return  request.getLocale();
		 }
		 else {
			 return Locale.getDefault();
		 }
	}
	/**
	 * To get the locale of the user from the cached user locales or, if not cached, from the user's profile.
	 * If no locale is set for the user, the system locale is returned.
	 * @param request
	 * @param userID - the user whose locale is returned
	 * @return
	 * @throws Exception
	 */
	 
	private Locale getLocaleFromDB(HttpServletRequest request, Long userID) throws Exception{

		
		Locale locale = null;
		List tableNames = new ArrayList();
		tableNames.add("AaaUserProfile");
		// Same cache map as getUserLocale; a user id key maps either to a locale string or to the
		// "BrowserDefault" marker.
		Map userLocale = (Map) CacheManager.getCacheRepository().getFromCache("USER_LOCALE", tableNames, true);
		if(userLocale != null && userLocale.containsKey(userID)){
			String userLanguage = (String) userLocale.get(userID);
				// A saved language returns at once, skipping the system locale fallback below.
				if(!userLanguage.equalsIgnoreCase("BrowserDefault")) {
			        locale = getLocaleFromString(userLanguage);
			        return locale;
				}
				else {
					locale = getSystemLocale(request);
				}
		 }
		else {
			if(userLocale == null) {
			     userLocale = Collections.synchronizedMap(new HashMap());
			}
			// On a cache miss the value comes from getUserLocale, which itself may query and
			// cache; null covers no profile row and a global language override alike.
			String localeStr = getUserLocale(userID);
			if(localeStr != null) {
				userLocale.put(userID, localeStr);
	            CacheManager.getCacheRepository().addToCache("USER_LOCALE", userLocale, tableNames); 
		        locale = getLocaleFromString(localeStr);
			}
			else {
				// Storing the marker means later calls go straight to the system locale without
				// asking getUserLocale again.
				userLocale.put(userID, "BrowserDefault");
				CacheManager.getCacheRepository().addToCache("USER_LOCALE", userLocale, tableNames); 
			}
			if(localeStr == null) {
				// With the request passed through, a null system language falls back to the
				// browser locale; with a null request, to the JVM default.
				locale = getSystemLocale(request);;	
			}

		}		
		 
		return locale;
	 }
	 

	public void setMarketingPage(String product, HttpServletRequest request) {
		try {
			 String productPage="";
			 String loginURL="";
			 // The product string picks the page base name and the request attribute that receives
			 // the link; an unmatched product leaves both as empty strings.
			 if (product.equals("OpManager")) {
			     productPage="opmanagerMkg";
			     loginURL="opmLoginUrl";
				 
			} else if (product.contains("ADManager")) {
			     productPage="admp/admanagerMkg";
			     loginURL="admLoginUrl";
				 
			} else if (product.equals("UEM Products")) {
			     productPage="desktopcentralMkg";
			     loginURL="dcLoginUrl";
				 
			} else if (product.contains("ADSelfService")) {
			     productPage="adssp/adselfserviceMkg";
			     loginURL="adsspLoginUrl";
			}
			// getLocale(request) always returns a locale, and its toString gives forms such as
			// "ja_JP", checked below by language prefix.
			String localeStr =  getLocale(request).toString() ;
			
			 if (localeStr != null && localeStr.startsWith("zh")) {
				// For a locale starting with "zh" the attribute opens html/<page>_zh.html in an
				// 800 by 600 centered window; the branches below differ only in suffix.
				request.setAttribute(loginURL, "javascript:NewWindow('html/"+productPage+"_zh.html','selectsw','800','600','yes','center')");
				
			} else if (localeStr != null && localeStr.startsWith("ja")) {
				request.setAttribute(loginURL, "javascript:NewWindow('html/"+productPage+"_ja.html','selectsw','800','600','yes','center')");
			} else if (localeStr != null && localeStr.startsWith("fr")) {
                request.setAttribute(loginURL, "javascript:NewWindow('html/"+productPage+"_fr.html','selectsw','800','600','yes','center')");
            } else if (localeStr != null && localeStr.startsWith("es")) {
                request.setAttribute(loginURL, "javascript:NewWindow('html/"+productPage+"_es.html','selectsw','800','600','yes','center')");
            } else if (localeStr != null && localeStr.startsWith("pt")) {
                request.setAttribute(loginURL, "javascript:NewWindow('html/"+productPage+"_pt.html','selectsw','800','600','yes','center')");
            }
             else if (localeStr != null && localeStr.startsWith("iw")) { 
                 request.setAttribute(loginURL, "javascript:NewWindow('html/"+productPage+"_iw.html','selectsw','800','600','yes','center')"); 
            } else if (localeStr != null && localeStr.startsWith("ru")) { 
                 request.setAttribute(loginURL, "javascript:NewWindow('html/"+productPage+"_ru.html','selectsw','800','600','yes','center')");
            } else if (localeStr != null && localeStr.startsWith("da")) {
                request.setAttribute(loginURL, "javascript:NewWindow('html/"+productPage+"_da.html','selectsw','800','600','yes','center')");
            } else if (localeStr != null && localeStr.startsWith("it")) { 
                 request.setAttribute(loginURL, "javascript:NewWindow('html/"+productPage+"_it.html','selectsw','800','600','yes','center')");
            } else if (localeStr != null && localeStr.startsWith("sr")) { 
                 request.setAttribute(loginURL, "javascript:NewWindow('html/"+productPage+"_sr.html','selectsw','800','600','yes','center')");
            } else if (localeStr != null && localeStr.startsWith("vi")) { 
                 request.setAttribute(loginURL, "javascript:NewWindow('html/"+productPage+"_vi.html','selectsw','800','600','yes','center')");
            } else if (localeStr != null && localeStr.startsWith("no")) { 
                 request.setAttribute(loginURL, "javascript:NewWindow('html/"+productPage+"_no.html','selectsw','800','600','yes','center')");
             }
			else {

				// Any other locale gets the page without a language suffix.
				request.setAttribute(loginURL,"javascript:NewWindow('html/" + productPage + ".html','selectsw','800','600','yes','center')");
			}
		} catch (Exception exp) {
			// Failures, including a null product, are only logged, so the attribute may be left
			// unset.
			logger.log(Level.SEVERE, "Exception in ResourcesUtil.setMarketingPage() {0}", exp);
		}

	}

	public HashMap<Long, Row> getTimeZoneDefinitions() throws Exception {
		// Cached under "TIMEZONE_DEFINITION" and registered against the TimeZoneDefinition table;
		// the query runs only when the cache has no entry.
		HashMap<Long, Row> timeDef = (HashMap) CacheUtil.getFromCache("TIMEZONE_DEFINITION");
		if (timeDef == null) {
			timeDef = new HashMap();
			SelectQuery sq = new SelectQueryImpl(Table.getTable("TimeZoneDefinition"));
			sq.addSelectColumn(Column.getColumn("TimeZoneDefinition", "*"));
			DataObject daob = DataAccessUtil.getInstance().get(sq);
			Iterator iter1 = daob.getRows("TimeZoneDefinition");
			while (iter1.hasNext()) {
				Row row = (Row) iter1.next();
				Long timeZoneId = (Long) row.get("TIMEZONEID");
				// Rows are keyed by TIMEZONEID; if two rows shared an id, the later one read would
				// replace the earlier.
				timeDef.put(timeZoneId, row);
			}
			ArrayList<String> tabNames = new ArrayList<String>();
			tabNames.add("TimeZoneDefinition");
			/**
			 * Once the addToCache method is executed, we can get the cache
			 * value in any other part of the application until the cache is
			 * removed. Here we use, the cache key as "TIMEZONE_DEFINITION" and will
			 * have the map which was created
			 */
			CacheUtil.addToCache("TIMEZONE_DEFINITION", timeDef, tabNames);
		}
		return timeDef;
	}
	
	public Row getSDUserProfileRow(Long userId) throws Exception {
		// A null user id returns null before touching the cache.
		if(userId == null) {
			return null;
		}
		List<String> tableNames = new ArrayList<String>();
		tableNames.add("SDUserProfile");
		// The LRU cache key pair is "USER_PROFILE_ROW" plus the user id; the stored value is
		// either a Row or the integer -1.
		Object row = CacheUtil.getFromLRUCommonCache("USER_PROFILE_ROW", userId);
		if(row == null) {	
			SelectQuery sq = new SelectQueryImpl(Table.getTable("SDUserProfile"));
			sq.addSelectColumn(Column.getColumn("SDUserProfile", "*"));
			sq.setCriteria(new Criteria(Column.getColumn("SDUserProfile", "USERID"), userId, Criteria.EQUAL));
			DataObject sdUserProfileDO = MDHSettings.getInstance().getAllHelpdeskData(sq);
			if(sdUserProfileDO.containsTable("SDUserProfile")) {
				row = sdUserProfileDO.getRow("SDUserProfile");
			}
			if(row != null) {
				CacheUtil.addToLRUCommonCache("USER_PROFILE_ROW", userId, row, tableNames);
			}
			else {
				// -1 marks a user without a profile row in the cache
				CacheUtil.addToLRUCommonCache("USER_PROFILE_ROW", userId, -1, tableNames);
			}
		}
		// Converts the marker back to null; a real Row never equals the boxed Integer -1.
		if(row != null && row.equals(-1)) {
			row = null;
		}
		return (Row) row;
	}
		
	public String getUserDateFormat(Long userId) throws Exception {
		
		String returnString= null;
		// The user's TIME_FORMAT is used only when IS_OVERWRITE/TIME_FORMAT is exactly "false" and
		// a profile row exists.
		String is_timeFormat_overwrite =GlobalConfigUtil.getInstance().getGlobalConfigValue("IS_OVERWRITE", "TIME_FORMAT");
		
		Row r = getSDUserProfileRow(userId);
		if(r!=null && ("false").equals(is_timeFormat_overwrite)){
			returnString=(String) r.get("TIME_FORMAT");
		}
		
		if (returnString == null) {
			// A missing profile, an enabled override or a null stored format all end in the
			// default time format.
			returnString = ServiceDeskUtil.getDefaultTimeFormat();
		}
		logger.log(Level.FINE, "value returned by getuserDateFormat() is {0}", new String[] { returnString} );
		return returnString;	
	}
	
	public String getUserTimeZone(Long userId) throws Exception {
		// Two separate switches: one allows the user's own zone, the other allows the requester
		// site's zone.
		String is_timeZone_personalize_overwrite = GlobalConfigUtil.getInstance().getGlobalConfigValue("IS_PERSONALIZE_OVERWRITE", "TIMEZONE");
		String is_timeZone_site_overwrite = GlobalConfigUtil.getInstance().getGlobalConfigValue("IS_SITE_OVERWRITE", "TIMEZONE");
		HashMap<Long, Row> timeZoneDefinitionMap = getTimeZoneDefinitions();
		Row row = getSDUserProfileRow(userId);
		String returnString = null;
		// Step one: the profile's TIMEZONEID is looked up in the cached definitions, and its
		// TIMEZONECODE becomes the answer.
		if(row != null && ("false").equals(is_timeZone_personalize_overwrite)){
			Long timeZoneId = (Long)row.get("TIMEZONEID");
			if(timeZoneId != null){
				row = timeZoneDefinitionMap.get(timeZoneId);
				returnString = (String)row.get("TIMEZONECODE");
			}
		}
		// Step two runs when step one gave nothing; the literal text "null" counts as missing, as
		// does a real null.
		if( ("false").equals(is_timeZone_site_overwrite) && (returnString == null || ("null").equals(returnString)) ) {
			Long siteId = ServiceDeskUtil.getInstance().getRequesterSite(userId);
			TimeZone timeZone = ServiceDeskUtil.getInstance().getTimeZone(siteId);
			if( timeZone!= null ) {
				returnString = timeZone.getID();
			}
		}
		if(returnString == null || ("null").equals(returnString)){
			// Step three: the server time zone from Server_Properties, so the result only depends
			// on the earlier steps to override it.
			returnString = GlobalConfigUtil.getInstance().getGlobalConfigValue("Server_Timezone", "Server_Properties");
		}
		return returnString;
	}
	// Override persistence API's for removing cross-site scripting.
	public DataObject add(DataObject dataObject) throws Exception{
		// The order matters: strings are trimmed and cleaned first, then backslashes are replaced,
		// and only then is the data persisted with notification.
		dataObject = removeCrossSiteScripting(dataObject);
		handleBackSlashInAdditionalFields(dataObject);
		return SDPersistenceBeanUtil.PERSISTENCE_WITH_NOTIFICATION.add(dataObject);
	}
	public DataObject update(DataObject dataObject) throws Exception{
		// Same preparation as add, applied before the notifying update.
		dataObject = removeCrossSiteScripting(dataObject);
		handleBackSlashInAdditionalFields(dataObject);
		return SDPersistenceBeanUtil.PERSISTENCE_WITH_NOTIFICATION.update(dataObject);
	}
	public void update(UpdateQuery updSQL) throws Exception{
		// Update queries and both delete forms skip trimming, HTML cleaning and backslash
		// replacement and go straight to the notifying persistence.
		SDPersistenceBeanUtil.PERSISTENCE_WITH_NOTIFICATION.update(updSQL);
	}
	public void delete(Criteria condition) throws Exception{
		SDPersistenceBeanUtil.PERSISTENCE_WITH_NOTIFICATION.delete(condition);
	}
	public void delete(Row row) throws Exception{
		SDPersistenceBeanUtil.PERSISTENCE_WITH_NOTIFICATION.delete(row);
	}
	public DataObject constructDataObject() throws Exception{
		return SDPersistenceBeanUtil.PERSISTENCE_WITH_NOTIFICATION.constructDataObject();
	}
	
	//Override persistence for read-only operations
	public DataObject get(String tableName, Row instance) throws Exception{
		// Plain reads use the read-only persistence; the getForPersonality overloads below use the
		// notifying one instead.
		return SDPersistenceBeanUtil.READONLY_PERSISTENCE.get(tableName, instance);
	}
	public DataObject get(String tableName, List instances) throws Exception{
		return SDPersistenceBeanUtil.READONLY_PERSISTENCE.get(tableName, instances);
	}
	public DataObject get(String tableName, Criteria condition) throws Exception{
		return SDPersistenceBeanUtil.READONLY_PERSISTENCE.get(tableName, condition);
	}
	public DataObject get(List tableNames, Criteria condition) throws Exception{
		return SDPersistenceBeanUtil.READONLY_PERSISTENCE.get(tableNames, condition);
	}
	public DataObject get(List tableNames, List instances) throws Exception{
		return SDPersistenceBeanUtil.READONLY_PERSISTENCE.get(tableNames, instances);
	}
	public DataObject get(List tableNames, Row instance) throws Exception{
		return SDPersistenceBeanUtil.READONLY_PERSISTENCE.get(tableNames, instance);
	}
	public DataObject get(List tableNames, List optionalTableNames, Criteria condition) throws Exception{
			return SDPersistenceBeanUtil.READONLY_PERSISTENCE.get(tableNames, optionalTableNames, condition);
	}
	public DataObject get(SelectQuery condition) throws Exception{
		return SDPersistenceBeanUtil.READONLY_PERSISTENCE.get(condition);
	}
	public DataObject getForPersonality(String personalityName, Row instance) throws Exception{
		return SDPersistenceBeanUtil.PERSISTENCE_WITH_NOTIFICATION.getForPersonality(personalityName, instance);
	}
	public DataObject getForPersonality(String personalyName, Criteria condition) throws Exception{
		return SDPersistenceBeanUtil.PERSISTENCE_WITH_NOTIFICATION.getForPersonality(personalyName, condition);
	}
	public DataObject getForPersonality(String personalityName, List instances) throws Exception{
		return SDPersistenceBeanUtil.PERSISTENCE_WITH_NOTIFICATION.getForPersonality(personalityName, instances);
	}	
	public void alterTable (AlterTableQuery alterTableQuery) throws Exception{
		// Schema changes also go through the notifying persistence.
		SDPersistenceBeanUtil.PERSISTENCE_WITH_NOTIFICATION.alterTable(alterTableQuery);
	}
	public void dropTable (String tableName) throws Exception{
		SDPersistenceBeanUtil.PERSISTENCE_WITH_NOTIFICATION.dropTable(tableName);
	}
	public DataObject removeCrossSiteScripting(DataObject dataObject) throws Exception{
		// Changes the given DataObject in place and returns that same object.
		List tableNames = dataObject.getTableNames();
		// Built fresh on every call, so its entries follow the current mode checked inside
		// getEscapeColumns.
		ArrayList escapeMap = getEscapeColumns();
		for(int i=0;i<tableNames.size();i++){
			String tableName = (String)tableNames.get(i);
			Iterator iter = dataObject.getRows(tableName);
			while(iter.hasNext()){
				Row row = (Row)iter.next();
				// Matches on the row's original table name, so a row read under an alias still
				// matches its "Table.COLUMN" entry.
				String realTableName=(String)row.getOriginalTableName();
				List columnNames = row.getColumns();
				for(int j=0;j<columnNames.size();j++){
					
					String col = (String)columnNames.get(j);
					Object val = row.get(col);

					// Every String value is trimmed, for example "  <b>x</b> " becomes "<b>x</b>";
					// only listed columns additionally go through getCleanHTML. Non-String values
					// are left untouched.
					if(val != null && val instanceof String){
						String colValue = val.toString().trim();

						if(escapeMap!=null && escapeMap.contains(realTableName+"."+col)){
							colValue=StringUtil.getInstance().getCleanHTML(colValue);
						}
						row.set(col, colValue);
					}
				}
				// Each row is written back even when none of its values changed.
				dataObject.updateRow(row);
			}
		}
		return dataObject;
	}
	
	/**
	 * To handle '\' for additional fields
	 * @param dataObject
	 * @throws Exception
	 */
	public void handleBackSlashInAdditionalFields(DataObject dataObject) throws Exception{
		//In case of additional fields if the user enters the value with '\'(backslash) need to replace with '/'(forwardslash) .
		Map<String, String> backSlashContentColumnNameMap = getBackSlashContentColumnNameMap();
		// Only tables present in the DataObject are visited; in each row the configured column has
		// every backslash replaced with a forward slash, for example "a\b" becomes "a/b".
		for (Map.Entry<String, String> entry : backSlashContentColumnNameMap.entrySet()) {
			String tableName = entry.getKey();
				if(dataObject.containsTable(tableName)){
				Iterator itr = dataObject.getRows(tableName);
				String rowNames = entry.getValue();
				String[] rowName = rowNames.split(",");
				while(itr.hasNext()){
					Row r =(Row) itr.next();
					for(int i=0;i < rowName.length ; i++){
						// The column read and written is the map value for the table, which holds
						// a single column name.
						String content = (String) r.get(backSlashContentColumnNameMap.get(tableName));
						if(content !=null && content.contains("\\")){
							r.set(backSlashContentColumnNameMap.get(tableName), content.replace("\\", "/"));
							// updateRow is called only when a replacement actually happened.
							dataObject.updateRow(r);
						}
						
					}
				}
			}
		}
	}
	
	/**
	 * Returns the Column List  For which we need to replace
	 * @return
	 */
	public Map getBackSlashContentColumnNameMap(){
		// Keys are table names and values are single column names, read as whole strings by
		// handleBackSlashInAdditionalFields.
		Map<String,String> backSlashContentColumnNameMap = new HashMap<String, String>();
		backSlashContentColumnNameMap.put("ReportColumnDetails", "DISPLAY_NAME");
		backSlashContentColumnNameMap.put("ACColumnConfiguration", "DISPLAYNAME");
		backSlashContentColumnNameMap.put("ColumnAliases", "ALIASNAME");
		return backSlashContentColumnNameMap;
	}

	public ArrayList getEscapeColumns(){
		
		// Entries use the "Table.COLUMN" form, matched against the original table name and column
		// in removeCrossSiteScripting.
		ArrayList escapeList =new ArrayList();
		//Table.column entries whose HTML content is cleaned before persisting
		escapeList.add("ChangeToClosureCode.COMMENTS");
		escapeList.add("ChangeTplt_Desc.DESCRIPTION");
		escapeList.add("ChangeToDescription.FULL_DESCRIPTION");
		escapeList.add("ChangeDetails.DESCRIPTION");
		escapeList.add("ChangeDescriptiveField.CONTENT");
		escapeList.add("ChangeHistoryDiff.PREV_VALUE");
		escapeList.add("ChangeHistoryDiff.CURRENT_VALUE");
		
		escapeList.add("ReleaseToDescription.FULL_DESCRIPTION");
		escapeList.add("ReleaseDetails.DESCRIPTION");
		escapeList.add("ReleaseDescriptiveField.CONTENT");
		escapeList.add("ReleaseNotes.NOTESTEXT");
		escapeList.add("ReleaseHistoryDiff.PREV_VALUE");
		escapeList.add("ReleaseHistoryDiff.CURRENT_VALUE");
		escapeList.add("ReleaseNotificationToDesc.DESCRIPTION");
		
		escapeList.add("Problem.DESCRIPTION");
		escapeList.add("ProblemToDescription.FULL_DESCRIPTION");
		escapeList.add("RootCause.ROOTCAUSE");
		escapeList.add("Symptom.SYMPTOM");
		escapeList.add("ImpactDetail.IMPACT");	
		escapeList.add("ProblemResolution.WORKAROUND");
		escapeList.add("ProblemResolution.RESOLUTION");
		escapeList.add("ProblemHistoryDiff.PREV_VALUE");
		escapeList.add("ProblemHistoryDiff.CURRENT_VALUE");
		
		
		escapeList.add("RequestTemplate_Fields.DESCRIPTION");
		escapeList.add("RequestTemplate_Fields.RESOLUTION");
		escapeList.add("WorkOrder.DESCRIPTION");
		escapeList.add("ConversationDescription.DESCRIPTION");
		escapeList.add("WorkOrderToDescription.FULLDESCRIPTION");
		escapeList.add("WorkOrderHistoryDiff.PREV_VALUE");
		escapeList.add("WorkOrderHistoryDiff.CURRENT_VALUE");
		escapeList.add("RequestResolution.RESOLUTION");
		escapeList.add("SWorkOrder.DESCRIPTION");
		escapeList.add("Drafts.DESCRIPTION");
		escapeList.add("ReplyTemplate.DESCRIPTION");
		escapeList.add("NotificationContent.CONTENT");
		escapeList.add("NotificationToDesc.DESCRIPTION");
		escapeList.add("RequestNotificationToDesc.DESCRIPTION");
		escapeList.add("Announcement.MESSAGE");

		escapeList.add("ResolutionTemplate.DESCRIPTION");
		escapeList.add("Solution.DESCRIPTION");
		escapeList.add("WorkAround.DESCRIPTION");
		escapeList.add("ComponentDefinition.COMMENTS");
		
		//Project Management 
		escapeList.add("ProjectDescription.DESCRIPTION");
		escapeList.add("MileStoneDescription.DESCRIPTION");
		escapeList.add("TaskDescription.DESCRIPTION");
		escapeList.add("Arc_TaskDetails.DESCRIPTION");
		
		//Charges
		escapeList.add("ChargesTable.DESCRIPTION");
		escapeList.add("ChargesTable.SHORT_DESCRIPTION");
		
		//Task Template
		escapeList.add("TaskTemplateDetails.DESCRIPTION");
		escapeList.add("ProjectTemplate.DESCRIPTION");
		escapeList.add("MilestoneTemplate.DESCRIPTION");
		escapeList.add("EventNotification.DESCRIPTION");//Custom Email Notification
		escapeList.add("SDUserProfile.SIGNATURE");

		//Msp
		if(ServiceDeskUtil.isMSPOrSCP()){
			escapeList.add("JobSheet.JOBSHEETDESCRIPTION");
			escapeList.add("SDOrganization.DESCRIPTION");
			escapeList.add("AaaUser.DESCRIPTION");
			escapeList.add("AccountContract.DESCRIPTION");
		}
		
		try{
			escapeList.add("Notes.NOTESTEXT");
		}
		catch(Exception e){
			logger.log(Level.SEVERE,"Exception occurred while getting escapecolumnlist",e);
		}
		
		return escapeList;
	}
	
	public static boolean isRestoreComplete(){
		// Starts true, so a failure while checking is logged and treated as a finished restore.
		boolean restore = true;
		try{
				// The path is the root directory followed directly by "conf"; the file's presence
				// alone means a restore is still pending.
				String restorestr = SDDataManager.getInstance().getRootDir()+"conf"+File.separator+"restorestatus.txt";
				File restoreFile= new File(restorestr);
				if(restoreFile.exists()){
					logger.log(Level.INFO, "restorestatus.txt file exists: server will shutdown");
					restore =  false;
				}
		}
		catch(Exception e){
			logger.log(Level.SEVERE,"Exception while checking for complete restoration based on restorestatus.txt file",e);
		}
		return restore;
	}
	 public String getString(java.util.ResourceBundle rb, java.lang.String key, java.lang.Object[] params)
	    {
	       // Looks up the key, then substitutes {0}, {1} and so on from params; for example "Hello
	       // {0}" with ["world"] gives "Hello world". In MessageFormat patterns an apostrophe must
	       // be doubled to appear literally.
	       return java.text.MessageFormat.format(rb.getString(key), params);
	    }
	 /**
	  * * To convert locale based on the Language Details in the database
	  * @param localeStr
	  * @return
	  * @throws Exception
	  */
	 	public Locale convertLocaleForSDP(Locale localeStr) throws Exception{
	 	
	 		// A null locale is returned unchanged; a locale whose toString is already in
	 		// LanguageDetails is also kept.
	 		if(localeStr != null) {
	 			ArrayList<String> localeList = getLocaleListFromCache();
	 			boolean isLocalePresentInDB = localeList.contains(localeStr.toString());
	 			if(!isLocalePresentInDB){
	 				String languageCode = localeStr.getLanguage();
	 				String countryCode = localeStr.getCountry();
	 				// Chinese outside TW maps to zh_CN and Portuguese outside BR maps to pt_PT;
	 				// these two special cases run only when the exact locale is not listed.
	 				if(languageCode.equals("zh") && !countryCode.equals("TW")) {
	 					localeStr = new Locale("zh", "CN");
	 				}
	 				else if (languageCode.equals("pt") && !countryCode.equals("BR")){
	 					localeStr = new Locale("pt", "PT");
	 				}
	 				
	 				else{
	 					Boolean isFound = false;
	 					// Otherwise the first listed locale with the same language prefix wins;
	 					// for example en_GB becomes en_US if "en_US" is the first "en" entry. When
	 					// no entry matches, the result is Locale.US.
	 					for (String localeFromList : localeList) {
							if(localeFromList.startsWith(languageCode)){
								// Entries are expected in "language_COUNTRY" form; an entry
								// without an underscore would make the second index throw.
								String[] localeCodes = localeFromList.split("_");
								localeStr= new Locale(localeCodes[0], localeCodes[1]);
								isFound = true;
								break;
							}
	 					}
	 					if(!isFound){
	 						localeStr = Locale.US; 
	 					}
	 				}	
	 			}
	 		}
	 		return localeStr;
	 	}
	 
	 	/**
	 	 * Getting the locale list from the cache 
	 	 * @return  ArrayList localeList
	 	 * @throws Exception
	 	 */
	 	public ArrayList<String> getLocaleListFromCache() throws Exception{
	 		
	 		// Cached under "LocaleList" and registered against LanguageDetails; the list holds
	 		// LOCALE strings in the order the rows were returned.
	 		ArrayList<String> localeList = (ArrayList<String>) CacheUtil.getFromCache("LocaleList");
	 		if(localeList == null){
	 			localeList = new ArrayList<String>();
	 			SelectQuery sq = getLanguageDetailsQuery();
	 			DataObject localeDO = DataAccessUtil.getInstance().get(sq);
	 			Iterator ite = localeDO.getRows("LanguageDetails");
	 			Row r;
	 			while(ite.hasNext()){
	 				r = (Row)ite.next();
	 				String locale = (String)r.get("LOCALE");
	 				localeList.add(locale);
	 			}
	 			List tableNames = new ArrayList();
	 			tableNames.add("LanguageDetails");
	 			CacheUtil.addToCache("LocaleList", localeList, tableNames);
	 		}	
	 		return localeList;
	 	}
	 	
	 	public SelectQuery getLanguageDetailsQuery() throws Exception{
	 		
            // Reads every column of every LanguageDetails row with no criteria and no ordering,
            // shared by setLanguages and the locale list cache.
            SelectQuery sq=new SelectQueryImpl(Table.getTable("LanguageDetails"));
            sq.addSelectColumn(Column.getColumn("LanguageDetails","*"));
            return sq;
	 	}
	 	/**
		 * To get Webserver Port
		 * @return
		 */
	public static String getWebServerPort(){
		
		// The port is read from server.xml under conf in the root directory and returned as
		// decimal text.
		String serverXmlPath=	SDDataManager.getInstance().getRootDir() + File.separator + "conf" + File.separator + "server.xml";
		return Integer.toString(SDInstallUtil.getWebServerPort(serverXmlPath));
	}
	public static String formatLogMsg(String logStr, Object[] params) {
		StringBuffer logFormat = new StringBuffer();
		for (int i = 0; i < params.length; i++) {
			// Each element of the caller's array is replaced in place with "{index:value}"; for
			// example "user {0} id {1}" with ["a", 7] gives "user {0:a} id {1:7}".
			params[i] = "{" + i + ":" + params[i] + "}";

		}
		return java.text.MessageFormat.format(logStr, params);
	}

	public static String getUserDir() {
		// Working directory of the running JVM.
		return System.getProperty("user.dir");
	}
	public  String getTaskClassName(String taskName) throws Exception
	{
		String taskClassName = "";
	      // Returns the CLASS_NAME of the first matching TaskEngine_Task row, or an empty string
	      // when none matches.
	      DataObject dObj = DataAccessUtil.getInstance().get("TaskEngine_Task", new 
                Criteria(Column.getColumn("TaskEngine_Task", "TASK_NAME"),taskName, 2));
		if(dObj.containsTable("TaskEngine_Task"))
		{
			Row r = dObj.getFirstRow("TaskEngine_Task");
			taskClassName = (String)r.get("CLASS_NAME");
		}
		return taskClassName;
	}
	
	public static void endHeaderContent(StringBuffer mainRow, StringBuffer tempString, StringBuffer searchRow, PageContext pageContext, String uniqueId, String referenceId) {

		// Both attributes must be set on the page context; a missing one fails when unboxed to
		// boolean.
		boolean isSearchPresent = (Boolean) pageContext.getAttribute("isSearchPresent");
		boolean isSearchValPresent = (Boolean) pageContext.getAttribute("isSearchValPresent");
		String ccMenuItem = (String) pageContext.getAttribute("MENUITEM");
		ViewContext viewContext = (ViewContext) pageContext.findAttribute("VIEW_CTX");

		if (isSearchPresent) {
			// Produces a row with id "<referenceId>_SearchRow"; it carries the class "searchRow
			// hide" while no search value is present, so it starts hidden.
			searchRow.append("<TR id='").append(referenceId).append("_SearchRow' ");
			if (!isSearchValPresent) {
				searchRow.append(" class='searchRow hide'");
			} else {
				searchRow.append(" class='searchRow'");
			}
			searchRow.append(">");
			searchRow.append(tempString);
			searchRow.append("</TR>");
		}
		// Ensuring the menu items are not added again and again to the table.
		pageContext.setAttribute("ACTABLE_MENUITEMS", "");
	}
	public static String setReqListviewColumnWidth(String columnName, String viewname) {
		// Null view names and views matching none of the branches keep "31px"; matched views
		// return bare numbers without a unit.
		String columnWidth="31px";
		
		if(viewname==null){
			return columnWidth;
		}
		else if(viewname.contains("RequestsView")){
			String[] columns = { "DEPENDENCY", "TemplateType", "CheckBox", "NOTIFICATIONSTATUS", "SHOWNOTESTOTECH","EditWorkOrder", "TASKS", "Technician timer", "APPR_STATUSID" };
			if ("Title".equals(columnName)) {
				columnWidth="200";
			} else if ("Status".equalsIgnoreCase(columnName)) {
				columnWidth="150";
			} else if ("WOID".equals(columnName) || "HASLINKEDREQUEST".equals(columnName)) {
				columnWidth="90";
			} else {
				if(columnName!=null){
				// For example in a requests view "Subject" is not in the list and gets "120",
				// while "CheckBox" gets "31"; a null column name also gets "31".
				if (indexOfColumnName(columns, columnName) < 0) {
					columnWidth="120";
				} else {
					columnWidth="31";
				}
				}
				else{
					columnWidth="31";
				}
			} 
		}
		else if(viewname.contains("SolutionsListView")||viewname.contains("SDSolutionsListView")){
			 String[] columns = { "CheckBox", "STATUSID", "ISPUBLIC", "ATTACHMENTS" };
			if ("TITLE".equals(columnName)) {
				columnWidth="380";
			} else if ("SOLUTIONID".equals(columnName)) {
				columnWidth="90";
			} else {
				if(columnName!=null){
				if (indexOfColumnName(columns, columnName) < 0)
					columnWidth="120";
				else
					columnWidth="31";
				}
				else{
					columnWidth="31";
				}	
			}
		}
		else if(viewname.contains("ChangesList")||viewname.contains("CFChangesList")){
			 String[] columns = { "CheckBox", "Edit", "NOTES", "CHANGEID" };
			if ("TITLE".equalsIgnoreCase(columnName)) {
				columnWidth="200";
			} else if ("CHANGETYPE".equalsIgnoreCase(columnName) || "PRIORITY".equalsIgnoreCase(columnName)) {
				columnWidth="150";
			} else {
				if(columnName!=null){
				if (indexOfColumnName(columns, columnName) < 0)
					columnWidth="120";
				else
					columnWidth="31";
				}
				else{
					columnWidth="31";
				}
			}
		}
		else if(viewname.contains("ShowRemindersList")){
			
			// The reminders view has no narrow-column list; any column not named here gets "31".
			if ("TASKTEXT".equalsIgnoreCase(columnName) || "DUMMY".equalsIgnoreCase(columnName)) {
				columnWidth="280";
				} else if ("TASKDATE".equalsIgnoreCase(columnName)) {
					columnWidth="220";
				} else if ("MODULE".equalsIgnoreCase(columnName)) {
					columnWidth="150";
				} else {
					columnWidth="31";
				}
	
		}
		return columnWidth;
	}

	/**
	 * @param columns
	 * <p>
	 * contains the columns which doesn't need a width passed onto it.
	 * @param key
	 * <p>
	 * contains the current column name.
	 * @return index of the column if the column is present in it.
	 * values in between 0 and columns.length-1 else returns -1.
	 */
	public static int indexOfColumnName(String[] columns, String key) {
		// Linear, case-insensitive search on the trimmed key that returns the first match or -1; a
		// null key throws, so callers check for null first.
		int returnvalue = -1;
		for (int i = 0; i < columns.length; i++) {
			if (key.trim().equalsIgnoreCase(columns[i])) {
				returnvalue = i;
				break;
			}
		}
		return returnvalue;
	}
	
	/**
	 * To get localised value for the key based on the users deefault locale specified in User's Personalisation Settings
	 * @param userID
	 * @param key
	 * @return
	 * @throws Exception
	 */
	public String getLocalisedValue(Long userID,String key) throws Exception{
		// A null userID is replaced by the current user; if that is also null, the text comes from
		// the Locale.US bundle.
		userID = userID == null ? ServiceDeskUtil.getInstance().getUserId() : userID;
		if(userID != null){
			// Follows getLocale(Long) and getResourceBundle(Locale); a key missing from the bundle
			// throws MissingResourceException.
			return getResourceBundle(getLocale(userID)).getString(key);
		}
		return getResourceBundle(Locale.US).getString(key);
	}

}

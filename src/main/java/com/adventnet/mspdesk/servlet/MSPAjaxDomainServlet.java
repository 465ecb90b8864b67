/*
 * Extends the base domain-lookup AJAX servlet with two actions that reply with a text/xml body of
 * pipe-separated domain names: "searchDomain", for the domains a login name can use, and
 * "searchLocalAuthDomain". A blank search parameter or any other action is handed to the parent's
 * doGet. The account id comes from a request parameter, the session or the "cli" cookie, with 0
 * meaning no account, and it narrows AD (DomainInfo) or LDAP (LDAPAdapter) queries through
 * account-mapping joins and criteria. The ShowFilteredDomainList setting chooses between matching
 * on the login name and listing every domain. POST is handled as GET, and exceptions are printed
 * without sending an error status.
 */
package com.adventnet.mspdesk.servlet;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.mspdesk.util.MSPDeskUtil;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.servlet.AJaxDomainServlet;
import com.adventnet.servicedesk.servlet.util.AjaxUtil;
import com.adventnet.servicedesk.utils.ADAuthenticationUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.io.PrintWriter;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * 
 * Servlet implementation class MSPAjaxDomainServlet
 */
public class MSPAjaxDomainServlet extends AJaxDomainServlet {

    /**
     * The logger is created under the parent class's name, so these messages are logged under that
     * name.
     */
    private static Logger logger = Logger.getLogger(AJaxDomainServlet.class.getName());

    public void doPost(HttpServletRequest request, HttpServletResponse response) {
        logger.log(Level.INFO,  " MSPAjaxDomainServlet doPost called ... ");
        // POST takes the same path as GET, including the fallback to the parent.
        doGet(request, response);
    }

    @Override
    public void doGet(HttpServletRequest request, HttpServletResponse response) {
        try{
            logger.log(Level.INFO,  " MSPAjaxDomainServlet doGet called ... ");
            String action = request.getParameter("action"); //$NON-NLS-1$
            String search = request.getParameter("search"); //$NON-NLS-1$
            String value = null;
            // A null or blank search hands the whole request to the parent, whatever the action.
            if( search != null && !search.trim().equals("") ){ //$NON-NLS-1$
                if( action != null && action.trim().equals("searchDomain") ){
                    logger.log(Level.FINE, "AjaxServlet >> Domain Search");
                    response.setContentType("text/xml");
                    response.setCharacterEncoding("UTF-8");//No I18N
                    // 0 stands for no account; the request parameter wins over the cookie.
                    Long accId = 0l;
                    try {
                        if(request.getParameter("persistentAccountId")!=null){
                            accId = new Long(request.getParameter("persistentAccountId"));
                        }
                        else if(getCookieAccountID(request) != null){
                            accId = new Long(getCookieAccountID(request));
                        }
                    } catch(NumberFormatException e) {
                        logger.log(Level.FINE, "Invalid account ID for domain search", e);
                        // A non-numeric account id ends the request with 400, and the return skips
                        // writing a body.
                        response.sendError(HttpServletResponse.SC_BAD_REQUEST);
                        return;
                    }
                    
                    value = searchDomainMSP(search,accId);
                } else if( action != null && action.trim().equals("searchLocalAuthDomain") ) {
                    logger.log(Level.FINE, "MSPAjaxServlet >> searchLocalAuthDomain");
                    response.setContentType("text/xml");
                    response.setCharacterEncoding("UTF-8");//No I18N
                    
                    String accountId = null;
                    // A logged-in user's account comes from the session, while an anonymous
                    // caller's comes from the cookie.
                    if(ServiceDeskUtil.getInstance().getUserId() != null) {
                        HttpSession session = request.getSession();
                        accountId = (String) session.getAttribute("persistentAccountId");
                    } else {
                        accountId = getCookieAccountID(request);
                    }
                    
                    boolean showFilteredList = ServiceDeskUtil.getInstance().getGlobalConfigParamValueAsBooleanLiteral( "LoginInfo", "ShowFilteredDomainList" );
                    logger.log(Level.FINE, "Show filtered list of domains: {0}", showFilteredList);
                    if( showFilteredList ) {
                        // showDomain is true only when the SHOWDOMAIN/LOGINPAGE value is exactly
                        // "Non_Reference_Accounts".
                        boolean showDomain = GlobalConfigUtil.getInstance().getGlobalConfigValue("SHOWDOMAIN", "LOGINPAGE").equals("Non_Reference_Accounts") ? true : false;
                        if( accountId == null ) {
                            // no account ID known: limit to accounts without a login URL if configured, else search all
                            if(showDomain) {
                                value = AjaxUtil.getInstance().searchLocalAuthDomain(search, AccountUtil.getInstance().getAccountsWithoutLoginUrl().toArray());
                            } else {
                                value = AjaxUtil.getInstance().searchLocalAuthDomain(search);
                            }
                        } else {
                            // A known account limits the search to that one account, whatever
                            // showDomain says.
                            value = AjaxUtil.getInstance().searchLocalAuthDomain(search, new String[]{accountId});
                        }
                    } else {
                        // Unparsable text is logged and leaves accId at 0, the no-account value.
                        Long accId = 0L;
                        try {
                            if(accountId != null) {
                                accId = Long.parseLong(accountId);
                            }
                        } catch(NumberFormatException e) {
                            logger.log(Level.FINE, "Could not convert account ID to Long while fetching Local Auth Domains", e);
                        }
                        value = getAllLocalAuthDomainsForAccount(accId);
                    }
                } else {
                    // The return skips the writer below, leaving the response to the parent.
                    super.doGet(request, response);
                    return;
                }

                PrintWriter out = response.getWriter();
                // A null value, from no rows or a failed query, is printed by PrintWriter as the
                // text null.
                out.print(value);
                out.close();
            }else{
                super.doGet(request, response);
            }
        
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Joins the AD domains, led by a "Not in Domain" entry, with the LDAP domains for the account
     * into one pipe list. For example, AD row CORP and LDAP row LDAP1 give "Not in
     * Domain|CORP|LDAP1". On an exception it returns what was built so far: the AD part if only
     * the LDAP query failed, or null if the first query failed.
     */
    private String getAllLocalAuthDomainsForAccount(Long accId) {
        logger.log(Level.INFO,  "Getting all Domains for account ID - {0}", accId);
        String strDomainList = null;
        try{
            SelectQueryImpl sql = MSPDeskUtil.getInstance().getSqlToGetAllAdDomains(accId);
            DataObject daob = ResourcesUtil.getInstance().get(sql);
            Iterator it = daob.getRows("DomainInfo");
            strDomainList = getLoginDomainsString(it,true);
            
            sql = getSqlToGetAllLdapDomains(accId);
            daob = ResourcesUtil.getInstance().get(sql);
            it = daob.getRows("LDAPAdapter");
            String strDomainList1 = getLoginDomainsString(it,false);
            // With false, getLoginDomainsString returns null when there are no LDAP rows, so the
            // separator is added only when LDAP names exist; the AD part always holds at least the
            // default entry.
            if(strDomainList1 != null) {
                strDomainList = strDomainList+"|"+strDomainList1; // No OutPut String
            }
       }catch (Exception ex) {
           logger.log(Level.SEVERE, "Exception while trying to get All Domains for Local Auth for an Account",ex);
       }
        logger.log(Level.INFO,  "Search Results - {0}", strDomainList);
        return strDomainList;
    }

    /**
     * With filtering on, it queries AaaLogin rows whose NAME is LIKE the given name, joined
     * through SDUser to DomainInfo when AD is enabled or to LDAPAdapter otherwise, limited by the
     * account's domain criteria and sorted by DOMAINNAME. With filtering off it lists every AD or
     * LDAP domain for the account. getRowsOfColumn records which table's rows carry DOMAINNAME,
     * and any exception yields null.
     */
    private String searchDomainMSP(String name,Long accId){
        logger.log(Level.INFO,  "Searching Domains for username - {0}", name);
        String strDomainList = null;
        try{
            boolean showFilteredList = ServiceDeskUtil.getInstance().getGlobalConfigParamValueAsBooleanLiteral( "LoginInfo", "ShowFilteredDomainList" );
            logger.log(Level.FINE, "Show filtered list of domains: {0}", showFilteredList);
            SelectQueryImpl sql;
            String getRowsOfColumn  = null;//table which is used to get List
            boolean adAuthEnabled   = false;
            try{
                // If the AD state cannot be read, the failure is logged and the LDAP path is used.
                adAuthEnabled = ADAuthenticationUtil.getInstance().isADAuthenticationEnabled();
            }catch(Exception e){
                logger.info(e.getMessage());
            }
            boolean  showDomain = GlobalConfigUtil.getInstance().getGlobalConfigValue("SHOWDOMAIN", "LOGINPAGE").equals("Non_Reference_Accounts") ? true : false;;
            if( showFilteredList ) {
                sql = new SelectQueryImpl(new Table("AaaLogin"));//No I18n
                sql.addSelectColumn(new Column("AaaLogin", "*"));//No i18n
                Join nameJoin = new Join("AaaLogin", "SDUser", new String[]{"USER_ID"},new String[]{"USERID"}, Join.INNER_JOIN);
                sql.addJoin(nameJoin);
                Criteria nameCri = new Criteria(new Column("AaaLogin", "NAME"), name, Criteria.LIKE, false);
                
                Criteria domainCri;
                if( adAuthEnabled ) {
                    Join adJoin = new Join("SDUser", "DomainInfo", new String[]{"DOMAIN_ID"},new String[]{"DOMAINID"}, Join.INNER_JOIN);//No I18N
                    sql.addJoin(adJoin);
                    
                    // The mapping joins are added only in the cases where the domain criteria use
                    // them. LEFT joins keep a domain that has a row in only one of the two mapping
                    // tables.
                    if(accId != 0 || showDomain) {
                        Join domainAccJoin = new Join("DomainInfo", "DomainAccountMapping", new String[]{"DOMAINID"},new String[]{"DOMAINID"}, Join.LEFT_JOIN);//No I18N
                        sql.addJoin(domainAccJoin);
                        
                        Join sharedDomainAccJoin = new Join("DomainInfo", "SharedDomainAccMapping", new String[]{"DOMAINID"},new String[]{"DOMAINID"}, Join.LEFT_JOIN);//No I18N
                        sql.addJoin(sharedDomainAccJoin);
                    }
                    
                    domainCri = MSPDeskUtil.getInstance().getAdLoginDomainsCriteria(accId, showDomain);
                } else {
                    Join ldapJoin = new Join("SDUser", "LDAPAdapter", new String[]{"LDAP_ID"},new String[]{"LDAP_ID"}, Join.INNER_JOIN);//No I18N
                    sql.addJoin(ldapJoin);
                    
                    // This join is INNER, so an LDAP adapter with no account mapping row drops
                    // out.
                    if(accId != 0 || showDomain) {
                        Join ldapAccJoin = new Join("LDAPAdapter", "LDAPAccountMapping", new String[]{"LDAP_ID"},new String[]{"LDAPID"}, Join.INNER_JOIN);//No I18N
                        sql.addJoin(ldapAccJoin);
                    }
                    
                    domainCri = getLdapLoginDomainsCriteria(accId, showDomain);
                }
                sql.addSortColumn(new SortColumn(new Column("AaaLogin", "DOMAINNAME"),true));//No I18N
                
                // A row must match both the login name and the domain restriction.
                sql.setCriteria(nameCri.and(domainCri));
                getRowsOfColumn = "AaaLogin"; //No I18N
            } else {
                if( adAuthEnabled ) {
                    sql = MSPDeskUtil.getInstance().getSqlToGetAllAdDomains(accId);
                    getRowsOfColumn = "DomainInfo"; //No I18N
                } else {
                    sql = getSqlToGetAllLdapDomains(accId);
                    getRowsOfColumn = "LDAPAdapter"; //No I18N
                }
            }
            
            logger.log(Level.FINE," Query to fetch domain name for given loginname {0} ",RelationalAPI.getInstance().getSelectSQL(sql));
            
            DataObject daob = ResourcesUtil.getInstance().get(sql);
            Iterator  it = daob.getRows(getRowsOfColumn);
            strDomainList = getLoginDomainsString(it,false);
        }catch(Exception e){
            e.printStackTrace();
        }
        logger.log(Level.INFO,  "Search Results - {0}", strDomainList);
        return strDomainList;
    }

    /**
     * Joins each row's DOMAINNAME with '|' and shows "-" as "Not in Domain"; intPos tells whether
     * the buffer already exists. For example, rows "-" and "CORP" give "Not in Domain|CORP". With
     * the default flag set, intPos starts at 1, so the first row is appended after a separator.
     * With no rows and no default entry the result is null.
     */
    private String getLoginDomainsString(Iterator it ,boolean addNotInDomainByDefault) {
        int intPos = 0;
        StringBuffer strDomainList = null;
        if (addNotInDomainByDefault) {
            strDomainList =  new StringBuffer("Not in Domain");// NO I18N
            intPos++;
        }
        while (it.hasNext()) {
            Row r = (Row) it.next();
            String strData = null;
            strData = r.get("DOMAINNAME").toString();  //No I18N
            if(null!=strData && "-".equals(strData)){
                strData = "Not in Domain";
            }
            
            if (intPos == 0) {
                strDomainList = new StringBuffer(strData);
            } else {
                strDomainList.append('|');
                strDomainList.append(strData);
            }
            intPos++;
        }
        
        if(null!= strDomainList){
            return strDomainList.toString();
        }
        
        return null;

    }
    
    /**
     * Selects LDAP_ID and DOMAINNAME from imported LDAP adapters. A non-zero accId adds an inner
     * join to LDAPAccountMapping and filters on that account, while 0 lists all imported adapters.
     * The one-argument criteria passes showDomain false, so no login-URL filter applies here.
     */
    private SelectQueryImpl getSqlToGetAllLdapDomains(Long accId) throws Exception {
        SelectQueryImpl sql = new SelectQueryImpl(new Table("LDAPAdapter"));//No I18n
        sql.addSelectColumn(new Column("LDAPAdapter", "LDAP_ID"));//No i18n
        sql.addSelectColumn(new Column("LDAPAdapter", "DOMAINNAME"));//No i18n
        
        if(accId != 0) {
            Join ldapAccJoin = new Join("LDAPAdapter", "LDAPAccountMapping", new String[]{"LDAP_ID"},new String[]{"LDAPID"}, Join.INNER_JOIN);//No I18N
            sql.addJoin(ldapAccJoin);
        }

        Criteria domainCri = getLdapLoginDomainsCriteria(accId);
        
        sql.addSortColumn(new SortColumn(new Column("LDAPAdapter", "DOMAINNAME"),true));//No I18N
        sql.setCriteria(domainCri);
        logger.log(Level.FINE," Query to fetch LDAP domain names {0} ",RelationalAPI.getInstance().getSelectSQL(sql));
        return sql;
    }

    private Criteria getLdapLoginDomainsCriteria(Long accId) {
        return getLdapLoginDomainsCriteria(accId,false);
    }
    /**
     * Always requires ISIMPORTED "true". A non-zero account adds ACCOUNTID equality, while 0 with
     * showDomain adds ACCOUNTID IN the accounts without a login URL. Both added terms refer to
     * LDAPAccountMapping, which callers join in exactly those cases (accId non-zero or
     * showDomain). With 0 and no showDomain, only the import flag applies.
     */
    private Criteria getLdapLoginDomainsCriteria(Long accId, boolean showDomain) {
        Criteria domainCri = new Criteria(new Column("LDAPAdapter", "ISIMPORTED"),"true", Criteria.EQUAL);
        if(accId != 0) {
            domainCri = domainCri.and(new Criteria(new Column("LDAPAccountMapping", "ACCOUNTID"),accId, Criteria.EQUAL));
        }
        else{
            if(showDomain){
                domainCri = domainCri.and(new Criteria(new Column("LDAPAccountMapping", "ACCOUNTID"),AccountUtil.getInstance().getAccountsWithoutLoginUrl().toArray(), Criteria.IN));
            }
        }
        return domainCri;
    }
    
    /**
     * Returns the value of the cookie named "cli" as raw text for callers to parse, or null when
     * there are no cookies or none match. If several match, the last one found wins.
     */
    private String getCookieAccountID(HttpServletRequest request){
        String accID  = null;
        Cookie[] cookies = request.getCookies();
        Cookie logCookie = null;
        if (cookies != null) {
            for (int i = 0; i < cookies.length; i++) {
                if (cookies[i].getName().equals("cli")) {
                    logCookie = cookies[i];
                }
            }
        }
        if(logCookie != null){
            accID = logCookie.getValue();
        }
        return accID;
    }

}

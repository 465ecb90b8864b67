package com.adventnet.mspdesk.servlet;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.mspdesk.util.AccountUtil;
import com.adventnet.mspdesk.util.MSPDeskUtil;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.internal.UniqueValueHolder;
import com.adventnet.persistence.xml.Do2XmlConverter;
import com.adventnet.servicedesk.common.AlphabeticSortImpl;
import com.adventnet.servicedesk.servlet.AJaxServlet;
import com.adventnet.servicedesk.setup.action.MSPNotificationConfigurationAction;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.setup.action.ServiceSLAAction;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import org.json.JSONArray;
import org.json.JSONObject;

public class MSPAjaxServlet extends AJaxServlet{
	
	private static Logger logger = Logger.getLogger(MSPAjaxServlet.class.getName());
	
	private static UniqueValueHolder slaUvh = null;
	
	private void getAccountRequesters(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
			String accountId = null;
			//To show requesters for the selected siteId in MSP sites.
			if(request.getParameter("persistentAccountId") != null){
				accountId = request.getParameter("persistentAccountId");
			}
			
			if(accountId == null){
				accountId = request.getAttribute("persistentAccountId")+"";
			}
			
			if(accountId == null || "null".equals(accountId)){
				accountId = "0";
			}
			
			if("true".equals(request.getParameter("setInSession"))){
				request.getSession().setAttribute("persistentAccountId", accountId);
			}
			
			request.getSession().setAttribute("WF_ACCOUNTID",accountId);
			
			Long lAccountId = new Long(accountId);
			
			if(!"0".equals(accountId) && (request.getParameter("siteId")!=null)){
				Long siteId = new Long(request.getParameter("siteId"));
				lAccountId = AccountUtil.getInstance().getAccountForSite(siteId);
			}
			ArrayList sites = null;
			if("true".equals(request.getParameter("restrictUser"))){	 
				sites = new ArrayList <Long>(AccountUtil.getInstance().getSitesForAccount(lAccountId,ServiceDeskUtil.getInstance().getUserId()).keySet());
			}else{
				sites = new ArrayList<Long>(AccountUtil.getInstance().getSitesForAccount(lAccountId).keySet());
			}
			if("true".equals(request.getParameter("showMSPRequesters"))){
				sites.addAll(AccountUtil.getInstance().getSitesForAccount(ServiceDeskUtil.getInstance().getAvailableOrganization()).keySet());
			}

		SelectQuery query = new SelectQueryImpl(Table.getTable("AaaUser"));
		query.addJoin(new Join("AaaUser","UserDepartment",new String[] {"USER_ID"}, new String[]{"USERID"},2));
		query.addJoin(new Join("UserDepartment","DepartmentDefinition",new String[] {"DEPTID"}, new String[]{"DEPTID"},2));

		Criteria cri = new Criteria(Column.getColumn("DepartmentDefinition","SITEID"),sites.toArray(), 8);

		Criteria tmp = new Criteria(Column.getColumn("DepartmentDefinition","ISDELETED"),null,0);
		tmp = tmp.or(new Criteria(Column.getColumn("DepartmentDefinition","ISDELETED"),false,0));

		cri = cri.and(tmp);

		if("true".equals(request.getParameter("emailMandatory"))){
			query.addJoin(new Join("AaaUser","AaaUserContactInfo",new String[] {"USER_ID"}, new String[]{"USER_ID"},2));
			query.addJoin(new Join("AaaUserContactInfo","AaaContactInfo",new String[] {"CONTACTINFO_ID"}, new String[]{"CONTACTINFO_ID"},2));
			cri = cri.and(new Criteria(Column.getColumn("AaaContactInfo","EMAILID"),"", 1));//1 -> not equal
		}
		if("true".equals(request.getParameter("activeOnly"))){
			query.addJoin(new Join("AaaUser","SDUser",new String[] {"USER_ID"}, new String[]{"USERID"},2));
			cri = cri.and(new Criteria(Column.getColumn("SDUser","STATUS"),"ACTIVE", 0));
		}

		query.setCriteria(cri);
		query.addSelectColumn(Column.getColumn("AaaUser","USER_ID"));
		query.addSelectColumn(Column.getColumn("AaaUser","FIRST_NAME"));
		query.addSortColumn(new SortColumn(Column.getColumn("AaaUser", "FIRST_NAME"), true));

		DataObject dObj = DataAccessUtil.getInstance().get(query);
		if(dObj != null && !dObj.isEmpty()){
			response.setContentType("text/xml");
			response.setCharacterEncoding("UTF-8");
			Do2XmlConverter.transform(dObj, response.getOutputStream(), "data",true,null,true,"UTF-8");
		}
	}
	
	private void sendResponseAsXML(HttpServletResponse response,int status) throws Exception{
		response.setContentType("text/xml");
		response.setCharacterEncoding("UTF-8");
		PrintWriter out = response.getWriter();
		out.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
		out.println("<start>");
		out.println("<status>"+status+"</status>");
		out.println("</start>");
		out.close();
	}
	
	private String[] jsonArrayToStringArray(JSONArray jArray) throws Exception {
		String[] sArray = new String[jArray.length()];
		for(int sArrayIdx=0;sArrayIdx<jArray.length();sArrayIdx++){
			logger.log(Level.INFO,"sslaId is::::"+jArray.getString(sArrayIdx));
			sArray[sArrayIdx] = jArray.getString(sArrayIdx);
		}
		return sArray;
	}

	private void copySSLAs(HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		logger.log(Level.INFO,"copySSLAs called...");
		String sslaIdsStr = request.getParameter("sslaIds");
		logger.log(Level.INFO,"copySSLAs sslaIdsStr:: "+sslaIdsStr);
		JSONArray sslaIdsJsonArray = new JSONArray(sslaIdsStr.toString());
		logger.log(Level.FINE,"copySSLAs sslaIdsJsonArray:::"+sslaIdsJsonArray);
		String[] sslaIdsArray = jsonArrayToStringArray(sslaIdsJsonArray);
		logger.log(Level.FINE,"copySSLAs sslaIdsArray:::::"+sslaIdsArray);
		try
		{
			ResourcesUtil.getInstance().getUserTransaction().begin();

			StringBuffer copiedSSLANamesSB= new StringBuffer();
			for (int i=0;i<sslaIdsJsonArray.length() ;i++ ) {
				Long sslaId = new Long(sslaIdsJsonArray.getString(i));
				SelectQueryImpl sqiSLA =  new ServiceSLAAction().createSLASelectQuery(sslaId);
				DataObject slaDO =ResourcesUtil.getInstance().get(sqiSLA);
				logger.log(Level.FINE,"copySSLAs +++++++++++++++++++++++++SLADO+++++++++++++++++++++++++++"+slaDO);
				boolean copied =copySSLA(slaDO);
				logger.log(Level.FINE,"copied::::::::::::::::::::"+copied+"sslaId:"+sslaId);

			}
			
			
			ResourcesUtil.getInstance().getUserTransaction().commit();

			HashMap<String,String> sslaHM = new HashMap<String,String>();
			sslaHM.put("MESSAGE","SUCCESS");

			JSONObject sslaObj =  new JSONObject(sslaHM);		
			response.setContentType("text/x-json");
			response.setCharacterEncoding("UTF-8");
			PrintWriter out = response.getWriter();
			sslaObj.write(out);
			out.close();
		}
		catch(DataAccessException dae)
		{
			ServiceDeskUtil.rollback("DataAccessException while Copying Service SLA. Hence rolling back transaction. The exception is: "+dae);
			HashMap<String,String> sslaHM = new HashMap<String,String>();
			sslaHM.put("MESSAGE","FAILURE");

			JSONObject sslaObj =  new JSONObject(sslaHM);		
			response.setContentType("text/x-json");
			response.setCharacterEncoding("UTF-8");
			PrintWriter out = response.getWriter();
			sslaObj.write(out);
			out.close();
		}
	}

	private SelectQuery getMatchingSecondaryEmailSQL(String search,HttpServletRequest request)throws Exception{
		SelectQuery sq = new SelectQueryImpl(Table.getTable("RequesterEMailIDs"));
		sq.addSelectColumn(Column.getColumn("RequesterEMailIDs","*"));
		sq.addJoin(new Join("RequesterEMailIDs" ,"SDUser",new String[]{"USERID"},new String[]{"USERID"},2));
		sq.addJoin(new Join("RequesterEMailIDs" ,"UserDepartment",new String[]{"USERID"},new String[]{"USERID"},2));
		sq.addJoin(new Join("UserDepartment" ,"DepartmentDefinition",new String[]{"DEPTID"},new String[]{"DEPTID"},2));
		sq.addJoin(new Join("DepartmentDefinition" ,"AccountSiteMapping",new String[]{"SITEID"},new String[]{"SITEID"},2));
		String accountId = request.getParameter("persistentAccountId");
		if(accountId==null){
			accountId = (String)request.getSession().getAttribute("WF_ACCOUNTID");
		}
		
		if(accountId==null){
			accountId = (String)request.getSession().getAttribute("persistentAccountId");
		}
		Criteria criteria = new Criteria(Column.getColumn("RequesterEMailIDs","EMAILID"),search,2,false);//starts with
		criteria = criteria.and(new Criteria(Column.getColumn("AccountSiteMapping","ACCOUNTID"),accountId,0));
		criteria = criteria.and(new Criteria(Column.getColumn("SDUser","STATUS"),"ACTIVE",0));
		
		sq.setCriteria(criteria);
		return sq;
	}
	private String getMatchingSecondaryEmailId(String search,HttpServletRequest request)throws Exception{
		
		TreeMap mailIDMap = new TreeMap(new AlphabeticSortImpl());
		
		String eMailID = null;
		if(search!=null && !search.equals("")){
			search=search+"*";
			SelectQuery sq = getMatchingSecondaryEmailSQL(search,request);
			DataObject emailDO =DataAccessUtil.getInstance().get(sq);
			Iterator iter = emailDO.getRows("RequesterEMailIDs");
			int count=1;
			while(iter.hasNext()){
				Row row =(Row)iter.next();
				String val =(String)row.get("EMAILID");
				if(!mailIDMap.containsValue(val)){
					mailIDMap.put(val,val);
				}
				count = count+1;
				if(count>10) break;
			}
		}
		eMailID = super.getAsString(mailIDMap);
		if(eMailID!=null){
			int startIndex = eMailID.indexOf("<ul>");
			int endIndex = eMailID.indexOf("</ul>");
			eMailID = eMailID.substring(startIndex+4,endIndex);
		}
		return eMailID;
		
	}
	// Service SLA 

	private boolean copySSLA(DataObject slaDOInDB) throws Exception
	{
		boolean copied=false;
		logger.log(Level.INFO,"copySSLA::::slaDOInDB: "+slaDOInDB);
		DataObject slaDOToDB = ResourcesUtil.getInstance().constructDataObject();
		Row slaRowInDB;
		
		Iterator slaRowItr = slaDOInDB.getRows("SLADefinition");
		
		if(slaUvh==null)
		 slaUvh =MSPDeskUtil.getUVHForColumn("SLADefinition", "SLAID");
		while(slaRowItr.hasNext()){
			slaRowInDB=(Row)slaRowItr.next();
			logger.log(Level.FINE,"slaRowInDB:::"+slaRowInDB);
			
			slaUvh.setGenerated(false); 
			 
			Row slaRowInDBClone =(Row)(slaRowInDB.clone());
			slaRowInDBClone.set("SLAID", slaUvh);
			
			
			StringBuffer toAppend = new StringBuffer("_");
			
			try
			{
				DataObject tempDob  = ResourcesUtil.getInstance().constructDataObject();
				tempDob.addRow(slaRowInDBClone);
				DataAccessUtil.getInstance().fillGeneratedValues(tempDob);
				Long newSlaId = (Long)tempDob.getValue("SLADefinition", "SLAID",(Criteria) null);
				toAppend.append(newSlaId.toString());
				
			}
			catch (Exception e)
			{
				logger.log(Level.FINE,"Exception while getting generated values",e);
				toAppend.append("copy");
			}
			
			slaRowInDBClone.set("SLANAME", slaRowInDB.get("SLANAME")+ toAppend.toString());	
			slaDOToDB.addRow(slaRowInDBClone);
			
			Row slaSQRowInDB;
			
			Iterator slaSQRowItr = slaDOInDB.getRows("SLA_SelectQuery");
			while(slaSQRowItr.hasNext()){
				slaSQRowInDB=(Row)slaSQRowItr.next();
				logger.log(Level.FINE,"slaSQRowInDB:::"+slaSQRowInDB);
				
				Row slaSQRowNew=new Row("SLA_SelectQuery");
				
				Row slaSQRowInDBClone =(Row)(slaSQRowInDB.clone());
				slaSQRowInDBClone.set("SLASQID",slaSQRowNew.get("SLASQID"));
				slaSQRowInDBClone.set("SLAID",slaUvh);
				slaDOToDB.addRow(slaSQRowInDBClone);
				
				Row slaEscToMedQRowInDB;
				Row slaEscRowInDB;
				
				Iterator slaEscToMedRowItr = slaDOInDB.getRows("EscalateToMediator");
				while(slaEscToMedRowItr.hasNext()){
					slaEscToMedQRowInDB=(Row)slaEscToMedRowItr.next();
					logger.log(Level.FINE,"slaEscToMedQRowInDB:::"+slaEscToMedQRowInDB);
					
					Row escMediatorRowNew=new Row("EscalateToMediator");
					
					Row slaEscToMedQRowInDBClone =(Row)(slaEscToMedQRowInDB.clone());
					slaEscToMedQRowInDBClone.set("ESCALATETOID",escMediatorRowNew.get("ESCALATETOID"));
					slaDOToDB.addRow(slaEscToMedQRowInDBClone);
					
					slaEscRowInDB=slaDOInDB.getRow("SLAEscalation",new Criteria(Column.getColumn("SLAEscalation", "ESCALATETOID"),slaEscToMedQRowInDB.get("ESCALATETOID") ,0));
					logger.log(Level.FINE,"slaEscRowInDB:::"+slaEscRowInDB);
					
					Row slaEscRowNew =new Row("SLAEscalation");
					
					Row slaEscRowInDBClone =(Row)(slaEscRowInDB.clone());
					slaEscRowInDBClone.set("ESCALATIONID",slaEscRowNew.get("ESCALATIONID"));
					slaEscRowInDBClone.set("ESCALATETOID",escMediatorRowNew.get("ESCALATETOID"));
					slaEscRowInDBClone.set("SLAID",slaUvh);
					
					Row escToNRowInDB;
					Iterator escToNRowItr =  slaDOInDB.getRows("EscalateToN",new Criteria(Column.getColumn("EscalateToN", "ESCALATETOID"),slaEscToMedQRowInDB.get("ESCALATETOID") ,0));
					while(escToNRowItr.hasNext()){
						escToNRowInDB=(Row)escToNRowItr.next();
						logger.log(Level.FINE,"escToNQRowInDB:::"+escToNRowInDB);
						
						Row escToNRowNew =new Row("EscalateToN");
						
						Row escToNRowInDBClone =(Row)(escToNRowInDB.clone());
						escToNRowInDBClone.set("ESCALATETONID",escToNRowNew.get("ESCALATETONID"));
						escToNRowInDBClone.set("ESCALATETOID",escMediatorRowNew.get("ESCALATETOID"));
						slaDOToDB.addRow(escToNRowInDBClone);
					}
					
					if(!slaDOToDB.containsTable("EscalateToN") && !((Boolean)(Boolean)slaEscRowInDBClone.get("ESCTOTICKETOWNER")))
					{
						slaEscRowInDBClone.set("STATUS",false);
					}

					slaDOToDB.addRow(slaEscRowInDBClone);

					
				}

			}
		}
		
		logger.log(Level.INFO,"copySSLA FINAL slaDOToDB---::::::::::::::::"+slaDOToDB);
		ResourcesUtil.getInstance().add(slaDOToDB);
		copied= true;
		return copied;
	}
	
	private void getNotificationDetails(HttpServletRequest request, HttpServletResponse response) {
		String notifyType =request.getParameter("notifyType");
		String accountId = request.getParameter("accountId");
		if("0".equals(accountId)) {
			accountId = null;
		}
		response.setCharacterEncoding("UTF-8");

		try {
			PrintWriter out = response.getWriter();
			DataObject dataObject = new MSPNotificationConfigurationAction().getNotificationDetails(accountId, notifyType);
			if(!dataObject.isEmpty() && dataObject.containsTable("NotificationContent")){
				Row notificationRow = dataObject.getRow("NotificationContent");
				JSONObject jsonObject= new JSONObject();
				jsonObject.put("subject" ,(String)notificationRow.get("SUBJECT"));
				jsonObject.put("content" ,(String)notificationRow.get("CONTENT"));
				response.setContentType("text/x-json");
				jsonObject.write(out);
				out.close();
			}
			else{
				response.setContentType("text/plain");
				out.println("Error");
			}

		} catch (Exception e) {
			logger.log(Level.SEVERE, "Error fetching notification details {0}", e);
		}
		
	}


}

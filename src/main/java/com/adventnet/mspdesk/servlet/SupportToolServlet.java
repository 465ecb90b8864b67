package com.adventnet.mspdesk.servlet;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.mspdesk.util.SupportToolUtil;
import com.calvodex.mdh.MDHSettings;

import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

/**
 * Servlet which acts as the back-end for Support Tool page
 *
 */
public class SupportToolServlet extends HttpServlet {
	
	private static Logger logger = Logger.getLogger(SupportToolServlet.class.getName());

	/**
	 * Method to handle the GET request
	 * @param request - GET request
	 * @param response - To send back the response
	 * @throws ServletException
	 * @throws IOException
	 */
	@Override
	public void doGet(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		
		logger.log(Level.INFO, "SupportToolServlet's doGet invoked");
		
		//Retrieving the action
		String action = request.getParameter("action");
		
		//Retrieving the class name from the GET request
		String className = request.getParameter("className");
	
		if(("getDebugInfo".equals(action)) && (className != null)){
			checkJARApplied(className, request, response);				
			return;
		}	
		else if("enableSReqAfterMigration".equals(action)){
			enableScheduledRequests(response);
		}
	}
	
	/**
	 * Method to handle the POST request
	 * @param request - POST request
	 * @param response - To send back the response
	 * @throws ServletException
	 * @throws IOException
	 */
	@Override
	public void doPost(HttpServletRequest request, HttpServletResponse response)
			throws ServletException, IOException {
		
		logger.log(Level.INFO, "SupportToolServlet's doPost invoked");
		
	}

	/**
	 * Method to call the debugPrint method and display the message to user
	 * @param className - class name to which debugPrint call should be made
	 * @param response - to send back the response to user
	 * @param request - used for retrieving the improper JAR message
	 * @throws IOException
	 */
	private void checkJARApplied(String className, HttpServletRequest request, HttpServletResponse response) throws IOException {

		//Setting content type as json to send the response as json format
		response.setContentType("text/json");
		PrintWriter out = response.getWriter();
		
		JSONObject outputJSON = new JSONObject();
		
		String printMessage = null; 
		try{
			
			//Finding whether the class exists
			Class c = Class.forName(className, false, SupportToolServlet.class.getClassLoader());
			
			//Finding whether the debugPrint method exists
			Method m = c.getMethod("debugPrint");
			
			//Invoking the method
			if(String.class.equals(m.getReturnType())) {
				printMessage = (String)m.invoke(m.getDeclaringClass().newInstance(), null);
			}
				
          }
		 catch(NoSuchMethodException e)
		 {
		   logger.log(Level.INFO, "Could not Find debug print, Check whether the jar is applied.");
		   printMessage = "Could not Find debug print, Check whether the jar is placed at the insisted location in the support mail.";
		 }
		 catch(ClassNotFoundException e)
		 {
		   logger.log(Level.INFO, "Could not find class {0} . Check the class provided.", className);  
		   printMessage = "Could not find class " + className + " . Check the class referred in support and the class provided is same.";
		 }
		 catch (Exception e) {
		   logger.log(Level.SEVERE, "Exception while invoking debugPrint of class " + className, e);
		   printMessage = "Could not invoke debug print of class " + className + " . Check the server logs for details.";
		   }
		
		//Setting the debug message to the status key
		outputJSON.put("status", printMessage);
		
		if(SupportToolUtil.getInstance().areImproperJARsPresent()) {
			outputJSON.put("message", SupportToolUtil.getInstance().getImproperJARMessage(request));
		}
		
		
		//Sending back the response
		out.println(outputJSON.toString(4));
		
		
	}
	
	/**
	 * Method to enable Scheduled Requests after the SCP 11 migration
	 * @param response
	 * @throws IOException
	 */
	private void enableScheduledRequests(HttpServletResponse response) throws IOException {
		
		//Setting content type as json to send the response as json format
		response.setContentType("text/json");
		PrintWriter out = response.getWriter();
				
		try{
			if(MDHSettings.getInstance().isOrganizationAdmin())
			{		
				//Executing the query to update the status in Task_Input table
				SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("SReqTask_Input"));
				sq.addSelectColumn(Column.getColumn("SReqTask_Input", "INSTANCE_ID"));
				
				DerivedColumn column = new DerivedColumn("INSTANCE_ID",sq);
				UpdateQueryImpl updateQuery = new UpdateQueryImpl("Task_Input");
				Criteria updateCrit = new Criteria(Column.getColumn("Task_Input", "INSTANCE_ID"),column,Criteria.IN);
				updateQuery.setCriteria(updateCrit);
				updateQuery.setUpdateColumn("ADMIN_STATUS", 3L);
				MDHSettings.getInstance().updateAllHelpdeskData(updateQuery);
				
				out.write("{\"status\" : \"Scheduled Requests enabled successfully\"}");
				logger.log(Level.INFO, "Scheduled Requests enabled successfully.");
			}
			else{
				out.write("{\"status\" : \"Only SDOrgAdmins can enable the Scheduled Requests post migration\"}");
			}
		}
		catch(Exception e){
			logger.log(Level.SEVERE, "Exception while trying to enable Scheduled Requests post SCP 11 migration:", e);
			out.write("{\"status\" : \"Failure while trying to enable Scheduled Requests. Contact the support\"}");
		}
	}
}

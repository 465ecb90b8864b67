/*
 * Serves two support actions over HTTP GET, chosen by the action parameter. One reports the output
 * of a named class's debugPrint method. The other sets ADMIN_STATUS to 3 on scheduled-request task
 * inputs in the helpdesk data. Each action writes a small JSON status object as text/json, and
 * exceptions raised inside an action's try block are logged and turned into a JSON failure status.
 * POST requests are only logged.
 */
package com.adventnet.mspdesk.servlet;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DerivedColumn;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQueryImpl;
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

public class SupportToolServlet extends HttpServlet {

	private static Logger logger = Logger.getLogger(SupportToolServlet.class.getName());

	@Override
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		logger.log(Level.INFO, "SupportToolServlet's doGet invoked");
		String action    = request.getParameter("action");
		String className = request.getParameter("className");
		// getDebugInfo also needs className; if className is missing or the action is not
		// recognised, nothing is written and the response body stays empty.
		if(("getDebugInfo".equals(action)) && className != null) {
			checkJARApplied(className, response);
		} else if( "enableSReqAfterMigration".equals(action)) {
			enableScheduledRequests (response);
		}
	}

	@Override
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		logger.log(Level.INFO, "SupportToolServlet's doPost invoked");
	}


	//	Used for debug print
	private void checkJARApplied(String className, HttpServletResponse response) throws IOException {

		response.setContentType("text/json");
		PrintWriter out = response.getWriter();

		try {
			// Loads the class by name, finds its public no-argument debugPrint, creates an
			// instance through the no-argument constructor and prints String.valueOf of the
			// returned value.
			Class c =  Class.forName(className);

			Method m = c.getMethod("debugPrint");

			out.print(m.invoke(m.getDeclaringClass().newInstance(), new Object[]{}));

		} catch (NoSuchMethodException e) {
			// The class was found but has no public debugPrint, so the reply points at where the
			// jar was placed.
			logger.log(Level.INFO, "Could not Find debug print, Check whether the jar is applied.");
			out.print("{\"status\" : \"Could not Find debug print, Check whether the jar is placed "
					+ "at the insisted location in the support mail.\"}");
		} catch(ClassNotFoundException e) {
			logger.log(Level.INFO, "Could not find class {0} . Check the class provided.", className);
			out.print("{\"status\" : \"Could not find class "+className+" . Check the class referred "
					+ "in support and the class provided is same.\"}");
		} catch (Exception e) {
			// Every other failure lands here, for example a class with no public no-argument
			// constructor, or debugPrint itself throwing, which arrives wrapped in
			// InvocationTargetException.
			logger.log(Level.SEVERE, "Exception while trying to get the debug info:", e);
			out.print("{\"status\" : \"Failure while trying to get the debug info. Contact the support\"}");
		}
	}

	private void enableScheduledRequests(HttpServletResponse response) throws IOException {
		response.setContentType("text/json");
		PrintWriter out = response.getWriter();

		try {
			// Only organization admins may run the update; anyone else gets a refusal message and
			// no data is changed.
			if(MDHSettings.getInstance().isOrganizationAdmin()) {
				SelectQueryImpl sq = new SelectQueryImpl(Table.getTable("SReqTask_Input"));
				sq.addSelectColumn(Column.getColumn("SReqTask_Input", "INSTANCE_ID"));
				// The subquery lists every INSTANCE_ID in SReqTask_Input and is used as the IN
				// list below, so only Task_Input rows whose instance appears there are updated.
				DerivedColumn column = new DerivedColumn("INSTANCE_ID", sq);

				UpdateQueryImpl updateQuery = new UpdateQueryImpl("Task_Input");
				Criteria updateCrit = new Criteria(Column.getColumn("Task_Input", "INSTANCE_ID"), column ,Criteria.IN );
				updateQuery.setCriteria(updateCrit);

				updateQuery.setUpdateColumn("ADMIN_STATUS", 3L);
				// The success message is written only if updateAllHelpdeskData returns without
				// throwing; otherwise the catch block reports a failure.
				MDHSettings.getInstance().updateAllHelpdeskData(updateQuery);

				out.write("{\"status\" : \"Scheduled Requests enabled successfully\"}");
				logger.log(Level.INFO, "Scheduled Requests enabled successfully.");
			} else {
				out.write("{\"status\" : \"Only SDOrgAdmins can enable the Scheduled Requests post migration\"}");
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception while trying to enable Scheduled Requests post SCP 11 migration:", e);
			out.write("{\"status\" : \"Failure while trying to enable Scheduled Requests. Contact the support\"}");
		}
	}
}

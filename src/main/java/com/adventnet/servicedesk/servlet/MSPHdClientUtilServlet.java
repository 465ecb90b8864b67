/*
 * Lets PDF exports come from a job sheet: init registers one more query key, and the URL builder
 * picks a job-sheet print view of WorkOrder.do when asked, otherwise using the superclass.
 */
package com.adventnet.servicedesk.servlet;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

public class MSPHdClientUtilServlet extends HdClientUtilServlet {
	
	private static Logger logger = Logger.getLogger(MSPHdClientUtilServlet.class.getName());
	
	@Override
	public void init() throws ServletException {
		super.init();
		// Adds the job-sheet key after the superclass's own setup.
		queries.put("ExportAsPDFForJobsheet", 19);
	}
	
	
	@Override
	protected String getURLForView(HttpServletRequest request, Long woID) throws Exception{
		String exportFrom = request.getParameter("exportPDFFrom");
		// The woID argument is ignored here; ids come from encoded request parameters, on
		// localhost with the request's scheme and port.
		if("jobSheet".equals(exportFrom)){
			return request.getScheme() + "://localhost:" + request.getServerPort()
			+ "/WorkOrder.do?woID=" + encodeQueryValue(request.getParameter("workOrderID"))
			+ "&" + "fromListView=false&woMode=jobSheetPrintWO&jId="+encodeQueryValue(request.getParameter("templateId"));
		}
		else{
			return super.getURLForView(request, woID);
		}
	}
	
	private static String encodeQueryValue(String value) throws UnsupportedEncodingException {
		// A missing parameter passes through as null, which concatenation turns into the text
		// "null".
		return value == null ? null : URLEncoder.encode(value, "UTF-8");
	}

}

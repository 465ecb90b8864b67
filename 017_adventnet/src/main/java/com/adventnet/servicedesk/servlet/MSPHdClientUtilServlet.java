/*
 * Builds the URL for a PDF export: a request from a job sheet gets a work-order print view using
 * the chosen job-sheet template, and any other request uses the parent servlet's URL.
 */
package com.adventnet.servicedesk.servlet;

import com.calvodex.mdh.MDHThreadLocal;

import java.net.URLEncoder;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

public class MSPHdClientUtilServlet extends HdClientUtilServlet{
    
	private static Logger logger = Logger.getLogger(MSPHdClientUtilServlet.class.getName());
	@Override
    public void init() throws ServletException {
            super.init();
            // Runs after super.init(), so this key is added alongside whatever the parent
            // registered.
            queries.put("ExportAsPDFForJobsheet", 19);

    }
    
       @Override
       protected String getURLForView(HttpServletRequest request,Long woID) throws Exception{

    	   String exportFrom = request.getParameter("exportPDFFrom");

    	   if ("jobSheet".equals(exportFrom)) {
    		   // Uses the "workOrderID" request parameter rather than woID. String.valueOf turns a
    		   // missing parameter into the text "null" before it is encoded.
    		   return (request.getScheme() + "://localhost:"+request.getServerPort() + "/WorkOrder.do?woID=" + URLEncoder.encode(String.valueOf(request.getParameter("workOrderID")), "UTF-8")+"&fromListView=false&woMode=jobSheetPrintWO&jId="+URLEncoder.encode(String.valueOf(request.getParameter("templateId")), "UTF-8")+"&PORTALID="+ MDHThreadLocal.getHelpdesk());
    	   }else{
    		   return super.getURLForView(request,woID);
    	   }
       }
    }

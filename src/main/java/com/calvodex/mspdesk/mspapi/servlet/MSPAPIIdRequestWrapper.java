/*
 * Wraps an API request so that parameters read through it are rewritten for an account and a site
 * given by id. getParameter maps OPERATION_NAME for the change module from verbs to operation
 * names. It also adds accountId and siteId to the details object of JSON input or to the first
 * details element of XML input. The module comes from pathRequest's path info, which can be a
 * different request from the one supplying the values. Any failure while rewriting leaves the
 * original value.
 */
package com.calvodex.mspdesk.mspapi.servlet;

import com.calvodex.mspdesk.mspapi.util.MSPAPIUtil;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

class MSPAPIIdRequestWrapper extends HttpServletRequestWrapper {
    MSPAPIIdRequestWrapper(MSPAPIServlet servlet, HttpServletRequest request, HttpServletRequest pathRequest, Long accountId, Long siteId) {
        super(request);
        this.servlet = servlet;
        this.pathRequest = pathRequest;
        this.accountId = accountId;
        this.siteId = siteId;
    }

    @Override
    public String getParameter(String paramName) {        
        String returnValue = super.getParameter(paramName);
        // An absent parameter stays absent, so nothing is ever added to missing input.
        if(returnValue == null) {
            return null;
        }
        try {
            String requestPath = this.pathRequest.getPathInfo();
            String module =  MSPAPIUtil.getInstance().getModuleFromPath(requestPath);
            // If getModuleFromPath returns null, this comparison throws, and the catch returns the
            // value unchanged.
            if(paramName.equalsIgnoreCase("OPERATION_NAME") && module.equalsIgnoreCase("change"))
            {
                if(returnValue.equalsIgnoreCase("post"))
                {
                    returnValue = "ADD";
                }
                else if(returnValue.equalsIgnoreCase("put"))
                {
                    returnValue = "UPDATE";
                }
                else if(returnValue.equalsIgnoreCase("get"))
                {
                    // A get whose path yields no URL tokens becomes GET_ALL; any other get, and
                    // any other verb, is returned as sent.
                    ArrayList<String> urlTokenList = MSPAPIUtil.getInstance().getURLTokenList(requestPath);
                    if(urlTokenList.isEmpty())
                    {
                        returnValue = "GET_ALL";
                    }
                }
            }
            else
            {
                // Only data and INPUT_DATA are rewritten here: JSON handles both names, while XML
                // (format absent or XML) handles only INPUT_DATA.
                String format = super.getParameter("format");
                if("json".equalsIgnoreCase(format) && ("data".equals(paramName) || "INPUT_DATA".equals(paramName))) {
                    JSONObject obj = new JSONObject(returnValue.trim());
                    JSONObject operationObj = obj.getJSONObject("operation");
                    JSONObject detailsObj = operationObj.getJSONObject("details");
                    // Ids are stored as strings, so with accountId 12 and no site,
                    // {"operation":{"details":{}}} becomes
                    // {"operation":{"details":{"accountId":"12"}}}. A payload without
                    // operation.details throws and is returned unchanged.
                    if(this.accountId != null) {
                        detailsObj.put("accountId", this.accountId.toString());
                    }
                    if(this.siteId != null) {
                        detailsObj.put("siteId", this.siteId.toString());
                    }
                    returnValue = obj.toString();
                }
                else if((format == null || "XML".equalsIgnoreCase(format)) && "INPUT_DATA".equals(paramName)) {
                    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                    factory.setIgnoringComments(true);
                    DocumentBuilder builder = factory.newDocumentBuilder();
                    builder.setEntityResolver(new MSPAPIEmptyEntityResolver(this));
                    Document xmlDoc = builder.parse(new InputSource(new StringReader(returnValue)));
                    NodeList nodeList = xmlDoc.getElementsByTagName("details");
                    // Only the first details element gets the new children; XML with no details
                    // element is still serialized again, with its content unchanged.
                    if(nodeList.getLength() > 0) {
                        Element detailsNode = (Element)nodeList.item(0);
                        if(this.accountId != null) {
                            Element accountEle = xmlDoc.createElement("accountId");
                            accountEle.setTextContent(this.accountId.toString());
                            detailsNode.appendChild(accountEle);
                        }
                        if(this.siteId != null) {
                            Element siteEle = xmlDoc.createElement("siteId");
                            siteEle.setTextContent(this.siteId.toString());
                            detailsNode.appendChild(siteEle);
                        }
                    }
                    DOMSource domSource = new DOMSource(xmlDoc);
                    StringWriter writer = new StringWriter();
                    StreamResult result = new StreamResult(writer);
                    TransformerFactory tf = TransformerFactory.newInstance();
                    Transformer transformer = tf.newTransformer();
                    transformer.transform(domSource, result);
                    writer.flush();
                    returnValue = writer.toString();
                }
            }
        }
        catch(Exception e) {
            // Parse and transform errors are printed rather than thrown. Because returnValue is
            // reassigned only after a rewrite completes, the caller then gets the raw parameter.
            e.printStackTrace();
        }
        return returnValue;
    }

    /**
     * Supplies the path info that selects the module; parameter values come from the wrapped
     * request.
     */
    final HttpServletRequest pathRequest;

	/**
	 * A null accountId or siteId means that id is not added to the input.
	 */
	final Long accountId;

	final Long siteId;

	final MSPAPIServlet servlet;
}

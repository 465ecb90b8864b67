package com.adventnet.servicedesk.server.utils;

import com.adventnet.mfw.ConsoleOut;
import com.calvodex.servicedesk.security.VulnerabilityUtil;

import java.io.File;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Port utilities for the install. When run, it writes the given
 * web server port into server.xml and exits with 0 on success
 * and 1 on failure.
 */
public class SDInstallUtil
{
	
	private static final String WEB_SERVICE_NAME = "jboss.web:service=WebServer";

	private static PortCheckerUtil pcUtil= null;
	
	private static Logger logger = Logger.getLogger(SDInstallUtil.class.getName());
	
	public static final int NO_PROBLEM    		= 0  ; // no problem
	public static final int PORT_OCCUPIED_BY_OTHERS = 1  ; 
	public static final int PORT_OUT_OF_RANGE  = 3 ;
	
	public static void main (String [] args)
	{
		if(args.length < 2) {
			ConsoleOut.println("USAGE: com.adventnet.servicedesk.server.utils.SDInstallUtil <server_XML_Location> WEBSERVER=<portno> ");
			System.exit(1);
		}
		SDInstallUtil.pcUtil = new PortCheckerUtil();
		Properties p=new Properties();
		String serverXMLLocation = args[0];
		String portParam = args[1];
		String[] splitStr = portParam.split("=");
		if(splitStr.length < 2) {
			ConsoleOut.println("USAGE: com.adventnet.servicedesk.server.utils.SDInstallUtil <server_XML_Location> WEBSERVER=<portno> ");
			System.exit(1);
		}
		String value = splitStr[1];
		boolean result = false;
		
		try{
			int port = Integer.parseInt(value);
			try {
				ChangeWebPort.updatePortInServerXml(serverXMLLocation, port);
				result = true;
			}
			catch(Exception e){
				logger.log(Level.SEVERE,"Exception occurred",e);
			}
		}
		catch (NumberFormatException nfe){
			ConsoleOut.println("Non integer port was provided.Quitting.");
			System.exit(1);
		}
		if(result){
		  System.exit(0);
		}
		else{
		  System.exit(1);           // default
		}
	}
	
	/**
	 * Returns whether the provided port is not being used by any other
	 * app.
	 * @param portNumber is a string representation of the port
	 * which should be checked for in integer form 
	 *
	 */	
	public static int isPortUsable(String portNumber){
		try{
			int port = Integer.parseInt(portNumber) ;
			if(port > 65535) {
				return PORT_OUT_OF_RANGE;
			}
			pcUtil = PortCheckerUtil.getInstance();
			if(!pcUtil.checkPortAvailability(port)){
				return PORT_OCCUPIED_BY_OTHERS ;
			}
			else{
				return NO_PROBLEM;
			}
		}
		catch(Exception e){
			/*
			 * Any failure is reported as an occupied port.*/
			return PORT_OCCUPIED_BY_OTHERS ;
		}
	}
	
	/**
	 * Returns the user provided Web Server
	 * Port number if at all its present or else
	 * returns zero. */
	public static int getWebServerPort()
	{
		return getWebServerPort(null);
	}

	/**
         * Returns the user provided Web Server
         * Port number if at all its present or else
         * returns zero. */
	
	public static int getWebServerPort(String serverXmlPath)
	{
		String serverHome = System.getProperty("server.home");
		if(serverHome == null){
			serverHome = SDDataManager.getInstance().getRootDir();
		}
		if(serverXmlPath == null){
			serverXmlPath = serverHome + File.separator + "conf" + File.separator + "server.xml";
		}
		
		Document doc = null;
		Integer retVal = 0 ;
		try {
			DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
			DocumentBuilder docBuilder = VulnerabilityUtil.getInstance().applyXXEFix(docFactory);
			doc = docBuilder.parse(serverXmlPath);
			NodeList connector = doc.getElementsByTagName("Connector");
			String port = "";
			Element element;
			for (int i = 0; i < connector.getLength(); i++) 
				{
				String protocol = "";
				element = (Element) connector.item(i);
				String scheme = element.getAttribute("scheme");
				if(scheme != null && scheme.equals("https")) 
					{
					protocol = element.getAttribute("protocol");
					if(("com.calvodex.servicedesk.protocol.ExtendedHttp11Protocol").equals(protocol))
						{
						 port = element.getAttribute("port");
						 break;
						}
					}
					else{
						protocol = element.getAttribute("protocol");
						if(!"org.apache.coyote.http11.Http11NioProtocol".equals(protocol)) {							
						port = element.getAttribute("port");
						}						
					}
				}
			retVal = Integer.parseInt(port);
		}
		catch (Exception e){
			logger.log(Level.SEVERE,"Unable to get the port from server.xml",e);
		}
		return retVal;
	}
}

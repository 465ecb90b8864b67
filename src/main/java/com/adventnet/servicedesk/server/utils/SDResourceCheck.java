/*
 * Checks at install time whether the web server port in server.xml is free, and lets the user pick
 * another one from the console when it is not. main reads the current port through SDInstallUtil,
 * asks for a replacement through getUserInputPort and writes it with ChangeWebPort. When no port
 * had to be changed, it instead sets parseBodyMethods on every Connector in server.xml. pcUtil is
 * created in main and shared with getUserInputPort, so main must run first.
 */
package com.adventnet.servicedesk.server.utils;

import com.calvodex.servicedesk.security.VulnerabilityUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.Properties;

/**
 * This class can be used to query for port conflicts present on the
 * machine Service Desk Plus is being installed on and resolve them.
 */
public class SDResourceCheck{

	/**
	 * Used only as a key in main's Properties, whose non-empty size signals that a new port was
	 * chosen.
	 */
	private static final String WEB_SERVICE_NAME = "jboss.web:service=WebServer";

	private static PortCheckerUtil pcUtil = null;

	public static void main(String args[]){
		SDResourceCheck.pcUtil = new PortCheckerUtil();
		// Falls back to 0 when server.xml cannot be read or parsed.
		int webport = SDInstallUtil.getWebServerPort();
		boolean webFail = false;
		boolean result = false;
		Properties p = new Properties();
		String msg = "";
		int newPort = 0;
		if(!(pcUtil.checkPortAvailability(webport))){
			webFail = true;
			String newWebPort = getUserInputPort("Web Server");
			if(newWebPort != null){
				p.setProperty(WEB_SERVICE_NAME, newWebPort);
			}
			// getUserInputPort either returns a port string or ends the process, so this parse
			// gets a value that has already parsed once.
			newPort = Integer.parseInt(newWebPort);
		}
		if(p.size() > 0){
			try{
				// Uses server.home when it is set, else user.dir/.., whereas the parseBodyMethods
				// step below always uses user.dir/...
				ChangeWebPort.updatePortInServerXml(System.getProperty("server.home", System.getProperty("user.dir") + File.separator + "..") + File.separator + "conf" + File.separator + "server.xml", newPort);
				result = true;
			}
			catch(Exception e){
				e.printStackTrace();
				System.exit(1);
			}
		}
		
		// After a port change the process exits here, so parseBodyMethods is only added on runs
		// where the original port was free.
		if( webFail && result ){
			System.out.println("Web server port was occupied initially. It is possible that another instance of server is already running");
			System.exit(0);
		}
		else{
			System.out.println(msg);
			try{
			       	String rootDir = System.getProperty("user.dir") + File.separator + ".." + File.separator;
			        String filePath = rootDir + File.separator + "conf" + File.separator + "server.xml";                  
				addParseBodyMethods(filePath);
			}
			catch(Exception e){
				e.printStackTrace();
			}
		}
		System.exit(0);
	}

	/**
	 * Loops until the user enters a port that PortCheckerUtil reports as available. "n", any other
	 * answer, or end of input (read as null) ends the process with status 1. A non-integer port
	 * leaves port at -1 and clears portVal, so if the loop then ends, the null check after it
	 * exits with 1.
	 */
	private static String getUserInputPort(String serverName){
		String input = null;
		String portVal = null;
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		try{
			while( true ){
				System.out.print( "Do you want to enter a different "+ serverName +" port ? Enter y/n ");
				input = in.readLine();
				if("n".equals(input)){
					//port occupied and user wishes to cancel installation
					System.exit(1);
					break;
				}
				else if( "y".equals(input) ){
					//ask user for input and check if that port is available
					System.out.println("Enter the " + serverName + " port");
					portVal = in.readLine();
					if(portVal != null){
						int port=-1;
						try{
							port = Integer.parseInt(portVal);
						}
						catch (NumberFormatException nfe){
							System.out.println("A non integer port was given.");
							portVal = null;
						}
						if( pcUtil.checkPortAvailability(port)){
							break;
						}
					}
				}
				else{
					System.out.println("Invalid input : " + input);
					System.exit(1);
				}
			}
		}
		catch ( Exception e ){
			System.out.println( " Error reading input");
			System.exit(1);
		}
		if(portVal == null){
			System.exit(1);
		}
		return portVal;
	}
	
	/**
   	 * Sets parseBodyMethods on every Connector in the given server.xml.
   	*/
	private static void addParseBodyMethods( String filePath ){
		org.w3c.dom.Document document = null;
                java.io.FileInputStream inputStream = null;
                try
                {
                        java.io.File file =  new java.io.File( filePath );
                        inputStream = new java.io.FileInputStream(file);
                        javax.xml.parsers.DocumentBuilderFactory factory = javax.xml.parsers.DocumentBuilderFactory.newInstance();
                        // The DocumentBuilder comes from VulnerabilityUtil's applyXXEFix instead
                        // of directly from the factory.
                        javax.xml.parsers.DocumentBuilder docBuilder = VulnerabilityUtil.getInstance().applyXXEFix(factory);
                        document = docBuilder.parse(inputStream);
                        org.w3c.dom.Element root = document.getDocumentElement();
                        org.w3c.dom.NodeList connList = root.getElementsByTagName("Connector");
                        int len = connList.getLength();
                        for(int i=0;i<len;i++)
                        {
                                org.w3c.dom.Element connectorEl = (org.w3c.dom.Element)connList.item(i);
                                // Overwrites any existing parseBodyMethods value on each
                                // Connector.
                                connectorEl.setAttribute("parseBodyMethods","POST,PUT,DELETE");
                        }
                        javax.xml.transform.TransformerFactory  fac = javax.xml.transform.TransformerFactory.newInstance();
			
			// The empty string allows no protocols for external DTD and stylesheet access during
			// the transform.
			fac.setAttribute("http://javax.xml.XMLConstants/property/accessExternalDTD","");
			fac.setAttribute("http://javax.xml.XMLConstants/property/accessExternalStylesheet","");
			
                        javax.xml.transform.Transformer trans = fac.newTransformer();
                        trans.setOutputProperty( javax.xml.transform.OutputKeys.INDENT, "yes" );
                        javax.xml.transform.dom.DOMSource domSource = new javax.xml.transform.dom.DOMSource(root);
                        // The file is reopened for writing only after parsing has finished, and it
                        // is rewritten in place with indentation.
                        java.io.FileWriter writer = new java.io.FileWriter(new java.io.File(filePath));
                        javax.xml.transform.stream.StreamResult streamResult = new javax.xml.transform.stream.StreamResult( writer );
                        trans.transform( domSource, streamResult );
                        writer.flush();
                        writer.close();
                }
                catch( Exception ex)
                {
                        ex.printStackTrace();
                }
                finally
                {
                        try
                        {
                                if( inputStream != null )
                                {
                                        inputStream.close();
                                }
                        }
                        catch( Exception ex )
                        {

                        }
                }
	}	
}

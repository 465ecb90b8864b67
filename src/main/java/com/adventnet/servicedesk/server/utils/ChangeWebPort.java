/*
 * Switches the web server between HTTP and HTTPS and sets its port from the command line. main
 * reads the port, protocol, an optional "reset" word and two boolean flags from its arguments. It
 * may ask on the console for confirmation or a new port, then rewrites TrayIconInfo.xml and
 * conf/server.xml. It then rebuilds the keystore JVM options in the run script and wrapper.conf
 * from the first Connector's attributes. The static homeDir and pcUtil are set by main and read by
 * the other methods, so they expect main to have run first. main ends the JVM with System.exit, 1
 * on error paths and 0 after success.
 */
package com.adventnet.servicedesk.server.utils;

import com.adventnet.mfw.ConsoleOut;
import com.adventnet.tools.prevalent.Wield;
import com.calvodex.servicedesk.security.VulnerabilityUtil;
import com.calvodex.servicedesk.utils.FIPSUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ChangeWebPort {

    private static final String WEB_SERVICE_NAME = "jboss.web:service=WebServer";
    /**
     * Created in main and also used by getUserInputPort, so that prompt works only after main has
     * set it.
     */
    private static PortCheckerUtil pcUtil = null;
    /**
     * Stays "." until main replaces it with the data manager's root dir, or with the server.home
     * property when that is null.
     */
    private static String homeDir          = ".";

    private static Logger logger = Logger.getLogger(ChangeWebPort.class.getName());

    private static boolean isMSP=false;

    /**
     * Argument positions: args[0] is the port, args[1] "https" (any case) selects SSL and anything
     * else or nothing means HTTP, args[2] "reset" forces a template copy, args[3] "true" skips the
     * port check and the re-prompt, and args[4] anything but "true" skips the certificate-removal
     * prompt.
     */
    public static void main(String[] args) {
        if(args.length < 1)
        {
            ConsoleOut.println("USAGE: changeWebPort.sh/bat <WEBSERVER-PORT-NUMBER> <http or https>");
            System.exit(1);
        }
        homeDir = SDDataManager.getInstance().getRootDir();
        if(homeDir == null)
        {
            homeDir =  System.getProperty("server.home");
        }

        // When args[3] parses to true, both the availability check and the prompt for another port
        // are skipped, so the given port is used as is.
        boolean validatePortAvailability = Boolean.FALSE;
        if(args.length >= 4){
            validatePortAvailability =  Boolean.parseBoolean(args[3]);
        }

        // Boolean.parseBoolean returns false for any text other than "true", so a fifth argument
        // such as "no" also turns the prompt off.
        boolean confirmToDeleteCert = Boolean.TRUE;
        if(args.length >= 5){
            confirmToDeleteCert =  Boolean.parseBoolean(args[4]);
        }

        pcUtil = new PortCheckerUtil();
        // No separator is added between the root dir and "conf", so this path expects the root dir
        // value to end with one.
        String serverXmlPath = SDDataManager.getInstance().getRootDir() +"conf" +File.separator + "server.xml";
        String warning ="\nWARNING: Changes in webserver port and protocol should be updated in the agents if agent mode is used for scanning Windows machines.\n"+"Procedure for updating these details in the agent is available under Admin tab --> Agent Settings --> Help card.\n";
        try
        {
        	// A non-numeric first argument such as "80a" throws here and is reported by the
        	// NumberFormatException handler below.
        	int webport = Integer.parseInt(args[0]);
        	boolean isSSL = false;
        	boolean result = false;

            if(args.length >= 1)
            {
                String protocol = args.length > 1 ? args[1] : null;
                if(protocol != null && protocol.equalsIgnoreCase("https"))
                {
                    isSSL = true;
                }
                else
                {
                	try
                    {
                        // HTTP is refused when FIPS mode is on, and any failure to read that
                        // setting also exits with status 1.
                        boolean isFIPSEnabled = FIPSUtil.isFIPSModeEnabled();
                        if(isFIPSEnabled)
                        {
                        	String errorMsg = "FIPS Error :: Application Cannot run in HTTP mode when FIPS Mode is enabled.";
                        	ConsoleOut.println(errorMsg);
                            System.exit(1);
                        }
                    }
                    catch(Exception e)
                    {
                    	e.printStackTrace();
                        ConsoleOut.println("Exception while loading persistence configurations for FIPS mode check.\n"+e.getMessage());
                        System.exit(1);
                    }
                }
            }
            boolean isPortAvailable = false;
            //changing from https to http.
            if((confirmToDeleteCert) && (!isSSL)){
                getConfirmToDeleteCert();
            }
            if(!validatePortAvailability){
                isPortAvailable = pcUtil.checkPortAvailability(webport);
            }
            String msg = "";
            // Reached only when the port check ran and reported the port busy; getUserInputPort
            // either returns a port the checker accepts or exits.
            if ((!isPortAvailable) && (!validatePortAvailability))
            {
                 String newWebPort = getUserInputPort("Web Server");
                 if(newWebPort != null)
                 {
                     webport = Integer.parseInt(newWebPort);
                 }
            }

            //changing TrayIconInfo.xml entry
	        if(!changePortAndScheme(Integer.toString(webport), isSSL))
	        {
	            System.exit(1);
	        }
            boolean isReset = Boolean.FALSE ;

            if(args.length >= 3){

                String reset = args[2];

                // Matching ignores case, so "RESET" also forces server.xml to be replaced from the
                // template even when HTTPS is already enabled.
                if(reset != null && reset.equalsIgnoreCase("reset")){

                    isReset = true;

                }
            }

			result = sslSupport(isSSL, Integer.toString(webport), isReset);
			if(result)
			{
				// The connector properties are read back from the server.xml just written, so the
				// run script and wrapper get the keystore settings of the new configuration.
				Properties sslConProp = getSSLConnectorProp(serverXmlPath);
				updateRunForSSLCert(sslConProp, isSSL);
				updateWrapperForSSLCert(sslConProp, isSSL);
			}
			else
			{
				System.exit(1);
			}

            if(result && isSSL)
            {
            	if(!isSCP())
            	{
            		ConsoleOut.println(warning);
            	}
                // The port is read back from server.xml, so the message shows what was actually
                // written, not only the argument.
                ConsoleOut.println("\n Web Server Port set as "+ SDInstallUtil.getWebServerPort(serverXmlPath) + ", Web Server configured to support HTTPS protocol.\n");                
            }
            else if(result && !isSSL)
            {
            	if(!isSCP())
            	{
            		ConsoleOut.println(warning);
            	}
                ConsoleOut.println("\n Web Server Port set as "+ SDInstallUtil.getWebServerPort(serverXmlPath) + ", Web Server configured to support HTTP protocol.\n");
            }
        }
        catch(NumberFormatException nfe){
            ConsoleOut.println("Non integer port was provided.Quitting.");
            System.exit(1);
        }
        catch(Exception e){
            ConsoleOut.println("Problem occured while trying to change web server port. Web server port is "+ SDInstallUtil.getWebServerPort(serverXmlPath));
            logger.log(Level.SEVERE, "Error while changing web server port in ChangeWebPort", e);
            System.exit(1);
        }
        System.exit(0);
    }

    /**
     * Runs the license validation against the server.home directory and returns true only when the
     * reported product name equals the fixed name exactly.
     */
    private static boolean isSCP()
    {		
		Wield wield           = Wield.getInstance();
		// This local reads the system property directly and hides the static homeDir field.
		String homeDir           = System.getProperty("server.home");
		wield.validateInvoke("License Agreement",homeDir,false, "lib",true);
		String name = wield.getProductName();
		if("AdventNet CalvoDex SupportCenter Plus".equals(name))
		{
			return true;
		}
		return false;
	}

    /**
     * Rewrites conf/server.xml for the target protocol and port and returns false after logging
     * any failure. The HTTP template is server_http.xml under the data manager's root dir, and the
     * HTTPS template is server_https.xml under homeDir. The template is copied over server.xml
     * unless HTTPS is requested, a connector already has SSLEnabled="true" and no reset was asked
     * for. The port is then set on the reparsed file.
     */
    private static boolean  sslSupport(boolean isSSL, String newWebPort, boolean reset)
    {
        String serverHome       =  SDDataManager.getInstance().getRootDir();
        String line             = null;
        boolean isHttps         = false;
        BufferedWriter writer   = null;
        try
        {
            String fileName = serverHome +File.separator+"conf"+File.separator+"server_http.xml";
            String filePath = homeDir +File.separator+"conf"+File.separator+"server.xml";
            File f = new File(filePath);
            if(isSSL)
            {
                fileName = homeDir +File.separator+"conf"+File.separator+"server_https.xml";

                DocumentBuilderFactory factory    = DocumentBuilderFactory.newInstance();
                File portFile = new File(filePath);
                DocumentBuilder docBuilder  = VulnerabilityUtil.getInstance().applyXXEFix(factory);
                Document document     = docBuilder.parse(portFile);

                Element rootElement   = document.getDocumentElement();
                NodeList nlist        = rootElement.getElementsByTagName("Connector");
                // When several connectors carry SSLEnabled, the last one decides isHttps.
                for(int iterator = 0; iterator < nlist.getLength(); iterator++)
                {
                    Element portElement   = (Element)nlist.item(iterator);
                    if(portElement.hasAttribute("SSLEnabled") )
                    {
                        isHttps  = Boolean.parseBoolean(portElement.getAttribute("SSLEnabled"));
                    }
                }

            }
            else
            {
                //Deleting keystore file
                DocumentBuilderFactory factory    = DocumentBuilderFactory.newInstance();
                File portFile = new File(filePath);
                DocumentBuilder docBuilder  = VulnerabilityUtil.getInstance().applyXXEFix(factory);
                Document document     = docBuilder.parse(portFile);
                Element rootElement   = document.getDocumentElement();
                NodeList nlist        = rootElement.getElementsByTagName("Connector");
                // For HTTP the keystore named in the first Connector's keystoreFile attribute,
                // resolved against the root dir, is deleted before the template is copied; the
                // result of delete is not checked.
                Element portElement   = (Element)nlist.item(0);
                String keystorefile   = portElement.getAttribute("keystoreFile");
                File keyFile          = new File(SDDataManager.getInstance().getRootDir()+File.separator+keystorefile);
                keyFile.delete();
            }
            // isHttps stays false on the HTTP path, so HTTP always copies the template. Example:
            // HTTPS requested, server.xml already has SSLEnabled="true", no reset, so the copy is
            // skipped and only the port changes.
            if(!isHttps || reset)
            {
	            File file      = new File(fileName);
	            URL url        = file.toURL();
				BufferedReader reader = new BufferedReader(new InputStreamReader(url.openStream()));
	           	// Opening the writer truncates server.xml before the template is read into it;
	           	// each line is rewritten with the platform line separator.
	           	writer         = new BufferedWriter(new FileWriter(f));
	           while ((line = reader.readLine()) != null)
	           {
	               writer.write(line ,0 ,line.length());
	               writer.newLine();
	           }
	           writer.flush();
	           writer.close();
	       }
           DocumentBuilderFactory factory    = DocumentBuilderFactory.newInstance();
           File portFile = new File(filePath);
           DocumentBuilder docBuilder  = VulnerabilityUtil.getInstance().applyXXEFix(factory);
           // The file is parsed again so the port edit applies to the template just copied, or to
           // the existing file when no copy happened.
           Document document     = docBuilder.parse(portFile);
           Element rootElement   = document.getDocumentElement();
           NodeList nlist        = rootElement.getElementsByTagName("Connector");
           // With a single Connector its port is always set. With several, only those that have an
           // SSLEnabled attribute get the new port and the others keep theirs.
           if(nlist.getLength()==1){
                Element portElement   = (Element)nlist.item(0);
                portElement.setAttribute("port",newWebPort);
           }else{
               for(int iterator = 0; iterator < nlist.getLength(); iterator++){
                    Element portElement   = (Element)nlist.item(iterator);
                    if(portElement.hasAttribute("SSLEnabled")){
                        portElement.setAttribute("port",newWebPort);
                    }
                }
           }
           // writeToFile wraps its failures in a RuntimeException, which the catch below turns
           // into a false result.
           writeToFile(rootElement, filePath);
           return true;
        }
        catch(Exception e)
        {
            logger.log(Level.SEVERE, "Error while trying to write server file in ChangeWebPort",e);
            ConsoleOut.println("Exception while trying to write server file "+isSSL);
            return false;
        }
        finally
        {
            try
            {
                // Covers the case where the copy loop threw before the writer was closed; errors
                // here are only logged.
                if(writer != null) {
                    writer.flush();
                    writer.close();
                }
            }
            catch(Exception e)
            {
                logger.log(Level.SEVERE, "Error while closing server_http/https in ChangeWebPort: {0}",e.getMessage());
            }
        }
    }

	/**
	 * Serializes the element with the default identity Transformer and indentation on, overwriting
	 * the named file. Any failure is printed, logged and rethrown as a RuntimeException, so each
	 * caller's own handler decides how to report it.
	 */
	private static void writeToFile(Element rootElement,String fileName)
	{
		try
		{
			TransformerFactory fac = TransformerFactory.newInstance();
			Transformer trans      = fac.newTransformer();
			trans.setOutputProperty(OutputKeys.INDENT, "yes");

			DOMSource domSource = new javax.xml.transform.dom.DOMSource(rootElement);

			FileWriter writer = new FileWriter(new File(fileName));
			StreamResult streamResult =  new StreamResult(writer);
			trans.transform(domSource, streamResult); 
			if(writer != null)
            {
                writer.flush();
                writer.close();
            }
		}
		catch(Exception ex)
		{
			System.err.println("Exception while writing file "+ ex);
			logger.log(Level.SEVERE,"Exception while writing file",ex);
			throw new RuntimeException(ex);
		}
	}

    /**
     * Loops until it gets a port the checker reports as available, then returns the text typed;
     * "n" or end of input exits with status 1. Only an exact lowercase "y" leads to a port prompt,
     * and any other answer repeats the question. Example: "70000" prints the range message and
     * asks again; "8443" is returned if the checker accepts it.
     */
    private static  String getUserInputPort(String portName)
    {
        String input = null;
        String portVal = null;

        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        try{
                while(true)
                {
                    ConsoleOut.print("Do you want to change the "+portName +" port ? Enter y/n ");
                    input = in.readLine();
                    if(input == null || "n".equals(input))
                    {
                        System.exit(1);
                        break;
                    }
                    if("y".equals(input))
                    {
                        ConsoleOut.println("Enter the "+portName +" port");
                        portVal = in.readLine();
                        if(portVal != null){
                            int port = -1;
                            try{
                                port = (Integer.parseInt(portVal));
                                if(port > 65535)
                                {
                                    ConsoleOut.println("Given port number is out of range. Please enter a port number between 0 and 65535.");
                                    continue;
                                }
                            }
                            catch(NumberFormatException nfe){
                                ConsoleOut.println("A non integer port was given.");
                               portVal = null;
                            }
                            if(pcUtil.checkPortAvailability(port)){
                               break;
                            }
                        }
                    }
                }
        }
        catch(Exception e)
        {
            ConsoleOut.println(" Error reading input");
            System.exit(1);
        }

        // Reached only after the loop broke with a value, since every other way out ends the JVM.
        if(portVal == null){
            System.exit(1);
        }
        return portVal ;
    }

	//changing TrayIconInfo.xml file
	public static boolean changePortAndScheme(String newWebPort, boolean isSSL)
    {
		try
		{
            // Updates the first SDP-PROPERTIES element of TrayIconInfo.xml with the new WebPort
            // and a RequestScheme of "https" or "http". A missing file or element ends in the
            // catch, which logs the error and returns false. Example: "8443" with isSSL true gives
            // WebPort="8443" and RequestScheme="https".
            String filePath = SDDataManager.getInstance().getRootDir() + "conf" +File.separator +"TrayIconInfo.xml";
			DocumentBuilderFactory factory    = DocumentBuilderFactory.newInstance();
			File portFile = new File(filePath);
			Document document     = VulnerabilityUtil.getInstance().applyXXEFix(factory).parse(portFile);
			Element rootElement   = document.getDocumentElement();
			NodeList nlist        = rootElement.getElementsByTagName("SDP-PROPERTIES");
			Element portElement   = (Element)nlist.item(0);
			String portValue      = portElement.getAttribute("WebPort");
			portElement.setAttribute("WebPort",newWebPort);
			String newSchemeValue = "http";
			if(isSSL)
			{
				newSchemeValue = "https";
			}
			String schemeValue = portElement.getAttribute("RequestScheme");
			boolean changeSchemeValue = true;
			if(schemeValue.equals(newSchemeValue))
            {
                changeSchemeValue = false;
            }
			boolean changePortValue = true;
			if(newWebPort.equals(portValue))
            {
                changePortValue = false;
            }
			// Both attributes are written and the file is rewritten whether or not they differed
			// from the old values.
			portElement.setAttribute("RequestScheme",newSchemeValue);
			writeToFile(rootElement,filePath);
			return true;
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE, "Error while  trying to write server file in ChangeWebPort", e);
            ConsoleOut.println("Exception while trying to write server file "+isSSL);
            return false;
		}
	}

	/**
	 * Sets the port of the first Connector only. A null location falls back to
	 * server.home/conf/server.xml, or the data manager's root dir when that property is unset.
	 * Errors are logged and rethrown, and the input stream is closed in finally.
	 */
	public static void updatePortInServerXml(String serverXMLLocation, Integer port) throws Exception
	{
		if(serverXMLLocation==null){
			String serverHome=System.getProperty("server.home");
            if(serverHome==null)
				serverHome=SDDataManager.getInstance().getRootDir();
			serverXMLLocation=serverHome+File.separator+"conf"+File.separator+"server.xml";
		}
		FileInputStream fis=null;
		try
		{
			File file=new File(serverXMLLocation);
			fis=new FileInputStream(file);
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			DocumentBuilder  docBuilder = VulnerabilityUtil.getInstance().applyXXEFix(factory);
			Document doc = docBuilder.parse(fis);
			Element root = doc.getDocumentElement();
			NodeList connList = root.getElementsByTagName("Connector");
			Element connectorEl=(Element)connList.item(0);
			connectorEl.setAttribute("port",Integer.toString(port));
			writeToFile(root,serverXMLLocation);
		}
		catch(Exception ex)
		{
			logger.log(Level.SEVERE,"Error while changing port in server xml ChangeWebPort",ex);
			throw ex;
		}
		finally
		{
			if(fis!=null)
			{
				fis.close();
			}
		}
	}

    /**
     * Copies the first Connector's keystoreFile, keystorePass and keystoreType attributes into a
     * Properties object; a DOM attribute that is missing comes back as an empty string. A null
     * file name gives an empty Properties object, and any parse or lookup failure returns null.
     */
    public static Properties getSSLConnectorProp(String fileName)
    {
        Properties sslProp = new Properties();
        try
        {
            if(fileName!=null)
            {
                DocumentBuilderFactory factory    = DocumentBuilderFactory.newInstance();
                File portFile = new File(fileName);
                Document document     = factory.newDocumentBuilder().parse(portFile);
                Element rootElement   = document.getDocumentElement();
                NodeList nlist        = rootElement.getElementsByTagName("Connector");
                Element element   = (Element)nlist.item(0);
                String keystoreFile      = element.getAttribute("keystoreFile");
                sslProp.put("keystoreFile",keystoreFile);
                String keystorePass      = element.getAttribute("keystorePass");
                sslProp.put("keystorePass",keystorePass);
                String keystoreType      = element.getAttribute("keystoreType");
                sslProp.put("keystoreType",keystoreType);
            }
            return sslProp;
        }
        catch(Exception e)
        {
            return null;
        }
    }

    //updating the run file.
    public static void updateRunForSSLCert(Properties sslConProp,boolean isSSL) throws Exception
    {
        String sslStrFroWin=null;
		String sslStrFroOther=null;

        logger.log(Level.INFO,"Updating the bin file for the starting of SDP bin.bat or bin.sh");

        if(isSSL)
        {
            String keystoreFile = sslConProp.getProperty("keystoreFile");
            String keystorePass = sslConProp.getProperty("keystorePass");
            String keystoreType = sslConProp.getProperty("keystoreType");
            if((keystoreFile != null) && (keystorePass != null))
            {
                String sslStr="../"+keystoreFile;
                if( (keystoreType !=null)  &&(!keystoreType.equals(""))  )
                {
                    sslStrFroWin=" -Djavax.net.ssl.keyStore=\""+sslStr+"\" -Djavax.net.ssl.keyStoreType=\""+keystoreType+"\" -Djavax.net.ssl.keyStorePassword=\""+keystorePass+"\"";
                    // The Unix form is unquoted and ends with a closing quote, because the edited
                    // line's own closing quote is stripped before this string is appended.
                    sslStrFroOther=" -Djavax.net.ssl.keyStore="+sslStr+" -Djavax.net.ssl.keyStoreType="+keystoreType+" -Djavax.net.ssl.keyStorePassword="+keystorePass+"\"";
                }else
                {
                    sslStrFroWin=" -Djavax.net.ssl.keyStore=\""+sslStr+"\" -Djavax.net.ssl.keyStorePassword=\""+keystorePass+"\"";
                    sslStrFroOther=" -Djavax.net.ssl.keyStore="+sslStr+" -Djavax.net.ssl.keyStorePassword="+keystorePass+"\"";
                }
            }
        }
        String osName = System.getProperty("os.name");
        String fileName="run.bat";
        if(osName.indexOf("Windows")<0)
        {
            fileName="run.sh";
        }
        String file=homeDir+File.separator+"bin"+File.separator+fileName;
        String file1=homeDir+File.separator+"bin"+File.separator+"temp_"+fileName;
        try
        {
            String line = null;
            BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(new File(file))));
            BufferedWriter writer = new BufferedWriter(new FileWriter(new File(file1)));
            while ((line = reader.readLine()) != null) {
                if (line.contains("-Dconnection.track")) {
                    if(osName.indexOf("Windows")<0)
                    {
                        // Example for Unix: ...-Dconnection.track=x -Djavax.net.ssl.keyStore=../a
                        // -Djavax.net.ssl.keyStorePassword=p" becomes ...-Dconnection.track=x"
                        // and, for SSL, loses that quote and gains the new options ending in a
                        // quote.
                        String regexStr=" -Djavax.net.ssl.keyStore=.*?-Djavax.net.ssl.keyStorePassword=.*?\"";
                        line=line.replaceAll(regexStr,"\"");
                        if(isSSL)
                        {
                            line=line.replaceAll("\"$","");
                            line=line.concat(sslStrFroOther);
                        }
                    }
                    else
                    {
                        // On Windows the values are quoted, so the match runs through the
                        // password's closing quote; the space before it stays, and the appended
                        // string starts with its own space.
                        String regexStr="-Djavax.net.ssl.keyStore=.*?-Djavax.net.ssl.keyStorePassword=\".*?\"";
                        line=line.replaceAll(regexStr,"");
                        if(isSSL)
                        {
                            line=line.concat(sslStrFroWin);
                        }
                    }
                }
                writer.write(line,0,line.length());
                writer.newLine();
            }
            writer.flush();
            writer.close();
            reader.close();
            File source=new File(file);
            File temp=new File(file1);
            // If the original cannot be deleted, the temp file is left in place and the script is
            // unchanged.
            if(source.delete())
            {
                temp.renameTo(source);
            }
            logger.log(Level.INFO,"Update of run script is successfully completed.");
        }
        catch (IOException ioEx)
        {
            logger.log(Level.SEVERE,"Error during the run.bat/run.sh operation",ioEx);
            new File(file1).delete();
        }
        catch(Exception e)
        {
            logger.log(Level.SEVERE,"Error while updating the bin.bat/bin.sh ",e);
            new File(file1).delete();
        }
    }

    /**
     * Makes two passes over wrapper.conf. The first copies it, trimmed, to wrapper1.conf, leaving
     * out every wrapper.java.additional.N=value line and collecting the values in order. The
     * second copies it back, inserting the kept values renumbered from 1 and then, for SSL, the
     * keystore path, password and an optional type. Example: 1=-Xmx, 5=keyStore=../old, 6=password
     * become 1=-Xmx, 2=new keyStore, 3=new password. Errors are only logged, and wrapper1.conf is
     * deleted in finally.
     */
    public static void updateWrapperForSSLCert(Properties sslConProp,boolean isSSL) throws Exception
    {
        logger.log(Level.INFO,"To update the wrapper.conf file.. in updateWrapperForSSLCert()");
        String file=homeDir+File.separator+"conf"+File.separator+"wrapper.conf";
        String file1=homeDir+File.separator+"conf"+File.separator+"wrapper1.conf";
        Boolean insert =true;
        int  max=0;
        try
        {
            String line = null;
            BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(new File(file))));
            BufferedWriter writer = new BufferedWriter(new FileWriter(new File(file1)));
            ArrayList<String> javaAddtionalValues = new ArrayList<>();
            while ((line = reader.readLine()) != null) {
                // Trimming applies to every line, so leading and trailing spaces are dropped
                // throughout wrapper.conf.
                line=line.trim();
                if(line.startsWith("wrapper.java.additional."))
                {
                    int index=line.indexOf("=");
                    if(index>-1){
                        // collected here and written back renumbered after the marker line (at the end when there is none)
                        String temp=line.substring(0,index);
                        String value=line.substring(index+1,line.length());
                        javaAddtionalValues.add(value);
                        String temp1=temp.substring(24);
                        temp1=temp1.trim();
                    }
                    else
                    {
                        writer.write(line,0,line.length());
                        writer.newLine();
                    }
                }
                else
                {
                    writer.write(line,0,line.length());
                    writer.newLine();
                }
            }
            writer.flush();
            writer.close();
            reader.close();
            reader = new BufferedReader(new InputStreamReader(new FileInputStream(new File(file1))));
            writer = new BufferedWriter(new FileWriter(new File(file)));
            // The loop keeps going after end of file while insertion is still pending. With no "#
            // Java Additional Parameters" line, a null line triggers the insertion at the end and
            // clearing insert then ends the loop.
            while((line = reader.readLine()) != null || insert) {
                if(line != null) {
                    writer.write(line,0,line.length());
                    writer.newLine();
                }
                if((line == null || line.startsWith("# Java Additional Parameters")) && insert) {
                    for(int len=0 ; len < javaAddtionalValues.size() ;len++) {
                        String value = javaAddtionalValues.get(len);
                        // The first test alone matches the Type and Password forms too, so any
                        // value containing Djavax.net.ssl.keyStore is dropped and rebuilt from
                        // sslConProp.
                        if( !( value.contains("Djavax.net.ssl.keyStore")||value.contains("Djavax.net.ssl.keyStoreType")||value.contains("Djavax.net.ssl.keyStorePassword") ))
                        {
                            max++;
                            String temp = "wrapper.java.additional."+max+"="+(String)javaAddtionalValues.get(len);
                            writer.write(temp,0,temp.length());
                            writer.newLine();
                        }
                    }
                    if(isSSL) {
                        String keystoreFile = sslConProp.getProperty("keystoreFile");
                        String keystorePass = sslConProp.getProperty("keystorePass");
                        String keystoreType = sslConProp.getProperty("keystoreType");
                        if((keystoreFile != null) && (keystorePass != null)) {
                            String sslStrFroWin="../"+keystoreFile;
                            max++;
                            String temp = "wrapper.java.additional."+max+"=-Djavax.net.ssl.keyStore="+sslStrFroWin;
                            writer.write(temp,0,temp.length());
                            writer.newLine();
                            max++;
                            temp = "wrapper.java.additional."+max+"=-Djavax.net.ssl.keyStorePassword="+keystorePass;
                            writer.write(temp,0,temp.length());
                            writer.newLine();
                            if( (keystoreType !=null)  &&(!keystoreType.equals("")) ) {
                                max++;
                                temp = "wrapper.java.additional."+max+"=-Djavax.net.ssl.keyStoreType="+keystoreType;
                                writer.write(temp,0,temp.length());
                                writer.newLine();
                            }
                        }
                    }
                    insert = false;
                }
            }
            writer.flush();
            writer.close();
            reader.close();
        }
        catch(Exception e)
        {
            logger.log(Level.SEVERE,"Error in updateWrapperconf",e);
        }finally{
            new File(file1).delete();
        }
    }

    /**
     * Repeats the question until the answer is y in either case; n in either case or end of input
     * exits with status 1.
     */
    private static void getConfirmToDeleteCert() throws Exception
    {
        String input = null;
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        try{
                do
                {
                    ConsoleOut.print("Switching from HTTPS to HTTP will remove the SSL certificate and make your system vulnerable to multiple attacks. Do you still want to proceed (y/n)? ");
                    input = in.readLine();
                    if(input == null || "n".equalsIgnoreCase(input))
                    {
                        System.exit(1);
                        break;
                    }
                }
                while((!"y".equalsIgnoreCase(input)));
        }
        catch(Exception e)
        {
            ConsoleOut.println(" Error reading input");
            System.exit(1);
        }
    }

}

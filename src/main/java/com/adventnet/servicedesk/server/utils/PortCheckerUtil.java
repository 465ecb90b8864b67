/*
 * Resolves the port a service should use and tests whether a port can be bound. getPort first
 * reads WebPort from old_server_config.properties in the working directory. Only if that yields no
 * port does it search the DOM held in rootElement for a service-config element with a matching
 * name, returning the port attribute of its first binding. Every failure path returns -1, which
 * checkPortAvailability treats as unavailable.
 */
package com.adventnet.servicedesk.server.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.ServerSocket;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class PortCheckerUtil
{
	Element rootElement=null;
	Document document=null;
	String fileName=null;
	/**
	 * Created on the first getInstance call and reused by later calls.
	 */
	private static PortCheckerUtil pcUtil=null;
	private static  Logger logger=Logger.getLogger(PortCheckerUtil.class.getName());
	
	public static PortCheckerUtil getInstance()
	{
		if(pcUtil==null)
		{
			pcUtil=new PortCheckerUtil();
		}
		return pcUtil;
	}	

	public int getPort(String serviceName)
	{
		String filePath = null;
		File f = null;
		try
		{
			int port = -1;
			filePath = System.getProperty("user.dir")+File.separator+"old_server_config.properties";
			f= new File(filePath);
			if(f.exists()){
				port = getOldPort(f);
			}

			// A WebPort found in the old properties file is returned whatever serviceName was
			// asked for.
			if(port > -1){
				return port;
			}

			// Without a parsed document there is nothing to search, so -1 signals no port.
			if(rootElement == null){
				return -1;
			}

			NodeList nlist= rootElement.getElementsByTagName("service-config");
			for(int j=0; j<nlist.getLength(); j++)
			{
				Node nl= nlist.item(j);
				String nodeName= ((Element)nl).getAttribute("name");
				// Names match case-insensitively and the first match wins, so "Web" finds an
				// element named "web".
				if(nodeName.equalsIgnoreCase(serviceName))
				{
					NodeList portList = ((Element)nl).getElementsByTagName("binding");
					// Only the first binding is read; a missing binding or a non-numeric port
					// throws, and the catch below turns that into -1.
					Element portElement = (Element) portList.item(0);
					String portValue=portElement.getAttribute("port");
					return Integer.parseInt(portValue);
				}
			}
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE,"Error in getting port",e);
		}
		return -1;
	}
	private int getOldPort(File f)
	{
		Properties prop = new Properties();
		InputStream input = null;
		try
		{
			input = new FileInputStream(f);
			prop.load(input);
			// An absent key or an unreadable file gives -1; a non-numeric value throws
			// NumberFormatException, which is logged and also gives -1.
			if(prop.containsKey("WebPort"))
			{

				String port = prop.getProperty("WebPort");
				if(port != null)
				{
					return Integer.parseInt(port);
				}
			}

		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE,"Error in getting old port",e);
		}
		finally
		{
			// Closing in finally releases the file handle even when loading or parsing failed.
			if (input != null)
			{
				try
				{
					input.close();
				}
				catch (Exception e)
				{
					logger.log(Level.SEVERE,"Error in closing input stream {0}",e.getMessage());
				}
			}
		}
		return -1;
	}
	
	public boolean checkPortAvailability(int portNum, boolean isPrintRequired)
	{
		// Negative ports, including the -1 failure value from getPort, are reported unavailable
		// without opening a socket.
		if(portNum<0)
		{
			return false;
		}
		try
		{
			// Binding and closing at once succeeds only if no other socket holds the port; port 0
			// binds any free port, so it returns true.
			ServerSocket sock=new ServerSocket(portNum);
			sock.close();
			return true;
		}
		catch(Exception ex)
		{
			if (isPrintRequired)
			{
				System.out.println("Port "+portNum+" occupied");
			}
			return false;
		}
	}

	public boolean checkPortAvailability(int portNum)
	{
		return checkPortAvailability(portNum, true);
	}
}

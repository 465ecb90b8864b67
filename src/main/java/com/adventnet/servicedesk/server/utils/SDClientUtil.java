/*
 * Waits for the ServiceDesk web server to answer its status servlet, then opens the server URL in
 * the default browser. The constructor stores the base URL in static fields, built from the scheme
 * and bind address in TrayIconInfo.xml and the web port read from server.xml. It must therefore
 * run before isServerAlreadyRunning or getServerURL give useful results. main polls
 * isServerAlreadyRunning about once a second until it returns true or the timeout passes, then
 * launches the URL or exits with -2. A check succeeds when the body is exactly
 * ServiceDeskServerRunning or, under https, when the connection fails with a certificate or
 * handshake error.
 */
package com.adventnet.servicedesk.server.utils;

import com.adventnet.start.TrayIconInfoParser;
import com.calvodex.servicedesk.ssl.util.common.PKIXPathUtil;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Properties;

import javax.net.ssl.HttpsURLConnection;

/**
 * Checks whether the ServiceDesk server responds on its status servlet and opens it in the browser.
 */
public class SDClientUtil 
{
	/**
	 * Static, so every instance and the static getters share the URL built by the most recent
	 * constructor; it stays null if the constructor threw before setting it.
	 */
	private static String urlStr = null;
	private static String ipToBind = null;
	private static String webPortStr = null;
	private static int webPort = -1;
	/**
	 * Stays http when TrayIconInfo.xml gives no RequestScheme; isServerAlreadyRunning acts only on
	 * the exact values "http" and "https".
	 */
	private static String requestScheme="http";

	
	public SDClientUtil()
	{
		try
		{
			String trayIconFilePath = SDDataManager.getInstance().getRootDir()+"conf"+File.separator+"TrayIconInfo.xml";
			TrayIconInfoParser trayIconInfoParser = new TrayIconInfoParser(trayIconFilePath);
			Properties sysProp = trayIconInfoParser.getSystemInfo();
			if(sysProp != null)
			{
				if(sysProp.get("RequestScheme") != null)
					requestScheme	= (String)sysProp.get("RequestScheme");
				// May be null here; it is replaced with localhost below.
				ipToBind			= (String)sysProp.get("ipToBind");
			}
			String serverXmlPath = SDDataManager.getInstance().getRootDir()+"conf"+File.separator+"server.xml";
			webPort = SDInstallUtil.getWebServerPort(serverXmlPath);

			if(ipToBind == null)
				ipToBind = "localhost";
			
			urlStr = requestScheme+"://"+ipToBind+":"+webPort;
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	
	public static String getRequestScheme()
	{
		return requestScheme;
	}
	
	public static String getServerURL()
	{
		return urlStr;
	}
	
	public static void main(String[] args)
	{
		// Both arguments are required; the second one is the timeout in seconds.
		if(args.length<2)
		{
			System.out.println("Usage : java com.adventnet.servicedesk.server.utils.SDClientUtil <sample-bindings.xml path> <timeout in second> ");
			System.exit(1);
		}
		
		long timeout = 0l;
		try
		{
			timeout = Long.parseLong(args[1]);
		}
		catch(NumberFormatException ne)
		{
			System.out.println("Timeout should be in integer value");
			System.exit(1);
		}
		SDClientUtil statusChecker = new SDClientUtil();
		long startTime=System.currentTimeMillis();
		
		//convert to millisecond
		timeout=timeout * 1000l;
		boolean status = statusChecker.isServerAlreadyRunning();
		System.out.println("isServerAlreadyRunning "+status+" while testing "+urlStr);
		// Each check can itself block for up to 20 s connect plus 20 s read, and may retry, so the
		// total wait can run past the timeout.
		while(!status && (System.currentTimeMillis() - startTime) < timeout )
		{
			try{ Thread.sleep(1000);}
			catch(Exception e){ e.printStackTrace();}
			status = statusChecker.isServerAlreadyRunning();
			System.out.println("isServerAlreadyRunning "+status+" while testing "+urlStr);
		}
		// On success the URL is handed to the Windows url.dll FileProtocolHandler; an exec failure
		// is only printed, and the exit code is still 0.
		if(status)
		{
			 try {
				String dbcommand = "rundll32 url.dll,FileProtocolHandler ";
				dbcommand = dbcommand + urlStr;
				Runtime.getRuntime().exec(dbcommand);
				} catch (Exception e) {
					System.out.println(e.getMessage()); }
		}
		else
			System.exit(-2);      
		System.exit(0);
	}
   
	/**
	 * Appended to urlStr to form the address of each status check.
	 */
	private String servlet ="/servlets/SDServerStatusServlet";
	public boolean isServerAlreadyRunning() 
	{
		BufferedInputStream is = null;
		BufferedInputStream isHttps = null;
		HttpURLConnection connection = null;
		HttpsURLConnection httpsConnection = null;
		ByteArrayOutputStream bos = null;
		ByteArrayOutputStream bosHttps = null;
		boolean toReturn = false;

		try {
			// The scheme is compared case-sensitively, so any other value leaves toReturn false.
			if(requestScheme.equals("http"))
			{
				System.out.println(" requestScheme is http ");
				connection = openConnection(urlStr+servlet);
				if (connection == null)
					return false;
				
				connection.setRequestMethod( "GET" );
				is = new BufferedInputStream(connection.getInputStream());
				
				bos = new ByteArrayOutputStream();
				byte buffer[] = new byte[4096];
				int length = -1;
				// The whole body is read in 4 KB chunks before it is compared.
				while ((length = is.read(buffer, 0, buffer.length)) != -1 )
					bos.write(buffer, 0, length);
	
				byte result[] = bos.toByteArray();
				if(result.length > 0)
				{
					// The bytes are decoded with the platform default charset and compared
					// exactly, so a trailing newline makes the check fail.
					String resultString = new String(result);
					if(resultString.equals("ServiceDeskServerRunning"))
						toReturn = true;
				}
			}
			else if(requestScheme.equals("https"))
			{
				System.out.println(" requestScheme is https ");
				try
				{
					httpsConnection = openHttpsConnection(urlStr+servlet);
					if (httpsConnection == null)
						return false;
					
					httpsConnection.setRequestMethod( "GET" );
					isHttps = new BufferedInputStream(httpsConnection.getInputStream());
					
					bosHttps = new ByteArrayOutputStream();
					byte buffer[] = new byte[4096];
					int length = -1;
					while ((length = isHttps.read(buffer, 0, buffer.length)) != -1 )
						bosHttps.write(buffer, 0, length);
		
					byte result[] = bosHttps.toByteArray();
					if(result.length > 0)
					{
						String resultString = new String(result);
						if(resultString.equals("ServiceDeskServerRunning"))
							toReturn = true;
					}
				}
				catch(Exception ex)
				{
					System.out.println("inside sdclientutil::::::::"+ex.getMessage());
					// getMessage may be null, so it is guarded; index2 tests the exception's class
					// name as text.
					int index1 = ex.getMessage() != null ? ex.getMessage().indexOf("CertificateException") : -1;
					int index2 = ex.getClass().toString().indexOf("javax.net.ssl.SSLHandshakeException");
					// a certificate or handshake error still means the server is up
					if(index1 != -1 || index2 != -1 || PKIXPathUtil.getInstance().detectSSLHandshakeErrorFIPS(PKIXPathUtil.ErrorCode.UNKNOWN_ERROR, false, ex))
						toReturn = true;
					ex.printStackTrace(); 
				}
			}
		}
		catch(ConnectException ce)
		{
			ce.printStackTrace(); 
		}
		catch (IOException ie)
		{
			// Other IO failures on the http path retry after a second by recursion. currentCount
			// is static and only incremented here, so all calls in the process share the MAX_COUNT
			// retries.
			currentCount++;
			if(canCheckAgain()){
				try{ Thread.sleep(1000);}
				catch(Exception e){ e.printStackTrace();}
				toReturn = isServerAlreadyRunning();
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			// Resources from both branches are closed here, and null ones are skipped.
			try
			{
				if (is != null)
					is.close();
				closeConnection(connection);
				if(bos != null)
					bos.close();
				if (isHttps != null)
					isHttps.close();
				closeHttpsConnection(httpsConnection);
				if(bosHttps != null)
					bosHttps.close();
			}
			catch (Exception e)
			{
			}
		}
		return toReturn;
	}

	private HttpURLConnection openConnection(String urlStr) throws Exception {

		URL urlObj = new URL(urlStr);
		HttpURLConnection connection = (HttpURLConnection) urlObj
				.openConnection();
		connection.setDoInput(true);
		connection.setDoOutput(true);
		// Connect and read timeouts of 20 s bound each attempt.
		connection.setConnectTimeout(20 * 1000);
		connection.setReadTimeout(20 * 1000);
		return connection;
	}
	
	private HttpsURLConnection openHttpsConnection(String urlStr) throws Exception {

		URL urlObj = new URL(urlStr);
		HttpsURLConnection connection = (HttpsURLConnection) urlObj
				.openConnection();
		connection.setDoInput(true);
		connection.setDoOutput(true);
		connection.setConnectTimeout(20 * 1000);
		connection.setReadTimeout(20 * 1000);
		return connection;
	}
	
	private void closeConnection(HttpURLConnection connection){
        if (connection != null) {
            connection.disconnect();
            connection = null;
        }
    }
	private void closeHttpsConnection(HttpsURLConnection connection){
        if (connection != null) {
            connection.disconnect();
            connection = null;
        }
    }
	
	/**
	 * Upper limit on the retries made after an IOException.
	 */
	private static final int MAX_COUNT = 3;
	
	static int currentCount = 0;
	
	/**
	 * Returns true while fewer than MAX_COUNT retries have been used.
	 */
	private boolean canCheckAgain(){
		return currentCount < MAX_COUNT;
	}
		

}

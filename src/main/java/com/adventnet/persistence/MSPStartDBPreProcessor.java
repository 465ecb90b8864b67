/*
 * Prepares the process before the inherited database start-up runs. The constructor sets
 * DBStartupRetries to 300 and points jboss.home.dir at the working directory. install then sends
 * System.err to a new timestamped file under that directory's server/default/log folder, calls the
 * superclass install and returns its value unchanged, while revert only delegates.
 */
package com.adventnet.persistence;

import java.io.File;
import java.io.PrintStream;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MSPStartDBPreProcessor extends StartDBPreProcessor {
	
    private static Logger logger = Logger.getLogger(MSPStartDBPreProcessor.class.getName());

	public MSPStartDBPreProcessor()
	{
		logger.log(Level.INFO, " Inside MSPStartDBPreProcessor.");
	
		System.setProperty("DBStartupRetries", "300");
		
		String homeDir = System.getProperty("user.dir");
		logger.log(Level.INFO, " MSPStartDBPreProcessor() old jboss.home.dir:::: "+System.getProperty("jboss.home.dir","DummyDir")+";  homeDir(user.dir)::" +homeDir);
		// Overwrites any earlier value, so install builds its log path from user.dir.
		System.setProperty("jboss.home.dir", homeDir);
        logger.log(Level.INFO, " MSPStartDBPreProcessor() End - System Properties::::" +System.getProperties());
	}
		
	@Override
	public int install(Properties hs) {		
		logger.log(Level.INFO, "Entered MSPStartDBPreProcessor install method");
        String logFilePrefix = "upmgrerrlog-";
		try{
            // Gives, for example, <user.dir>/server/default/log/upmgrerrlog-<millis>.txt, so each
            // run gets its own file.
            String sysErrFile = System.getProperty("jboss.home.dir")+File.separator+ "server"+File.separator+"default"+File.separator+"log"+File.separator+logFilePrefix+System.currentTimeMillis()+"."+"txt";
            System.setErr(new PrintStream(sysErrFile));
			logger.log(Level.INFO, "MSPStartDBPreProcessor install method - setErr is redirected to file : "+sysErrFile);
		} catch(Exception ex){
			logger.log(Level.WARNING, "Exception occured in setting System.setErr to file upmgrerrlog-xxx.txt" + ex);
		}
        
		int returnVal=super.install(hs);		
        
		logger.log(Level.INFO, "MSPStartDBPreProcessor returned from super.install method with returnVal:: "+returnVal);

		return returnVal;
	}
	
	@Override
	public int revert(Properties hs) {
		logger.info("MSPStartDBPreProcessor revert called");
		return super.revert(hs);		
	}

}

package com.calvodex.mspdesk.mspapi.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Helpers of the MSP API (/sdpapi/{module}[/{id}...]): the module of a request path, the tokens
 * after it, and the operation names the servlet API takes as they are (any other OPERATION_NAME
 * is the HTTP method of the call).
 */
public class MSPAPIUtil {
	private static MSPAPIUtil instance = null;
	private static Logger logger = Logger.getLogger(MSPAPIUtil.class.getName());

	public static final Collection<String> supportedSDPOperations = Collections.unmodifiableList(Arrays.asList("ADD", "UPDATE", "GET", "GET_ALL", "DELETE"));

	public static synchronized MSPAPIUtil getInstance() {
		if (instance == null) {
			instance = new MSPAPIUtil();
		}
		return instance;
	}

	/** The first token of the path ("request" of /request/12), or "" for none. */
	public String getModuleFromPath(String path) {
		String[] tokens = tokens(path);
		return (tokens.length == 0) ? "" : tokens[0];
	}

	/** The tokens of the path after the module ([12] of /request/12). */
	public ArrayList<String> getURLTokenList(String path) {
		String[] tokens = tokens(path);
		return (tokens.length < 2) ? new ArrayList<String>() : new ArrayList<String>(Arrays.asList(tokens).subList(1, tokens.length));
	}

	private static String[] tokens(String path) {
		String trimmed = (path == null) ? "" : path.replaceAll("^/+|/+$", "");
		return trimmed.isEmpty() ? new String[0] : trimmed.split("/+");
	}

	/** A size in bytes as [value, unit]: bytes, KB, MB or GB, the value with up to two decimals. */
	public String[] formatSize(Long bytes, ResourceBundle rb) {
		String[] units = {"bytes", "KB", "MB", "GB"};
		double size = (bytes == null) ? 0 : bytes;
		int unit = 0;
		while (size >= 1024 && unit < units.length - 1) {
			size /= 1024;
			unit++;
		}
		return new String[] { new java.math.BigDecimal(size).setScale(2, java.math.RoundingMode.HALF_UP).stripTrailingZeros().toPlainString(), units[unit] };
	}

	/** Logs the message and fails the API call with it. */
	public void logAndThrowAPIException(Level level, String message) throws Exception {
		logger.log(level, message);
		throw new Exception(message);
	}
}

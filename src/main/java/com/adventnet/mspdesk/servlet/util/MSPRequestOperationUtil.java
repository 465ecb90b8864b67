package com.adventnet.mspdesk.servlet.util;

import java.util.Map;
import java.util.Properties;

/** Request operations of the MSP servlet API. */
public class MSPRequestOperationUtil {

	private static MSPRequestOperationUtil util = null;

	public static synchronized MSPRequestOperationUtil getInstance() {
		if (util == null) {
			util = new MSPRequestOperationUtil();
		}
		return util;
	}

	/** Copies the worklog's additional fields (properties named udf_*) into the worklog parameters. */
	public Map setWorkLogUdfInMap(Properties props, Map workLogParameters) {
		for (String name : props.stringPropertyNames()) {
			if (name.toLowerCase().startsWith("udf_")) {
				workLogParameters.put(name, props.getProperty(name));
			}
		}
		return workLogParameters;
	}
}

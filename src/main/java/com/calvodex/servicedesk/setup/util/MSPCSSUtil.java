package com.calvodex.servicedesk.setup.util;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * The theme of an account's portal: the colours given (a CSS property each, as
 * {"background-color": "#fff"}) become the stylesheet custom/themes/account_<id>.css of the
 * server home.
 */
public class MSPCSSUtil {

	private static Logger logger = Logger.getLogger(MSPCSSUtil.class.getName());
	private static MSPCSSUtil mspCSSUtil = null;

	public static synchronized MSPCSSUtil getInstance() {
		if (mspCSSUtil == null) {
			mspCSSUtil = new MSPCSSUtil();
		}
		return mspCSSUtil;
	}

	/** Writes the account's stylesheet; "success", or "failure" when it cannot be written. */
	public String applyCustomizedCssSettings(JSONObject colors, String accountId) {
		StringBuilder css = new StringBuilder(".account-theme {\n");
		for (String property : colors.keySet()) {
			css.append("  ").append(property).append(": ").append(colors.get(property)).append(";\n");
		}
		css.append("}\n");
		try {
			File file = new File(System.getProperty("server.home"), "custom" + File.separator + "themes" + File.separator + "account_" + Long.valueOf(accountId) + ".css");
			file.getParentFile().mkdirs();
			Files.write(file.toPath(), css.toString().getBytes(StandardCharsets.UTF_8));
			return "success";
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Cannot write the theme of account " + accountId, e);
			return "failure";
		}
	}
}

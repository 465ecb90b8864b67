package com.adventnet.mspdesk.util;

import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.zoho.conf.Configuration;

import java.io.File;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

/**
 * Checks where the support jars (hot fixes) were put: they belong in the folder fixes of the
 * server home; a jar left in the server home itself, its bin or its conf folder is improper,
 * and the class loader never sees it.
 */
public class SupportToolUtil {

	private static final String[] WRONG_FOLDERS = {"", "bin", "conf"};
	private static SupportToolUtil supportToolUtil = null;

	public static synchronized SupportToolUtil getInstance() {
		if (supportToolUtil == null) {
			supportToolUtil = new SupportToolUtil();
		}
		return supportToolUtil;
	}

	public boolean areImproperJARsPresent() {
		return !getImproperJARs().isEmpty();
	}

	/** The jars in the wrong folders, by path from the server home. */
	public List<String> getImproperJARs() {
		List<String> jars = new ArrayList<String>();
		File home = new File(Configuration.getString("server.home"));
		for (String folder : WRONG_FOLDERS) {
			File[] files = new File(home, folder).listFiles((dir, name) -> name.toLowerCase().endsWith(".jar"));
			if (files != null) {
				for (File file : files) {
					jars.add(folder.isEmpty() ? file.getName() : folder + "/" + file.getName());
				}
			}
		}
		return jars;
	}

	/** The text telling which jars to move to the fixes folder, in the language of the request. */
	public Object getImproperJARMessage(HttpServletRequest request) {
		String pattern;
		try {
			pattern = ResourcesUtil.getInstance().getResourceBundle(request).getString("sdp.support.improper.jars");
		} catch (Exception e) {
			pattern = "{0}";
		}
		return MessageFormat.format(pattern, String.join(", ", getImproperJARs()));
	}
}

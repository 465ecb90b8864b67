package com.adventnet.servicedesk.db.generator;

import com.calvodex.sdpod.v3api.APIContext;
import com.zoho.conf.Configuration;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The account-scoping rules of the pages, from conf/account-scoping.conf of the server home: one
 * rule a line, "page class|tables the query must hold|tables it must not hold" (tables
 * comma-separated; '#' starts a comment). What a page reads under a rule it matches is limited
 * to the current account, so MSPCacheRepositoryImpl caches it per account.
 */
public class MSPSQLGenerator {

	private static Logger logger = Logger.getLogger(MSPSQLGenerator.class.getName());
	private static String rulesHome = null;
	private static HashMap<String, ArrayList<AccountBasedTable>> generatorMap = null;

	/** The rules of the page class, in the order of the file, or null when it has none. */
	public static synchronized ArrayList<AccountBasedTable> getGeneratorMapForClassName(String className) {
		String home = Configuration.getString("server.home");
		if (generatorMap == null || !String.valueOf(home).equals(rulesHome)) {
			generatorMap = new HashMap<String, ArrayList<AccountBasedTable>>();
			rulesHome = String.valueOf(home);
			File conf = new File(home, "conf" + File.separator + "account-scoping.conf");
			try {
				for (String line : conf.isFile() ? Files.readAllLines(conf.toPath(), StandardCharsets.UTF_8) : new ArrayList<String>()) {
					String[] parts = line.split("\\|", -1);
					if (line.trim().startsWith("#") || parts.length < 2) {
						continue;
					}
					String notExist = (parts.length > 2) ? parts[2].trim() : "";
					generatorMap.computeIfAbsent(parts[0].trim(), k -> new ArrayList<AccountBasedTable>())
							.add(new AccountBasedTable(parts[1].trim().split("\\s*,\\s*"), notExist.isEmpty() ? null : notExist.split("\\s*,\\s*")));
				}
			} catch (Exception e) {
				logger.log(Level.SEVERE, "Cannot read " + conf, e);
			}
		}
		return generatorMap.get(className);
	}

	/** Account criteria go into the queries of a V3 API call, which are made for its user. */
	public static boolean canAppendAccountCriteria() {
		return APIContext.getAPIRequest() != null;
	}
}

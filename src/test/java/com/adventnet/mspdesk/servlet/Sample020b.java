package com.adventnet.mspdesk.servlet;

import com.adventnet.mspdesk.server.TestServer;
import com.adventnet.persistence.cache.CacheManager;

import java.nio.file.Files;
import java.nio.file.Path;

/** Test support of MSPAjaxServlet's billing and admin actions: the program on the sample data with that of examples/sample-data-020b.sql, and calls of /servlets/AJaxServlet. */
final class Sample020b {
    private static final String TABLES = "TopUpPlan, TopUpPlanServicePlanMapping, JobSheet, VendorDefinition, TopicGroupAccountMapping, TopicGroupTopicMapping,"
            + " FOSNodeDetails, SoftwareInstallation, RequesterAssociationExcludedDomains, GoogleAnalytics";
    private static final String OWN_ROWS = "DELETE FROM TableDetails WHERE TABLE_ID IN (2001, 2002); DELETE FROM RecentItems WHERE ITEMID = 7;"
            + " DELETE FROM GlobalConfig WHERE CATEGORY IN ('Currency', 'OTPBasedLogin', 'SMSConfig')";

    static TestServer start(Path home) throws Exception {
        TestServer server = new TestServer(home);
        TestServer.sql("TRUNCATE " + TABLES + "; " + OWN_ROWS);
        for (String data : new String[]{"sample-data-accounts.sql", "sample-data-billing.sql", "sample-data-020b.sql"}) {
            TestServer.sql(Files.readString(Path.of("../../examples", data)));
        }
        // The tables were laid anew behind the persistence layer: values cached by an earlier server of this JVM are gone.
        CacheManager.reset();
        return server;
    }

    /** The stop after the sample logins of sample-data-accounts.sql and the meta-data and settings rows of sample-data-020b.sql went. */
    static void stop(TestServer server) throws Exception {
        TestServer.sql("DELETE FROM AaaLogin WHERE NAME IN ('gus', 'tess'); " + OWN_ROWS);
        server.stop();
    }

    /** The call of the action by the login name, with parameters (name, value, ...): "200 body". */
    static String ajax(TestServer server, String method, String login, String action, String... params) throws Exception {
        return Sample020.call(server, method, "/servlets/AJaxServlet", login, action, params);
    }

    /** The first column of the query's first row, or null. */
    static Object value(String sql, Object... params) throws Exception {
        java.util.List<java.util.List<Object>> rows = TestServer.rows(sql, params);
        return rows.isEmpty() ? null : rows.get(0).get(0);
    }
}

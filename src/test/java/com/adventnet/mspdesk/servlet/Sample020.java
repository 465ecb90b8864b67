package com.adventnet.mspdesk.servlet;

import com.adventnet.mspdesk.server.TestServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

/** Test support of 020_servlet: the program started on the sample data with that of examples/sample-data-020.sql. */
final class Sample020 {
    /** The tables of 020 that the server's start does not lay anew. */
    private static final String OWN_TABLES = "AccountPointOfContact, TaxType, RequestTemplateFields, TemplateRules, ProjectTemplateAccMapping, LoginOTP,"
            + " PasswordResetLink, SLADefinition, SLA_SelectQuery, EscalateToMediator, SLAEscalation, EscalateToN, SoftwareInstallation, LicenseOption,"
            + " SWLicenseInstallation, SWComplianceType, ChangeTemplate, ChangeTempAccMapping, NotificationAccountMapping, Calendar";
    /** The shared rows of other tables that the sample file adds (ids from 2001). */
    private static final String SHARED_ROWS = "DELETE FROM SoftwareList WHERE SOFTWAREID >= 2001;"
            + " DELETE FROM ComponentDefinition WHERE COMPONENTID >= 2001; DELETE FROM SharedDomainOUMapping WHERE OUID >= 2001;"
            + " DELETE FROM ADOrganizationalUnits WHERE OUID >= 2001; DELETE FROM OutgoingMailServer WHERE SERVERID >= 2001;"
            + " DELETE FROM Task_Input WHERE TASK_NAME = 'LatestVersionCheck'; DELETE FROM Schedule WHERE SCHEDULE_NAME = 'LatestVersionCheck';"
            + " DELETE FROM GlobalConfig WHERE CATEGORY IN ('LoginInfo', 'LOGINPAGE', 'OTPBasedLogin', 'ResetPasswordLink', 'SiteSettings', 'MailingListEmail', 'BuildNumber', 'Authentication')";

    static TestServer start(Path home) throws Exception {
        TestServer server = new TestServer(home);
        TestServer.sql(SHARED_ROWS + "; TRUNCATE " + OWN_TABLES);
        TestServer.sql(Files.readString(Path.of("../../examples/sample-data-020.sql")));
        return server;
    }

    /** The stop of the program after the rows of the sample file went (the classes that follow expect those of sample-data.sql). */
    static void stop(TestServer server) throws Exception {
        TestServer.sql("DELETE FROM AaaLogin WHERE NAME IN ('tina', 'ann', 'bob'); " + SHARED_ROWS + "; TRUNCATE " + OWN_TABLES);
        server.stop();
    }

    /** The answer ("200 body") of the action of the servlet at the path to the signed-in user, with its parameters (name, value, ...; a name may repeat). */
    static String call(TestServer server, String method, String path, String login, String action, String... params) throws Exception {
        StringBuilder query = new StringBuilder("?action=").append(action);
        for (int i = 0; i + 1 < params.length; i += 2) {
            query.append('&').append(params[i]).append('=').append(java.net.URLEncoder.encode(params[i + 1], "UTF-8"));
        }
        return server.call(method, path + query, login, Map.of());
    }

    /** The first column of the query's rows. */
    static List<Object> column(String sql, Object... params) throws Exception {
        return TestServer.rows(sql, params).stream().map(row -> row.get(0)).collect(java.util.stream.Collectors.toList());
    }
}

// Stand-in for the help desk platform's MailUtilities: only the members this code calls.
package com.adventnet.servicedesk.common;

public class MailUtilities {
    private static MailUtilities instance = null;

    public static synchronized MailUtilities getInstance() {
        if (instance == null) {
            instance = new MailUtilities();
        }
        return instance;
    }

    /** The name of the schedule that turns mail debugging off again, one per help desk. */
    public String getEmailDebugScheduleName(Long helpdeskId) {
        return "EmailDebugSchedule_" + helpdeskId;
    }

    /**
     * The outgoing mail server's rows: OutgoingMailServer (HOSTNAME, PORTID) with, where there are
     * any, its OutgoingMailAliases and SMTPAuthLoginInfo rows (keyed by SERVERID) and the PasswordInfo
     * row of the login (DOMAINID = SMTPAuthLoginInfo.PASSWORDID).
     */
    public com.adventnet.persistence.DataObject getOutgoingJavaMailServer() throws Exception {
        com.adventnet.persistence.DataObject server = com.adventnet.persistence.DataAccess.get("OutgoingMailServer", (com.adventnet.ds.query.Criteria) null);
        com.adventnet.persistence.Row row = server.getRow("OutgoingMailServer");
        if (row != null) {
            for (String table : new String[]{"OutgoingMailAliases", "SMTPAuthLoginInfo"}) {
                java.util.Iterator rows = com.adventnet.persistence.DataAccess.get(table, new com.adventnet.ds.query.Criteria(com.adventnet.ds.query.Column.getColumn(table, "SERVERID"), row.get("SERVERID"), com.adventnet.ds.query.Criteria.EQUAL)).getRows(table);
                while (rows.hasNext()) {
                    server.addRow((com.adventnet.persistence.Row) rows.next());
                }
            }
            com.adventnet.persistence.Row login = server.getRow("SMTPAuthLoginInfo");
            com.adventnet.persistence.Row password = (login == null) ? null : com.adventnet.persistence.DataAccess.get("PasswordInfo", new com.adventnet.ds.query.Criteria(com.adventnet.ds.query.Column.getColumn("PasswordInfo", "DOMAINID"), login.get("PASSWORDID"), com.adventnet.ds.query.Criteria.EQUAL)).getRow("PasswordInfo");
            if (password != null) {
                server.addRow(password);
            }
        }
        return server;
    }

    /** The MailPortDetails row of the port. */
    public com.adventnet.persistence.DataObject getPortDetails(Long portId) throws Exception {
        return com.adventnet.persistence.DataAccess.get("MailPortDetails", new com.adventnet.ds.query.Criteria(com.adventnet.ds.query.Column.getColumn("MailPortDetails", "PORTID"), portId, com.adventnet.ds.query.Criteria.EQUAL));
    }

    /** The outgoing server needs a login: it has a SMTPAuthLoginInfo row. */
    public boolean isSMTPAuthRequired(Object helpdeskId) throws Exception {
        return getOutgoingJavaMailServer().containsTable("SMTPAuthLoginInfo");
    }
}

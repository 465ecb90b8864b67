// Stand-in for the directory framework's domain store (common ADSDomainHandler): only the members this code calls.
package com.calvodex.ads.fw.common.domain;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/** The framework's domains: ADSDomainDetails rows (name, user, password, domain controller, naming context, SSL). */
public class ADSDomainHandler {

    public static boolean checkDomainExists(String domainName) throws Exception {
        return row(domainName) != null;
    }

    public static boolean isLDAPSSLEnabled(String domainName) throws Exception {
        Row row = row(domainName);
        return row != null && Boolean.TRUE.equals(row.getBoolean("IS_SSL"));
    }

    /** Adds the domain of the details (DOMAIN_NAME, USER_DISTINGUISHED_NAME, PASSWORD, DOMAIN_CONTROLLER_LIST of {DOMAIN_CONTROLLER_NAME}, DEFAULT_NAMING_CONTEXT). */
    public static void addDomainDetails(Properties details, boolean[] options) throws Exception {
        DataObject dataObject = DataAccess.constructDataObject();
        Row row = new Row("ADSDomainDetails");
        dataObject.addRow(row);
        set(row, details);
        DataAccess.add(dataObject);
    }

    /** Writes the details to the domain of their DOMAIN_NAME. */
    public static void updateDomainDetails(Properties details, boolean[] options) throws Exception {
        DataObject dataObject = DataAccess.get("ADSDomainDetails", byName(details.getProperty("DOMAIN_NAME")));
        Row row = dataObject.getFirstRow("ADSDomainDetails");
        set(row, details);
        dataObject.updateRow(row);
        DataAccess.update(dataObject);
    }

    /** DOMAIN_ID, DOMAIN_NAME, USER_NAME, PASSWORD, DOMAIN_CONTROLLER and DEFAULT_NAMING_CONTEXT of the domain (empty for an unknown one). */
    public static Properties getDomainCredentialValues(String domainName) throws Exception {
        Properties values = new Properties();
        Row row = row(domainName);
        if (row != null) {
            values.put("DOMAIN_ID", row.getLong("DOMAIN_ID"));
            for (String column : new String[]{"DOMAIN_NAME", "USER_NAME", "PASSWORD", "DOMAIN_CONTROLLER", "DEFAULT_NAMING_CONTEXT"}) {
                if (row.get(column) != null) {
                    values.put(column, row.getString(column));
                }
            }
        }
        return values;
    }

    private static void set(Row row, Properties details) {
        row.set("DOMAIN_NAME", details.getProperty("DOMAIN_NAME"));
        row.set("USER_NAME", details.getProperty("USER_DISTINGUISHED_NAME"));
        row.set("PASSWORD", details.getProperty("PASSWORD"));
        List controllers = (List) details.get("DOMAIN_CONTROLLER_LIST");
        if (controllers != null && !controllers.isEmpty()) {
            row.set("DOMAIN_CONTROLLER", ((Properties) controllers.get(0)).getProperty("DOMAIN_CONTROLLER_NAME"));
        }
        if (details.getProperty("DEFAULT_NAMING_CONTEXT") != null) {
            row.set("DEFAULT_NAMING_CONTEXT", details.getProperty("DEFAULT_NAMING_CONTEXT"));
        }
    }

    static Criteria byName(String domainName) {
        return new Criteria(Column.getColumn("ADSDomainDetails", "DOMAIN_NAME"), domainName, Criteria.EQUAL, false);
    }

    private static Row row(String domainName) throws Exception {
        return DataAccess.get("ADSDomainDetails", byName(domainName)).getRow("ADSDomainDetails");
    }
}

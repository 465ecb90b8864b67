// Stand-in for the directory framework's ADSDomainHandler (domain ids and names): only the members this code calls.
package com.calvodex.ads.fw.domain;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccess;

import java.util.Properties;

/** Ids and names of the framework's domains (ADSDomainDetails). */
public class ADSDomainHandler {

    public static Long getDomainId(String domainName) throws Exception {
        Properties values = com.calvodex.ads.fw.common.domain.ADSDomainHandler.getDomainCredentialValues(domainName);
        return (Long) values.get("DOMAIN_ID");
    }

    /** Renames the domain of the id and sets its naming context. */
    public static void updateDomainName(String domainId, String oldDomainName, String newDomainName, String defaultNamingContext) throws Exception {
        UpdateQuery query = new UpdateQueryImpl("ADSDomainDetails");
        query.setCriteria(new Criteria(Column.getColumn("ADSDomainDetails", "DOMAIN_ID"), Long.valueOf(domainId), Criteria.EQUAL));
        query.setUpdateColumn("DOMAIN_NAME", newDomainName);
        query.setUpdateColumn("DEFAULT_NAMING_CONTEXT", defaultNamingContext);
        DataAccess.update(query);
    }
}

// Stand-in for the persistence framework's TemplateUtil: only the members this code calls.
package com.adventnet.persistence.template;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;

import java.sql.Connection;

/** Instances of a template table are tables named <template>_<instance id>, each of the template's structure. */
public class TemplateUtil {

    public static String getTemplateInstaceId(String templateName, String instanceName) {
        return instanceName.substring(templateName.length() + 1);
    }

    /** The definition of the instance table, as the database holds it. */
    public static TableDefinition createTableDefnForTemplateInstance(TableDefinition template, String instanceId) throws Exception {
        try (Connection conn = RelationalAPI.getInstance().getConnection()) {
            return MetaDataUtil.read(conn, MetaDataUtil.tables(conn), template.getTableName() + "_" + instanceId);
        }
    }
}

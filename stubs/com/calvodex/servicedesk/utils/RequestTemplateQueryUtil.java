// Stand-in for the help desk platform's RequestTemplateQueryUtil: only the members this code calls.
package com.calvodex.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

/**
 * The query of the request templates to pick from (new request, service catalog, business
 * rules): the active templates (RequestTemplate_List) with their service (ServiceDefinition and
 * its ServiceDefinitionSort), by name. getInstance() answers the class registered under
 * REQUEST_TEMPLATE_QUERY_UTIL.
 */
public class RequestTemplateQueryUtil {

    public static RequestTemplateQueryUtil getInstance() throws Exception {
        RequestTemplateQueryUtil util = (RequestTemplateQueryUtil) ServiceDeskUtil.getUtilClassInstance("REQUEST_TEMPLATE_QUERY_UTIL", null);
        return (util == null) ? new RequestTemplateQueryUtil() : util;
    }

    /** The templates' query; selectAll selects the service's columns as well. */
    public SelectQuery getAllTemplatesDOSQL(Boolean selectAll) throws Exception {
        SelectQuery sql = new SelectQueryImpl(Table.getTable("RequestTemplate_List"));
        sql.addJoin(new Join("RequestTemplate_List", "ServiceDefinition", new String[]{"PARENT_SERVICE"}, new String[]{"SERVICEID"}, Join.LEFT_JOIN));
        sql.addJoin(new Join("ServiceDefinition", "ServiceDefinitionSort", new String[]{"SERVICEID"}, new String[]{"SERVICEID"}, Join.LEFT_JOIN));
        sql.addSelectColumn(Column.getColumn("RequestTemplate_List", "*"));
        if (Boolean.TRUE.equals(selectAll)) {
            sql.addSelectColumn(Column.getColumn("ServiceDefinition", "*"));
        }
        sql.setCriteria(new Criteria(Column.getColumn("RequestTemplate_List", "ISINACTIVE"), Boolean.TRUE, Criteria.NOT_EQUAL));
        sql.addSortColumn(new SortColumn(Column.getColumn("RequestTemplate_List", "TEMPLATENAME"), true));
        return sql;
    }

    /** The templates the user may use: all active ones in the base. */
    public Criteria getUserCriteriaForTemplates(Long userId) {
        return new Criteria(Column.getColumn("RequestTemplate_List", "ISINACTIVE"), Boolean.TRUE, Criteria.NOT_EQUAL);
    }
}

// Stand-in for the client framework's WebClientUtil: only the members this code calls.
package com.adventnet.client.util.web;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.Row;
import com.calvodex.mdh.MDHThreadLocal;

/** The login account (AaaAccount) of the signed-in user, which preferences are kept for. */
public class WebClientUtil {

    public static Object getAccountId() throws Exception {
        SelectQuery query = new SelectQueryImpl(Table.getTable("AaaAccount"));
        query.addJoin(new Join("AaaAccount", "AaaLogin", new String[]{"LOGIN_ID"}, new String[]{"LOGIN_ID"}, Join.INNER_JOIN));
        query.addSelectColumn(Column.getColumn("AaaAccount", "*"));
        query.setCriteria(new Criteria(Column.getColumn("AaaLogin", "USER_ID"), MDHThreadLocal.getUserId(), Criteria.EQUAL));
        Row row = DataAccess.get(query).getRow("AaaAccount");
        return (row == null) ? null : row.get("ACCOUNT_ID");
    }

    /** The text escaped to stand inside a quoted value of a form (backslash, quotes, line ends). */
    public static String getEscapedStringForForm(String text) {
        if (text == null) {
            return null;
        }
        return text.replace("\\", "\\\\").replace("'", "\\'").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r");
    }
}

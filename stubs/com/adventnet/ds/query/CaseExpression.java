// Stand-in for the persistence framework's CaseExpression: only the members this code calls.
package com.adventnet.ds.query;

import com.adventnet.db.api.RelationalAPI;

import java.util.ArrayList;
import java.util.List;

/**
 * A selected value computed by CASE: the value of the first condition that holds, else the
 * else-value; each value a Column or a constant (a parameter). Selected under its alias.
 */
public class CaseExpression extends Column {
    private final List<Object[]> whens = new ArrayList<>();
    private Object elseValue;
    private String dataType;

    public CaseExpression(String alias) {
        super(null, alias);
    }

    public void setDataType(String dataType) {
        this.dataType = dataType;
    }

    public void addWhen(Criteria criteria, Object value) {
        whens.add(new Object[]{criteria, value});
    }

    public void elseVal(Object value) {
        this.elseValue = value;
    }

    public String getColumnAlias() {
        return getColumnName();
    }

    public String toSelectSQL(List<Object> params) {
        StringBuilder sql = new StringBuilder("CASE");
        for (Object[] when : whens) {
            sql.append(" WHEN ");
            ((Criteria) when[0]).toSQL(sql, params);
            sql.append(" THEN ").append(value(when[1], params));
        }
        sql.append(" ELSE ").append(value(elseValue, params)).append(" END");
        return sql + " AS " + RelationalAPI.checkName(getColumnName());
    }

    private String value(Object value, List<Object> params) {
        if (value instanceof Column) {
            return ((Column) value).toSQL();
        }
        params.add(value);
        return ("BIGINT".equals(dataType) ? "CAST(? AS BIGINT)" : "CAST(? AS VARCHAR)");
    }
}

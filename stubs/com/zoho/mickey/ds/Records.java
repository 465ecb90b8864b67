// Stand-in for the framework's Records (streamed query): only the members this code calls.
package com.zoho.mickey.ds;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.SelectQuery;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

/** The rows of a select query on a given connection, each as the array of its selected values. */
public class Records {
    private final SelectQuery query;
    private Connection connection;

    private Records(SelectQuery query) {
        this.query = query;
    }

    public static Records query(SelectQuery query) {
        return new Records(query);
    }

    public Records connection(Connection connection) {
        this.connection = connection;
        return this;
    }

    public Stream<Object[]> stream() throws Exception {
        RelationalAPI api = RelationalAPI.getInstance();
        List<Column> columns = api.getSelectColumns(connection, query);
        List<Object> params = new ArrayList<>();
        List<Object[]> rows = new ArrayList<>();
        try (PreparedStatement ps = connection.prepareStatement(api.getSelectSQL(query, columns, params))) {
            for (int i = 0; i < params.size(); i++) {
                ps.setObject(i + 1, params.get(i));
            }
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    Object[] row = new Object[columns.size()];
                    for (int i = 0; i < row.length; i++) {
                        row[i] = rs.getObject(i + 1);
                    }
                    rows.add(row);
                }
            }
        }
        return rows.stream();
    }
}

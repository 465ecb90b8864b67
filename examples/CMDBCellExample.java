import com.adventnet.client.components.web.TransformerContext;
import com.adventnet.client.view.web.ViewContext;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.servicedesk.cmdb.action.CMDBQueryLinkTransformer;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * Does the part of the platform's list-view renderer for the CMDB list's cell transformer that the
 * MSP build configures (MSPCMDBQueryLinkTransformer): the "view relationships" cell of each CI given,
 * opening the relationship map in the CI's account (greyed for a CI of no account).
 * Run from server/bin: java -cp ... -Dserver.home=.. CMDBCellExample <ciId>...
 */
public class CMDBCellExample {
    public static void main(String[] args) throws Exception {
        CMDBQueryLinkTransformer transformer = (CMDBQueryLinkTransformer) Class.forName("com.adventnet.servicedesk.cmdb.action.MSPCMDBQueryLinkTransformer").getDeclaredConstructor().newInstance();
        HttpServletRequest page = (HttpServletRequest) Proxy.newProxyInstance(HttpServletRequest.class.getClassLoader(), new Class<?>[]{HttpServletRequest.class},
                (proxy, method, params) -> "getLocale".equals(method.getName()) ? Locale.ENGLISH : null);
        WritableDataObject column = new WritableDataObject();
        Row alias = new Row("ACColumnConfiguration");
        alias.set("COLUMNALIAS", "VIEWRELATIONSHIPS");
        column.addRow(alias);
        for (String ciId : args) {
            Map<String, Object> row = new HashMap<>();
            row.put("CI_CIID", Long.valueOf(ciId));
            TransformerContext cell = new TransformerContext(new ViewContext(page), column, null, row);
            transformer.renderCell(cell);
            System.out.println("CI " + ciId + ": " + cell.getRenderedAttributes());
        }
        System.exit(0);
    }
}

import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.utils.FeatureConfigurator;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.PageContext;
import javax.transaction.Status;
import javax.transaction.TransactionManager;

import org.apache.jasper.runtime.JspFactoryImpl;

/**
 * Does the part of the platform's pages that call ResourcesUtil and FeatureConfigurator (014_com),
 * for a user: the language chooser, the user's date format and time zone, the framework's beans
 * and the class of a task (TaskEngine_Task; * in the name matches any text), the marketing-page
 * link of an integrated product (its name as the page gives it: OpManager, ADManager Plus, UEM
 * Products, ADSelfService Plus), the server helpers (web server port of conf/server.xml), a user
 * transaction begun and rolled back, the column widths and search row of a list view (a JSP page's
 * context from Jasper) and the feature status the web client reads. The request of a page is a plain one.
 * Run from server/bin: java -cp ... -Dserver.home=.. ResourcesUtilExample <userId> <taskName> <view> <column,...> <product>
 */
public class ResourcesUtilExample {
    public static void main(String[] args) throws Exception {
        ResourcesUtil util = ResourcesUtil.getInstance();
        Long userId = Long.valueOf(args[0]);
        MDHThreadLocal.setUserId(userId);
        Map<String, Object> attributes = new HashMap<>();
        attributes.put("getLocale", Locale.FRANCE);
        HttpServletRequest request = fake(HttpServletRequest.class, attributes);
        System.out.println("languages: " + util.setLanguages(request));
        System.out.println("date format: " + util.getUserDateFormat(userId) + ", time zone: " + util.getUserTimeZone(userId)
                + ", profile row: " + util.getSDUserProfileRow(userId) + ", time zones defined: " + util.getTimeZoneDefinitions().keySet());
        util.initCVManager();
        util.initWorkEngine();
        System.out.println("custom views: " + util.getCustomViewManager() + ", task engine: " + util.getTaskEngine("Helpdesk")
                + ", class of task " + args[1] + ": " + util.getTaskClassName(args[1]) + ", licence product: " + util.getWield().getProductName());
        util.setMarketingPage(args[4], request);
        attributes.remove("getLocale");
        System.out.println("marketing link of " + args[4] + ": " + attributes);
        System.out.println("restore complete: " + ResourcesUtil.isRestoreComplete() + ", user dir: " + ResourcesUtil.getUserDir()
                + ", web server port: " + ResourcesUtil.getWebServerPort() + ", log: " + ResourcesUtil.formatLogMsg("User {0} viewed {1}", new Object[]{userId, args[2]}));
        TransactionManager transaction = util.getUserTransaction();
        transaction.begin();
        boolean active = transaction.getStatus() == Status.STATUS_ACTIVE;
        transaction.rollback();
        System.out.println("user transaction: active after begin " + active + ", open after rollback " + (transaction.getStatus() != Status.STATUS_NO_TRANSACTION));
        for (String column : args[3].split(",")) {
            System.out.println("column " + column + " of " + args[2] + ": width " + ResourcesUtil.setReqListviewColumnWidth(column, args[2]));
        }
        Map<String, Object> context = new HashMap<>();
        ServletConfig config = fake(ServletConfig.class, Map.of("getServletContext", fake(ServletContext.class, context)));
        PageContext page = new JspFactoryImpl().getPageContext(fake(Servlet.class, Map.of("getServletConfig", config)), request,
                fake(HttpServletResponse.class, new HashMap<>()), null, false, 8192, true);
        page.setAttribute("isSearchPresent", true);
        page.setAttribute("isSearchValPresent", false);
        StringBuffer searchRow = new StringBuffer();
        ResourcesUtil.endHeaderContent(new StringBuffer(), new StringBuffer("<td><input name='search'/></td>"), searchRow, page, "list", args[2]);
        System.out.println("search row: " + searchRow + ", menu items: '" + page.getAttribute("ACTABLE_MENUITEMS") + "'");
        System.out.println("features: " + FeatureConfigurator.getInstance().getFeaturesStatus());
        System.exit(0);
    }

    /** An object of the interface whose getAttribute/setAttribute keep their values in the map, and whose other getters answer the map's value of their name. */
    static <T> T fake(Class<T> type, Map<String, Object> values) {
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            if ("setAttribute".equals(method.getName())) {
                values.put((String) args[0], args[1]);
                return null;
            }
            Object value = values.get("getAttribute".equals(method.getName()) ? args[0] : method.getName());
            Class<?> returns = method.getReturnType();
            if (value != null || !returns.isPrimitive()) {
                return value;
            }
            return (returns == boolean.class) ? (Object) false : (returns == long.class) ? (Object) 0L : (Object) 0;
        }));
    }
}

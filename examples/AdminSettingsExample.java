import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.utils.AdminSettingsUtil;
import com.calvodex.servicedesk.utils.MSPAdminSettingsUtil;

import java.lang.reflect.Proxy;

import javax.servlet.http.HttpServletRequest;

/**
 * Does the part of the platform's admin home page for the class conf/util-classes.conf names under
 * ADMIN_SETTINGS_UTIL (MSPAdminSettingsUtil), as the given user: the settings listed (the platform's
 * of conf/admin-settings.properties, with the MSP's added and the hidden ones removed), and, with
 * "topicgroups", the switch of solutions from user groups to topic groups that the MSP settings page
 * makes when topic groups are turned on.
 * Run from server/bin: java -cp ... -Dserver.home=.. AdminSettingsExample <userId> [topicgroups]
 */
public class AdminSettingsExample {
    public static void main(String[] args) throws Exception {
        Long userId = Long.valueOf(args[0]);
        MDHThreadLocal.setUserId(userId);
        // The page's request: the user's roles as the sign-in gives them.
        HttpServletRequest page = (HttpServletRequest) Proxy.newProxyInstance(HttpServletRequest.class.getClassLoader(), new Class<?>[]{HttpServletRequest.class},
                (proxy, method, params) -> "isUserInRole".equals(method.getName()) ? (Object) ServiceDeskUtil.getInstance().isUserContainsRole((String) params[0], userId) : null);
        AdminSettingsUtil settings = AdminSettingsUtil.getInstance();
        System.out.println("admin settings (" + settings.getClass().getSimpleName() + "): " + settings.getAdminHomePageDetails(page).getJSONArray("admin_settings"));
        if (args.length > 1 && "topicgroups".equals(args[1])) {
            ((MSPAdminSettingsUtil) settings).switchUserGroupToTopicGroup();
            System.out.println("solutions switched to topic groups");
        }
        System.exit(0);
    }
}

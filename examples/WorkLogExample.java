import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.common.util.MSPWorkLogUtil;
import com.calvodex.servicedesk.common.util.WorkLogUtil;
import com.calvodex.servicedesk.framework.util.SDRequestWrapper;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequestWrapper;

/**
 * Does the part of the MSP pages that call the worklog util of conf/util-classes.conf
 * (WORKLOG_UTIL) beside the worklog pages, as the given signed-in user:
 *   timesheet <accounts,...|all> <yyyy-MM-dd,yyyy-MM-dd|alltime> [view]: the time entries of requests
 *   iif <worklog,...>: the QuickBooks IIF export of the worklogs (written under ../IIF_File)
 *   delete <worklog,...>: the delete of the worklog list view
 *   count <request>: the worklog count of the request's details header
 *   info <worklog> <worklog type name> <site>: its creation time, the type's id, the site's hours, the user's billable-time rights
 * Run from server/bin: java -cp ... -Dserver.home=.. WorkLogExample <userId> <command> <arguments>
 */
public class WorkLogExample {
    public static void main(String[] args) throws Exception {
        MDHThreadLocal.setUserId(Long.valueOf(args[0]));
        MSPWorkLogUtil util = (MSPWorkLogUtil) WorkLogUtil.getInstance();
        switch (args[1]) {
            case "timesheet":
                Long[] accounts = null;
                if (!"all".equals(args[2])) {
                    String[] ids = args[2].split(",");
                    accounts = new Long[ids.length];
                    for (int i = 0; i < ids.length; i++) {
                        accounts[i] = Long.valueOf(ids[i]);
                    }
                }
                System.out.println(WorkLogUtil.listRows(util.getTimeEntrySQL("request", true, accounts, args[3], (args.length > 4) ? args[4] : null, null)).toString(2));
                break;
            case "iif":
                String name = util.generatingIIFFile(Long.valueOf(args[0]), args[2].split(","), new SDResourceBundle(Long.valueOf(args[0])));
                System.out.println("IIF file: " + name);
                Path file = Path.of("..", "IIF_File", name + ".iif");
                if (Files.exists(file)) {
                    System.out.print(Files.readString(file));
                }
                break;
            case "delete":
                Map<String, String> params = new HashMap<>();
                params.put("checkbox", args[2]);
                Map<String, Object> attributes = new HashMap<>();
                SDRequestWrapper request = new SDRequestWrapper(new HttpServletRequestWrapper(new SDRequestWrapper(params)) {
                    public Object getAttribute(String key) {
                        return attributes.get(key);
                    }

                    public void setAttribute(String key, Object value) {
                        attributes.put(key, value);
                    }
                });
                util.deleteWorkLogFromListView(request);
                System.out.println("messages: " + attributes.get("messages"));
                break;
            case "count":
                System.out.println("worklogs of request " + args[2] + ": " + util.getWorklogCountForHeader(Long.valueOf(args[2]), "request"));
                break;
            default:
                System.out.println("created: " + util.getWorkLogCreationTime(Long.valueOf(args[2])));
                System.out.println("type " + args[3] + ": " + util.getWorkLogTypeId(args[3]));
                System.out.println("site " + args[4] + " open 24 hours: " + util.is24Hours(Long.valueOf(args[4])) + ", 7 days a week: " + util.is7DaysWeek(Long.valueOf(args[4])));
                System.out.println("may set billable time: " + util.isUserAllowedToSetBillableTime() + ", may view it: " + util.isUserAllowedToViewBillableTime()
                        + ", sees only billable time: " + util.isUserRestrictedToViewOnlyBillableTime());
        }
        System.exit(0);
    }
}

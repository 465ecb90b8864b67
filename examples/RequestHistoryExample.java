import com.adventnet.servicedesk.helpdesk.util.RequestHistoryUtils;
import com.calvodex.mdh.MDHThreadLocal;

/**
 * The request page shows a request's history through the history util of conf/util-classes.conf
 * (REQUEST_HISTORY_UTIL: MSPRequestHistoryUtils), as the signed-in user.
 * Run from server/bin: java -cp ... -Dserver.home=.. RequestHistoryExample <request> <user>
 */
public class RequestHistoryExample {
    public static void main(String[] args) throws Exception {
        MDHThreadLocal.setUserId(Long.valueOf(args[1]));
        RequestHistoryUtils util = RequestHistoryUtils.getInstance();
        System.out.println("util: " + util.getClass().getName());
        System.out.println(util.getHistory(Long.valueOf(args[0])).toString(2));
    }
}

import com.adventnet.servicedesk.kbase.form.MSPSolutionForm;
import com.adventnet.servicedesk.kbase.util.MSPSolutionUtil;
import com.adventnet.servicedesk.kbase.util.SolutionUtil;
import com.adventnet.servicedesk.utils.MSPThreadLocal;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHThreadLocal;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import javax.servlet.http.HttpServletRequest;

/**
 * Does the part of the platform's solution pages and mails for the solution util of
 * conf/util-classes.conf (SOLUTION_UTIL, MSPSolutionUtil), as the given user: a solution's details
 * page (its form with the accounts it is shared with, and what the page is handed), the solutions of
 * an account (0: all the user's), and the technicians asked to approve the solution.
 * Run from server/bin: java -cp ... -Dserver.home=.. SolutionExample <userId> <solutionId> <accountId>
 */
public class SolutionExample {
    public static void main(String[] args) throws Exception {
        MDHThreadLocal.setUserId(Long.valueOf(args[0]));
        Long solutionId = Long.valueOf(args[1]);
        Map<String, Object> attributes = new TreeMap<>();
        HttpServletRequest page = (HttpServletRequest) Proxy.newProxyInstance(HttpServletRequest.class.getClassLoader(), new Class<?>[]{HttpServletRequest.class},
                (proxy, method, params) -> "setAttribute".equals(method.getName()) ? attributes.put((String) params[0], params[1]) : null);
        HashMap context = new HashMap();
        context.put("15", page);
        MSPThreadLocal.set(context);
        SolutionUtil solutions = (SolutionUtil) ServiceDeskUtil.getUtilClassInstance("SOLUTION_UTIL", null);
        MSPSolutionForm form = (MSPSolutionForm) solutions.getSolutionDetails(solutionId);
        System.out.println("solution " + solutionId + " (" + solutions.getClass().getSimpleName() + "): " + form.getTitle() + ", accounts " + form.getAccounts() + ", page " + attributes);
        System.out.println("solutions of account " + args[2] + ": " + ((MSPSolutionUtil) solutions).getSolutionsForAccount(Long.valueOf(args[2])));
        System.out.println("approvers of solution " + solutionId + ": " + ((MSPSolutionUtil) solutions).getTechniciansWithSolutionsApproveRole(solutionId));
        System.exit(0);
    }
}

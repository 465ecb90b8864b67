import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.utils.MSPUserAPIUtil;
import com.calvodex.sdpod.v3api.utils.SCPUserAPIUtil;

/**
 * Does the part of the platform's classes that call the user util outside a V3 call: takes the
 * util the conf names for users (conf/v3-entities.json), brings a user into a portal (help desk),
 * and reads the user's partial bean and the portal and permission checks, as the given signed-in
 * user. Run from server/bin: java -cp ... -Dserver.home=.. UserAPIUtilExample <userId> <helpdeskId> <signedInUserId>
 */
public class UserAPIUtilExample {
    public static void main(String[] args) throws Exception {
        Long userId = Long.valueOf(args[0]);
        MDHThreadLocal.setHelpdeskId(Long.valueOf(args[1]));
        MDHThreadLocal.setUserId(Long.valueOf(args[2]));
        SCPUserAPIUtil util = (SCPUserAPIUtil) MSPUserAPIUtil.getInstance();
        System.out.println("associated to portal: " + util.associateUserToInstanceFromOutside(userId));
        System.out.println("partial bean: " + util.getUserPartialData(userId));
        System.out.println("portal criteria exist: " + util.isPortalCriteriaExist());
        System.out.println("organization contact in portal: " + util.isOrgContactExistInThreadLocalPortal());
        System.out.println("may dissociate users: " + util.isAuthorizedForDissociateUser());
        System.out.println("may send a password reset link: " + util.isAllowedtoSendPwdResetLink(userId));
        System.out.println("organization users are contacts: " + util.isOrganizationUserAsContact());
        System.exit(0);
    }
}

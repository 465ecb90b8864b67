import com.adventnet.servicedesk.common.MSPMailUtilities;
import com.adventnet.servicedesk.common.MailUtilities;
import com.adventnet.servicedesk.utils.MSPThreadLocal;
import com.calvodex.servicedesk.mailutils.MailAuthType;

import java.util.HashMap;

/**
 * Mail code of the platform calls the mail util of conf/util-classes.conf (MAIL_UTIL:
 * MSPMailUtilities) as the thread's account (0: none): the selected and enabled outgoing servers,
 * whether one is configured, the sender address, the ports, the trust-store module, a cache
 * entry; with a port, that smtp port is kept for the account. Then, as mail code that names the
 * account: its selected server (falling back to the default one when it has none of its own), the
 * selected server and the enabled servers of each kind of the account itself.
 * Run from server/bin: java -cp ... -Dserver.home=.. MailUtilExample <account> [smtp port]
 */
public class MailUtilExample {
    public static void main(String[] args) throws Exception {
        HashMap<String, String> threadLocal = new HashMap<>();
        threadLocal.put("1", args[0]);
        MSPThreadLocal.set(threadLocal);
        MailUtilities util = MailUtilities.getInstance();
        System.out.println("util: " + util.getClass().getName());
        if (args.length > 1) {
            System.out.println("smtp port kept as PORTID " + util.applyPortDetails("smtp", Long.valueOf(args[1]), "true", MailAuthType.BASIC));
        }
        System.out.println("selected server: " + util.getSelectedOutgoingServer());
        System.out.println("configured: " + ((MSPMailUtilities) util).isOutgoingMailConfigured());
        System.out.println("enabled javamail server rows: " + util.getEnabledOutgoingJavaMailServer());
        System.out.println("sender: " + util.getOutgoingEmailAddress());
        System.out.println("ports: " + util.getMailPortDetailsJson(null));
        System.out.println("trust store: " + util.getCustomTrustStoreModuleName("OutgoingMail", "smtp", MailAuthType.BASIC));
        util.addToCache("mailCache", "cached for account " + args[0], null);
        System.out.println("cache: " + util.getFromCache("mailCache", null));
        MSPMailUtilities msp = (MSPMailUtilities) util;
        Long account = Long.valueOf(args[0]);
        System.out.println("account's selected server, else the default: " + msp.getAccBasedSelectedOutgoingServer(account));
        System.out.println("account's own selected server: " + msp.getSelectedOutgoingServer(account));
        System.out.println("account's enabled javamail server rows: " + msp.getEnabledOutgoingJavaMailServer(account));
        System.out.println("account's enabled ews server rows: " + msp.getEnabledOutgoingEWSMailServer(account));
        System.out.println("account's enabled graph server rows: " + msp.getEnabledOutgoingGraphMailServer(account));
    }
}

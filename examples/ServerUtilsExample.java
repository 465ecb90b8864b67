import com.adventnet.servicedesk.server.utils.SDConfig;
import com.adventnet.servicedesk.server.utils.SDInstallUtil;
import com.calvodex.servicedesk.utils.RebrandUtil;

import java.util.Arrays;

/**
 * Does the part of the platform's pages and installer that read the server's settings (012_com):
 * the solution link of conf/sdconfig.xml and the doc tool's folder (SDConfig), whether a port may
 * be the web port (SDInstallUtil.isPortUsable: 0 free, 1 in use, 3 out of range) and the web port
 * of conf/server.xml, and on a rebranded install (custom/rebrand/rebrand.properties) the date and
 * time formats a user may pick and the rebrand's resource keys merged into lib/resources for the
 * locale (RebrandUtil). Run from server/bin: java -cp ... -Dserver.home=.. ServerUtilsExample <port> [locale]
 */
public class ServerUtilsExample {
    public static void main(String[] args) throws Exception {
        SDConfig config = SDConfig.getInstance();
        System.out.println("solution link: " + config.getSolutionLink() + ", doc tool folder: " + config.getRootDir());
        System.out.println("port " + args[0] + " usable: " + SDInstallUtil.isPortUsable(args[0]) + ", web port: " + SDInstallUtil.getWebServerPort());
        RebrandUtil rebrand = RebrandUtil.getInstance();
        System.out.println("rebranded: " + rebrand.isRebrand());
        if (rebrand.isRebrand()) {
            System.out.println("date formats: " + Arrays.toString(rebrand.getAllowedDateFormats()) + ", time formats: " + Arrays.toString(rebrand.getAllowedTimeFormats()));
            String locale = (args.length > 1) ? args[1] : "en_US";
            rebrand.updateRebrandKeys(locale);
            System.out.println("rebrand keys merged for " + locale);
        }
    }
}

import com.adventnet.tools.update.XmlData;
import com.adventnet.tools.update.installer.HotSwapHandler;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;

/**
 * Does the update manager's part for a patch: creates the hot-swap handler that
 * conf/update-manager.conf names and asks it whether the patch may be applied by hot swap.
 * Run from server/bin: java -cp ... -Dserver.home=.. HotSwapUpgradeExample [patch file]
 */
public class HotSwapUpgradeExample {
    public static void main(String[] args) throws Exception {
        Properties conf = new Properties();
        try (FileInputStream in = new FileInputStream(new File(System.getProperty("server.home"), "conf/update-manager.conf"))) {
            conf.load(in);
        }
        HotSwapHandler handler = (HotSwapHandler) Class.forName(conf.getProperty("hotswap.handler")).getDeclaredConstructor().newInstance();
        XmlData patch = new XmlData(args.length > 0 ? args[0] : "patch.ppm");
        System.out.println("Hot swap patch upgrade of " + patch.getPatchFile() + " allowed: " + handler.allowPatchUpgrade(patch));
    }
}

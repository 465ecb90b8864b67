import com.adventnet.tools.update.PrePostProcessInterface;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

/**
 * Does the update manager's part for a patch whose files are in place: runs the pre- and
 * post-processors that conf/update-manager.conf names, install in order or revert in reverse,
 * with the patch's properties (home, patchversion, context; backUpDir Patch/<version>/backup).
 * Run from server/bin: java -cp ... -Dserver.home=.. UpdateManagerExample install|revert <patch version> [context]
 */
public class UpdateManagerExample {
    public static void main(String[] args) throws Exception {
        String home = new File(System.getProperty("server.home")).getAbsolutePath();
        Properties conf = new Properties();
        try (FileInputStream in = new FileInputStream(new File(home, "conf/update-manager.conf"))) {
            conf.load(in);
        }
        Properties props = new Properties();
        props.setProperty("home", home);
        props.setProperty("patchversion", args[1]);
        props.setProperty("context", args.length > 2 ? args[2] : "SERVER");
        System.setProperty("server.dir", home);
        System.setProperty("backUpDir", "Patch" + File.separator + args[1] + File.separator + "backup");
        List<String> steps = new ArrayList<>();
        for (String key : new String[]{"preprocessors", "postprocessors"}) {
            for (String name : conf.getProperty(key, "").split(",")) {
                if (!name.trim().isEmpty()) {
                    steps.add(name.trim());
                }
            }
        }
        boolean install = "install".equals(args[0]);
        if (!install) {
            Collections.reverse(steps);
        }
        for (String name : steps) {
            PrePostProcessInterface step = (PrePostProcessInterface) Class.forName(name).getDeclaredConstructor().newInstance();
            int result = install ? step.install(props) : step.revert(props);
            System.out.println((install ? "install " : "revert ") + name + ": " + result);
            if (result != 1) {
                System.exit(1);
            }
        }
    }
}

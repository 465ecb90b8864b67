import com.adventnet.db.api.RelationalAPI;
import com.adventnet.persistence.DefaultPatchValidator;
import com.adventnet.persistence.UpdateManagerUtil;
import com.adventnet.tools.update.PatchesInfoHolder;
import com.adventnet.tools.update.PrePostProcessInterface;
import com.adventnet.tools.update.XmlData;
import com.adventnet.tools.update.installer.HotSwapHandler;
import com.adventnet.tools.update.installer.PatchInstallationState;
import com.adventnet.tools.update.installer.PatchInstallationStateTracker;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Does the update manager's part for a patch, with the hooks that conf/update-manager.conf names:
 * asks the hot-swap handler whether the patch may be hot-swapped, then installs it in the update
 * manager's order. The state tracker hears each phase; the validator decides whether the patch
 * may be applied; the pre-processors run; the patch's files are put into the home (the old ones
 * kept in the backup folder); the post-processors run (the framework's post-processor applies the
 * data-dictionary and conf-XML changes through the change listeners its settings name). When a
 * step fails, the steps already run are reverted, last first, and the old files put back.
 *
 * The patch (.ppm) is a zip: its files lie under the context's folder (patch.context), as they go
 * into the home; the folders PreInstall and PostInstall there hold the steps' own files. It is
 * unpacked into Patch/(version)/ of the home, the version being the file's name without .ppm, beside
 * its backup folder (Patch/(version)/backup), which is there before any step runs.
 * Run from the server home: java -cp ... -Dserver.home=. HotSwapUpgradeExample (patch file)
 */
public class HotSwapUpgradeExample {
    private static PatchInstallationStateTracker tracker = null;
    private static String ppmPath = null;

    public static void main(String[] args) throws Exception {
        Properties conf = new Properties();
        try (FileInputStream in = new FileInputStream(new File(System.getProperty("server.home"), "conf/update-manager.conf"))) {
            conf.load(in);
        }
        HotSwapHandler handler = (HotSwapHandler) create(conf.getProperty("hotswap.handler"));
        XmlData patch = new XmlData(args.length > 0 ? args[0] : "patch.ppm");
        boolean hotSwap = handler.allowPatchUpgrade(patch);
        System.out.println("Hot swap patch upgrade of " + patch.getPatchFile() + " allowed: " + hotSwap);
        File ppm = new File(patch.getPatchFile());
        if (hotSwap) {
            PatchesInfoHolder.addHotSwappablePatch(ppm.getName());
        }
        if (!ppm.isFile()) {
            return;
        }
        System.exit(install(conf, ppm, patch) ? 0 : 1);
    }

    /** Installs the patch; true when every step succeeded. */
    static boolean install(Properties conf, File ppm, XmlData patch) throws Exception {
        String context = conf.getProperty("patch.context");
        String version = ppm.getName().replaceFirst("\\.ppm$", "");
        File home = new File(System.getProperty("user.dir"));
        String backUpDir = "Patch" + File.separator + version + File.separator + "backup";
        System.setProperty("server.dir", home.getPath());
        System.setProperty("backUpDir", backUpDir);
        UpdateManagerUtil.setPatch(ppm, version, context);
        ppmPath = ppm.getAbsolutePath();
        List<String> files = unpack(ppm, context, new File(home, "Patch" + File.separator + version));
        new File(home, backUpDir).mkdirs();
        if (conf.getProperty("state.tracker") != null) {
            tracker = (PatchInstallationStateTracker) create(conf.getProperty("state.tracker"));
        }

        if (conf.getProperty("validator") != null) {
            DefaultPatchValidator validator = (DefaultPatchValidator) create(conf.getProperty("validator"));
            boolean allowed;
            try (Connection con = RelationalAPI.getInstance().getConnection()) {
                allowed = validator.allowProductUpgrade(con, patch);
            }
            System.out.println("Validation by " + conf.getProperty("validator") + ": " + allowed);
            if (!allowed) {
                notify(PatchInstallationState.PATCH_VALIDATION_FAILED);
                return false;
            }
        }
        notify(PatchInstallationState.PATCH_VALIDATION_COMPLETED);

        List<Object[]> done = new ArrayList<>();
        notify(PatchInstallationState.PRE_PROCESSOR_EXECUTION_STARTED);
        if (!runSteps(conf, "preprocessor", version, context, done)) {
            notify(PatchInstallationState.PRE_PROCESSOR_EXECUTION_FAILED);
            revert(done, home, backUpDir, new ArrayList<>());
            return false;
        }
        notify(PatchInstallationState.FILE_BACKUP_STARTED);
        List<String> backedUp = new ArrayList<>();
        for (String file : files) {
            File target = new File(home, file);
            if (target.isFile()) {
                copy(target, new File(home, backUpDir + File.separator + file));
                backedUp.add(file);
            }
        }
        notify(PatchInstallationState.FILE_UPDATE_STARTED);
        for (String file : files) {
            copy(new File(home, "Patch" + File.separator + version + File.separator + context + File.separator + file), new File(home, file));
        }
        notify(PatchInstallationState.FILE_UPDATE_COMPLETED);
        System.out.println("Files updated: " + files);

        notify(PatchInstallationState.POST_PROCESSOR_EXECUTION_STARTED);
        if (!runSteps(conf, "postprocessor", version, context, done)) {
            notify(PatchInstallationState.POST_PROCESSOR_EXECUTION_FAILED);
            revert(done, home, backUpDir, backedUp);
            for (String file : files) {
                if (!backedUp.contains(file)) {
                    new File(home, file).delete();
                }
            }
            return false;
        }
        notify(PatchInstallationState.PATCH_INSTALLATION_COMPLETED);
        System.out.println("Patch " + version + " installed");
        return true;
    }

    /**
     * Runs the steps prefix.1, prefix.2, ... in order; each one done is added to done. The touch
     * files of the home (empty files in its top folder, such as encrypt_share) are requests to this
     * run: each step sees those the phase began with, and one a step took away is gone after the phase.
     */
    private static boolean runSteps(Properties conf, String prefix, String version, String context, List<Object[]> done) throws Exception {
        File[] touchFiles = new File(System.getProperty("user.dir")).listFiles(file -> file.isFile() && file.length() == 0);
        java.util.Set<File> taken = new java.util.HashSet<>();
        try {
            return runSteps(conf, prefix, version, context, done, touchFiles, taken);
        } finally {
            taken.forEach(File::delete);
        }
    }

    private static boolean runSteps(Properties conf, String prefix, String version, String context, List<Object[]> done, File[] touchFiles, java.util.Set<File> taken) throws Exception {
        for (int i = 1; conf.getProperty(prefix + "." + i) != null; i++) {
            for (File file : taken) {
                file.createNewFile();
            }
            String name = conf.getProperty(prefix + "." + i);
            Properties props = new Properties();
            props.setProperty("patchversion", version);
            props.setProperty("context", context);
            props.setProperty("home", System.getProperty("user.dir"));
            for (String key : conf.stringPropertyNames()) {
                if (key.startsWith(prefix + "." + i + ".")) {
                    props.setProperty(key.substring((prefix + "." + i + ".").length()), conf.getProperty(key));
                }
            }
            PrePostProcessInterface step = (PrePostProcessInterface) create(name);
            done.add(new Object[]{step, props});
            int result;
            try {
                result = step.install(props);
            } catch (Exception e) {
                e.printStackTrace();
                result = -1;
            }
            System.out.println(name + ".install: " + result);
            for (File file : touchFiles) {
                if (!file.exists()) {
                    taken.add(file);
                }
            }
            if (result != 1) {
                System.out.println("Step failed: " + step.getErrorMsg());
                return false;
            }
        }
        return true;
    }

    private static void revert(List<Object[]> done, File home, String backUpDir, List<String> backedUp) throws Exception {
        for (int i = done.size() - 1; i >= 0; i--) {
            PrePostProcessInterface step = (PrePostProcessInterface) done.get(i)[0];
            System.out.println(step.getClass().getName() + ".revert: " + step.revert((Properties) done.get(i)[1]));
        }
        for (String file : backedUp) {
            copy(new File(home, backUpDir + File.separator + file), new File(home, file));
        }
    }

    /** Unpacks the patch into dir; returns the files it puts into the home (outside PreInstall and PostInstall). */
    private static List<String> unpack(File ppm, String context, File dir) throws Exception {
        List<String> files = new ArrayList<>();
        try (ZipFile zip = new ZipFile(ppm)) {
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                File target = new File(dir, entry.getName());
                if (!target.getCanonicalPath().startsWith(dir.getCanonicalPath() + File.separator)) {
                    throw new IllegalArgumentException("Entry outside the patch folder: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    continue;
                }
                target.getParentFile().mkdirs();
                try (InputStream in = zip.getInputStream(entry)) {
                    Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
                String name = entry.getName();
                if (name.startsWith(context + "/") && !name.startsWith(context + "/PreInstall/") && !name.startsWith(context + "/PostInstall/")) {
                    files.add(name.substring(context.length() + 1).replace('/', File.separatorChar));
                }
            }
        }
        return files;
    }

    private static void copy(File from, File to) throws Exception {
        to.getParentFile().mkdirs();
        Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    private static void notify(PatchInstallationState state) {
        System.out.println("State: " + state);
        if (tracker != null) {
            tracker.onNotify(ppmPath, state);
        }
    }

    private static Object create(String className) throws Exception {
        return Class.forName(className).getDeclaredConstructor().newInstance();
    }
}

// Stand-in for the bundled-PostgreSQL migration processor: only the members this code calls.
package com.zoho.postgres;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.persistence.UpdateManagerUtil;
import com.adventnet.tools.update.PrePostProcessInterface;
import com.zoho.framework.utils.crypto.CryptoUtil;
import com.zoho.postgres.exception.MigrationFailureException;
import com.zoho.postgres.migrate.DeleteUtil;
import com.zoho.postgres.migrate.MigrationConfig;
import com.zoho.postgres.migrate.PGVersion;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;
import java.util.function.BiConsumer;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Moves the product database to the PostgreSQL version a patch brings (in its pgsql_patch folder).
 * The tool that sets up the new server and restores the database into it is not part of this
 * program: on a major version change this stand-in dumps the source database (pg_dump) into the
 * backup location and runs the privilege handlers over the dump, which is then ready for the new
 * server. revert (context 2) deletes the backup location.
 */
public class PostgresPostProcessor implements PrePostProcessInterface {
    private static final Logger LOGGER = Logger.getLogger(PostgresPostProcessor.class.getName());
    protected PPMUpgradeNotifier ppmUpgradeNotifier = new PPMUpgradeNotifier();
    private String error = null;

    public int install(Properties properties) {
        try {
            MigrationConfig config = initialize(properties, 1);
            if (config.getVersionDiffType() != PGVersion.DiffType.MAJOR) {
                LOGGER.log(Level.INFO, "PostgreSQL stays at version {0}", config.getOldVersion());
                return 1;
            }
            if (config.getMinimumVersion() != null && config.getOldVersion().getMajor() < Integer.parseInt(config.getMinimumVersion().split("\\.")[0])) {
                throw new MigrationFailureException("PostgreSQL " + config.getOldVersion() + " is below the minimum version " + config.getMinimumVersion());
            }
            Path dump = dump(config);
            for (BiConsumer<MigrationConfig, Path> handler : config.getPrivilegeHandlers()) {
                handler.accept(config, dump);
            }
            LOGGER.log(Level.INFO, "Dump of PostgreSQL {0} ready for {1}: {2}", new Object[]{config.getOldVersion(), config.getNewVersion(), dump});
            return 1;
        } catch (Exception e) {
            error = e.getMessage();
            LOGGER.log(Level.SEVERE, "Postgres migration failed", e);
            ppmUpgradeNotifier.printErrorMessage("Postgres migration failed: " + e.getMessage());
            return 9;
        }
    }

    /** Dumps the source database as SQL into the backup location. */
    private static Path dump(MigrationConfig config) throws Exception {
        Properties params = config.getSrcDbParams();
        java.net.URI uri = new java.net.URI(params.getProperty("url").substring("jdbc:".length()));
        File folder = new File(config.getBackupLocation());
        folder.mkdirs();
        Path dump = new File(folder, "dump.sql").toPath();
        ProcessBuilder pb = new ProcessBuilder("pg_dump", "-h", uri.getHost(), "-p", String.valueOf(uri.getPort() < 0 ? 5432 : uri.getPort()),
                "-U", params.getProperty("username"), "-f", dump.toString(), params.getProperty("DBName"));
        if (params.getProperty("password") != null) {
            pb.environment().put("PGPASSWORD", params.getProperty("password"));
        }
        Process process = pb.redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes());
        if (process.waitFor() != 0) {
            throw new MigrationFailureException("pg_dump failed: " + output);
        }
        return dump;
    }

    /**
     * The settings: the source database of conf/database_params.conf (url, username, password,
     * DBName), the backup location (Patch/(patchversion)/(context)/PostInstall/pg_migrate) and the
     * build (pgsql_patch/pgsql.7z, or .zip, of PreInstall or PostInstall there). Context 1
     * installs, 2 reverts.
     */
    public MigrationConfig initialize(Properties properties, int context) throws Exception {
        String home = UpdateManagerUtil.getServerDir();
        Properties conf = new Properties();
        try (InputStream in = new FileInputStream(new File(home, "conf" + File.separator + "database_params.conf"))) {
            conf.load(in);
        }
        Properties params = new Properties();
        String url = System.getProperty("database.url", conf.getProperty("url"));
        params.setProperty("url", url);
        params.setProperty("username", System.getProperty("database.username", conf.getProperty("username")));
        String password = System.getProperty("database.password");
        if (password == null && conf.getProperty("password") != null) {
            password = CryptoUtil.decrypt(conf.getProperty("password"));
        }
        if (password != null && !password.isEmpty()) {
            params.setProperty("password", password);
        }
        params.setProperty("DBName", url.substring(url.lastIndexOf('/') + 1).split("\\?")[0]);
        Path patch = Paths.get(home, "Patch", properties.getProperty("patchversion"), properties.getProperty("context"));
        Path build = patch.resolve("PostInstall").resolve("pgsql_patch").resolve(getZipFileName());
        for (String folder : new String[]{"PreInstall", "PostInstall"}) {
            for (String name : new String[]{getZipFileName(), getZipFileName().replace(".7z", ".zip")}) {
                Path candidate = patch.resolve(folder).resolve("pgsql_patch").resolve(name);
                if (candidate.toFile().isFile()) {
                    build = candidate;
                }
            }
        }
        MigrationConfig config = new MigrationConfig.Builder(params)
                .setOptionalProperties(properties)
                .setMigrationNotifier(ppmUpgradeNotifier)
                .setBackupLocation(patch.resolve("PostInstall").resolve("pg_migrate").toString())
                .setBuildLocation(build.toString())
                .build();
        config.setServerHome(home);
        config.setDbHome(System.getProperty("db.home", Paths.get(home, "pgsql").toString()));
        config.setSrcDbAdapter(RelationalAPI.getInstance().getDBAdapter());
        return config;
    }

    public int revert(Properties properties) {
        try {
            MigrationConfig config = initialize(properties, 2);
            DeleteUtil.delete(Paths.get(config.getBackupLocation()));
            return 1;
        } catch (Exception e) {
            error = e.getMessage();
            LOGGER.log(Level.SEVERE, "Postgres migration revert failed", e);
            return 9;
        }
    }

    /** The archive of the new PostgreSQL in the patch's pgsql_patch folder. */
    public String getZipFileName() {
        return "pgsql.7z";
    }

    public String getErrorMsg() {
        return error;
    }

    public Object[] getFilesToModify() {
        return null;
    }

    public boolean isFilesToBeBackedUp() {
        return false;
    }
}

// Stand-in for the bundled-PostgreSQL migration tool's settings: only the members this code calls.
package com.zoho.postgres.migrate;

import com.adventnet.db.adapter.DBAdapter;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;
import java.util.function.BiConsumer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * The settings of a migration of the bundled PostgreSQL. The old version is the one of the
 * bundled data folder (db home's data/PG_VERSION), else the one of the server the source database
 * runs on; the new version is the one of the data folder in the build (a zip holding PG_VERSION),
 * else the old one.
 */
public class MigrationConfig {
    private final Builder builder;
    private DBAdapter srcDbAdapter;
    private String dbHome;
    private String serverHome;

    private MigrationConfig(Builder builder) {
        this.builder = builder;
    }

    /** The old version; a version that cannot be read fails unchecked. */
    public PGVersion getOldVersion() {
        try {
            return readOldVersion();
        } catch (Exception e) {
            throw new IllegalStateException("Cannot read the PostgreSQL version", e);
        }
    }

    private PGVersion readOldVersion() throws Exception {
        File bundled = (dbHome == null) ? null : new File(dbHome, "data" + File.separator + "PG_VERSION");
        if (bundled != null && bundled.isFile()) {
            return new PGVersion(Integer.parseInt(new String(Files.readAllBytes(bundled.toPath()), StandardCharsets.UTF_8).trim()));
        }
        Properties params = builder.srcDbParams;
        try (Connection conn = DriverManager.getConnection(params.getProperty("url"), params.getProperty("username"), params.getProperty("password"));
             Statement stmt = conn.createStatement(); ResultSet rs = stmt.executeQuery("SHOW server_version_num")) {
            rs.next();
            return new PGVersion(rs.getInt(1) / 10000);
        }
    }

    public PGVersion getNewVersion() {
        try {
            return readNewVersion();
        } catch (Exception e) {
            throw new IllegalStateException("Cannot read the PostgreSQL version of " + builder.buildLocation, e);
        }
    }

    private PGVersion readNewVersion() throws Exception {
        if (builder.buildLocation != null && new File(builder.buildLocation).isFile()) {
            try (ZipFile zip = new ZipFile(builder.buildLocation)) {
                Enumeration<? extends ZipEntry> entries = zip.entries();
                while (entries.hasMoreElements()) {
                    ZipEntry entry = entries.nextElement();
                    if (entry.getName().endsWith("PG_VERSION")) {
                        return new PGVersion(Integer.parseInt(new String(zip.getInputStream(entry).readAllBytes(), StandardCharsets.UTF_8).trim()));
                    }
                }
            }
        }
        return getOldVersion();
    }

    public PGVersion.DiffType getVersionDiffType() {
        return getOldVersion().diff(getNewVersion());
    }

    public Properties getSrcDbParams() {
        return builder.srcDbParams;
    }

    public int getMoveDirectoryRetries() {
        return builder.moveDirectoryRetries;
    }

    public Properties getOptionalProperties() {
        return builder.optionalProperties;
    }

    public Object getMigrationHandler() {
        return builder.migrationHandler;
    }

    public Object getPasswordProvider() {
        return builder.passwordProvider;
    }

    public Object getModifiedConfigurations() {
        return builder.modifiedConfigurations;
    }

    public Object getConfigurationHandler() {
        return builder.configurationHandler;
    }

    public Object getMigrationNotifier() {
        return builder.migrationNotifier;
    }

    public String getMinimumVersion() {
        return builder.minimumVersion;
    }

    public List<BiConsumer<MigrationConfig, Path>> getPrivilegeHandlers() {
        return builder.privilegeHandlers;
    }

    public String getBackupLocation() {
        return builder.backupLocation;
    }

    public MigrationType getMigrationType() {
        return builder.migrationType;
    }

    public String getServerHome() {
        return serverHome;
    }

    public void setServerHome(String serverHome) {
        this.serverHome = serverHome;
    }

    public DBAdapter getSrcDbAdapter() {
        return srcDbAdapter;
    }

    public void setSrcDbAdapter(DBAdapter srcDbAdapter) {
        this.srcDbAdapter = srcDbAdapter;
    }

    public String getDbHome() {
        return dbHome;
    }

    public void setDbHome(String dbHome) {
        this.dbHome = dbHome;
    }

    public static class Builder {
        private final Properties srcDbParams;
        private int moveDirectoryRetries = 3;
        private Object migrationNotifier;
        private Properties optionalProperties = new Properties();
        private Object migrationHandler;
        private String skipTableHandler;
        private String minimumVersion;
        private final List<DBHandler> oldDBHandlers = new ArrayList<>();
        private final List<DBHandler> newDBHandlers = new ArrayList<>();
        private boolean testSanity;
        private Object passwordProvider;
        private Object modifiedConfigurations;
        private Object configurationHandler;
        private final List<BiConsumer<MigrationConfig, Path>> privilegeHandlers = new ArrayList<>();
        private String backupLocation;
        private String buildLocation;
        private MigrationType migrationType = MigrationType.UPGRADE;
        private boolean reuseDataDir;

        public Builder(Properties srcDbParams) {
            this.srcDbParams = srcDbParams;
        }

        public Builder setMoveDirectoryRetries(int retries) {
            this.moveDirectoryRetries = retries;
            return this;
        }

        public Builder setMigrationNotifier(Object notifier) {
            this.migrationNotifier = notifier;
            return this;
        }

        public Builder setOptionalProperties(Properties properties) {
            this.optionalProperties = properties;
            return this;
        }

        public Builder setMigrationHandler(Object handler) {
            this.migrationHandler = handler;
            return this;
        }

        public Builder setSkipTableHandler(String handler) {
            this.skipTableHandler = handler;
            return this;
        }

        public Builder setMinimumVersion(String version) {
            this.minimumVersion = version;
            return this;
        }

        public Builder addOldDBHandler(DBHandler handler) {
            oldDBHandlers.add(handler);
            return this;
        }

        public Builder addNewDBHandler(DBHandler handler) {
            newDBHandlers.add(handler);
            return this;
        }

        public Builder setTestSanity(boolean testSanity) {
            this.testSanity = testSanity;
            return this;
        }

        public Builder setPasswordProvider(Object provider) {
            this.passwordProvider = provider;
            return this;
        }

        public Builder setModifiedConfigurations(Object configurations) {
            this.modifiedConfigurations = configurations;
            return this;
        }

        public Builder setConfigurationHandler(Object handler) {
            this.configurationHandler = handler;
            return this;
        }

        public Builder addPrivilegeHandler(BiConsumer<MigrationConfig, Path> handler) {
            privilegeHandlers.add(handler);
            return this;
        }

        public Builder setBackupLocation(String location) {
            this.backupLocation = location;
            return this;
        }

        public Builder setBuildLocation(String location) {
            this.buildLocation = location;
            return this;
        }

        public Builder setMigrationType(MigrationType type) {
            this.migrationType = type;
            return this;
        }

        public Builder reuseDataDir(boolean reuse) {
            this.reuseDataDir = reuse;
            return this;
        }

        public MigrationConfig build() {
            return new MigrationConfig(this);
        }
    }
}

/*
 * Customizes the Postgres migration step of an update install. install creates a marker file under
 * the server's Patch folder and, except on macOS, hands off to the parent. initialize takes the
 * parent's MigrationConfig and rebuilds it with the handlers, sanity flag and privilege handlers
 * named in the install properties, pointing backup and build locations into the patch's PreInstall
 * folder. On a major version jump it first strips a blowfish property from the persistence
 * configuration file. revert delegates to the parent; when that returns 1 it re-runs initialize in
 * downgrade context to read the database name, reports by dialog or notifier, and removes the
 * marker file.
 */
package com.zoho.postgres;

import com.adventnet.persistence.UpdateManagerUtil;
import com.adventnet.tools.update.installer.UpdateManager;
import com.zoho.postgres.exception.MigrationFailureException;
import com.zoho.postgres.migrate.DBHandler;
import com.zoho.postgres.migrate.DeleteUtil;
import com.zoho.postgres.migrate.MigrationConfig;
import com.zoho.postgres.migrate.MigrationType;
import com.zoho.postgres.migrate.PGVersion;

import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;
import java.util.function.BiConsumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

public class PGLauncher extends PostgresPostProcessor {
    private enum DBType {
        POSTGRES,
        OTHERS
    }

    private static final Logger LOGGER = Logger.getLogger(PGLauncher.class.getName());
    @Override
    public int install(Properties properties) {

    	// The marker file is created before anything else; a failure to create it is only logged,
    	// so install continues.
    	try {
    		 createLockFile();
    	} catch (Exception e) {
    		LOGGER.log(Level.INFO,"", e);
    	}

        // On macOS install returns 1 without calling the parent, so no migration runs there.
        String osName = System.getProperty("os.name").toLowerCase();
        if (osName.contains("mac")) {
            LOGGER.info("Skipping Postgres upgrade");
            return 1;
        }

        return super.install(properties);
    }

    @Override
    public MigrationConfig initialize(Properties properties, int context) throws Exception {
        // The parent builds the base config, and its diff type decides whether the
        // persistence-file edit runs. That edit happens before the new builder exists, so its
        // failure throws out of initialize.
        MigrationConfig upgradeConfig = super.initialize(properties,context);
        if(upgradeConfig.getVersionDiffType() == PGVersion.DiffType.MAJOR){
            LOGGER.info("Invoking PreTasks for Major Upgrade");
            preTasksForMigration();
        }
        // The fresh builder copies source DB params, retries, optional properties and migration
        // handler from the parent config, but uses ppmUpgradeNotifier as the notifier.
        MigrationConfig.Builder upgradeConfigBuilder = new MigrationConfig.Builder(upgradeConfig.getSrcDbParams())
            .setMoveDirectoryRetries(upgradeConfig.getMoveDirectoryRetries())
            .setMigrationNotifier(ppmUpgradeNotifier)
            .setOptionalProperties(upgradeConfig.getOptionalProperties())
            .setMigrationHandler(upgradeConfig.getMigrationHandler());
        upgradeConfigBuilder.setSkipTableHandler(properties.getProperty("skip.table.handler"));
        upgradeConfigBuilder.setMinimumVersion(properties.getProperty("minimum.version"));
        if(properties.getProperty("skip.table.handler") != null && !properties.getProperty("skip.table.handler").isEmpty()) {
        	upgradeConfigBuilder = upgradeConfigBuilder.setSkipTableHandler(properties.getProperty("skip.table.handler"));
        }
        if(properties.getProperty("minimum.version") != null && !properties.getProperty("minimum.version").isEmpty()) {
        	upgradeConfigBuilder = upgradeConfigBuilder.setMinimumVersion(properties.getProperty("minimum.version"));
        }
        if(properties.getProperty("old.db.handler") != null && !properties.getProperty("old.db.handler").isEmpty()) {
        	// Each comma-separated class name is loaded through the thread's context class loader
        	// and created with its no-arg constructor; "a.H1,b.H2" adds two handlers in that
        	// order, and a class that is not a DBHandler aborts initialize with
        	// ClassCastException.
        	for (String oldDBHandler : properties.getProperty("old.db.handler").split(",")) {
            	upgradeConfigBuilder.addOldDBHandler((DBHandler)Thread.currentThread().getContextClassLoader().loadClass(oldDBHandler).newInstance());
            }
        }
        if(properties.getProperty("new.db.handler") != null && !properties.getProperty("new.db.handler").isEmpty()) {
        	for (String newDBHandler : properties.getProperty("new.db.handler").split(",")) {
            	upgradeConfigBuilder.addNewDBHandler((DBHandler)Thread.currentThread().getContextClassLoader().loadClass(newDBHandler).newInstance());
            }
        }
        if(properties.getProperty("test.sanity") != null && !properties.getProperty("test.sanity").isEmpty()) {
        	// Boolean.parseBoolean yields true only for a case-insensitive "true"; any other text
        	// gives false.
        	upgradeConfigBuilder = upgradeConfigBuilder.setTestSanity(Boolean.parseBoolean(properties.getProperty("test.sanity")));
        }
        // Password provider, modified configurations and configuration handler are carried over
        // unchanged from the parent config.
        upgradeConfigBuilder.setPasswordProvider(upgradeConfig.getPasswordProvider());
        upgradeConfigBuilder.setModifiedConfigurations(upgradeConfig.getModifiedConfigurations());
        upgradeConfigBuilder.setConfigurationHandler(upgradeConfig.getConfigurationHandler());
        if(properties.getProperty("privilege.handlers") != null && !properties.getProperty("privilege.handlers").isEmpty()) {
        	for (String privilegeHandler : properties.getProperty("privilege.handlers").split(",")) {
        		// Each class is cast unchecked to BiConsumer of config and path;
        		// ProdPrivilegeHandler in this package is one such class.
        		upgradeConfigBuilder.addPrivilegeHandler((BiConsumer<MigrationConfig, Path>)Thread.currentThread().getContextClassLoader().loadClass(privilegeHandler).newInstance());
    		}
        }    	

        LOGGER.info("Customizing the backupLocation To work on PreInstall");
        // The backup root is serverHome/Patch/patchversion/context/PreInstall, built from the
        // install properties; with server home /srv, version 1.2 and context app that gives
        // /srv/Patch/1.2/app/PreInstall.
        Path backUpDir = Paths.get(upgradeConfig.getServerHome(),"Patch",properties.getProperty("patchversion"),properties.getProperty("context"),"PreInstall");
        Path zipFilePath = Paths.get(backUpDir.toString(),"pgsql_patch",getZipFileName());
        // The archive named by getZipFileName is looked for first; if it is absent, the same path
        // with .zip in place of .7z is used, without checking that this file exists.
        if (!zipFilePath.toFile().exists()) {
        	zipFilePath = Paths.get(zipFilePath.toString().replace(".7z", ".zip"));
        }

        // Context 1 configures an upgrade; any other value, including the 2 that revert passes,
        // configures a downgrade that needs only the backup location.
        if (context == 1) {
        	File backUpDirectory = Paths.get(backUpDir.toFile().getAbsolutePath(), "pg_migrate").toFile();
        	// A pg_migrate folder left by an earlier run is deleted so the upgrade starts with an
        	// empty backup location.
        	if(backUpDirectory.exists()) {
        		LOGGER.info("Backup Location is not empty. Hence, Clearing backup location");
        		DeleteUtil.delete(backUpDirectory.toPath());
        	}
        	upgradeConfigBuilder.setBackupLocation(backUpDirectory.getAbsolutePath()).setBuildLocation(zipFilePath.toFile().getAbsolutePath());
        	upgradeConfigBuilder.setMigrationType(MigrationType.UPGRADE);
        	// Reusing the bundled data directory defaults to false when the property is absent.
        	upgradeConfigBuilder.reuseDataDir(Boolean.parseBoolean(properties.getProperty("use.bundled.data.dir", "false")));
        } else {
        	upgradeConfigBuilder.setBackupLocation(Paths.get(backUpDir.toFile().getAbsolutePath(), "pg_migrate").toFile().getAbsolutePath());
        	upgradeConfigBuilder.setMigrationType(MigrationType.DOWNGRADE);
        }

        // Adapter, DB home and server home are set on the built config rather than through the
        // builder.
        MigrationConfig preInstallUpgradeConfig = upgradeConfigBuilder.build();
        preInstallUpgradeConfig.setSrcDbAdapter(upgradeConfig.getSrcDbAdapter());
        preInstallUpgradeConfig.setDbHome(upgradeConfig.getDbHome());
        preInstallUpgradeConfig.setServerHome(upgradeConfig.getServerHome());
        
        return preInstallUpgradeConfig;
    }

	@Override
	public int revert(Properties properties) {
		// Only a parent result of 1 triggers failure reporting and marker removal; any other code
		// is returned untouched.
		int resultCode = super.revert(properties);

		if (resultCode == 1) {
			String message = "";
			String srcDBName = "";

			try {
				// Context 2 builds a downgrade config just to read DBName, and this call also
				// repeats the persistence-file edit when the version gap is major. If it throws,
				// srcDBName stays empty and the message begins with the lookup error text.
				MigrationConfig upgradeConfig = initialize(properties, 2);
				srcDBName = upgradeConfig.getSrcDbParams().getProperty("DBName");
			} catch (Exception e) {
				message = "Exception in finding database name. ";
				LOGGER.log(Level.SEVERE, message, e);
			}
		
			// A database name containing a space gets dedicated guidance: a Swing dialog with a
			// clickable help link in GUI mode, or the same text and link through the notifier
			// otherwise.
			if (srcDBName.contains(" ")) {
				if(UpdateManager.isGUI()) {
					showPGMigrationFailureMsg();
				} else {
					message = message + "\n\nUpgrade failed due to a Postgres migration error caused by an extra space in the database name. "
							+ "Rename the database as explained in the below link and try upgrading again.\n\n"
							+ "https://support.example/kb/postgres-migration-db-name-space\n\n";
					
					ppmUpgradeNotifier.printErrorMessage(message);
				}
			} else {
				// The generic message differs between modes only in its leading blank lines and
				// trailing newline.
				if (UpdateManager.isGUI()) {
					message = message + "Upgrade failed due to a Postgres migration error. However, you can continue to use the previous version of the application without any manual revert. "
							+ "Please send logs to our support to get further assistance with the upgrade.";
				} else {
					message = message + "\n\nUpgrade failed due to a Postgres migration error. However, you can continue to use the previous version of the application without any manual revert. "
							+ "Please send logs to our support to get further assistance with the upgrade.\n";
				}
				
				ppmUpgradeNotifier.printErrorMessage(message);
			}

			// The marker is removed only on this failure path.
			deleteLockFile();
		}
		
		return resultCode;
	}
	
	/**
	 * Runs before a major-version migration; its single step edits the persistence configuration.
	 */
	void preTasksForMigration() throws MigrationFailureException {
        removeBlowFishAlgorithm();
    }

	/**
	 * Reads conf/Persistence/persistence-configurations.xml under the server directory, removes
	 * the blowfish property element and writes the result back. Any failure, including a null
	 * returned by readFile, is wrapped in MigrationFailureException.
	 */
	void removeBlowFishAlgorithm() throws MigrationFailureException{

        try {
            String confFile = UpdateManagerUtil.getServerDir() + File.separator + "conf" + File.separator + "Persistence" + File.separator + "persistence-configurations.xml";
            String fileContent = readFile(confFile);
            // replaceAll treats the element text as a regular expression, so its dots match any
            // character.
            String modifiedContent = fileContent.replaceAll("<property name=\"blowfish\" value=\"com.zoho.framework.utils.crypto.EnDecryptBlowfishImpl\"/>", "");
            // The whole file is replaced; its line endings become System.lineSeparator because
            // readFile rebuilt the text line by line.
            Files.write(Paths.get(confFile), modifiedContent.getBytes(StandardCharsets.UTF_8));
            LOGGER.info("Entry with name 'blowfish' removed from the XML file.");
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Exception while removing blowfish algorithm from persistence-configuration", e);
            throw new MigrationFailureException(e.getMessage());
        }
    }

	/**
	 * Returns null for a null path, a missing file or a read error. Otherwise it returns the text
	 * with every line, including the last, ended by the platform separator, so an empty file gives
	 * an empty string. Other exceptions are logged and yield the text gathered so far.
	 */
	public String readFile(String filePath) {
    	if (filePath == null) return null;
        StringBuilder fileContent = new StringBuilder();
        try {
            File fileToRead = new File(filePath);
            String canonicalFilePath = fileToRead.getCanonicalPath();
            LOGGER.log(Level.INFO, "Reading File : {0}", canonicalFilePath);
            if (!fileToRead.exists()) {
                LOGGER.log(Level.SEVERE, "Source File does not Exist : {0}", canonicalFilePath);
                return null;
            }
            // The canonical path is opened, and the finally block closes the reader whether
            // reading succeeds or fails.
            BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(canonicalFilePath), StandardCharsets.UTF_8));
            try {
                String line;
                while ((line = br.readLine()) != null) {
                    fileContent.append(line).append(System.lineSeparator());
                }
            } catch (IOException e) {
                LOGGER.log(Level.INFO, "I/O exception while reading file->{0}", filePath);
                LOGGER.log(Level.SEVERE, e.getMessage(), e);
                return null;
            } finally {
                try {
                    br.close();
                } catch (IOException ex) {
                    LOGGER.log(Level.INFO, "I/O exception while reading file->{0}", filePath);
                }
            }
        } catch (FileNotFoundException f) {
            LOGGER.log(Level.INFO, "File not found exception while reading file->{0}", filePath);
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, e.getMessage(), e);
        }
        return fileContent.toString();
    }

	/**
	 * Builds a two-row GridBag panel: the explanation label in row 1, and below it a link label
	 * that shows a hand cursor on hover and opens the help article in the desktop browser on
	 * click.
	 */
	private void showPGMigrationFailureMsg() {
		JPanel panel = new JPanel(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		
		panel.setBounds(6, 6, 1036, 265);
		JLabel lblNewLabel = new JLabel("<html> Upgrade failed due to a Postgres migration error caused by an extra space in the database name.<br> Rename the database as explained in the below link and try upgrading again.</html>");
		lblNewLabel.setVerticalAlignment(SwingConstants.BOTTOM);
		lblNewLabel.setHorizontalAlignment(SwingConstants.LEFT);
		c.gridx = 0;
		c.gridy = 1;
		c.anchor = GridBagConstraints.LINE_START;
		panel.add(lblNewLabel, c);
		
		JLabel lblNewLabel_1 = new JLabel("<html><a href=''>https://support.example/kb/postgres-migration-db-name-space</a></html>");
		lblNewLabel_1.setHorizontalAlignment(SwingConstants.LEFT);
		lblNewLabel_1.setVerticalAlignment(SwingConstants.BOTTOM);
		lblNewLabel_1.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseEntered(MouseEvent e) {
				lblNewLabel_1.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
			}
			
			@Override
			public void mouseExited(MouseEvent e) {
				lblNewLabel_1.setCursor(Cursor.getDefaultCursor());
			}
			
			@Override
			public void mouseClicked(MouseEvent e) {
				try {
					// A failure to open the browser is logged, and the dialog stays open.
					Desktop.getDesktop().browse(new URI("https://support.example/kb/postgres-migration-db-name-space"));
				} catch (IOException | URISyntaxException ex) {
					LOGGER.log(Level.SEVERE, "Exception while opening the KB article link", ex);
				}
			}
		});
		
		GridBagConstraints c1 = new GridBagConstraints();
		c1.gridx = 0;
		c1.gridy = 2;
		c1.anchor = GridBagConstraints.LINE_START;
		// Top and bottom insets of 6 and 5 pixels separate the link from the text above.
		c1.insets = new Insets(6, 0, 5, 0);
		panel.add(lblNewLabel_1, c1);
		
		// The modal dialog is parented on the update tool's window and blocks revert until
		// dismissed.
		JOptionPane.showMessageDialog(com.adventnet.tools.update.UpdateManagerUtil.getParent(), panel , "Message", JOptionPane.INFORMATION_MESSAGE);
	}

	/**
	 * The marker path is Patch/ppm.err under the server.dir system property. createNewFile throws
	 * IOException when the Patch folder is missing, and install logs that.
	 */
	private void createLockFile() throws IOException {
		String path = System.getProperty("server.dir")+File.separator+"Patch"+File.separator+"ppm.err";
	    File f = new File(path);
	    if(!f.exists()){
	    	f.createNewFile();
	    }
	}

	/**
	 * Uses the same path as createLockFile; a failed delete is logged, not thrown.
	 */
	private void deleteLockFile() {
	    String path = System.getProperty("server.dir")+File.separator+"Patch"+File.separator+"ppm.err";
	    File f = new File(path);

	    if(f.exists() && !f.delete()){
	        LOGGER.log(Level.SEVERE, "AEPatchInstallationStateTracker: ppm.err file deletion failed");
	    }
	}

}

/*
 * Acts as an update-tool hook that switches the default value of the AaaPassword.ALGORITHM column
 * between hashing algorithms. install moves a SHA-256 default to PBKDF2WithHmacSHA512, and revert
 * restores the algorithm recorded as a product stat. Both go through
 * updateDefaultPasswordAlgorithm, which writes the value to the dynamic.attr custom-attribute file
 * and then alters the column default. Both entry points stop the database in a finally block,
 * whether or not the change worked.
 */
package com.adventnet.persistence;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.AlterTableQuery;
import com.adventnet.ds.query.AlterTableQueryImpl;
import com.adventnet.tools.update.PrePostProcessInterface;
import com.adventnet.tools.update.installer.UpdateManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PBKDF2MigrationPostProcessor implements PrePostProcessInterface {
  private static final Logger LOGGER = Logger.getLogger(PBKDF2MigrationPostProcessor.class.getName());

  @Override
  public int install(Properties properties) {
    int returnVal = 0;
    try {
      // Initialization comes before the meta-data lookups; on success status 7 is recorded and 1
      // returned, and any failure is logged and rethrown as a RuntimeException.
      UpdateManagerUtil.initializeMicKey();
      updateDefaultPasswordAlgorithm(true);
      UpdateManagerUtil.updateStatus(7);
      returnVal = 1;
    }
    catch (Exception e) {
      returnVal = 9;
      final String errorMsg = "Exception while changing default value of AaaPassword.ALGORITHM colum to PBKDF2WithHmacSHA512 : ";
      LOGGER.log(Level.SEVERE, errorMsg, e);
      throw new RuntimeException(errorMsg + e.getMessage());
    } finally {
      stopDB();
    }
    return returnVal;
  }

  @Override
  public String getErrorMsg() {
    return null;
  }

  @Override
  public Object[] getFilesToModify() {
    return new Object[0];
  }

  @Override
  public boolean isFilesToBeBackedUp() {
    return false;
  }

  @Override
  public int revert(Properties properties) {
    try {
      UpdateManagerUtil.initializeForRevert(properties);
      updateDefaultPasswordAlgorithm(false);
    }
    catch (Exception e) {
      LOGGER.log(Level.SEVERE, "Exception occurred while reverting to old default algorithm :", e);
      // A failed revert returns whatever UpdateManagerUtil.halt() yields instead of 1.
      return UpdateManagerUtil.halt();
    } finally {
      stopDB();
    }
    return 1;
  }

  /**
   * Exceptions while stopping are logged and swallowed, so a failed stop does not replace the
   * result of install or revert.
   */
  private static void stopDB() {
    try {
      PersistenceInitializer.stopDB();
    }
    catch (Exception e) {
      LOGGER.log(Level.SEVERE, "Error occurred While StopDB :: ", e);
    }
  }

  private void updateDefaultPasswordAlgorithm(Boolean isInstall) throws Exception {
    final String oldDefaultAlgorithm =
        (String)
            MetaDataUtil.getTableDefinitionByName("AaaPassword")
                .getColumnDefinitionByName("ALGORITHM")
                .defaultValue(); // No I18N
    // Falls back to PBKDF2WithHmacSHA512 when no OldPasswordHashingAlgorithm stat is stored.
    String baseAlgorithm =
        UpdateManager.getProductStat("OldPasswordHashingAlgorithm") == null
            ? "PBKDF2WithHmacSHA512"
            : UpdateManager.getProductStat("OldPasswordHashingAlgorithm"); // No I18N
    String algorithmToUpdate = oldDefaultAlgorithm;
    // A SHA-256 default becomes PBKDF2WithHmacSHA512 on install and revert alike. A PBKDF2 default
    // is kept on install but set to baseAlgorithm on revert, e.g. SHA-256 if that is the stored
    // stat. Any other default is left as is.
    switch (oldDefaultAlgorithm) {
      case "SHA-256":
        algorithmToUpdate = "PBKDF2WithHmacSHA512";
        break;
      case "PBKDF2WithHmacSHA512":
        if (isInstall) {
          LOGGER.log(Level.FINE, "Default algorithm is already PBKDF2WithHmacSHA512. Skipping the update.");
          return;
        } else {
          algorithmToUpdate = baseAlgorithm;
          break;
        }
      default:
          //No-Op
    }
    // Nothing is changed when the target equals the current default, e.g. on revert with no stored
    // stat; otherwise the attribute file is written before the column is altered.
    if (!algorithmToUpdate.equals(oldDefaultAlgorithm)) {
      handleCustomAttrFile(algorithmToUpdate);
      AlterTableQuery atq = new AlterTableQueryImpl("AaaPassword"); // No I18N
      ColumnDefinition cd;
      // A clone is changed, not the definition MetaDataUtil returned, and the new default is
      // applied through the alter query.
      cd =
          (ColumnDefinition)
              MetaDataUtil.getTableDefinitionByName("AaaPassword")
                  .getColumnDefinitionByName("ALGORITHM")
                  .clone();
      cd.setDefaultValue(algorithmToUpdate);
      atq.modifyColumn("ALGORITHM", cd); // No I18N
      DataAccess.alterTable(atq);
    }
  }

  private void handleCustomAttrFile(String value) {
    // The path is server.home, or the current directory when that is unset, plus
    // conf/CustomAttr/dynamic.attr; a missing file is first created empty so it can be loaded.
    final File file =
        new File(
            System.getProperty("server.home", ".") + File.separator + "conf/CustomAttr/dynamic.attr");
    final String key = "AaaPassword.ALGORITHM.defaultvalue"; // No I18N
    final Properties properties = new Properties();
    try {
      if (!file.exists()) {
        file.createNewFile();
      }
      // Existing properties are loaded and the whole set is written back with only this key
      // changed; any failure becomes a RuntimeException that stops the update.
      try (FileInputStream fis = new FileInputStream(file); ) {
        properties.load(fis);
        properties.setProperty(key, value);
        try (FileOutputStream fos = new FileOutputStream(file); ) {
          properties.store(fos, null);
        }
      }
    }
    catch (Exception e) {
      LOGGER.log(
          Level.SEVERE,
          "Exception occurred while updating the default value of the password algorithm custom attribute :",
          e);
      throw new RuntimeException(e);
    }
  }
}

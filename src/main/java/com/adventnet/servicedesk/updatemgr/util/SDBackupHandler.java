/*
 * Serves as the pre/post-process hook of an upgrade that takes a data backup before changes are
 * applied. install sets up standalone server state, calls handleBackup, and always stops the
 * database afterwards. handleBackup either honours a skip-backup system property after
 * confirmation in the console or a Swing dialog, or asks the user to take or accept a backup, and
 * then runs BackUp. Choosing to quit goes through quitUpgrade, which records the message later
 * returned by getErrorMsg, shows it and exits the JVM. Prompt titles, support contacts and the
 * skip property name and value depend on product flags read in the static initialiser.
 */
package com.adventnet.servicedesk.updatemgr.util;

import com.adventnet.mfw.ConsoleOut;
import com.adventnet.persistence.UpdateManagerUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.tools.update.PrePostProcessInterface;
import com.adventnet.tools.update.installer.BrowserControl;
import com.adventnet.tools.update.installer.UpdateManager;
import com.calvodex.servicedesk.tools.BackUp;
import com.calvodex.servicedesk.updatemgr.util.CommonMigrationUtil;
import com.calvodex.servicedesk.updatemgr.util.SDMigrationUtil;

import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URI;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

public class SDBackupHandler implements PrePostProcessInterface {
  private static final String CLASS_NAME = SDBackupHandler.class.getName();
  private static Logger logger = Logger.getLogger(CLASS_NAME);
  /**
   * Never reassigned here, so install always asks handleBackup for the hot-fix style prompt.
   */
  private Boolean isHotFix = true;
  /**
   * Set only by quitUpgrade and null otherwise, so getErrorMsg may return null.
   */
  String error;
  static String BACKUP_POPUP, SUPPORT_EMAIL, skipBackupOptName, skipBackupOptValue;
  // Product specific backup prompt settings and skip-backup system property
  static{
      // Each branch fills all four statics. MSP and SCP share one skip property name but expect
      // different values, while other products use a separate name whose value is true.
      if(SDMigrationUtil.isMSPOrSCP){
          skipBackupOptName = "SkipBackUp";
          if(SDMigrationUtil.isMSP){
              BACKUP_POPUP = "SDPMSP Backup";
              SUPPORT_EMAIL = "msp-support@vendor.example";
              skipBackupOptValue = "ntr6bfprda73wc02l9uyzc7w8gaz6f3i";
          }else{
              BACKUP_POPUP = "SCP Backup";
              SUPPORT_EMAIL = "support@helpcenter.example";
              skipBackupOptValue = "f3zgccs8va8k3tb3stmu5qp9frx8n97b";
          }
      }else{
          skipBackupOptName = "SkipForcedBackUp_15150";
          skipBackupOptValue = "true";
          BACKUP_POPUP = "SDP Backup";
          SUPPORT_EMAIL = "desk-support@vendor.example";
      }
  }

  @Override
  public int install(Properties props) {
    try {
      // Points server.dir at the working directory and marks the data manager standalone before
      // handleBackup runs the backup in this process.
      System.setProperty("server.dir", "." + File.separator);
      SDDataManager.setStandAlone(true);
      SDDataManager.setIsStandaloneLicense(true);

          handleBackup(isHotFix);
    }
    catch (Exception ex) {
      logger.log(Level.SEVERE, "Exception has occured when installing a patch {0}", ex);
      // Any exception from handleBackup yields 9, and the finally block still stops the database
      // before that value is returned.
      return 9;
    }

      finally {
        try {
          // Runs on both the success and the failure path; a failure here is only logged, so it
          // never changes the returned code.
          UpdateManagerUtil.stopDB();
        }
        catch (Throwable ex) {
          logger.log(Level.INFO, "Exception has occured when stopdb {0} ", ex.getMessage());
          ex.printStackTrace();
        }
      }
    return 1;
  }

  @Override
  public int revert(Properties props) {
    return 1;
  }


  @Override
  public String getErrorMsg() {
    return error;
  }
  @Override
  public Object[] getFilesToModify() {
    return null;
  }

  @Override
  public boolean isFilesToBeBackedUp() {
    return true;
  }
  /**
   * Returns true when a backup was taken and false when none was taken; paths that quit or fail
   * exit the JVM instead of returning.
   */
  public Boolean handleBackup(Boolean isHotFix) throws Exception{
      // Delete these directories before taking the backup
      try {
          // A missing directory does no harm, because deleteDir only logs a false delete result.
          deleteDir(new File("reports"));
          deleteDir(new File("eeartemp"));
          deleteDir(new File("cpath"));
          deleteDir(new File("classpath"));
          // isGUI is turned into a string and compared with "false" below to pick the console
          // prompt.
          String mode = String.valueOf(UpdateManager.isGUI());
          Boolean showInfo = true,takeBack = true;
          int input=5;
          // The skip path applies only when the system property named skipBackupOptName equals the
          // product's expected value, ignoring case; an unset property never matches, because
          // equalsIgnoreCase returns false for null.
          if(skipBackupOptValue.equalsIgnoreCase(System.getProperty(skipBackupOptName))){
              // When SkipBackUpConfirm is set to any value, the backup is skipped without a
              // prompt.
              if(System.getProperty("SkipBackUpConfirm")!=null)
                  return false;//The method returns false when no Backup needed to be taken
              if(mode.equalsIgnoreCase("false")){
                  BufferedReader in = new BufferedReader (new InputStreamReader(System.in));
                  logger.log(Level.INFO, "Skip upgrade in console mode ");
                  // Loops until a reply starts with y/Y (input 0) or n/N (input 1). End of input
                  // counts as n, and any other reply prompts again because input keeps its initial
                  // 5.
                  do{
                      ConsoleOut.print("\n \n Backup skipped. Do you want to continue ? Enter Y/y, to continue the upgrade without backup. Enter N/n, to quit the upgrade process. ");
                      String val = in.readLine();
                      if(val == null)
                          input = 1;
                      else if(val.startsWith("y") || val.startsWith("Y"))
                          input = 0;
                      else if(val.startsWith("n") || val.startsWith("N"))
                          input = 1;
                  }while(input!=0 && input !=1);
              }else{
                  Object[] options = {"Yes", "Quit upgrade"};
                  // When SkipAlertForAutomation equals true, ignoring case, the dialog is bypassed
                  // and continuing is assumed.
                  if(System.getProperty("SkipAlertForAutomation")!=null && "true".equalsIgnoreCase(System.getProperty("SkipAlertForAutomation"))){
                      logger.log(Level.INFO, "*******BACKUP PROMPTS SKIPPED IN UpdMgr.bat*******");
                      input = 0;
                  }
                  else
                      input = JOptionPane.showOptionDialog(null, "\n Backup skipped. Do you want to continue? ", "Backup", JOptionPane.DEFAULT_OPTION, JOptionPane.PLAIN_MESSAGE, null, options, options[0]);
              }
              // 0 is the first dialog option, Yes, or a y reply on the console; anything else,
              // including a closed dialog (-1), quits.
              if(input == 0)
                  return false;
              // quitUpgrade shows its message and exits the JVM.
              quitUpgrade("skipbackup");
              logger.log(Level.INFO, "User has chosen to quit the upgrade process when asked to take backup. ");
              showInfo = false;
          }
          // Hot-fix installs get a yes/no question whose answer decides takeBack. Otherwise the
          // user must accept the backup or quit, and takeBack stays true.
          if (showInfo && isHotFix) {
              takeBack = CommonMigrationUtil.showMessage("We recommend you to take backup before upgrading. \nBackup may take a while, Do you want to take backup now ? (y/n)", "showConfirmDialog", BACKUP_POPUP);
          } else if (showInfo) {
              String url = "https://www.vendor.example/faq-general-modules.html#SkipForceBackup";
              boolean toProceedBackup = true;
              // Console mode gets a text prompt, while GUI mode gets the custom panel from
              // getConfirmationForBackup.
              if (!UpdateManager.isGUI()) {
                  toProceedBackup = CommonMigrationUtil.showMessage("It is recommended to take a backup before upgrading. Please note that the backup may take a while. \n"
                          + "Input Yes to proceed or No to cancel the upgrade. \nTo know how to skip the backup please "+(SDMigrationUtil.isMSPOrSCP ? "contact "+SUPPORT_EMAIL+"\n" : "check here \n"+url), "showConfirmDialog", BACKUP_POPUP);
              } else {
                  toProceedBackup = getConfirmationForBackup();
              }
              // Declining opens the help link unless the build is rebranded, then quits the
              // upgrade.
              if(!toProceedBackup){
                 if (!SDMigrationUtil.getInstance().isRebrand())
                     BrowserControl.displayURL(url);       
                  quitUpgrade("skipbackup");
                  logger.log(Level.INFO, "User has chosen to quit the upgrade process when asked to take backup. ");
              }
          }
          if (takeBack) {
              logger.log(Level.INFO, "going to take back up ");
              BackUp backup = new BackUp();
              // backupDuringUpgrade runs the actual backup, and any exception from it reaches the
              // catch below.
              backup.getInstance().backupDuringUpgrade();
          }
          else {
              return false;
          }
      }
      catch(Exception e) {
          // Any failure before or during the backup, including a prompt error, shows a message and
          // exits with status 0, so the upgrade does not continue after a failed backup.
          logger.log(Level.SEVERE, "Exception occured when taking backup..... not going to proceed with upgrade {0}", e);
          CommonMigrationUtil.showMessage("Backup has failed during the upgrade.You can start the application as the upgrade changes are not reflected.","showMessageDialog", BACKUP_POPUP);

          System.exit(0);
      }
      logger.log(Level.INFO, "Data backup completed.");
      return true;
  }
  /**
   * Deletes depth-first, removing children before their directory because File.delete fails on a
   * non-empty directory. Each result is logged rather than checked, so one failed delete does not
   * stop the rest.
   */
  public static void deleteDir(File dir) {
      if (dir.isDirectory()) {
          String[] children = dir.list();
          for (int i=0; i<children.length; i++) {
              deleteDir(new File(dir, children[i]));
          }
      }
      logger.log(Level.INFO, "deleting "+dir+" -> "+dir.delete());
  }
  public void quitUpgrade(String reason) throws Exception{
      // url is used only for the quitmasterkeypassword reason, and its value depends on isSCP.
      String productName,error_message,url = SDMigrationUtil.isSCP ? "https://help.helpcenter.example/portal/en/kb/articles/faqs-on-encryption-at-rest" : "https://help.vendor.example/ear-faqs.html";

      if(SDMigrationUtil.isMSP){
          productName = "ServiceDesk Plus MSP";
      }else if(SDMigrationUtil.isSCP){
          productName = "SupportCenter Plus";
      }else{
          productName = "ServiceDesk Plus";
      }
      // The message names the product chosen above and the currently installed build from
      // SDDataManager.
      error_message = "\nYou have chosen to quit the upgrade process. You can continue to use "+productName+" "+SDDataManager.getInstance().getBuildNumber();
      // Only two reasons are recognised; for any other reason, error keeps its previous value,
      // which may be null, when shown.
      if(reason.equals("skipbackup")){
          logger.log(Level.INFO,error_message);
          error = error_message;
      }else if(reason.equals("quitmasterkeypassword")){
          logger.log(Level.INFO,error_message + "For more info, go to "+url);
          
          // Non-rebranded builds get the help link appended and opened in the browser, while
          // rebranded builds get a generic support line instead.
          if(!SDMigrationUtil.getInstance().isRebrand()) {
              error = error_message + "\nFor more info, go to "+url;
          BrowserControl.displayURL(url);
          }else{
              error = error_message + "\nPlease refer the related help manual or contact us at support@rebrand.example";
          }
      }
      CommonMigrationUtil.showMessage(error, "showMessageDialog", "Upgrade cancelled");
      // Exits with status 0 after the message, so callers of quitUpgrade do not resume.
      System.exit(0);
  }
  /**
   * Builds a GridBag panel with the recommendation in row 1, a help link or rebrand support text
   * in row 2 for products that are neither MSP nor SCP, and the Yes/No instruction in row 4.
   * Returns true only when Yes is chosen.
   */
  private static Boolean getConfirmationForBackup() throws Exception {
      JLabel lblNewLabel, lblNewLabel_1, lblNewLabel_3;
      int value = -1;
      JPanel panel = new JPanel(new GridBagLayout());
      GridBagConstraints c = new GridBagConstraints();
      panel.setBounds(6, 6, 1036, 265);
      if (SDMigrationUtil.isMSPOrSCP) {
          lblNewLabel = new JLabel("<html>It is recommended to take a backup before upgrading. Please note that the backup may take a while. <br>To know how to skip the backup please " + "contact " + SUPPORT_EMAIL);
      } else {
          lblNewLabel = new JLabel("<html>It is recommended to take a backup before upgrading. Please note that the backup may take a while. <br>To know how to skip the backup please " + "check here</html>");
      }

      lblNewLabel.setVerticalAlignment(SwingConstants.BOTTOM);
      lblNewLabel.setHorizontalAlignment(SwingConstants.LEFT);
      c.gridx = 0;
      c.gridy = 1;
      c.anchor = GridBagConstraints.LINE_START;
      panel.add(lblNewLabel, c);

      if (!SDMigrationUtil.isMSPOrSCP) {
          if (SDMigrationUtil.getInstance().isRebrand()) {
              lblNewLabel_1 = new JLabel("<html><p>Please refer the related help manual or contact us at support@rebrand.example</p></html>");
          } else {
              lblNewLabel_1 = new JLabel("<html><a href=''>https://www.vendor.example/faq-general-modules.html#SkipForceBackup</a></html>");
          }

          lblNewLabel_1.setHorizontalAlignment(SwingConstants.LEFT);
          lblNewLabel_1.setVerticalAlignment(SwingConstants.BOTTOM);
          // The label only changes the cursor on hover. A click opens the help page in the default
          // browser unless the build is rebranded, and a browse failure is only printed.
          lblNewLabel_1.addMouseListener(new MouseAdapter() {            
              @Override
              public void mouseEntered(MouseEvent e) {
                  lblNewLabel_1.setCursor(Cursor.getPredefinedCursor((Cursor.HAND_CURSOR)));
              }

              @Override
              public void mouseExited(MouseEvent e) {
                  lblNewLabel_1.setCursor(Cursor.getPredefinedCursor((Cursor.DEFAULT_CURSOR)));
              }

              @Override
              public void mouseClicked(MouseEvent e) {
                  try {
                      if (!SDMigrationUtil.getInstance().isRebrand()) {
                          Desktop.getDesktop().browse(new URI("https://www.vendor.example/faq-general-modules.html#SkipForceBackup"));
                      }
                  } catch (Exception ex) {
                      ex.printStackTrace();
                  }
              }
          });

          GridBagConstraints c1 = new GridBagConstraints();
          c1.gridx = 0;
          c1.gridy = 2;
          c1.anchor = GridBagConstraints.LINE_START;
          c1.insets = new Insets(6, 0, 5, 0);
          panel.add(lblNewLabel_1, c1);
      }

      lblNewLabel_3 = new JLabel("<html>Click <b>Yes</b> to proceed or <b>No</b> to stop the upgrade.</html>");
      lblNewLabel_3.setHorizontalAlignment(SwingConstants.LEFT);
      lblNewLabel_3.setVerticalAlignment(SwingConstants.BOTTOM);
      GridBagConstraints c3 = new GridBagConstraints();
      c3.gridx = 0;
      c3.gridy = 4;
      c3.anchor = GridBagConstraints.LINE_START;
      c3.insets = new Insets(6, 0, 5, 0);
      panel.add(lblNewLabel_3, c3);

      value = JOptionPane.showConfirmDialog(null,
              panel, "Alert!",
              JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
      // Closing the dialog and choosing No both return false.
      if (value != JOptionPane.YES_OPTION)
          return false;
      return true;
  }
}

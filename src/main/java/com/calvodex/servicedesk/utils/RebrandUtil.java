/*
 * Loads rebranding settings from custom/rebrand/rebrand.properties, located in the parent of the
 * working directory, and answers key lookups against them. It also merges rebranded message keys
 * into the application resource bundle for a locale. One shared instance is created on first use.
 * The rebrand flag is set only once that file has loaded.
 */
package com.calvodex.servicedesk.utils;

import com.calvodex.servicedesk.security.SecurityUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Properties;

public class RebrandUtil {

    private static RebrandUtil rebrand = null;
    Properties rebrandProperties = null;
    private static boolean isRebrand = false;

    public static final String PRODUCT_NAME = "productName";
    public static final String DEFAULT_LOCALE = "defaultLocale";
    public static final String ALLOWED_LANGUAGES = "languagesAllowed";
    public static final String ALLOWED_DATEFORMATS = "dateFormatsAllowed";
    public static final String ALLOWED_TIMEFORMATS = "timeFormatsAllowed";
    public static final String DEFAULT_TIMEFORMAT = "defaultTimeFormat";
    public static final String DEFAULT_DATEFORMAT = "defaultDateFormat";

    /**
     * Creates the shared instance lazily. If the constructor throws, the error is printed, rebrand
     * stays null and the next call tries again.
     */
    public static RebrandUtil getInstance(){
        if(rebrand == null){
            try{
                rebrand = new RebrandUtil();
            }
            catch (Exception e){
                e.printStackTrace();
            }
        }

        return rebrand;
    }

    public RebrandUtil() throws Exception{

        // The path resolves against the working directory's parent, so a working directory of
        // /app/bin gives /app/custom/rebrand/rebrand.properties.
        String rebrandFile = new File(System.getProperty("user.dir") + File.separator + ".." + File.separator +
                "custom" + File.separator + "rebrand" + File.separator + "rebrand.properties").getCanonicalPath();
        File file = new File(rebrandFile);
        // When the file is absent, the properties stay null and the rebrand flag stays false.
        if(file.exists()){
            try (FileInputStream fis = new FileInputStream(rebrandFile)){
                rebrandProperties = new Properties();
                rebrandProperties.load(fis);

                if(rebrandProperties != null){
                    isRebrand = true;
                }
            }
            catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    public String getValue(String key){
        return rebrandProperties.getProperty(key);
    }

    public boolean isRebrand(){
        return isRebrand;
    }

    public String[] getAllowedLanguages(){
        String value = getValue(ALLOWED_LANGUAGES);
        // The value is comma-separated: "en_US,fr_FR" gives two entries, which are not trimmed. A
        // missing key gives an empty array.
        return value == null ? new String[0] : value.split(",");
    }

    public String[] getAllowedDateFormats(){
        String value = getValue(ALLOWED_DATEFORMATS);
        // The pipe is escaped because split takes a regex: "dd/MM/yyyy|MM-dd-yyyy" gives two
        // formats.
        return value == null ? new String[0] : value.split("\\|");
    }

    public String[] getAllowedTimeFormats(){
        String value = getValue(ALLOWED_TIMEFORMATS);
        return value == null ? new String[0] : value.split("\\|");
    }

    public void updateRebrandKeys(String locale) throws Exception{
        // en_US maps to the base file with no suffix. Any other locale, such as fr_FR, maps to
        // ApplicationResources_fr_FR.properties.
        if(locale.equals("en_US")){
            locale = "";
        }
        else{
            locale = "_" + locale;
        }

        locale = SecurityUtil.getInstance().removeDirectoryTraversalChars(locale);

        String rebrandKeys = new File(System.getProperty("user.dir") + File.separator + ".." + File.separator +
                "custom" + File.separator + "rebrand" + File.separator + "ApplicationResources" + locale + ".properties").getCanonicalPath();

        String applicationKeys = new File(System.getProperty("user.dir") + File.separator + ".." + File.separator +
                "lib" + File.separator + "resources" + File.separator + "ApplicationResources" + locale + ".properties").getCanonicalPath();

        Properties rebrandProps = null;
        Properties applicationProps = null;

        // Both files are loaded before the output stream opens, because opening FileOutputStream
        // truncates the application file.
        try(FileInputStream fis1 = new FileInputStream(rebrandKeys);FileInputStream fis2 = new FileInputStream(applicationKeys)){

            rebrandProps = new Properties();
            applicationProps = new Properties();

            rebrandProps.load(fis1);
            applicationProps.load(fis2);
        }

        catch(Exception e){
            e.printStackTrace();
            // Leave the application resources untouched when they could not be read
            return;
        }

        try (FileOutputStream fos = new FileOutputStream(applicationKeys)){
            // Rebrand values replace entries with the same key. Keys found only in the application
            // file are kept.
            for(Object key:rebrandProps.keySet()) {
                applicationProps.setProperty((String)key, rebrandProps.getProperty((String)key));
            }
            // store rewrites the whole file, so its original comments and key order are lost.
            applicationProps.store(fos,null);

        }

        catch(Exception e){
            e.printStackTrace();
        }

    }
}

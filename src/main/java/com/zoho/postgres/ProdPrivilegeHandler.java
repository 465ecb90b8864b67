/*
 * Privilege handler that strips lines from a given SQL file when Postgres moves from a major
 * version below 14 to 14 or later. It makes sure pg_migration.properties exists in the server conf
 * folder, copying the default from the patch's PreInstall/conf folder if needed. It then applies
 * that file's remove_functions entries as literal text and its remove_pattern entry as a regular
 * expression. Every line holding a match is blanked, and the file is rewritten as UTF-8. Errors
 * inside accept are logged rather than thrown.
 */
package com.zoho.postgres;

import com.adventnet.persistence.UpdateManagerUtil;
import com.zoho.postgres.migrate.MigrationConfig;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;
import java.util.function.BiConsumer;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ProdPrivilegeHandler implements BiConsumer<MigrationConfig, Path>{
	private static final Logger LOGGER = Logger.getLogger(ProdPrivilegeHandler.class.getName());

	@Override
	public void accept(MigrationConfig migrationConfig, Path file) {
		LOGGER.info("Entering into ProdPrivilegeHandler.accept()");
		// Both bounds compare major numbers only: 13 to 15 qualifies, while 14 to 15 or 12 to 13
		// only logs.
		if(migrationConfig.getNewVersion().getMajor() >= 14 && migrationConfig.getOldVersion().getMajor() < 14) {
			try {
			LOGGER.log(Level.INFO,"Removing deprecated functions in SQL which are customized in our product");
			File customFile = new File(UpdateManagerUtil.getServerDir() + File.separator + "conf" + File.separator + "pg_migration.properties");
			
			if (customFile.exists()) {
				LOGGER.info("Proceeding with Customized pg_migration.properties");
			} else {
				LOGGER.info("Custom Pattern File Doesn't Exist. Hence proceeding with default pg_migration.properties");

				Path sourcePath = Paths.get(UpdateManagerUtil.getServerDir(), "Patch", UpdateManagerUtil.getPatchVersion(), UpdateManagerUtil.getPatchContext(), "PreInstall", "conf", "pg_migration.properties");
				Path destinationPath = Paths.get(UpdateManagerUtil.getServerDir(), "conf", "pg_migration.properties");
				LOGGER.log(Level.INFO, "Moving file from {0} to {1}", new Object[]{sourcePath, destinationPath});
				// This branch runs only when the destination is absent, so the default no-replace
				// copy does not collide. The copy is the same file that customFile names below.
				Files.copy(sourcePath, destinationPath);
				
			}

			checkCustomFile(file, customFile);
			} catch (Exception e) {
				LOGGER.log(Level.SEVERE, "Exception while removing deprecated functions", e);
			}
			
		} else {
			LOGGER.log(Level.SEVERE, "could not able to replace patterns since the migration versions is not fall in category from {0} to {1}", new Object[]{migrationConfig.getOldVersion(), migrationConfig.getNewVersion()});
		}
		
	}
	
	/**
	 * Loads the properties file, applies each semicolon-separated remove_functions entry first and
	 * then the single remove_pattern regex, and overwrites source with the result. Any failure,
	 * such as a null file read or an entry that matches but removes nothing, is rethrown wrapped
	 * with its cause.
	 */
	public void checkCustomFile(Path source, File customFile) throws Exception {
		try (FileInputStream fileInput = new FileInputStream(customFile.getAbsolutePath()) ){
			String content = readFile(source.toString());
			Properties prop = new Properties();
			prop.load(fileInput);
			if(prop.get("remove_functions") != null && !prop.getProperty("remove_functions").isEmpty()) {
				LOGGER.info("Going to remove functions specified in custom file");
				String customFunctionsToRemove = prop.getProperty("remove_functions");
				// "foo();bar" gives two literal searches, while "a;;b" yields an empty entry that
				// throws "Invalid value specified".
				for(String function : customFunctionsToRemove.split(";")) {
					content = removeMatchingLineAfterEscape(content, function);
				}
				
			}
			
			if(prop.get("remove_pattern") != null && !prop.getProperty("remove_pattern").isEmpty()) {
				LOGGER.info("Going to remove the lines matching with custom pattern");
				content = removeMatchingLine(content, prop.getProperty("remove_pattern"));
			}
			Files.write(source, content.getBytes(StandardCharsets.UTF_8));
		} catch (Exception e) {
			throw new Exception("Exception in Handling custom replacement File", e);
		}

	}
    /**
     * Trims the entry and quotes it with Pattern.quote, so characters such as ( and . match
     * themselves; null or blank entries throw.
     */
    public String removeMatchingLineAfterEscape(String contents, String patternString) throws Exception {
        if (patternString != null && !(patternString = patternString.trim()).isEmpty()) {
			String escapedPatternString = Pattern.quote(patternString);
			return removeMatchingLine(contents, escapedPatternString);
        } else {
            throw new Exception("Invalid value specified");
        }
    }
	
    public String removeMatchingLine(String contents, String patternString) throws Exception {

        if (patternString == null || patternString.trim().isEmpty()) {
            throw new Exception("Invalid value specified");
        }
        // Wrapping the pattern in .* on both sides makes each match span a whole line, since .
        // does not match line terminators. replaceAll then blanks those lines but keeps their
        // breaks, so pattern drop on "a\nx drop y\nb" gives "a\n\nb".
        Pattern patternToRemove = Pattern.compile(".*(" + patternString.trim() + ").*");
        Matcher matcher = patternToRemove.matcher(contents);
        LOGGER.info("Searching the pattern : " + patternToRemove.pattern());

        if (matcher.find()) {
            LOGGER.info("Pattern Matched : " + matcher.group());
            String replacedString = matcher.replaceAll("");

            // Unchanged text after a successful find means every match was empty, and that is
            // reported as a removal failure.
            if (contents.equals(replacedString)) {
                throw new Exception("Pattern Removal Failure ");
            } else {
                LOGGER.info("Pattern Removal success");
                contents = replacedString;
                return contents;
            }
        } else {
        	LOGGER.info("Pattern Not Matched, Hence skipping replacement ");
            return contents;
        }
    }
    
    /**
     * Returns null for a null path, a missing file or a read error, and otherwise every line ended
     * by the platform separator. Other exceptions yield the text gathered so far.
     */
    public String readFile(String filePath) {
    	if(filePath == null) {
    		return null;
    	}
        StringBuilder fileContent = new StringBuilder();
        try {
            File fileToRead = new File(filePath);
            String canonicalFilePath = fileToRead.getCanonicalPath();
            LOGGER.log(Level.INFO, "Reading File : " + canonicalFilePath);
            if (!fileToRead.exists()) {
                LOGGER.severe("Source File doesn't Exist : " + canonicalFilePath);
                return null;
            }
            BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(canonicalFilePath), StandardCharsets.UTF_8));
            try {
                String line;
                while ((line = br.readLine()) != null) {
                    fileContent.append(line).append(System.lineSeparator());
                }
            } catch (IOException e) {
                LOGGER.log(Level.INFO, "I/O exception while reading file->" +filePath);
                e.printStackTrace();
                return null;
            } finally {
                try {
                    br.close();
                } catch (IOException ex) {
                    LOGGER.log(Level.INFO, "I/O exception while reading file->" + filePath);
                }
            }
        }catch(FileNotFoundException f) {
        	LOGGER.log(Level.INFO, "File not found exception while reading file->" + filePath);
        }catch(Exception e) {
        	e.printStackTrace();
        }
        return fileContent.toString();
    	
    }
}

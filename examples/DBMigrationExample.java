import com.adventnet.db.migration.handler.DBMigrationPrePostHandler;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;

/**
 * Does the DB migration tool's part: creates the handler that conf/dbmigration.conf names and
 * runs its checks before a migration and its fixes after it, on the configured database.
 * Run from server/bin: java -cp ... -Dserver.home=.. -Dserver.dir=.. DBMigrationExample
 */
public class DBMigrationExample {
    public static void main(String[] args) throws Exception {
        Properties conf = new Properties();
        try (FileInputStream in = new FileInputStream(new File(System.getProperty("server.home"), "conf/dbmigration.conf"))) {
            conf.load(in);
        }
        DBMigrationPrePostHandler handler = (DBMigrationPrePostHandler) Class.forName(conf.getProperty("prepost.handler")).getDeclaredConstructor().newInstance();
        handler.preHandle();
        System.out.println("Pre-migration checks passed");
        handler.postHandle();
        System.out.println("Post-migration steps done");
    }
}

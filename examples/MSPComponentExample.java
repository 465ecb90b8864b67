import com.calvodex.servicedesk.tools.SDPComponent;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;

/**
 * Does the component registry's part: creates each product component that conf/components.conf
 * names and reads the identity the registry records for it.
 * Run from server/bin: java -cp ... -Dserver.home=.. MSPComponentExample
 */
public class MSPComponentExample {
    public static void main(String[] args) throws Exception {
        Properties conf = new Properties();
        try (FileInputStream in = new FileInputStream(new File(System.getProperty("server.home"), "conf/components.conf"))) {
            conf.load(in);
        }
        for (String key : conf.stringPropertyNames()) {
            SDPComponent component = (SDPComponent) Class.forName(conf.getProperty(key)).getDeclaredConstructor().newInstance();
            System.out.println(key + ": " + component.name() + " | " + component.version() + " | " + component.description());
        }
    }
}

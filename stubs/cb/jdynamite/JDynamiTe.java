// Stand-in for the JDynamiTe template engine (a third-party library no registry serves): only the members this code calls.
package cb.jdynamite;

import java.util.LinkedHashMap;
import java.util.Map;

/** An HTML template whose {NAME} variables are filled with the values set. */
public class JDynamiTe {
    private final Map<String, String> variables = new LinkedHashMap<>();

    public void setVariable(String name, String value) {
        variables.put(name, value);
    }

    public String getVariable(String name) {
        return variables.get(name);
    }
}

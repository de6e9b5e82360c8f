// Stand-in for Jenkins' hudson.EnvVars: a build's environment variables.
package hudson;

import java.util.Map;
import java.util.TreeMap;

public class EnvVars extends TreeMap<String, String> {

    private static final long serialVersionUID = 1L;

    public EnvVars(Map<String, String> m) {
        super(m);
    }
}

// Stand-in for Jenkins' jenkins.tasks.SimpleBuildWrapper: sets a build up before its steps, e.g. its environment.
package jenkins.tasks;

import hudson.EnvVars;
import hudson.FilePath;
import hudson.Launcher;
import hudson.model.Run;
import hudson.model.TaskListener;

import java.io.IOException;
import java.util.Map;
import java.util.TreeMap;

/**
 * Gives a build environment variables before its steps, through Context; unlike Jenkins' class, it
 * extends no BuildWrapper.
 */
public abstract class SimpleBuildWrapper {

    public abstract void setUp(Context context, Run<?, ?> build, FilePath workspace, Launcher launcher,
            TaskListener listener, EnvVars initialEnvironment) throws IOException, InterruptedException;

    public static final class Context {

        private final Map<String, String> env = new TreeMap<>();

        public void env(String key, String value) {
            env.put(key, value);
        }

        public Map<String, String> getEnv() {
            return env;
        }
    }
}

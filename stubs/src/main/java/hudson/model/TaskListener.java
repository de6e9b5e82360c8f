// Stand-in for Jenkins' hudson.model.TaskListener: gives a task its console log.
package hudson.model;

import java.io.PrintStream;

public interface TaskListener {

    PrintStream getLogger();
}

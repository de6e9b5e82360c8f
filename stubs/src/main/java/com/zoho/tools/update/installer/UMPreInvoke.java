// Stand-in for the update manager's launcher (com.zoho.tools.update.installer.UMPreInvoke): starts the update manager
// (installer.UpdateManager) in a JVM of its own, with the options a product's subclass adds to the command.
package com.zoho.tools.update.installer;

import com.adventnet.tools.update.UpdateManagerUtil;
import com.adventnet.tools.update.installer.UpdateManager;

import java.io.IOException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

public class UMPreInvoke {

    /** Runs {@code UpdateManager <umArgs>} and returns its exit code. */
    public int invoke(Properties p, String... umArgs) throws IOException, InterruptedException {
        List<String> commandList = new ArrayList<>();
        commandList.add(Paths.get(System.getProperty("java.home"), "bin", "java").toString());
        commandList.add("-Xmx100m");
        commandList.add("-Dserver.home=" + UpdateManagerUtil.getHomeDirectory());
        commandList.add("-cp");
        commandList.add(System.getProperty("java.class.path"));
        appendAdditionalOptionsToInvokePPM(commandList, p);
        commandList.add(UpdateManager.class.getName());
        commandList.addAll(Arrays.asList(umArgs));
        return new ProcessBuilder(commandList).inheritIO().start().waitFor();
    }

    protected void appendAdditionalOptionsToInvokePPM(List<String> commandList, Properties p) {
    }
}

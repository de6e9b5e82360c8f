// Stand-in for the update manager's utilities (com.adventnet.tools.update.UpdateManagerUtil): the server home it
// works on (system property server.home) and its progress lines, on the console (this host has no window).
package com.adventnet.tools.update;

import com.adventnet.tools.update.installer.ConsoleOut;

import java.awt.Component;
import java.io.File;

public class UpdateManagerUtil {

    public static String getHomeDirectory() {
        return new File(System.getProperty("server.home", ".")).getAbsolutePath();
    }

    /** The window dialogs hang on: none, the host runs on the console. */
    public static Component getParent() {
        return null;
    }

    public static void updateProgress(int percent, String message, String status) {
        ConsoleOut.println(percent + "% " + status + (message == null || message.isEmpty() ? "" : ": " + message));
    }

    public static void updateInstallUIProgress(int percent, String message, String status) {
        updateProgress(percent, message, status);
    }
}
